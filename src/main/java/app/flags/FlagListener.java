/*
 * Passes each changed flag value straight to FlagState.setFlag.
 */
package app.flags;

final class FlagListener implements listeners.FlagChangeListener {

	@Override public final void onFlagChanged(boolean value) { FlagState.setFlag(value); }

}
