/*
 * Tests InterfaceProxy.getProxy, which builds an interface implementation whose calls reach one
 * executor; the executor receives the invoked Method and its arguments and returns the result.
 */
package shz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import shz.msg.ServerFailure;

class InterfaceProxyTest {
    interface Greeter {
        String greet(String name);

        int count();

        void run();
    }

    @Test
    void callsGoThroughTheExecutor() {
        List<String> calls = new ArrayList<>();
        Greeter greeter = InterfaceProxy.getProxy(Greeter.class, p -> {
            calls.add(p.getMethod().getName());
            // Returns a String for greet and the boxed 3 for every other method.
            return "greet".equals(p.getMethod().getName()) ? "hi " + p.getArgs()[0] : 3;
        });
        assertEquals("hi bob", greeter.greet("bob"));
        assertEquals(3, greeter.count());
        greeter.run();
        assertEquals(Arrays.asList("greet", "count", "run"), calls);
        assertEquals("", greeter.toString());

        // A proxy equals itself only, so it can be found in a list.
        Greeter other = InterfaceProxy.getProxy(Greeter.class, p -> null);
        assertTrue(new ArrayList<>(Arrays.asList(other, greeter)).contains(greeter));
        assertNotEquals(greeter, other);
        // A null result is accepted for a String method.
        assertNull(other.greet("x"));
    }

    @Test
    void rejectsResultsThatDoNotFit() {
        Greeter nulls = InterfaceProxy.getProxy(Greeter.class, p -> null);
        // A null or a String where int is declared is refused with
        // ServerFailure.NoSuchMethodException as the message.
        assertEquals(ServerFailure.NoSuchMethodException, assertThrows(PRException.class, nulls::count).msg());
        Greeter texts = InterfaceProxy.getProxy(Greeter.class, p -> "text");
        assertEquals(ServerFailure.NoSuchMethodException, assertThrows(PRException.class, texts::count).msg());
        // Passing the class Object is refused.
        assertThrows(PRException.class, () -> InterfaceProxy.getProxy(Object.class, p -> null));
    }
}
