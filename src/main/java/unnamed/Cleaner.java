package unnamed;
public final class Cleaner { public static void collect() {} }
