package app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import app.prefs.EncryptedPrefsBuilder;

import it.dm.dmgo.TestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private String storedFile() throws Exception {
        File file = new File(app.getDataDir(), "shared_prefs/DM_PREF_CRYPT.xml");
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void storesEncryptedAndReadsBackAfterRestart() throws Exception {
        PrefsStore.getInstance().putString("CODE", "TENANT42");
        PrefsStore.getInstance().putBoolean("ENABLEDBIOMETRIC", true);

        String file = storedFile();
        assertFalse(file.contains("CODE"));
        assertFalse(file.contains("TENANT42"));
        assertFalse(file.contains("ENABLEDBIOMETRIC"));

        TestSupport.setStatic(PrefsStore.class, "instance", null);
        assertEquals("TENANT42", PrefsStore.getInstance().getString("CODE"));
        assertTrue(PrefsStore.getInstance().getBoolean("ENABLEDBIOMETRIC"));
        // every value is kept as text, booleans included
        assertEquals("true", PrefsStore.getInstance().getString("ENABLEDBIOMETRIC"));

        PrefsStore.getInstance().remove("CODE");
        assertNull(PrefsStore.getInstance().getString("CODE"));
        PrefsStore.getInstance().putString("ENABLEDBIOMETRIC", null);
        assertFalse(PrefsStore.getInstance().getBoolean("ENABLEDBIOMETRIC"));
    }

    @Test
    public void anotherPasswordReadsNothing() {
        PrefsStore.getInstance().putString("CODE", "TENANT42");

        SharedPreferences other = new EncryptedPrefsBuilder().context(app).encryptKeys(true)
                .encryptValues(true).fileName("DM_PREF_CRYPT").password("another password").build();

        assertNull(other.getString("CODE", null));
        assertTrue(other.getAll().isEmpty());
    }

    @Test
    public void plainPreferencesAreMovedOnce() {
        app.getSharedPreferences("DM_PREF", Context.MODE_PRIVATE).edit()
                .putString("CODE", "LEGACY").putBoolean("DESKTOP_MODE", true).putInt("COUNT", 3).commit();

        assertEquals("LEGACY", PrefsStore.getInstance().getString("CODE"));
        assertTrue(PrefsStore.getInstance().getBoolean("DESKTOP_MODE"));
        assertNull(PrefsStore.getInstance().getString("COUNT"));
        assertTrue(app.getSharedPreferences("DM_PREF", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
