package matrix.core.impl.debug;

/**
 * The colour-matrix engine's debug switch: when on, the engine logs what it applies.
 */
public class DebugConfig {

    /**
     * Volatile, so a change from one thread is seen by the engine's next check on another.
     */
    private static volatile boolean sDebug = false;

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static boolean isDebug() {
        return sDebug;
    }
}
