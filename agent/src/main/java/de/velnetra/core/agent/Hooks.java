package de.velnetra.core.agent;

import de.velnetra.core.gl.GlShadow;

import org.lwjgl.opengl.GL11;

/**
 * Called by the patched LWJGL classes: swap() before every buffer swap. Also holds whether the
 * client's overlay is open, which In2 and In3 switch.
 */
public final class Hooks {

    private Hooks() {}

    /** Set by the input thread, read by the render thread. */
    private static volatile boolean open;

    public static boolean isOpen() {
        return open;
    }

    /** Oeffnet oder schliesst das Overlay. @return ob es jetzt offen ist */
    public static boolean toggle() {
        open = !open;
        System.out.println("[CFG Client] Overlay " + (open ? "offen" : "zu"));
        return open;
    }

    /**
     * Draws the overlay's panel, a blank placeholder for the client's screens: the middle half of
     * the game's viewport, cleared to the game's own clear colour. Only GL11 methods whose
     * descriptors are the same in LWJGL 2 and 3 are called, as this class runs under both.
     */
    public static void swap() {
        // While closed, no GL call is made at all.
        if (!open) return;
        int[] v = GlShadow.viewport();
        // Without a viewport from the game there is nowhere to place the panel.
        if (v == null) return;
        // Read before the calls below, which GlShadow records too.
        boolean scissor = GlShadow.isEnabled(GL11.GL_SCISSOR_TEST);
        boolean[] mask = GlShadow.colorMask();
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        // With a viewport of 0, 0, 800, 600 the scissor box is 200, 150, 400, 300.
        GL11.glScissor(v[0] + v[2] / 4, v[1] + v[3] / 4, v[2] / 2, v[3] / 2);
        // The clear must reach every channel, even ones the game has masked.
        GL11.glColorMask(true, true, true, true);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        // The scissor test and the colour mask go back to how the game left them.
        if (!scissor) GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glColorMask(mask[0], mask[1], mask[2], mask[3]);
    }
}
