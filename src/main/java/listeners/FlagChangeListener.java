package listeners;

/**
 * Told of each new value of a boolean flag.
 */
public interface FlagChangeListener {
    void onFlagChanged(boolean value);
}
