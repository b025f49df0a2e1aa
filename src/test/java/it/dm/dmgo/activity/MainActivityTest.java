package it.dm.dmgo.activity;

import static it.dm.dmgo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;

import androidx.appcompat.view.menu.MenuBuilder;

import app.webview.PrefsStore;

import it.dm.dmgo.R;
import it.dm.dmgo.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    private static ActivityController<MainActivity> start(String code) throws InterruptedException {
        PrefsStore.getInstance().putString("CODE", code);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // the loading dialog goes when the server has answered
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog()).isShowing());
        return controller;
    }

    private static int createdFrom(android.graphics.drawable.Drawable drawable) {
        // The resource id a drawable was created from tells built-in drawables apart. A server
        // image was not created from any resource.
        return shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * Applies a copy of the current configuration with only the orientation changed, as a device
     * rotation would.
     */
    private static void rotate(ActivityController<MainActivity> controller, int orientation) {
        Configuration config = new Configuration(controller.get().getResources().getConfiguration());
        config.orientation = orientation;
        controller.configurationChange(config);
    }

    private static Menu menu(MainActivity main) {
        // Each call fills a new MenuBuilder, so the items reflect the activity's state at that
        // moment.
        Menu menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        return menu;
    }

    private static boolean bold(MenuItem item) {
        CharSequence title = item.getTitle();
        // A title counts as bold only if it is Spanned with exactly one StyleSpan. A plain String
        // title is never bold.
        return title instanceof Spanned && ((Spanned) title).getSpans(0, title.length(), StyleSpan.class).length == 1;
    }

    private Intent openedWebView() {
        // Running the looper first makes sure a start posted by the click has been recorded before
        // it is taken.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    // job 9: the tenant's config

    @Test
    public void tenantConfigShowsImageBackgroundAndHidesTheLogoIcon() throws Exception {
        MainActivity main = start("DEMO").get();

        ImageView codeImage = main.findViewById(R.id.codeImage);
        assertEquals(View.VISIBLE, codeImage.getVisibility());
        assertNotNull(codeImage.getDrawable());
        // DEMO's config supplies an image and a background. The root background is therefore a
        // BitmapDrawable rather than a resource, while the logo stays the built-in transparent one
        // and the status icon is hidden.
        assertTrue(main.findViewById(R.id.rootLayout).getBackground() instanceof BitmapDrawable);
        assertEquals(R.drawable.logo_transparent, createdFrom(((ImageView) main.findViewById(R.id.logoImage)).getDrawable()));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.statusIcon).getVisibility());
    }

    @Test
    public void orientationSwapsTheBuiltInBackgroundOnlyWithoutAServerOne() throws Exception {
        // BASE has no server background, so rotating swaps between background_l for landscape and
        // background_p for portrait.
        ActivityController<MainActivity> plain = start("BASE");
        View root = plain.get().findViewById(R.id.rootLayout);
        assertEquals(View.INVISIBLE, plain.get().findViewById(R.id.codeImage).getVisibility());
        assertEquals(View.VISIBLE, plain.get().findViewById(R.id.statusIcon).getVisibility());
        rotate(plain, Configuration.ORIENTATION_LANDSCAPE);
        assertEquals(R.drawable.background_l, createdFrom(root.getBackground()));
        rotate(plain, Configuration.ORIENTATION_PORTRAIT);
        assertEquals(R.drawable.background_p, createdFrom(root.getBackground()));

        ActivityController<MainActivity> tenant = start("DEMO");
        View tenantRoot = tenant.get().findViewById(R.id.rootLayout);
        android.graphics.drawable.Drawable background = tenantRoot.getBackground();
        rotate(tenant, Configuration.ORIENTATION_LANDSCAPE);
        // With a server background, rotating must keep the very same Drawable object, which is
        // checked by identity.
        assertTrue(background == tenantRoot.getBackground());
    }

    @Test
    public void deepLinkCodeIsLoadedWithoutReplacingTheCode() throws Exception {
        // The deep-link code BASE decides what is shown (status icon visible, no code image),
        // while CODE stays DEMO.
        PrefsStore.getInstance().putString("DEEPLINKCODE", "BASE");
        MainActivity main = start("DEMO").get();

        assertEquals(View.VISIBLE, main.findViewById(R.id.statusIcon).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.codeImage).getVisibility());
        assertEquals("DEMO", PrefsStore.getInstance().getString("CODE"));
    }

    @Test
    public void unknownCodeToastsAndLeavesAccessDoingNothing() throws Exception {
        MainActivity main = start("NOPE").get();
        // The unknown code is reported by toast once the server answers. After that, the access
        // button starts nothing.
        waitFor(() -> "Codice non trovato".equals(ShadowToast.getTextOfLatestToast()));

        main.findViewById(R.id.accessButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void offlineShowsTheConnectionDialog() {
        // With no active network the dialog appears during setup. start is not used, since it
        // would wait for a loading dialog to close.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PrefsStore.getInstance().putString("CODE", "DEMO");
        Robolectric.buildActivity(MainActivity.class).setup();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Errore di connessione", shadowOf(dialog).getTitle().toString());
    }

    // job 10: the access button

    @Test
    public void accessButtonOpensTheTenantUrlInTheWebView() throws Exception {
        // The stored MOBILE mode travels in the intent as forceMode and makes desktopMode false.
        // ORIGINALURL keeps only the host of the tenant URL.
        PrefsStore.getInstance().putString("FORCE_MODE", "MOBILE");
        MainActivity main = start("DEMO").get();

        main.findViewById(R.id.accessButton).performClick();

        Intent web = openedWebView();
        assertTrue(web.getStringExtra("webViewUrl").startsWith("https://portal.demo.example/cas/login"));
        assertEquals("MOBILE", web.getStringExtra("forceMode"));
        assertFalse(web.getBooleanExtra("desktopMode", true));
        assertEquals("portal.demo.example", PrefsStore.getInstance().getString("ORIGINALURL"));
    }

    // job 11: the menu

    @Test
    public void displayModesAreStoredAndTheChosenOneIsBold() throws Exception {
        PrefsStore.getInstance().putString("FORCE_MODE", "DESKTOP");
        MainActivity main = start("DEMO").get();
        Menu menu = menu(main);
        // With a code set, the new-code item carries the cancel-code title, and the stored DESKTOP
        // mode makes its item bold.
        assertEquals(main.getString(R.string.menu_cancel_code), menu.findItem(R.id.action_new_code).getTitle().toString());
        assertTrue(bold(menu.findItem(R.id.action_desktop_display)));

        // Picking a mode stores it and moves the bold to that item on the same menu. Default
        // removes FORCE_MODE entirely and confirms with a toast.
        main.onOptionsItemSelected(menu.findItem(R.id.action_mobile_display));
        assertEquals("MOBILE", PrefsStore.getInstance().getString("FORCE_MODE"));
        assertTrue(bold(menu.findItem(R.id.action_mobile_display)));
        assertFalse(bold(menu.findItem(R.id.action_desktop_display)));

        main.onOptionsItemSelected(menu.findItem(R.id.action_default_display));
        assertNull(PrefsStore.getInstance().getString("FORCE_MODE"));
        assertTrue(bold(menu.findItem(R.id.action_default_display)));
        assertEquals("Visualizzazione impostata su DEFAULT", ShadowToast.getTextOfLatestToast());
    }

    /** The main screen of a build whose FORCE_MODE_ENABLED is false. */
    public static class ForceModeDisabled extends MainActivity {
        /**
         * Created once and cached, so every call returns the same Resources. The anonymous
         * subclass answers false for FORCE_MODE_ENABLED and defers every other boolean id to the
         * real resources.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources base = super.getResources();
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        return id != R.bool.FORCE_MODE_ENABLED && super.getBoolean(id);
                    }
                };
            }
            return resources;
        }
    }

    @Test
    public void disabledForceModeHidesTheDisplayMenuAndClearsTheMode() {
        PrefsStore.getInstance().putString("FORCE_MODE", "DESKTOP");
        // Built directly rather than through start, so no CODE is set and there is no wait for
        // loading.
        MainActivity main = Robolectric.buildActivity(ForceModeDisabled.class).setup().get();
        Menu menu = menu(main);

        // With the flag off, the item at position 3 is hidden, a stored DESKTOP mode is cleared,
        // and default is the bold item.
        assertFalse(menu.getItem(3).isVisible());
        assertNull(PrefsStore.getInstance().getString("FORCE_MODE"));
        assertTrue(bold(menu.findItem(R.id.action_default_display)));
    }

    @Test
    public void newCodeKeepsTheCodeAsTemporaryAndOpensLogin() throws Exception {
        MainActivity main = start("DEMO").get();
        // A new code moves CODE to CODETMP, clears CODE and opens the login screen.
        main.onOptionsItemSelected(menu(main).findItem(R.id.action_new_code));

        assertEquals("DEMO", PrefsStore.getInstance().getString("CODETMP"));
        assertNull(PrefsStore.getInstance().getString("CODE"));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void biometricItemTogglesOnlyWithStrongBiometrics() throws Exception {
        // Without strong biometrics the item is hidden, yet selecting it directly still leaves
        // ENABLEDBIOMETRIC true. With them, the item is visible and titled by the current state,
        // and selecting it turns the flag off, shows a toast and switches the title.
        TestSupport.strongBiometrics(false);
        MainActivity main = start("DEMO").get();
        Menu menu = menu(main);
        assertFalse(menu.findItem(R.id.action_securityAuth).isVisible());
        main.onOptionsItemSelected(menu.findItem(R.id.action_securityAuth));
        assertTrue(PrefsStore.getInstance().getBoolean("ENABLEDBIOMETRIC"));

        TestSupport.strongBiometrics(true);
        // The menu is rebuilt after the biometrics change so its visibility is worked out again.
        menu = menu(main);
        MenuItem item = menu.findItem(R.id.action_securityAuth);
        assertTrue(item.isVisible());
        assertEquals(main.getString(R.string.menu_not_active_biometric), item.getTitle().toString());
        main.onOptionsItemSelected(item);
        assertFalse(PrefsStore.getInstance().getBoolean("ENABLEDBIOMETRIC"));
        assertEquals("Accesso biometrico disabilitato", ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.menu_active_biometric), item.getTitle().toString());
    }

    @Test
    public void privacyPolicyOpensInTheWebViewAndClearCacheDropsCookies() throws Exception {
        MainActivity main = start("DEMO").get();
        main.onOptionsItemSelected(menu(main).findItem(R.id.action_privacy_policy));
        // The privacy policy opens in the web view, passed as webViewUrl like any other page.
        assertEquals("https://www.example-company.example/it/privacy-policy", openedWebView().getStringExtra("webViewUrl"));

        // A cookie set for the tenant host must be gone after the clear-cache item is selected.
        CookieManager.getInstance().setCookie("https://portal.demo.example", "session=1");
        main.onOptionsItemSelected(menu(main).findItem(R.id.action_clear_cache));
        assertNull(CookieManager.getInstance().getCookie("https://portal.demo.example"));
    }
}
