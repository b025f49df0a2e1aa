package flags;

/**
 * Base of the typed flag readers, which read a flag through internal.TaskExecutor and fall back
 * to the given default when the read fails.
 */
public abstract class FlagBase {
}
