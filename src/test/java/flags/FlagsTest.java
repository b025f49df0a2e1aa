/*
 * Checks the typed flag readers against the SharedPreferences from FlagPreferences. Each getter
 * returns the stored value when the key holds its type. It returns the given default when the key
 * is absent or holds another type, and it never throws. Values are written with commit, which is
 * synchronous, so the reads that follow see them at once. Both tests use the same preferences
 * object, so keys written by one test may still be present when the other runs.
 */
package flags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlagsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void typedFlagsReadStoredValuesElseTheirDefault() throws Exception {
        SharedPreferences preferences = FlagPreferences.getFlagPreferences(app);
        // Asking again with the same context must give back the identical SharedPreferences
        // object, not merely an equal one.
        assertSame(preferences, FlagPreferences.getFlagPreferences(app));
        preferences.edit().putBoolean("b", true).putInt("i", 4).putLong("l", 5L).putString("s", "x").commit();

        assertTrue(BooleanFlags.getBooleanFlag(preferences, "b", false));
        assertEquals(Integer.valueOf(4), IntegerFlags.getIntegerFlag(preferences, "i", 0));
        assertEquals(Long.valueOf(5L), LongFlags.getLongFlag(preferences, "l", 0L));
        assertEquals("x", StringFlags.getStringFlag(preferences, "s", null));

        // Absent keys return the default as given, including a null default for strings.
        assertFalse(BooleanFlags.getBooleanFlag(preferences, "absent", false));
        assertEquals(Integer.valueOf(9), IntegerFlags.getIntegerFlag(preferences, "absent", 9));
        assertNull(StringFlags.getStringFlag(preferences, "absent", null));
    }

    @Test
    public void failingReadsGiveTheDefault() throws Exception {
        SharedPreferences preferences = FlagPreferences.getFlagPreferences(app);
        // A string stored under "wrong" makes the boolean, integer and long reads hit a type
        // mismatch. Each read still returns its default, so for the boolean the stored text never
        // turns into false.
        preferences.edit().putString("wrong", "text").commit();

        assertTrue(BooleanFlags.getBooleanFlag(preferences, "wrong", true));
        assertEquals(Integer.valueOf(3), IntegerFlags.getIntegerFlag(preferences, "wrong", 3));
        assertEquals(Long.valueOf(2L), LongFlags.getLongFlag(preferences, "wrong", 2L));
        assertEquals("d", StringFlags.getStringFlag(preferences, "b-missing", "d"));
        // The reverse mismatch: an int stored under "number" and read as a string also yields the
        // default "d".
        preferences.edit().putInt("number", 1).commit();
        assertEquals("d", StringFlags.getStringFlag(preferences, "number", "d"));
    }
}
