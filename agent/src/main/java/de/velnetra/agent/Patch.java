/*
 * Rewrites the bytecode of LWJGL classes selected by wants: patch reads the class with
 * ClassReader, a single anonymous ClassVisitor changes or renames matching methods on the way to a
 * ClassWriter, and visitEnd appends the generated replacement methods. State collected during the
 * pass (class version, diverted natives, whether next() was renamed) is held in final one-element
 * arrays and lists so that the anonymous visitors can write to it. GL classes only get GlShadow
 * hooks, while GLFW, Display, Keyboard and Mouse get swap and input hooks. Code inserted at method
 * entry goes through head.
 */
package de.velnetra.agent;

import de.velnetra.agent.asm.ClassReader;
import de.velnetra.agent.asm.ClassVisitor;
import de.velnetra.agent.asm.ClassWriter;
import de.velnetra.agent.asm.Label;
import de.velnetra.agent.asm.MethodVisitor;
import de.velnetra.agent.asm.Opcodes;
import de.velnetra.agent.asm.Type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rewrites LWJGL classes: buffer swaps call {@code Hooks.swap()}, GL state
 * methods (glEnable, glBindBuffer, ...) are reported to {@code GlShadow}, and
 * the input methods of GLFW and of LWJGL 2's {@code Keyboard}/{@code Mouse}
 * are routed through {@code In3}/{@code In2}.
 * <p>
 * Native GL methods are renamed with the "cfg$" prefix and a Java wrapper
 * under the original name is added, which calls the {@code GlShadow} hook and
 * then the prefixed native method.
 */
final class Patch implements Opcodes {

    private Patch() {}

    /**
     * Internal names of the classes called from the inserted bytecode; they must already be
     * defined in the target loader, which Agent.define ensures before patch is called.
     */
    static final String HOOKS  = "de/velnetra/core/agent/Hooks";
    static final String IN2    = "de/velnetra/core/agent/In2";
    static final String IN3    = "de/velnetra/core/agent/glfw/In3";
    static final String SHADOW = "de/velnetra/core/gl/GlShadow";

    /** Prefix for the native methods of our wrap trick. */
    static final String PREFIX = "cfg$";

    /**
     * Gesetzt, wenn kein Native-Praefix verwendet wird; native GL-Methoden
     * bleiben dann unveraendert.
     */
    static boolean noNativeWrap;

    /**
     * Internal names of the GL classes whose state methods are hooked; patch treats only these as
     * GL classes.
     */
    private static final Set<String> GL = new HashSet<>();
    /**
     * Keys are method name plus descriptor, values are GlShadow method names; for example,
     * "glBindBufferARB(II)V" maps to "glBindBuffer", called with the same (II)V descriptor.
     */
    private static final Map<String, String> GL_HOOK = new HashMap<>();

    static {
        // GL-Klassen, deren Zustandsmethoden angepasst werden
        String[] glClasses = new String[] {
            "org/lwjgl/opengl/GL11",
            "org/lwjgl/opengl/GL11C",
            "org/lwjgl/opengl/GL13",
            "org/lwjgl/opengl/GL13C",
            "org/lwjgl/opengl/GL14",
            "org/lwjgl/opengl/GL14C",
            "org/lwjgl/opengl/GL15",
            "org/lwjgl/opengl/GL15C",
            "org/lwjgl/opengl/GL20",
            "org/lwjgl/opengl/GL20C",
            "org/lwjgl/opengl/GL30",
            "org/lwjgl/opengl/GL30C",
            "org/lwjgl/opengl/ARBFramebufferObject",
            "org/lwjgl/opengl/EXTFramebufferObject",
            "org/lwjgl/opengl/ARBVertexArrayObject",
            "org/lwjgl/opengl/EXTBlendFuncSeparate",
            "org/lwjgl/opengl/ARBShaderObjects",
            "org/lwjgl/opengl/ARBMultitexture",
            "org/lwjgl/opengl/ARBVertexBufferObject"
        };
        for (String c : glClasses) { GL.add(c); }

        // method -> GlShadow hook (static, same descriptor)
        String[][] h = {
            { "glEnable(I)V", "glEnable" },
            { "glDisable(I)V", "glDisable" },
            { "glViewport(IIII)V", "glViewport" },
            { "glColorMask(ZZZZ)V", "glColorMask" },
            { "glBlendFunc(II)V", "glBlendFunc" },
            { "glBlendFuncSeparate(IIII)V", "glBlendFuncSeparate" },
            { "glBlendFuncSeparateEXT(IIII)V", "glBlendFuncSeparate" },
            { "glBlendEquation(I)V", "glBlendEquation" },
            { "glBlendEquationSeparate(II)V", "glBlendEquationSeparate" },
            { "glActiveTexture(I)V", "glActiveTexture" },
            { "glActiveTextureARB(I)V", "glActiveTexture" },
            { "glUseProgram(I)V", "glUseProgram" },
            { "glUseProgramObjectARB(I)V", "glUseProgram" },
            { "glBindVertexArray(I)V", "glBindVertexArray" },
            { "glBindBuffer(II)V", "glBindBuffer" },
            { "glBindBufferARB(II)V", "glBindBuffer" },
            { "glBindFramebuffer(II)V", "glBindFramebuffer" },
            { "glBindFramebufferEXT(II)V", "glBindFramebuffer" },
        };
        for (String[] x : h) { GL_HOOK.put(x[0], x[1]); }
    }

    /**
     * Agent only asks this for names starting with "org/lwjgl/", so returning false leaves every
     * other LWJGL class unpatched.
     */
    static boolean wants(String name) {
        return name.equals("org/lwjgl/glfw/GLFW")
            || name.equals("org/lwjgl/opengl/Display")
            || name.equals("org/lwjgl/input/Keyboard")
            || name.equals("org/lwjgl/input/Mouse")
            || GL.contains(name);
    }

    /** Loads the arguments of a method onto the stack. */
    private static void loadArgs(MethodVisitor mv, String desc) {
        // Starts at slot 0 because there is no receiver, so this is only correct for static
        // methods, which are the only ones it is used for.
        int slot = 0;
        for (Type t : Type.getArgumentTypes(desc)) {
            // getOpcode picks the typed load, for example LLOAD for long and ALOAD for objects.
            mv.visitVarInsn(t.getOpcode(ILOAD), slot);
            // Long and double take two slots; for (JII)V this loads slots 0, 2 and 3.
            slot += t.getSize();
        }
    }

    static byte[] patch(final String owner, byte[] bytes) {
        ClassReader cr = new ClassReader(bytes);
        // COMPUTE_MAXS only recomputes max stack and locals, not stack map frames, so every branch
        // target inserted below declares its frame by hand.
        final ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        // One-element arrays and the list let the anonymous visitor record state that visitEnd
        // reads later in the same pass.
        final int[] version = new int[1];
        // Set when Keyboard/Mouse next() has been renamed, so that visitEnd then adds the
        // replacement next().
        final boolean[] renamedNext = new boolean[1];
        final List<String[]> nativeWrappers = new ArrayList<>();

        // Decides the branch for the whole class: GL classes get only GlShadow hooks and skip the
        // GLFW and input rewrites below.
        final boolean gl = GL.contains(owner);

        ClassVisitor cv = new ClassVisitor(Opcodes.ASM9, cw) {

            @Override
            public void visit(int v, int access, String name, String sig,
                              String sup, String[] itf) {
                // The low 16 bits hold the major class version; the minor version sits in the high
                // bits.
                version[0] = v & 0xFFFF;
                super.visit(v, access, name, sig, sup, itf);
            }

            @Override
            public MethodVisitor visitMethod(int access, String name,
                                             final String desc, String sig,
                                             String[] exc) {
                // Inserted frames are emitted only for class version 50 (Java 6) or later, where
                // stack map frames exist.
                final boolean frames = version[0] >= V1_6;
                final boolean isStatic = (access & ACC_STATIC) != 0;

                // Instance methods and unlisted methods of GL classes pass through unchanged at
                // the return below.
                if (gl && isStatic) {
                    String hook = GL_HOOK.get(name + desc);
                    if (hook != null) {
                        if ((access & ACC_NATIVE) != 0 && noNativeWrap) {
                            // Ohne Native-Praefix bleibt die Methode
                            // unveraendert.
                            return super.visitMethod(access, name, desc, sig, exc);
                        }
                        // The native keeps its signature under the prefixed name; because premain
                        // registers the prefix, the JVM still binds it to the original native
                        // symbol.
                        if ((access & ACC_NATIVE) != 0) {
                            // Native Methode unter "cfg$"-Namen ablegen; der
                            // Java-Wrapper unter dem alten Namen entsteht in
                            // visitEnd.
                            nativeWrappers.add(new String[] {
                                name, desc, hook, String.valueOf(access) });
                            return super.visitMethod(
                                access, PREFIX + name, desc, sig, exc);
                        }
                        MethodVisitor h = super.visitMethod(access, name, desc, sig, exc);
                        // The hook gets the same arguments as the original method and returns
                        // void, so the stack is empty again when the original body starts.
                        return head(h, new Code() {
                            void emit(MethodVisitor mv) {
                                loadArgs(mv, desc);
                                mv.visitMethodInsn(INVOKESTATIC,
                                    SHADOW, hook, desc, false);
                            }
                        });
                    }
                    return super.visitMethod(access, name, desc, sig, exc);
                }

                if (owner.equals("org/lwjgl/glfw/GLFW") && isStatic) {
                    // glfwSwapBuffers: vor jedem Swap Hooks.swap() rufen
                    if (name.equals("glfwSwapBuffers") && desc.equals("(J)V")) {
                        MethodVisitor h = super.visitMethod(access, name, desc, sig, exc);
                        return head(h, new Code() {
                            void emit(MethodVisitor mv) {
                                mv.visitMethodInsn(INVOKESTATIC,
                                    HOOKS, "swap", "()V", false);
                            }
                        });
                    }

                    // glfwSetInputMode(window, mode, value): liefert
                    // In3.inputMode(mode, value) true, entfaellt der Aufruf.
                    if (name.equals("glfwSetInputMode")
                        && desc.equals("(JII)V")) {
                        // At entry, mode and value sit in slots 2 and 3, because the long window
                        // handle fills slots 0 and 1.
                        MethodVisitor h = super.visitMethod(access, name, desc, sig, exc);
                        return head(h, new Code() {
                            void emit(MethodVisitor mv) {
                                Label go = new Label();
                                mv.visitVarInsn(ILOAD, 2);
                                mv.visitVarInsn(ILOAD, 3);
                                mv.visitMethodInsn(INVOKESTATIC,
                                    IN3, "inputMode", "(II)Z", false);
                                // IFEQ continues into the original body when inputMode returns
                                // false; a true result returns at once and skips the call.
                                mv.visitJumpInsn(IFEQ, go);
                                mv.visitInsn(Opcodes.RETURN);
                                mv.visitLabel(go);
                                // F_NEW lists LONG as one local entry, so the frame has three
                                // locals (window, mode, value) and an empty stack.
                                if (frames) mv.visitFrame(Opcodes.F_NEW, 3, new Object[] {
                                    Opcodes.LONG, Opcodes.INTEGER,
                                    Opcodes.INTEGER }, 0, new Object[0]);
                            }
                        });
                    }

                    // glfwSet*Callback(window, callback): Tastatur- und
                    // Maus-Callbacks vor der Uebergabe durch In3.wrap leiten
                    Type[] args = Type.getArgumentTypes(desc);
                    // Matches setters of the form (long window, callback); only the six listed
                    // keyboard and mouse callback interfaces are wrapped.
                    if (name.startsWith("glfwSet") && name.endsWith("Callback")
                        && args.length == 2
                        && args[0] == Type.LONG_TYPE) {
                        final String cb = args[1].getInternalName();
                        if (cb.equals("org/lwjgl/glfw/GLFWKeyCallbackI")
                            || cb.equals("org/lwjgl/glfw/GLFWCharCallbackI")
                            || cb.equals("org/lwjgl/glfw/GLFWCharModsCallbackI")
                            || cb.equals("org/lwjgl/glfw/GLFWMouseButtonCallbackI")
                            || cb.equals("org/lwjgl/glfw/GLFWCursorPosCallbackI")
                            || cb.equals("org/lwjgl/glfw/GLFWScrollCallbackI")) {
                            MethodVisitor h = super.visitMethod(access, name, desc, sig, exc);
                            return head(h, new Code() {
                                void emit(MethodVisitor mv) {
                                    // The callback is the argument in slot 2; storing In3.wrap's
                                    // result back there makes the original body register the
                                    // wrapped callback, including when it is null.
                                    mv.visitVarInsn(ALOAD, 2);
                                    mv.visitMethodInsn(INVOKESTATIC, IN3, "wrap",
                                        "(L" + cb + ";)L" + cb + ";", false);
                                    mv.visitVarInsn(ASTORE, 2);
                                }
                            });
                        }
                    }
                }

                // LWJGL 2: Display.update(boolean) ruft vorher Hooks.swap()
                if (owner.equals("org/lwjgl/opengl/Display") && isStatic
                    && name.equals("update") && desc.equals("(Z)V")) {
                    // Hooks.swap runs at the start of every update(boolean) call, before the
                    // original body.
                    MethodVisitor h = super.visitMethod(access, name, desc, sig, exc);
                    return head(h, new Code() {
                        void emit(MethodVisitor mv) {
                            mv.visitMethodInsn(INVOKESTATIC,
                                HOOKS, "swap", "()V", false);
                        }
                    });
                }

                // LWJGL 2: Keyboard/Mouse.next() wird zu cfg$next umbenannt;
                // das neue next() in visitEnd haengt sich in die Event-Schleife.
                if ((owner.equals("org/lwjgl/input/Keyboard")
                        || owner.equals("org/lwjgl/input/Mouse")) && isStatic
                    && name.equals("next") && desc.equals("()Z")) {
                    // The original body keeps running under cfg$next, and the replacement next()
                    // added in visitEnd calls it.
                    renamedNext[0] = true;
                    return super.visitMethod(access, PREFIX + "next", desc, sig, exc);
                }
                if (owner.equals("org/lwjgl/input/Mouse") && isStatic) {
                    // getDX/getDY: Rueckgabewert durch In2.delta leiten
                    if ((name.equals("getDX") || name.equals("getDY"))
                        && desc.equals("()I")) {
                        // Every IRETURN in the method is rewritten, so each return path is passed
                        // through In2.delta.
                        MethodVisitor mv = super.visitMethod(access, name, desc, sig, exc);
                        return new MethodVisitor(Opcodes.ASM9, mv) {
                            public void visitInsn(int op) {
                                // delta takes the int on the stack and leaves an int, so IRETURN
                                // returns the adjusted value.
                                if (op == Opcodes.IRETURN) {
                                    super.visitMethodInsn(INVOKESTATIC,
                                        IN2, "delta", "(I)I", false);
                                }
                                super.visitInsn(op);
                            }
                        };
                    }
                    // setGrabbed: liefert In2.grab(grab) true, entfaellt der
                    // Aufruf
                    if (name.equals("setGrabbed") && desc.equals("(Z)V")) {
                        MethodVisitor h = super.visitMethod(access, name, desc, sig, exc);
                        return head(h, new Code() {
                            void emit(MethodVisitor mv) {
                                Label go = new Label();
                                // The boolean grab argument is in slot 0 and is loaded as an int.
                                mv.visitVarInsn(ILOAD, 0);
                                mv.visitMethodInsn(INVOKESTATIC,
                                    IN2, "grab", "(Z)Z", false);
                                mv.visitJumpInsn(IFEQ, go);
                                mv.visitInsn(Opcodes.RETURN);
                                mv.visitLabel(go);
                                // The single local is the boolean argument, which frames record as
                                // INTEGER.
                                if (frames) mv.visitFrame(Opcodes.F_NEW, 1, new Object[] {
                                    Opcodes.INTEGER }, 0, new Object[0]);
                            }
                        });
                    }
                }

                // Anything not matched above is copied unchanged.
                return super.visitMethod(access, name, desc, sig, exc);
            }

            @Override
            public void visitEnd() {
                // Wrap every diverted native GL method in a Java stub that
                // calls the GlShadow hook and then the "cfg$" native.
                for (String[] wrapper : nativeWrappers) {
                    String name = wrapper[0];
                    String desc = wrapper[1];
                    String hook = wrapper[2];
                    // The stub drops ACC_NATIVE but otherwise keeps the original flags, so callers
                    // still link to the same name and access.
                    int access = Integer.parseInt(wrapper[3]) & ~ACC_NATIVE;
                    // Called through super, so the new method goes straight to the writer and does
                    // not pass through this visitor's own visitMethod.
                    MethodVisitor mv = super.visitMethod(access, name, desc, null, null);
                    mv.visitCode();
                    loadArgs(mv, desc);
                    // All hooked descriptors return void, so the stack is empty after the hook and
                    // the arguments are loaded again for the native call.
                    mv.visitMethodInsn(INVOKESTATIC, SHADOW, hook, desc, false);
                    loadArgs(mv, desc);
                    mv.visitMethodInsn(INVOKESTATIC, owner, PREFIX + name, desc, false);
                    mv.visitInsn(Opcodes.RETURN);
                    // The zero values are placeholders; COMPUTE_MAXS replaces them.
                    mv.visitMaxs(0, 0);
                    mv.visitEnd();
                }
                if (renamedNext[0]) {
                    final boolean frames = version[0] >= V1_6;
                    // kb is used for Keyboard and ms for Mouse; In2 decides which events are
                    // swallowed.
                    final String hook = owner.equals("org/lwjgl/input/Keyboard")
                        ? "kb" : "ms";
                    MethodVisitor mv = super.visitMethod(
                        Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC,
                        "next", "()Z", null, null);
                    mv.visitCode();
                    Label loop = new Label();
                    Label end = new Label();
                    // Loop head: the frame is empty because next() is static and takes no
                    // arguments.
                    mv.visitLabel(loop);
                    if (frames) mv.visitFrame(Opcodes.F_NEW, 0,
                        new Object[0], 0, new Object[0]);
                    mv.visitMethodInsn(INVOKESTATIC,
                        owner, PREFIX + "next", "()Z", false);
                    // When cfg$next reports no more events, control jumps to end and the method
                    // returns false.
                    mv.visitJumpInsn(IFEQ, end);
                    // Events, fuer die In2 true liefert, ueberspringen
                    mv.visitMethodInsn(INVOKESTATIC, IN2, hook, "()Z", false);
                    // A true result from In2 drops this event and fetches the next one; for
                    // example, events A (dropped) and B (kept) make one call return true with B
                    // current.
                    mv.visitJumpInsn(IFNE, loop);
                    mv.visitInsn(Opcodes.ICONST_1);
                    mv.visitInsn(Opcodes.IRETURN);
                    mv.visitLabel(end);
                    if (frames) mv.visitFrame(Opcodes.F_NEW, 0,
                        new Object[0], 0, new Object[0]);
                    mv.visitInsn(Opcodes.ICONST_0);
                    mv.visitInsn(Opcodes.IRETURN);
                    mv.visitMaxs(0, 0);
                    mv.visitEnd();
                }
                // Called after the generated methods have been appended, so they become part of
                // the class.
                super.visitEnd();
            }
        };

        // EXPAND_FRAMES: existing frames are read expanded, matching the
        // F_NEW frames inserted above.
        cr.accept(cv, ClassReader.EXPAND_FRAMES);
        // Classes without matching methods pass through this writer unchanged but are still
        // rewritten.
        return cw.toByteArray();
    }

    /** Hilfsobjekt: Code vor den Methodenkoerper haengen. */
    static abstract class Code {
        abstract void emit(MethodVisitor mv);
    }

    /**
     * Wraps a visitor so that the code from emit is placed right after visitCode, that is, before
     * the first instruction of the original body.
     */
    private static MethodVisitor head(MethodVisitor mv, final Code code) {
        return new MethodVisitor(Opcodes.ASM9, mv) {
            public void visitCode() {
                super.visitCode();
                // Emitted into the delegate, so the inserted instructions are not seen by this
                // wrapper again.
                code.emit(mv);
            }
        };
    }
}
