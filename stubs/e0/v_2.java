package e0;

/** Stand-in for the Flutter engine's key-event responder, told whether the framework handled it. */
public interface v_2 {
    void a(boolean handled);
}
