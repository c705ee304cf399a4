package de.velnetra.core.gl;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Copy of the GL state, kept without asking GL: the patched GL state methods report their
 * arguments here (Patch.GL_HOOK). It starts from GL's initial state. Only the GL constants are
 * used, which the compiler inlines, so this class runs under LWJGL 2 and 3 alike.
 */
public final class GlShadow {

    private GlShadow() {}

    /**
     * Enabled capabilities by GL constant; a capability that is absent counts as disabled.
     */
    static final Set<Integer> ENABLED = new HashSet<>();
    /** x, y, width, height; null until the game sets a viewport. */
    static int[] viewport;
    /**
     * All four channels start writable.
     */
    static final boolean[] COLOR_MASK = { true, true, true, true };
    /** Source and destination factor for RGB, then for alpha. */
    static final int[] BLEND_FUNC = { GL11.GL_ONE, GL11.GL_ZERO, GL11.GL_ONE, GL11.GL_ZERO };
    /** Equation for RGB, then for alpha. */
    static final int[] BLEND_EQUATION = { GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD };
    static int activeTexture = GL13.GL_TEXTURE0;
    /**
     * 0 means no program and, in the next field, no vertex array is bound.
     */
    static int program;
    static int vertexArray;
    /** Buffer target -> bound buffer; a missing target has 0 bound. */
    static final Map<Integer, Integer> BUFFERS = new HashMap<>();
    static int drawFramebuffer;
    static int readFramebuffer;

    public static void glEnable(int cap) {
        // This is a set, not a counter: enabling twice and then disabling once leaves the
        // capability disabled, just as in GL.
        ENABLED.add(cap);
    }

    public static void glDisable(int cap) {
        ENABLED.remove(cap);
    }

    public static void glViewport(int x, int y, int width, int height) {
        // The array is replaced each time, never written into.
        viewport = new int[] { x, y, width, height };
    }

    public static void glColorMask(boolean r, boolean g, boolean b, boolean a) {
        COLOR_MASK[0] = r;
        COLOR_MASK[1] = g;
        COLOR_MASK[2] = b;
        COLOR_MASK[3] = a;
    }

    public static void glBlendFunc(int src, int dst) {
        // The same pair goes to RGB and alpha, for example (SRC_ALPHA, ONE_MINUS_SRC_ALPHA) for
        // both.
        glBlendFuncSeparate(src, dst, src, dst);
    }

    public static void glBlendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        BLEND_FUNC[0] = srcRgb;
        BLEND_FUNC[1] = dstRgb;
        BLEND_FUNC[2] = srcAlpha;
        BLEND_FUNC[3] = dstAlpha;
    }

    public static void glBlendEquation(int mode) {
        glBlendEquationSeparate(mode, mode);
    }

    public static void glBlendEquationSeparate(int modeRgb, int modeAlpha) {
        BLEND_EQUATION[0] = modeRgb;
        BLEND_EQUATION[1] = modeAlpha;
    }

    public static void glActiveTexture(int texture) {
        activeTexture = texture;
    }

    public static void glUseProgram(int p) {
        program = p;
    }

    public static void glBindVertexArray(int array) {
        vertexArray = array;
    }

    public static void glBindBuffer(int target, int buffer) {
        // Binding 0 stores 0, which reads the same as a target that was never bound.
        BUFFERS.put(target, buffer);
    }

    /** GL_FRAMEBUFFER binds both the draw and the read framebuffer. */
    public static void glBindFramebuffer(int target, int framebuffer) {
        // Any other target changes neither field.
        if (target == GL30.GL_FRAMEBUFFER || target == GL30.GL_DRAW_FRAMEBUFFER) {
            drawFramebuffer = framebuffer;
        }
        if (target == GL30.GL_FRAMEBUFFER || target == GL30.GL_READ_FRAMEBUFFER) {
            readFramebuffer = framebuffer;
        }
    }

    public static boolean isEnabled(int cap) {
        return ENABLED.contains(cap);
    }

    /** @return a copy of the viewport, or null before the game set one */
    public static int[] viewport() {
        return viewport == null ? null : viewport.clone();
    }

    /** @return a copy, so that it survives the caller's own glColorMask calls */
    public static boolean[] colorMask() {
        return COLOR_MASK.clone();
    }
}
