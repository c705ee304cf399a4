package de.velnetra.agent;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import org.junit.jupiter.api.Test;

/** The agent in the LWJGL 2 stand-in game. */
class Lwjgl2IT {

    /** Printed before LWJGL 2 loads its natives, so it is checked on every machine. */
    @Test
    void coreSkipsTheGlfwClassesWithoutLwjgl3() throws Exception {
        try (Game game = new Game("lwjgl2", "game.Lwjgl2Game", "1")) {
            game.await("(1 GLFW-Klassen uebersprungen)");
        }
    }

    @Test
    void insertOpensTheOverlayWhichHidesInputAndShowsThePanel() throws Exception {
        // Skipped, not failed, on other architectures.
        String arch = System.getProperty("os.arch");
        assumeTrue(arch.equals("amd64") || arch.equals("x86_64"),
            "LWJGL 2 ships Linux natives for x86 only, not for " + arch);
        try (Game game = new Game("lwjgl2", "game.Lwjgl2Game")) {
            // LWJGL 2 key codes: 30 is A, 48 is B, 46 is C, and 1 marks a press. B is matched
            // without a state, so neither its press nor its release may reach the game.
            game.playOverlay("key 30 1", "key 48", "key 46 1");
        }
    }
}
