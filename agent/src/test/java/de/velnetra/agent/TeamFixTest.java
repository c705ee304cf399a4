/*
 * Feeds Agent.teamFix class bytes read from the test classpath. A create that throws without
 * asking a getter is passed over. Board is patched, and then even Board is refused. The patched
 * bytes are defined in a fresh loader, where creating the same team twice returns the same object.
 */
package de.velnetra.agent;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TeamFixTest {

    /** Holds the text but asks no getter first: not the method the fix is for. */
    static class NoGetter {
        Object create(String name) {
            throw new IllegalArgumentException("A team with the name '" + name + "' is odd");
        }
    }

    /** The game's shape: the create method asks the getter and throws for a taken name. */
    public static class Board {
        private final Map<String, Object> teams = new HashMap<>();

        public Object get(String name) {
            return teams.get(name);
        }

        public Object create(String name) {
            if (get(name) != null) {
                throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
            }
            Object team = new Object();
            teams.put(name, team);
            return team;
        }
    }

    @Test
    void searchGoesOnPastACandidateWithoutGetterAndEndsAfterThePatch() throws Exception {
        // Null leaves NoGetter unpatched, yet Board still gets patched below, so this candidate
        // does not end the search.
        assertNull(Agent.teamFix("game/NoGetter", bytes(NoGetter.class)));
        byte[] patched = Agent.teamFix("game/Board", bytes(Board.class));
        assertNotNull(patched);
        // After one patch no other class is looked at.
        assertNull(Agent.teamFix("game/Board", bytes(Board.class)));

        // defineClass with a null name takes the class name from the bytes themselves.
        Class<?> board = new ClassLoader(getClass().getClassLoader()) {
            Class<?> define() {
                return defineClass(null, patched, 0, patched.length);
            }
        }.define();
        Object b = board.getConstructor().newInstance();
        Method create = board.getMethod("create", String.class);
        // Unpatched, the second create would throw because get finds red; patched, it hands back
        // the team already stored.
        assertSame(create.invoke(b, "red"), create.invoke(b, "red"));
    }

    private static byte[] bytes(Class<?> c) throws Exception {
        String file = c.getName().replace('.', '/') + ".class";
        return Files.readAllBytes(Paths.get(c.getClassLoader().getResource(file).toURI()));
    }
}
