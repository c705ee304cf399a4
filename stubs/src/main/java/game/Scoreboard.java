package game;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game's scoreboard (the game itself is not part of this project): teams by
 * name, and the crash on a team name that is already taken, which the agent's team fix removes.
 */
public class Scoreboard {

    private final Map<String, Team> teams = new HashMap<>();

    public Team getTeam(String name) {
        return teams.get(name);
    }

    public Team createTeam(String name) {
        if (getTeam(name) != null) {
            throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        }
        Team team = new Team();
        teams.put(name, team);
        return team;
    }

    public static class Team {
    }
}
