/*
 * Checks ReflectMethods, which finds private and static methods by name from the runtime types of
 * the arguments. It also checks ReflectHelper's list of final field values. Both run against the
 * nested Target class.
 */
package com.landefen.app.library.util.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReflectMethodsTest {
    /**
     * Target declares four final fields, one of them on the instance and three static. Its methods
     * are private or package-private, so the lookup has to reach non-public members.
     */
    public static class Target {
        final long own = 1;
        private static final String C = "c";
        public static final String A = "a";
        public static final String B = "b";

        private String describe(Number value) {
            return "number";
        }

        private long twice(long value) {
            return value * 2;
        }

        static String hello(String name) {
            return "hi " + name;
        }
    }

    @Test
    public void methodsAreFoundThroughWideningAndBoxing() throws Exception {
        Target target = new Target();
        // The Integer 3 matches the Number parameter as a supertype. The Integer 4 reaches the
        // long parameter through unboxing and widening, giving the boxed Long 8.
        assertEquals("number", ReflectMethods.invokeMethod(target, "describe", 3));
        assertEquals(8L, ReflectMethods.invokeMethod(target, "twice", 4));
        assertEquals("hi cat", ReflectMethods.invokeStaticMethod(Target.class, "hello", "cat"));
        try {
            // No twice method takes a String, so the lookup must fail with NoSuchMethodException.
            ReflectMethods.invokeMethod(target, "twice", "x");
            fail();
        } catch (NoSuchMethodException expected) {
            // a String is no long
        }
    }

    @Test
    public void finalFieldValuesAreListed() {
        List<String> values = ReflectHelper.getFinalFieldValues(Target.class);
        // Three values are expected from the four final fields Target declares.
        assertEquals(3, values.size());
    }
}
