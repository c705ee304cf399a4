package de.velnetra.agent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The agent in the LWJGL 3 stand-in game. */
class Lwjgl3IT {

    @Test
    void agentStartsAndTeamFixReturnsTheExistingTeam() throws Exception {
        try (Game game = new Game("lwjgl3", "game.Lwjgl3Game", "1")) {
            String out = game.await("ready");
            assertTrue(out.contains("[CFG Client] Agent aktiv (Minecraft 1.8.9)"), out);
            assertTrue(out.contains("[CFG Client] Team-Fix aktiv (game/Scoreboard.createTeam)"), out);
            assertTrue(out.contains("same team back: true"), out);
            assertFalse(out.contains("Exception"), out);
        }
        // A cfgclient.mc given on the command line wins over the agent argument.
        try (Game game = new Game("lwjgl3", "-Dcfgclient.mc=1.20.1", "game.Lwjgl3Game", "1")) {
            game.await("[CFG Client] Agent aktiv (Minecraft 1.20.1)");
        }
    }

    @Test
    void insertOpensTheOverlayWhichHidesInputAndShowsThePanel() throws Exception {
        try (Game game = new Game("lwjgl3", "game.Lwjgl3Game")) {
            // These are GLFW key codes for A, B and C, each printed with its action, so 1 marks a
            // press; B must not appear at all.
            game.playOverlay("key 65 1", "key 66", "key 67 1");
        }
    }
}
