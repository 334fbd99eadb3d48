package K;

import java.util.Map;

/** Stand-in for the Flutter engine's method call: the method name and its arguments. */
public final class Q_2 {
    public final String f;
    public final Object arguments;

    public Q_2(String method, Object arguments) {
        this.f = method;
        this.arguments = arguments;
    }

    /** One argument by key; null when there are no arguments or the key is absent. */
    public Object k(String key) {
        if (arguments == null) {
            return null;
        }
        if (arguments instanceof Map) {
            return ((Map<?, ?>) arguments).get(key);
        }
        // A JSONObject argument throws here, unlike Flutter's MethodCall, which reads it by key.
        throw new ClassCastException("arguments are not a map");
    }
}
