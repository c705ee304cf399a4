package game;

import org.lwjgl.LWJGLException;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL15;

/**
 * Stand-in for the game on LWJGL 2 (the game itself is not part of this project). Runs until its
 * window closes, or for the number of frames given as its argument.
 */
public final class Lwjgl2Game {

    private Lwjgl2Game() {}

    public static void main(String[] args) throws LWJGLException {
        Scene.teams();
        int frames = args.length > 0 ? Integer.parseInt(args[0]) : -1;
        Display.setDisplayMode(new DisplayMode(320, 240));
        Display.create();
        Mouse.setGrabbed(true);
        System.out.println("ready, window at " + Display.getX() + " " + Display.getY());

        int buffer = GL15.glGenBuffers();
        for (int i = 0; i != frames && !Display.isCloseRequested(); i++) {
            while (Keyboard.next()) {
                System.out.println("key " + Keyboard.getEventKey() + " "
                    + (Keyboard.getEventKeyState() ? 1 : 0));
            }
            while (Mouse.next()) {
                System.out.println("mouse " + Mouse.getEventButton() + " "
                    + Mouse.getEventDWheel());
            }
            int dx = Mouse.getDX(), dy = Mouse.getDY();
            if (dx != 0 || dy != 0) System.out.println("delta " + dx + " " + dy);
            Scene.frame(Display.getWidth(), Display.getHeight(), buffer);
            Display.update();
        }
        Display.destroy();
    }
}
