package unnamed;

/** A garbage collection step, run before a new car model is loaded. */
public final class Cleaner {
    public static void collect() {
        System.gc();
    }
}
