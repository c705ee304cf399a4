/*
 * Calls GlShadow's recording methods directly and reads its package-private fields. It checks that
 * RGB and alpha values, draw and read framebuffers, and buffer targets are stored apart. The
 * shadow state is static, so the order of calls within the test decides each expected value.
 */
package de.velnetra.core.gl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;

class GlShadowTest {

    @Test
    void pairsAndTargetsAreKeptApart() {
        GlShadow.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
        assertArrayEquals(new int[] { GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO },
            GlShadow.BLEND_FUNC);
        // glBlendFunc sets the RGB and the alpha factors, glBlendEquation both equations.
        GlShadow.glBlendFunc(GL11.GL_DST_COLOR, GL11.GL_SRC_COLOR);
        assertArrayEquals(new int[] { GL11.GL_DST_COLOR, GL11.GL_SRC_COLOR, GL11.GL_DST_COLOR, GL11.GL_SRC_COLOR },
            GlShadow.BLEND_FUNC);
        GlShadow.glBlendEquationSeparate(GL14.GL_FUNC_SUBTRACT, GL14.GL_MAX);
        GlShadow.glBlendEquation(GL14.GL_MIN);
        // glBlendEquation overwrites both slots set by the separate call, so SUBTRACT and MAX are
        // gone.
        assertArrayEquals(new int[] { GL14.GL_MIN, GL14.GL_MIN }, GlShadow.BLEND_EQUATION);

        // GL_FRAMEBUFFER binds both, the draw and read targets only their own.
        GlShadow.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 5);
        GlShadow.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 6);
        assertEquals(6, GlShadow.drawFramebuffer);
        // Read stays 5 from the GL_FRAMEBUFFER bind; only the draw binding became 6.
        assertEquals(5, GlShadow.readFramebuffer);
        GlShadow.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 7);
        assertEquals(6, GlShadow.drawFramebuffer);
        assertEquals(7, GlShadow.readFramebuffer);

        // One buffer binding per target.
        GlShadow.glBindBuffer(GL15.GL_ARRAY_BUFFER, 3);
        GlShadow.glBindBuffer(GL31.GL_UNIFORM_BUFFER, 4);
        // The uniform buffer target gets its own map entry and leaves the array buffer's 3 in
        // place.
        assertEquals(3, (int) GlShadow.BUFFERS.get(GL15.GL_ARRAY_BUFFER));
    }
}
