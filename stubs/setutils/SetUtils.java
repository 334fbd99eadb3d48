package setutils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/** Replacement for the Kotlin runtime's setOf. */
public final class SetUtils {
    public static <T> Set<T> setOf(T[] items) {
        return new LinkedHashSet<>(Arrays.asList(items));
    }
}
