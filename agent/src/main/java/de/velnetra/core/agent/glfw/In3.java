package de.velnetra.core.agent.glfw;

import static org.lwjgl.glfw.GLFW.*;

import de.velnetra.core.agent.Hooks;

import org.lwjgl.glfw.GLFWCharCallbackI;
import org.lwjgl.glfw.GLFWCharModsCallbackI;
import org.lwjgl.glfw.GLFWCursorPosCallbackI;
import org.lwjgl.glfw.GLFWKeyCallbackI;
import org.lwjgl.glfw.GLFWMouseButtonCallbackI;
import org.lwjgl.glfw.GLFWScrollCallbackI;

/**
 * LWJGL 3 input: the patched GLFW hands the game's input callbacks to wrap() and asks
 * inputMode() before each glfwSetInputMode. While the overlay is open the game gets no input.
 */
public final class In3 {

    private In3() {}

    /** The cursor mode the game last asked for; closing the overlay sets it back. */
    private static int cursorWish;

    /** @return true drops the game's glfwSetInputMode call */
    public static boolean inputMode(int mode, int value) {
        // Only the cursor mode is held back; sticky keys and other modes reach GLFW even while the
        // overlay is open.
        if (!Hooks.isOpen() || mode != GLFW_CURSOR) return false;
        cursorWish = value;
        return true;
    }

    /** Insert opens and closes the overlay; its events never reach the game. */
    public static GLFWKeyCallbackI wrap(final GLFWKeyCallbackI cb) {
        // A null callback stays null, so the game can still clear its callback through GLFW.
        if (cb == null) return null;
        return (window, key, scancode, action, mods) -> {
            // Insert is swallowed whether the overlay is open or closed.
            if (key == GLFW_KEY_INSERT) {
                // Only the press toggles; release and repeat events do nothing.
                if (action == GLFW_PRESS) toggle(window);
            } else if (!Hooks.isOpen()) {
                // Other keys reach the game only while the overlay is closed.
                cb.invoke(window, key, scancode, action, mods);
            }
        };
    }

    public static GLFWCharCallbackI wrap(final GLFWCharCallbackI cb) {
        if (cb == null) return null;
        return (window, codepoint) -> {
            if (!Hooks.isOpen()) cb.invoke(window, codepoint);
        };
    }

    public static GLFWCharModsCallbackI wrap(final GLFWCharModsCallbackI cb) {
        if (cb == null) return null;
        return (window, codepoint, mods) -> {
            if (!Hooks.isOpen()) cb.invoke(window, codepoint, mods);
        };
    }

    public static GLFWMouseButtonCallbackI wrap(final GLFWMouseButtonCallbackI cb) {
        if (cb == null) return null;
        return (window, button, action, mods) -> {
            if (!Hooks.isOpen()) cb.invoke(window, button, action, mods);
        };
    }

    public static GLFWCursorPosCallbackI wrap(final GLFWCursorPosCallbackI cb) {
        if (cb == null) return null;
        return (window, x, y) -> {
            // Cursor moves while the overlay is open are dropped, so the game's view does not
            // follow the free cursor.
            if (!Hooks.isOpen()) cb.invoke(window, x, y);
        };
    }

    public static GLFWScrollCallbackI wrap(final GLFWScrollCallbackI cb) {
        if (cb == null) return null;
        return (window, x, y) -> {
            if (!Hooks.isOpen()) cb.invoke(window, x, y);
        };
    }

    /**
     * The player needs the cursor in the overlay. Our own glfwSetInputMode calls pass through
     * inputMode() too, so each one is made while the overlay is closed.
     */
    private static void toggle(long window) {
        if (Hooks.isOpen()) {
            Hooks.toggle();
            // The overlay is already closed here, so inputMode() lets this call through to GLFW.
            glfwSetInputMode(window, GLFW_CURSOR, cursorWish);
        } else {
            // The game's mode is read before switching, so a disabled cursor comes back on close.
            cursorWish = glfwGetInputMode(window, GLFW_CURSOR);
            // This runs before opening, as inputMode() would drop the call once the overlay is
            // open.
            glfwSetInputMode(window, GLFW_CURSOR, GLFW_CURSOR_NORMAL);
            Hooks.toggle();
        }
    }
}
