package app.flags;

/**
 * The current value of the flag that FlagListener follows.
 */
public abstract class FlagState {

    private static volatile boolean flag;

    public static void setFlag(boolean value) {
        flag = value;
    }

    public static boolean getFlag() {
        return flag;
    }
}
