package de.velnetra.agent;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

class CoreDefineTest {

    @Test
    void loaderWhoseCoreFailedGetsNoPatchedClassesLater() throws Exception {
        // No premain ran here, so java.lang is not opened and defining the core throws.
        Agent.Transformer tf = new Agent.Transformer();
        // Its parent is the bootstrap loader, so none of the agent's classes are visible in it.
        ClassLoader game = new ClassLoader(null) {};

        // A null result from transform means the class stays unchanged.
        assertNull(tf.transform(game, "org/lwjgl/glfw/GLFW", null, null, bytes(GLFW.class)));
        // GL11's hooks would call a GlShadow that never came into this loader.
        assertNull(tf.transform(game, "org/lwjgl/opengl/GL11", null, null, bytes(GL11.class)));
    }

    private static byte[] bytes(Class<?> c) throws Exception {
        // The class is read as it ships in its jar, not from the running JVM.
        try (JarFile jar = new JarFile(new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()))) {
            return Agent.read(jar, c.getName().replace('.', '/') + ".class");
        }
    }
}
