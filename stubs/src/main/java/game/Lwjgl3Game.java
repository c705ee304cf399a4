package game;

import static org.lwjgl.glfw.GLFW.*;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15;

/**
 * Stand-in for the game on LWJGL 3 (the game itself is not part of this project). Runs until its
 * window closes, or for the number of frames given as its argument.
 */
public final class Lwjgl3Game {

    private Lwjgl3Game() {}

    public static void main(String[] args) {
        Scene.teams();
        int frames = args.length > 0 ? Integer.parseInt(args[0]) : -1;
        if (!glfwInit()) throw new IllegalStateException("glfwInit failed");
        long window = glfwCreateWindow(320, 240, "Lwjgl3Game", 0, 0);
        glfwMakeContextCurrent(window);
        GL.createCapabilities();
        glfwSetKeyCallback(window, (w, key, scancode, action, mods) ->
            System.out.println("key " + key + " " + action));
        glfwSetCharCallback(window, (w, c) -> System.out.println("char " + c));
        glfwSetMouseButtonCallback(window, (w, button, action, mods) ->
            System.out.println("button " + button + " " + action));
        glfwSetCursorPosCallback(window, (w, x, y) -> System.out.println("cursor " + x + " " + y));
        glfwSetScrollCallback(window, (w, x, y) -> System.out.println("scroll " + x + " " + y));
        // As a game in play does: the cursor is hidden and the mouse turns the view.
        glfwSetInputMode(window, GLFW_CURSOR, GLFW_CURSOR_DISABLED);
        int[] x = new int[1], y = new int[1];
        glfwGetWindowPos(window, x, y);
        System.out.println("ready, window at " + x[0] + " " + y[0]);

        int buffer = GL15.glGenBuffers();
        int[] width = new int[1], height = new int[1];
        for (int i = 0; i != frames && !glfwWindowShouldClose(window); i++) {
            glfwGetFramebufferSize(window, width, height);
            Scene.frame(width[0], height[0], buffer);
            glfwSwapBuffers(window);
            glfwPollEvents();
        }
        glfwTerminate();
    }
}
