package w0;

import java.util.LinkedHashMap;
import java.util.Map;

import v0.b_2;

/** Replacement for the Kotlin runtime's map builder: pairs to an ordered map. */
public final class o_2 {
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> p(b_2[] pairs) {
        Map<K, V> map = new LinkedHashMap<>();
        for (b_2 pair : pairs) {
            map.put((K) pair.first, (V) pair.second);
        }
        return map;
    }
}
