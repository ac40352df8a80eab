/*
 * Keeps four process-wide static counts of how sky light was delivered: from the engine, derived,
 * or stored data kept in two separate cases. Each record method adds one to its count and the
 * matching getter reads it.
 */
package dev.mc3.server;

/** Counters of which sky-light source was delivered; reset when the server starts. */
public final class DeliverySkyGauges {
    private static long engine;
    private static long derived;
    private static long keptStoredAbsent;
    private static long keptStoredNoHalo;

    private DeliverySkyGauges() {}

    /**
     * Zeroes all four counts so totals from an earlier server start in the same process do not
     * carry over.
     */
    public static void onServerStarting() {
        engine = 0;
        derived = 0;
        keptStoredAbsent = 0;
        keptStoredNoHalo = 0;
    }

    public static void recordEngine() { engine++; }
    public static void recordDerived() { derived++; }
    public static void recordKeptStoredAbsent() { keptStoredAbsent++; }
    public static void recordKeptStoredNoHalo() { keptStoredNoHalo++; }

    public static long engine() { return engine; }
    public static long derived() { return derived; }
    public static long keptStoredAbsent() { return keptStoredAbsent; }
    public static long keptStoredNoHalo() { return keptStoredNoHalo; }
}
