package app.flags;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FlagListenerTest {

    @Test
    public void changesReachFlagState() {
        listeners.FlagChangeListener listener = new FlagListener();
        listener.onFlagChanged(true);
        assertTrue(FlagState.getFlag());
        listener.onFlagChanged(false);
        assertFalse(FlagState.getFlag());
    }
}
