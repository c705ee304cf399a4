package de.velnetra.agent;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class CoreDefineTest {

    @Test
    void loaderWhoseCoreFailedGetsNoPatchedClassesLater() throws Exception {
        // No premain ran here, so java.lang is not opened and defining the core throws.
        Agent.Transformer tf = new Agent.Transformer();
        ClassLoader game = new ClassLoader(null) {};

        assertNull(tf.transform(game, "org/lwjgl/glfw/GLFW", null, null, bytes("org/lwjgl/glfw/GLFW")));
        // GL11's hooks would call a GlShadow that never came into this loader.
        assertNull(tf.transform(game, "org/lwjgl/opengl/GL11", null, null, bytes("org/lwjgl/opengl/GL11")));
    }

    private static byte[] bytes(String name) throws Exception {
        try (InputStream in = CoreDefineTest.class.getClassLoader().getResourceAsStream(name + ".class")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int c; (c = in.read(buf)) > 0; ) out.write(buf, 0, c);
            return out.toByteArray();
        }
    }
}
