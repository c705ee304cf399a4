package game;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;

/**
 * Stand-in for the game (the game itself is not part of this project): what both stand-in mains
 * do. The GL calls have the same descriptors in LWJGL 2 and 3, so this class runs under both.
 */
final class Scene {

    private Scene() {}

    /** Creates the same team twice, as a server that sends a team again does. */
    static void teams() {
        Scoreboard board = new Scoreboard();
        Scoreboard.Team red = board.createTeam("red");
        System.out.println("same team back: " + (board.createTeam("red") == red));
    }

    /** One frame: sky colour, then a green quad over the whole window. */
    static void frame(int width, int height, int buffer) {
        GL11.glViewport(0, 0, width, height);
        GL11.glClearColor(0.4f, 0.6f, 1f, 1f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        GL11.glEnable(GL11.GL_BLEND);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL11.glColor3f(0f, 1f, 0f);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex2f(-1f, -1f);
        GL11.glVertex2f(1f, -1f);
        GL11.glVertex2f(1f, 1f);
        GL11.glVertex2f(-1f, 1f);
        GL11.glEnd();
        GL11.glDisable(GL11.GL_BLEND);
    }
}
