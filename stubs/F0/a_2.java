package F0;

/** Replacement for the Kotlin runtime's function of no arguments. */
public interface a_2 {
    Object a();
}
