package de.velnetra.agent;

import de.velnetra.agent.asm.ClassReader;
import de.velnetra.agent.asm.ClassVisitor;
import de.velnetra.agent.asm.ClassWriter;
import de.velnetra.agent.asm.Handle;
import de.velnetra.agent.asm.Label;
import de.velnetra.agent.asm.MethodVisitor;
import de.velnetra.agent.asm.Opcodes;
import de.velnetra.agent.asm.Type;

import java.nio.charset.Charset;

/**
 * Team-Fix: die Methode, die ein Team per Name anlegt (erkannt am Text
 * "{@code A team with the name}"), gibt ein bereits vorhandenes Team zurueck,
 * statt ein gleichnamiges neu anzulegen.
 * <p>
 * Die Originalmethode wird privat als {@code cfg$addTeam} umbenannt; unter
 * dem alten Namen entsteht ein Stub, der zuerst den Getter derselben Klasse
 * fragt und nur ohne Treffer das Original ruft.
 */
final class TeamFix implements Opcodes {

    private TeamFix() {}

    /**
     * The text is ASCII, so its UTF-8 bytes match the modified UTF-8 in the constant pool, and a
     * raw byte scan finds the constant.
     */
    private static final String TEXT = "A team with the name";
    private static final byte[] NEEDLE =
        TEXT.getBytes(Charset.forName("UTF-8"));

    /** Neuer Name der urspruenglichen Methode. */
    static final String RENAMED = "cfg$addTeam";

    /** Billiger Byte-Test: enthaelt die Klasse den Text ueberhaupt? */
    static boolean candidate(byte[] bytes) {
        int n = NEEDLE.length;
        // If the class is shorter than the text, end is negative and the result is false.
        int end = bytes.length - n;
        outer:
        for (int i = 0; i <= end; i++) {
            if (bytes[i] != NEEDLE[0]) continue;
            for (int j = 1; j < n; j++) {
                if (bytes[i + j] != NEEDLE[j]) continue outer;
            }
            return true;
        }
        return false;
    }

    /** @return die gepatchte Klasse oder null, wenn sie keine passende Methode hat */
    static byte[] patch(byte[] bytes) {
        ClassReader cr = new ClassReader(bytes);
        final String owner = cr.getClassName();

        // 1. Erkennen: eine nicht-statische, nicht-abstrakte, nicht-native
        //    Methode X(String) mit Objekt-Rueckgabe, die den Text enthaelt
        //    und eine andere Methode derselben Klasse mit gleichem
        //    Descriptor per INVOKEVIRTUAL aufruft (den Getter).
        final String[] found = new String[3]; // name, desc, getter
        cr.accept(new ClassVisitor(Opcodes.ASM9) {
            public MethodVisitor visitMethod(int access, final String name,
                    final String desc, String sig, String[] exc) {
                // Only the first matching method is kept; returning null skips the bodies of all
                // other methods.
                if (found[0] != null || (access & (ACC_STATIC | ACC_NATIVE
                    | ACC_ABSTRACT)) != 0) return null;
                Type ret = Type.getReturnType(desc);
                Type[] args = Type.getArgumentTypes(desc);
                if (ret.getSort() != Type.OBJECT || args.length != 1
                    || !args[0].getDescriptor().equals("Ljava/lang/String;"))
                    return null;
                return new MethodVisitor(Opcodes.ASM9) {
                    String getter;
                    boolean text;

                    public void visitMethodInsn(int op, String o, String n,
                            String d, boolean itf) {
                        // The getter is taken to be the first INVOKEVIRTUAL on the same class with
                        // the same descriptor but a different name.
                        if (getter == null && op == INVOKEVIRTUAL
                            && o.equals(owner) && d.equals(desc)
                            && !n.equals(name)) getter = n;
                    }

                    public void visitLdcInsn(Object v) {
                        // startsWith also matches constants that begin with the text and continue
                        // with more.
                        if (v instanceof String
                            && ((String) v).startsWith(TEXT)) text = true;
                    }

                    // With indy string concatenation the text arrives as part of the bootstrap
                    // recipe string, still at its start.
                    public void visitInvokeDynamicInsn(String n, String d,
                            Handle bsm, Object... a) {
                        for (Object x : a)
                            if (x instanceof String
                                && ((String) x).startsWith(TEXT)) text = true;
                    }

                    public void visitEnd() {
                        if (text && getter != null && found[0] == null) {
                            found[0] = name;
                            found[1] = desc;
                            found[2] = getter;
                        }
                    }
                };
            }
        }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        if (found[0] == null) return null;

        final String mName = found[0];
        final String mDesc = found[1];
        final String getter = found[2];
        // The return type supplies the type of local 2 in the stub's frame.
        final String team = Type.getReturnType(mDesc).getInternalName();

        // 2. Umbenennen: das Original wird privat als cfg$addTeam abgelegt,
        //    unter dem alten Namen und Zugriff entsteht der Stub.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        final int[] version = new int[1];
        final int[] acc = new int[1];
        cr.accept(new ClassVisitor(Opcodes.ASM9, cw) {
            public void visit(int v, int access, String name, String sig,
                    String sup, String[] itf) {
                version[0] = v & 0xFFFF;
                super.visit(v, access, name, sig, sup, itf);
            }
            public MethodVisitor visitMethod(int access, String name,
                    String desc, String sig, String[] exc) {
                if (name.equals(mName) && desc.equals(mDesc)) {
                    acc[0] = access;
                    // As a private method it cannot be overridden, so the stub reaches exactly the
                    // original.
                    return super.visitMethod((access & ~(ACC_PUBLIC | ACC_PROTECTED))
                        | ACC_PRIVATE, RENAMED, desc, sig, exc);
                }
                return super.visitMethod(access, name, desc, sig, exc);
            }
            public void visitEnd() {
                // Stub: vorhandenes Team per Getter holen, sonst das Original rufen
                MethodVisitor mv = super.visitMethod(acc[0], mName, mDesc,
                    null, null);
                mv.visitCode();
                Label create = new Label();
                mv.visitVarInsn(ALOAD, 0);
                mv.visitVarInsn(ALOAD, 1);
                mv.visitMethodInsn(INVOKEVIRTUAL, owner, getter, mDesc, false);
                // Slot 0 is this and slot 1 the name, so the getter result goes into the new slot
                // 2.
                mv.visitVarInsn(ASTORE, 2);
                mv.visitVarInsn(ALOAD, 2);
                mv.visitJumpInsn(IFNULL, create);
                mv.visitVarInsn(ALOAD, 2);
                mv.visitInsn(ARETURN);
                mv.visitLabel(create);
                // Frame at the create label: this, the String argument and the team type, with an
                // empty stack.
                if (version[0] >= V1_6)
                    mv.visitFrame(Opcodes.F_NEW, 3, new Object[] {
                        owner, "java/lang/String", team }, 0, new Object[0]);
                mv.visitVarInsn(ALOAD, 0);
                mv.visitVarInsn(ALOAD, 1);
                // INVOKESPECIAL is required for the now-private method of the same class.
                mv.visitMethodInsn(INVOKESPECIAL, owner, RENAMED, mDesc, false);
                mv.visitInsn(ARETURN);
                mv.visitMaxs(0, 0);
                mv.visitEnd();
                super.visitEnd();
            }
        }, 0);
        System.out.println("[CFG Client] Team-Fix aktiv (" + owner + "."
            + mName + ")");
        return cw.toByteArray();
    }
}
