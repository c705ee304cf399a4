package de.velnetra.core.agent;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * LWJGL 2 input: the patched Keyboard.next and Mouse.next drop each event for which kb() or ms()
 * answers true; Mouse.getDX/getDY pass through delta(), Mouse.setGrabbed asks grab(). While the
 * overlay is open the game gets no input.
 */
public final class In2 {

    private In2() {}

    /** Whether the game last asked for a grabbed mouse; closing the overlay grabs it again. */
    private static boolean grabWish;

    /** Insert opens and closes the overlay; its events never reach the game. */
    public static boolean kb() {
        // Any key other than Insert is dropped only while the overlay is open.
        if (Keyboard.getEventKey() != Keyboard.KEY_INSERT) return Hooks.isOpen();
        // Only the first press toggles; the release and key repeats of Insert are still dropped.
        if (Keyboard.getEventKeyState() && !Keyboard.isRepeatEvent()) toggle();
        return true;
    }

    public static boolean ms() {
        return Hooks.isOpen();
    }

    public static int delta(int d) {
        // The game sees zero mouse movement while the overlay is open.
        return Hooks.isOpen() ? 0 : d;
    }

    /** @return true drops the game's Mouse.setGrabbed call */
    public static boolean grab(boolean grab) {
        if (!Hooks.isOpen()) return false;
        // The wish is stored, not applied, and toggle() replays it on close.
        grabWish = grab;
        return true;
    }

    /**
     * The player needs a free mouse in the overlay. Our own setGrabbed calls pass through grab()
     * too, so each one is made while the overlay is closed.
     */
    private static void toggle() {
        if (Hooks.isOpen()) {
            Hooks.toggle();
            // Hooks.toggle has already closed the overlay, so grab() lets this call through.
            Mouse.setGrabbed(grabWish);
        } else {
            // The grab is read before it is released, so closing can restore it.
            grabWish = Mouse.isGrabbed();
            Mouse.setGrabbed(false);
            Hooks.toggle();
        }
    }
}
