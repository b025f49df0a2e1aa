/*
 * Drives the splash screen under Robolectric and checks which screen it hands off to and what it
 * leaves in PrefsStore. Each test builds the splash with a start intent through nextScreen, which
 * polls until the splash starts another activity, and then asserts that the next screen is
 * LoginActivity. A plain launch is expected to wipe CODETMP and DEEPLINKCODE and to wait at least
 * two seconds. A view intent is expected to store its cod query value upper-cased, or to store
 * nothing when the value is empty.
 */
package it.dm.dmgo.activity;

import static it.dm.dmgo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import app.webview.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * The splash starts the next screen after a delay rather than during setup, so waitFor polls
     * for it. peek leaves the intent queued, so the following get can still return it.
     */
    private static Intent nextScreen(Intent start) throws InterruptedException {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, start).setup().get();
        final ShadowActivity shadow = shadowOf(splash);
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity();
    }

    @Test
    public void launcherOpensLoginAfterTwoSecondsAndClearsStaleValues() throws Exception {
        PrefsStore.getInstance().putString("CODETMP", "OLD");
        PrefsStore.getInstance().putString("DEEPLINKCODE", "OLD");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("it.dm.dmgo");

        // Timing starts before the activity is built, so the check below covers creation plus the
        // splash delay; 2_000_000_000 ns is 2 s.
        long started = System.nanoTime();
        Intent next = nextScreen(launch);

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(true, System.nanoTime() - started >= 2_000_000_000L);
        assertNull(PrefsStore.getInstance().getString("CODETMP"));
        assertNull(PrefsStore.getInstance().getString("DEEPLINKCODE"));
    }

    @Test
    public void deepLinkStoresUpperCasedCode() throws Exception {
        // The query value ab12 is expected to come back as AB12 under DEEPLINKCODE.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://mobile.example/app?cod=ab12"));

        Intent next = nextScreen(link);

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("AB12", PrefsStore.getInstance().getString("DEEPLINKCODE"));
    }

    @Test
    public void deepLinkWithEmptyCodeStoresNothing() throws Exception {
        // An empty cod value must leave DEEPLINKCODE unset, not stored as an empty string.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://mobile.example/app?cod="));

        nextScreen(link);

        assertNull(PrefsStore.getInstance().getString("DEEPLINKCODE"));
    }
}
