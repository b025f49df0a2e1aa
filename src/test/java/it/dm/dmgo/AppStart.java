/*
 * Walks the app screen by screen in one Robolectric run. open builds an activity from a started
 * intent, runs the main looper once, and prints the visible texts and web view URLs under the
 * class name. nextScreen waits until the application shadow records a started activity, then takes
 * it off the queue. start chains the launcher screen, the login screen, the main screen and the
 * screen behind the access button. It stops early when a toast shows instead of a next screen.
 */
package it.dm.dmgo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a user would (README: the start command), not part of the test run: from the
 * launcher intent, against the REST stand-in on loopback, typing the connection code given as
 * -Dcode (DEMO by default), then pressing the access button. Prints each screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Depth-first walk of the view tree. A view that is not VISIBLE is skipped along with all its
     * children. A WebView prints the last URL it loaded, and a TextView prints its text if it has
     * any; EditText and Button extend TextView, so they print too. Only other ViewGroups are
     * descended into.
     */
    private static void printViews(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            out.append("  [web page] ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private Activity open(Intent intent) throws Exception {
        // The intent's component carries the activity class name. asSubclass throws
        // ClassCastException if that class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // With an always-true condition, waitFor just idles the main looper once, so work posted
        // during setup runs before the views are printed.
        TestSupport.waitFor(() -> true);
        StringBuilder out = new StringBuilder("== " + type.getSimpleName() + "\n");
        printViews(activity.getWindow().getDecorView(), out);
        System.out.print(out);
        return activity;
    }

    private Intent nextScreen() throws Exception {
        // peek leaves the intent queued while waiting; getNextStartedActivity then removes it, so
        // each call returns a screen not yet opened.
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void start() throws Exception {
        TestSupport.startServer();
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        Activity login = open(nextScreen());
        ((EditText) login.findViewById(R.id.editTextCode)).setText(System.getProperty("code", "DEMO"));
        login.findViewById(R.id.confirmButton).performClick();
        // The wait ends on whichever comes first, a new screen or a toast, and fails after
        // waitFor's ten seconds.
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null
                || ShadowToast.getTextOfLatestToast() != null);
        // A toast means the login did not lead to another screen. The run prints it and ends,
        // because there is no main screen to press.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
            return;
        }

        Activity main = open(nextScreen());
        main.findViewById(R.id.accessButton).performClick();
        open(nextScreen());
    }
}
