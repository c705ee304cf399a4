package de.velnetra.core.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.velnetra.core.agent.glfw.In3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** What the game's own input calls may do while the overlay is closed and while it is open. */
class OverlayInputTest {

    @Test
    void onlyAnOpenOverlayHoldsBackTheGamesInput() {
        // With the overlay closed, every call passes and deltas keep their value.
        assertFalse(In3.inputMode(GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_DISABLED));
        assertFalse(In2.grab(true));
        assertFalse(In2.ms());
        assertEquals(5, In2.delta(5));

        // The overlay state is static and shared, so the finally closes it again for the tests
        // that follow.
        assertTrue(Hooks.toggle());
        try {
            // Cursor and grab wishes are held back; other input modes pass.
            assertTrue(In3.inputMode(GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_DISABLED));
            assertFalse(In3.inputMode(GLFW.GLFW_STICKY_KEYS, GLFW.GLFW_TRUE));
            assertTrue(In2.grab(true));
            assertTrue(In2.ms());
            assertEquals(0, In2.delta(5));
        } finally {
            Hooks.toggle();
        }
    }
}
