package w0;

import java.util.Arrays;
import java.util.List;

/** Replacement for the Kotlin runtime's array-to-list call. */
public final class c_2 {
    public static <T> List<T> q(T[] array) {
        return Arrays.asList(array);
    }
}
