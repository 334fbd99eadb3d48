package o0;

/** Stand-in for the Flutter engine's reply to a message sent to the Dart side. */
public interface c_2 {
    void a(Object reply);
}
