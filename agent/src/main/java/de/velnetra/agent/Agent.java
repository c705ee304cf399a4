package de.velnetra.agent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Java-Agent: liest CFG-Client aus der Jar, legt die Klassen in den richtigen
 * Classloader und haengt einen Transformer an, der den Renderer an LWJGL
 * anbindet.
 */
public final class Agent {

    private Agent() {}

    static File jar;

    /**
     * Weak keys let a discarded class loader be collected. Membership means the core classes were
     * already attempted in that loader; the value tells whether that attempt ran through.
     */
    private static final Map<ClassLoader, Boolean> DEFINED = new WeakHashMap<>();

    /**
     * Set once one class has been patched by the team fix; after that every non-LWJGL class passes
     * through untouched. It is volatile because transform may run on several threads.
     */
    private static volatile boolean teamFixed;

    public static void premain(String args, Instrumentation inst) {
        try {
            // define() reads the core classes from this jar, so it must be set before the
            // transformer is registered.
            jar = new File(Agent.class.getProtectionDomain()
                .getCodeSource().getLocation().toURI());
            System.setProperty("cfgclient.agentJar", jar.getPath());
            // A cfgclient.mc property given on the command line takes precedence over the agent
            // argument.
            if (args != null && !args.isEmpty()
                && System.getProperty("cfgclient.mc") == null) {
                System.setProperty("cfgclient.mc", args);
            }

            // java.lang fuer uns oeffnen, damit defineClass per Reflection
            // erreichbar ist.
            openJavaLang(inst);

            Transformer tf = new Transformer();
            inst.addTransformer(tf);

            // "cfg$"-Praefix fuer native Methoden nur auf Java 8 und ab 17;
            // sonst bleiben native GL-Methoden unveraendert.
            String spec =
                System.getProperty("java.specification.version", "1.8");
            // For example, "1.8" gives 8, "11" gives 11 and "17" gives 17; only 11 of these ends
            // up without the prefix.
            int major = spec.startsWith("1.")
                ? 8 : Integer.parseInt(spec.split("\\.")[0]);
            // The prefix is bound to this transformer. It must be decided before any GL class is
            // transformed, because Patch reads noNativeWrap while patching.
            if (inst.isNativeMethodPrefixSupported()
                && (major <= 8 || major >= 17))
                inst.setNativeMethodPrefix(tf, Patch.PREFIX);
            else Patch.noNativeWrap = true;

            System.out.println("[CFG Client] Agent aktiv (Minecraft "
                + System.getProperty("cfgclient.mc") + ")");
        } catch (Throwable t) {
            System.out.println("[CFG Client] Agent konnte nicht starten: " + t);
        }
    }

    // Instrumentation.redefineModule per Reflection (laeuft auch auf Java 8):
    // oeffnet java.lang aus java.base fuer das Modul des Agenten.
    private static void openJavaLang(Instrumentation inst) {
        try {
            // Looked up by reflection so this also runs on Java 8, where getModule is missing and
            // the first catch applies.
            Method getModule = Class.class.getMethod("getModule");
            Object base = getModule.invoke(Object.class);    // java.base
            Object mine = getModule.invoke(Agent.class);     // eigenes Modul

            Class<?> moduleClass = Class.forName("java.lang.Module");
            Method redefine = Instrumentation.class.getMethod(
                "redefineModule", moduleClass, Set.class, Map.class,
                Map.class, Set.class, Map.class);

            // Only the opens map is filled: java.lang is opened to this agent's module, so
            // setAccessible on ClassLoader.defineClass succeeds in define().
            Map<String, Set<Object>> opens = new HashMap<>();
            opens.put("java.lang", Collections.<Object>singleton(mine));
            redefine.invoke(inst, base, Collections.emptySet(),
                Collections.emptyMap(), opens, Collections.emptySet(),
                Collections.emptyMap());
        } catch (NoSuchMethodException e) {
            // Java 8: kein module-system, nichts zu tun
        } catch (Throwable t) {
            System.out.println("[CFG Client] java.lang nicht geoeffnet: " + t);
        }
    }

    static final class Transformer implements ClassFileTransformer {
        public byte[] transform(ClassLoader loader, String name,
                Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
            if (name == null) return null;
            // Returning null keeps the class bytes unchanged. Every class outside org/lwjgl/ is
            // offered to the team fix.
            if (!name.startsWith("org/lwjgl/")) return teamFix(name, bytes);
            if (!Patch.wants(name)) return null;
            try {
                // A null loader stands for the bootstrap loader; the core classes then go into the
                // system loader.
                ClassLoader resolved = loader == null
                    ? ClassLoader.getSystemClassLoader() : loader;
                // GLFW-Klassen des Kerns nur laden, wenn LWJGL 3 vorhanden ist
                boolean lwjgl3 =
                    resolved.getResource("org/lwjgl/glfw/GLFW.class") != null;
                // The core classes must exist in this loader before the patched class is returned,
                // because the inserted calls to Hooks, In2, In3 and GlShadow resolve through it.
                // Without them the class loads unpatched.
                if (!define(resolved, lwjgl3)) return null;
                byte[] out = Patch.patch(name, bytes);
                // The many GL classes are patched without a log line.
                if (!name.startsWith("org/lwjgl/opengl/GL")
                    && !name.startsWith("org/lwjgl/opengl/ARB")
                    && !name.startsWith("org/lwjgl/opengl/EXT")) {
                    System.out.println("[CFG Client] " + name.substring(
                        name.lastIndexOf('/') + 1) + " angepasst");
                }
                return out;
            } catch (Throwable t) {
                System.out.println("[CFG Client] " + name
                    + " nicht angepasst: " + t);
                t.printStackTrace(System.out);
                // On any error the class loads unpatched.
                return null;
            }
        }
    }

    /** Team-Fix: vorhandenes Team zurueckgeben statt ein gleichnamiges neu anzulegen. */
    static byte[] teamFix(String name, byte[] bytes) {
        if (teamFixed || bytes == null) return null;
        // Skips JDK, agent and library packages so the byte scan below only runs on other classes.
        if (name.startsWith("java/") || name.startsWith("javax/")
            || name.startsWith("sun/") || name.startsWith("jdk/")
            || name.startsWith("com/sun/") || name.startsWith("de/velnetra/")
            || name.startsWith("org/objectweb/") || name.startsWith("com/google/")
            || name.startsWith("io/netty/") || name.startsWith("org/apache/")
            || name.startsWith("net/fabricmc/") || name.startsWith("org/spongepowered/")
            || name.startsWith("com/mojang/") || name.startsWith("it/unimi/")
            || name.startsWith("org/slf4j/")) return null;
        // A cheap byte scan comes first; only classes containing the text are parsed.
        if (!TeamFix.candidate(bytes)) return null;
        try {
            byte[] out = TeamFix.patch(bytes);
            // The flag is set only on a successful patch, so a candidate without a matching method
            // does not end the search.
            if (out != null) teamFixed = true;
            return out;
        } catch (Throwable t) {
            System.out.println("[CFG Client] Team-Fix nicht moeglich: " + t);
            return null;
        }
    }

    /** Legt die Kern-Klassen einmal pro Classloader an; false, wenn das schon einmal scheiterte. */
    static synchronized boolean define(ClassLoader loader, boolean lwjgl3)
            throws Exception {
        // The loader is recorded before defining, so a failed attempt is not repeated for it.
        Boolean done = DEFINED.get(loader);
        if (done != null) return done;
        DEFINED.put(loader, false);

        // On Java 9 and later this relies on openJavaLang having opened java.lang; otherwise
        // setAccessible throws.
        Method defineClass = ClassLoader.class.getDeclaredMethod(
            "defineClass", String.class, byte[].class, int.class, int.class);
        defineClass.setAccessible(true);

        JarFile jarFile = new JarFile(jar);
        try {
            // Lines are internal class names in definition order. A core class whose supertype is
            // also a core class must come after that supertype.
            String order = new String(read(jarFile, "cfgcore/order.txt"), "UTF-8");
            int n = 0, skipped = 0;
            // Doppelte Definitionen (LinkageError "duplicate") werden nicht
            // gemeldet, alle anderen Fehler schon.
            Set<String> failed = new HashSet<>();
            // Trimming tolerates CRLF line ends; blank lines are skipped.
            for (String line : order.split("\n")) {
                String cls = line.trim();
                if (cls.isEmpty()) continue;
                // GLFW-Klassen brauchen LWJGL 3; ohne es werden sie uebersprungen.
                if (cls.startsWith("de/velnetra/core/agent/glfw/") && !lwjgl3) {
                    skipped++;
                    continue;
                }
                // A missing .bin entry throws and aborts the whole loop, and the loader stays
                // marked as failed.
                byte[] b = read(jarFile, "cfgcore/" + cls + ".bin");
                try {
                    defineClass.invoke(loader, cls.replace('/', '.'), b, 0, b.length);
                    n++;
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    // A duplicate means the class already exists in this loader; it is counted
                    // neither as loaded nor as failed.
                    if (cause instanceof LinkageError && String.valueOf(cause.getMessage()).contains("duplicate")) continue;
                    failed.add(cls + ": " + cause);
                }
            }
            System.out.println("[CFG Client] Kern geladen: " + n + " Klassen in "
                + loader.getClass().getName()
                + (skipped > 0
                    ? " (" + skipped + " GLFW-Klassen uebersprungen)" : ""));
            for (String f : failed)
                System.out.println("[CFG Client] Klasse nicht geladen: " + f);
            DEFINED.put(loader, true);
            return true;
        } finally {
            jarFile.close();
        }
    }

    static byte[] read(JarFile jf, String entry) throws Exception {
        ZipEntry e = jf.getEntry(entry);
        if (e == null) throw new IllegalStateException(entry + " fehlt im Agent");
        InputStream in = jf.getInputStream(e);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int c;
            while ((c = in.read(buf)) > 0) out.write(buf, 0, c);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
