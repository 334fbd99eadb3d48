package a0;

/** Stand-in for the Flutter engine's method-call result: success, error, not implemented. */
public interface l_2 {
    void c(Object result);

    void a(String code, String message, Object details);

    void b();
}
