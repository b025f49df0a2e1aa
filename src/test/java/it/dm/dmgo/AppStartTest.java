/*
 * Checks the key the application creates when it starts. On a normal start the key manager yields
 * a base64 key of 32 bytes and a key file exists in the no-backup directory. Calling onCreate
 * again returns the same key. NoKeyStoreApplication starts without the keystore provider and with
 * the static key manager cleared. In that case the manager stays null and the splash screen shows
 * a non-cancelable error dialog instead of opening another screen.
 */
package it.dm.dmgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import it.dm.dmgo.activity.ActivitySplash;

import java.io.File;
import java.security.Security;
import java.time.Duration;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** A device whose keystore can't be used. */
    public static class NoKeyStoreApplication extends DMLauncherApplication {
        @Override
        public void onCreate() {
            // Both steps run before super.onCreate. The provider is removed so no keystore is
            // found, and keyManager is cleared so nothing left from an earlier application in the
            // same JVM can stand in for it.
            Security.removeProvider(AndroidKeyStoreProvider.NAME);
            TestSupport.setStatic(DMLauncherApplication.class, "keyManager", null);
            super.onCreate();
        }
    }

    @Test
    public void startCreatesTheKeyAndARestartGetsTheSameOne() throws Exception {
        DMLauncherApplication app = (DMLauncherApplication) RuntimeEnvironment.getApplication();
        String key = DMLauncherApplication.getKeyManager().getKey();
        // Base64 flag 0 is the default alphabet, and a 32-byte decoded key is 256 bits.
        assertEquals(32, android.util.Base64.decode(key, 0).length);
        assertTrue(new File(app.getNoBackupFilesDir(), "it.dm.dmgo.key").isFile());

        // Running onCreate a second time over the same files acts as a restart: the key must be
        // read back from storage, not generated again.
        app.onCreate();

        assertEquals(key, DMLauncherApplication.getKeyManager().getKey());
    }

    @Test
    @Config(application = NoKeyStoreApplication.class)
    public void withoutKeyStoreTheSplashShowsTheErrorAndStops() {
        assertNull(DMLauncherApplication.getKeyManager());

        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class,
                RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage("it.dm.dmgo")).setup().get();
        // Advances the main looper's clock by three seconds, so anything the splash posted with a
        // delay up to then runs before the dialog is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("KeyStore Error", shadowOf(dialog).getTitle().toString());
        assertEquals("Chiudi", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        // No started activity: the splash stops at the error dialog.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
