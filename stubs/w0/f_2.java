package w0;

import java.util.Collection;

/** Replacement for the Kotlin runtime's size hint: a collection's size, else a default. */
public final class f_2 {
    public static int p(Iterable<?> items) {
        return items instanceof Collection ? ((Collection<?>) items).size() : 10;
    }
}
