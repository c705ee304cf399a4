import de.velnetra.agent.asm.ClassReader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Build step: copies every compiled core class to cfgcore/<internal name>.bin and lists them in
 * cfgcore/order.txt. Agent.define defines them in that order, so a class comes after its core
 * supertypes.
 */
public class CoreOrder {

    public static void main(String[] args) throws Exception {
        // args[0] is the directory of compiled classes. Core classes are read from it, and cfgcore
        // is written into it.
        Path classes = Paths.get(args[0]);
        List<Path> files;
        try (Stream<Path> s = Files.walk(classes.resolve("de/velnetra/core"))) {
            files = s.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
        }
        // A TreeMap walks the names in sorted order, so the same set of classes always gives the
        // same order.txt.
        Map<String, List<String>> supers = new TreeMap<>();
        for (Path p : files) {
            ClassReader cr = new ClassReader(Files.readAllBytes(p));
            List<String> s = new ArrayList<>(Arrays.asList(cr.getInterfaces()));
            s.add(cr.getSuperName());
            supers.put(cr.getClassName(), s);
            Path bin = classes.resolve("cfgcore/" + cr.getClassName() + ".bin");
            Files.createDirectories(bin.getParent());
            Files.copy(p, bin, StandardCopyOption.REPLACE_EXISTING);
        }
        StringBuilder order = new StringBuilder();
        Set<String> listed = new HashSet<>();
        for (String name : supers.keySet()) list(name, supers, listed, order);
        Files.write(classes.resolve("cfgcore/order.txt"), order.toString().getBytes("UTF-8"));
    }

    /** Appends the core supertypes of a class before the class itself. */
    private static void list(String name, Map<String, List<String>> supers, Set<String> listed,
            StringBuilder order) {
        // Names outside the map, such as JDK supertypes, are skipped. A name is marked before its
        // supertypes are visited, so a cycle ends instead of looping.
        if (!supers.containsKey(name) || !listed.add(name)) return;
        for (String s : supers.get(name)) list(s, supers, listed, order);
        // This is appended after the loop, so every core supertype is already on an earlier line.
        order.append(name).append('\n');
    }
}
