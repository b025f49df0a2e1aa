/*
 * Exercises WebViewActivity in a Robolectric build whose WebView is shadowed by
 * ScriptRecordingWebView. That shadow lets tests call the activity's WebViewClient,
 * WebChromeClient and download listener directly, and feed answers to the scripts the activity
 * evaluates. Each test opens the screen through open, which sets the webViewUrl and forceMode
 * extras and caches the activity, its WebView and the recording shadow in fields that the client,
 * chrome and page helpers read. setUp writes PrefsStore values and resets static BiometricHelper
 * and progress state before every test, since those statics outlive a single activity. The dialog
 * helpers idle the main looper first, because dialogs and clicks are posted rather than run
 * inline.
 */
package it.dm.dmgo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.db.UserCredentialDatabase;
import app.webview.BiometricHelper;
import app.webview.PrefsStore;
import app.webview.WebAppBridge;

import it.dm.dmgo.R;
import it.dm.dmgo.ScriptRecordingWebView;
import it.dm.dmgo.TestSupport;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecordingWebView.class)
public class WebViewActivityTest {

    /**
     * HOME and LOGIN share the host stored under ORIGINALURL in setUp; onlyTheStoredHostIsTrusted
     * shows that BiometricHelper accepts a URL only on that host.
     */
    private static final String HOME = "https://portal.demo.example/wamain/gepeHome.seam";
    private static final String LOGIN = "https://portal.demo.example/cas/login?service=home";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each open call replaces activity, webView and page, so a test that opens twice works only
     * with the latest screen.
     */
    private WebViewActivity activity;
    private WebView webView;
    private ScriptRecordingWebView page;

    @Before
    public void setUp() {
        // as the main screen leaves them before it opens the web view
        PrefsStore.getInstance().putString("CODE", "DEMO");
        PrefsStore.getInstance().putString("ORIGINALURL", "portal.demo.example");
        PrefsStore.getInstance().putBoolean("ENABLEDBIOMETRIC", true);
        BiometricHelper.resetStatus();
        BiometricHelper.username = null;
        BiometricHelper.password = null;
        // progress is static on WebViewActivity, so a value left by an earlier test would
        // otherwise carry over.
        WebViewActivity.progress = 0;
    }

    /** As on a device, the public Download folder lies inside the external storage. */
    private static void deviceStorage() {
        // Points the shadowed external storage root at the parent of the public Downloads folder,
        // so Downloads resolves inside external storage.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
    }

    private void open(String url, String forceMode) {
        // A null forceMode is put as a null extra; loadsTheUrlWithTheUserAgentOfItsMode expects
        // the agent suffix without a mode marker in that case.
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("webViewUrl", url).putExtra("forceMode", forceMode);
        activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.webview);
        // Shadow.extract returns the ScriptRecordingWebView registered in @Config, which gives
        // access to answer().
        page = Shadow.extract(webView);
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return shadowOf(webView).getWebChromeClient();
    }

    /** The page's answer to a script, as evaluateJavascript hands it over: JSON-quoted. */
    private static String quoted(String json) {
        // JSONObject.quote wraps the text in double quotes and escapes the quotes inside it. This
        // matches the string form in which evaluateJavascript returns a script's result.
        return JSONObject.quote(json);
    }

    private static AlertDialog latestDialog() {
        // Idling first runs posted work, so a dialog shown from a posted runnable is already the
        // latest. A null result means no dialog was shown.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        // Idling after the click lets the work the click handler posts, such as finishing or a
        // follow-up dialog, run before the test asserts.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // job 12: the page

    @Test
    public void loadsTheUrlWithTheUserAgentOfItsMode() {
        open(HOME, "DESKTOP");
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        // Each mode ends the agent string with its own suffix. The checks look only at the end of
        // the string, so the platform's default agent in front does not matter.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" dmgom0b1 fd"));
        assertTrue(shadowOf(webView).getJavascriptInterface("jsbridge") instanceof WebAppBridge);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());

        open(HOME, "MOBILE");
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" dmgom0b1 fm"));
        open(HOME, null);
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" dmgom0b1"));
    }

    @Test
    public void ignorableErrorsAreOnlyLoggedOthersShowTheErrorDialog() {
        open(HOME, null);
        // ERR_CACHE_MISS is expected to be ignored, so no dialog appears.
        client().onReceivedError(webView, WebViewClient.ERROR_UNKNOWN, "net::ERR_CACHE_MISS", HOME);
        assertNull(latestDialog());

        SslErrorHandler[] cancelled = new SslErrorHandler[1];
        // The anonymous handler records the cancel call. The test passes a null SslError and
        // expects only that cancel is called.
        client().onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = this;
            }
        }, null);
        assertNotNull(cancelled[0]);

        // an image of the page that fails to load shows no dialog
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(HOME + "/logo.png") : false);
        client().onReceivedError(webView, image, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        assertNull(latestDialog());

        // The same host-lookup error for the main URL, through the older callback, does raise the
        // dialog, and its positive button finishes the activity.
        client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", HOME);
        AlertDialog dialog = latestDialog();
        assertEquals("Problema con il collegamento al server", shadowOf(dialog).getTitle().toString());
        assertEquals("Torna alla Home", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageThatDoesNotLoadInTwentySecondsShowsTheTimeoutDialog() throws Exception {
        open(HOME, null);
        // onPageStarted is expected to arm a timeout. Idling the looper for 21 s moves the clock
        // past 20 s so the timeout fires, and waitFor polls in case the dialog arrives after the
        // idle returns.
        client().onPageStarted(webView, HOME, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));

        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Errore di connesione (Timeout)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void logoutPageClosesTheScreen() {
        open(HOME, null);
        String logout = "https://portal.demo.example/cas/logout";
        // Progress 100 on the logout page hides the WebView, and onPageFinished then closes the
        // screen.
        client().onPageStarted(webView, logout, null);
        chrome().onProgressChanged(webView, 100);
        assertEquals(View.GONE, webView.getVisibility());
        client().onPageFinished(webView, logout);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backGoesBackInHistoryExceptOnTheEndPages() {
        open(HOME, null);
        // The shadow reports that back history exists. On HOME, back calls goBack once; on the
        // Login page, back finishes the activity even though history exists.
        shadowOf(webView).setCanGoBack(true);
        client().onPageFinished(webView, HOME);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        client().onPageFinished(webView, "https://portal.demo.example/gepe-gerip-online-war/Login");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // job 13: downloads

    /** Starts a download through the page's download listener; returns its request. */
    private DownloadManager.Request startDownload(String url, String contentDisposition, String mimeType) {
        deviceStorage();
        open(HOME, null);
        // Exactly one request is expected to be enqueued. The helper then looks it up by the
        // activity's private downloadId field, read through TestSupport.field.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", contentDisposition, mimeType, 10);
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        return shadowOf(manager).getRequest((Long) TestSupport.field(activity, "downloadId"));
    }

    /** Marks the download done, as DownloadManager does, and sends its completion broadcast. */
    private void completeDownload(DownloadManager.Request request) {
        // The status is set before the broadcast, so the receiver finds a finished download.
        // setPackage addresses the broadcast to this app only, and idling delivers it.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(request).getId())
                .setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadIsEnqueuedAndItsCompletionOpensTheFile() throws Exception {
        DownloadManager.Request request = startDownload("https://portal.demo.example/files/42",
                "attachment; filename=\"report.pdf\"", "application/pdf");
        // The request title comes from the filename in Content-Disposition, here report.pdf.
        assertEquals("report.pdf", shadowOf(request).getTitle().toString());
        assertEquals("Download in corso...", ShadowToast.getTextOfLatestToast());

        // The file is created in the public Downloads folder so the completion handler can find
        // it. The handler is expected to open it through a content URI under the provider
        // authority checked below.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf");
        assertTrue(file.getParentFile().isDirectory() || file.getParentFile().mkdirs());
        assertTrue(file.createNewFile());
        completeDownload(request);

        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("it.dm.dmgo.provider", view.getData().getAuthority());
    }

    @Test
    public void completedDownloadThatNoAppOpensIsToasted() throws Exception {
        DownloadManager.Request request = startDownload("https://portal.demo.example/files/7",
                "inline; filename=\"a.txt\"", "text/plain");
        // checkActivities(true) makes starting an activity with no matching handler fail. The view
        // intent for the text file therefore cannot start, and the unable-to-open toast appears.
        shadowOf(app).checkActivities(true);

        completeDownload(request);

        assertEquals(activity.getString(R.string.error_unable_to_open), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDownloadShowsTheErrorWithItsDetails() {
        open(HOME, null);
        // DownloadManager.Request accepts only http and https URIs, so the ftp URL throws
        // IllegalArgumentException, which the details dialog is expected to show.
        shadowOf(webView).getDownloadListener().onDownloadStart("ftp://portal.demo.example/file",
                "agent", "attachment; filename=\"x.bin\"", "application/octet-stream", 1);

        AlertDialog dialog = latestDialog();
        assertEquals("Errore generico", shadowOf(dialog).getTitle().toString());
        assertEquals("Mostra dettagli", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);

        AlertDialog details = latestDialog();
        assertTrue(shadowOf(details).getMessage().toString().contains("IllegalArgumentException"));
        click(details, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadOnAnOlderAndroidStartsOnceStorageIsGranted() {
        deviceStorage();
        open(HOME, null);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered to P so the path that first asks for WRITE_EXTERNAL_STORAGE runs. The
        // finally block restores it, because the static field would otherwise leak into later
        // tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            shadowOf(webView).getDownloadListener().onDownloadStart("https://portal.demo.example/files/9",
                    "agent", "attachment; filename=\"b.pdf\"", "application/pdf", 1);
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Answering the recorded permission request with a grant is expected to start the
            // pending download, giving one enqueued request.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
    }

    // job 14: the file chooser

    @Test
    public void fileChooserOffersCameraAndFilesAndHandsThePickBack() {
        // Both permissions are granted up front, so the chooser offers camera capture as well as
        // file picking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(HOME, null);
        Uri[][] picked = new Uri[1][];
        boolean[] answered = new boolean[1];
        ValueCallback<Uri[]> callback = value -> {
            picked[0] = value;
            answered[0] = true;
        };

        // Returning true means the activity will answer the callback. The chooser puts camera
        // capture first and content picking second in its initial intents.
        assertTrue(chrome().onShowFileChooser(webView, callback, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Parcelable[] choices = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) choices[0]).getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) choices[1]).getAction());

        Uri file = Uri.parse("content://files/picked.png");
        // receiveResult routes the result back to the activity with the chooser's request code,
        // and the data URI arrives as the single picked element.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked[0][0]);

        // answered is reset so the cancel case proves the callback is called again, this time with
        // null.
        answered[0] = false;
        chrome().onShowFileChooser(webView, callback, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(answered[0]);
        assertNull(picked[0]);
    }

    @Test
    public void fileChooserWithoutCameraPermissionAsksForItAndOffersFiles() {
        open(HOME, null);
        chrome().onShowFileChooser(webView, value -> { }, null);
        // Without CAMERA granted, the activity asks for it with request code 124. The loop skips
        // started-for-result intents until it reaches the chooser, which then offers file picking
        // alone.
        assertEquals(124, shadowOf(activity).getLastRequestedPermission().requestCode);
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (!Intent.ACTION_CHOOSER.equals(started.intent.getAction()));
        Parcelable[] choices = started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, choices.length);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) choices[0]).getAction());
    }

    // job 15: biometric credentials

    private void saveCredentials(String username, String password) {
        ContentValues values = new ContentValues();
        values.put("username", username);
        values.put("password", password);
        values.put("code", "DEMO");
        // Rows are upserted by the username column. The code value DEMO matches the CODE
        // preference from setUp, and getCredentials filters on it.
        UserCredentialDatabase.upsertUser("username", username, values);
    }

    private boolean promptShown() {
        shadowOf(Looper.getMainLooper()).idle();
        // The biometric prompt is detected by the BiometricFragment tag, after idling so a posted
        // authenticate call has run.
        return activity.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment") != null;
    }

    @Test
    public void typedCredentialsAreOfferedForSavingAfterLogin() {
        TestSupport.strongBiometrics(true);
        open(LOGIN, null);
        // onLoadResource on the login URL is expected to evaluate a script that reads the typed
        // fields. page.answer matches that script by the fragment given and returns the quoted
        // JSON, and the username is then stored under LASTUSER.
        client().onLoadResource(webView, LOGIN);
        page.answer("password: document.getElementById('password').value",
                quoted("{\"username\":\"mario\",\"password\":\"pw1\"}"));
        assertEquals("mario", PrefsStore.getInstance().getString("LASTUSER"));

        // Reaching HOME after the login triggers the save offer. Accepting stores the typed
        // password and starts the prompt.
        client().onPageFinished(webView, HOME);
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.biometric_dialog_autologin_save_credentials),
                shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        List<ContentValues> saved = UserCredentialDatabase.getCredentials("DEMO", "mario");
        assertEquals("pw1", saved.get(0).getAsString("password"));
        assertTrue(promptShown());
    }

    @Test
    public void savedCredentialsStartThePromptOnTheLoginPageAndOnFocusOut() {
        TestSupport.strongBiometrics(true);
        open(LOGIN, null);
        saveCredentials("mario", "pw1");

        client().onPageFinished(webView, LOGIN);
        // The page reports the last username from localStorage. Saved credentials for that user
        // start the prompt on the login page.
        page.answer("localStorage.getItem('username')", quoted("{\"username\":\"mario\"}"));
        assertTrue(promptShown());

        open(LOGIN, null);
        // On a freshly opened login page no prompt appears until the bridge's focus-out callback
        // names a user with saved credentials.
        assertFalse(promptShown());
        ((WebAppBridge) shadowOf(webView).getJavascriptInterface("jsbridge")).onUserInputFocusOut("mario");
        assertTrue(promptShown());
    }

    @Test
    public void wrongPasswordOffersToDeleteTheSavedCredentials() {
        TestSupport.strongBiometrics(true);
        open(LOGIN, null);
        saveCredentials("mario", "old");
        // autoLoginDone is set before the page finishes, so the status text answered below leads
        // to the delete offer.
        BiometricHelper.autoLoginDone = true;

        client().onPageFinished(webView, LOGIN);
        page.answer("getElementById('status')", quoted("{\"status\":\"Credenziali o password errate\",\"username\":\"mario\"}"));
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.biometric_dialog_autologin_message), shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // After confirmation the activity reads the username field once more. Answering with that
        // name deletes the user's saved rows.
        page.answer("return document.getElementById('username').value; })", quoted("mario"));

        assertTrue(UserCredentialDatabase.getCredentials("DEMO", "mario").isEmpty());
    }

    @Test
    public void onlyTheStoredHostIsTrusted() {
        assertTrue(BiometricHelper.isUrlAllowed(LOGIN));
        // A host that only begins with the stored host is rejected, so the match is not a prefix
        // check.
        assertFalse(BiometricHelper.isUrlAllowed("https://portal.demo.example.other.test/cas/login"));
        // With an empty stored host, LOGIN is rejected too.
        PrefsStore.getInstance().putString("ORIGINALURL", "");
        assertFalse(BiometricHelper.isUrlAllowed(LOGIN));
    }

    @Test
    public void storedCredentialsAreUpdatedNotDuplicated() {
        TestSupport.strongBiometrics(true);
        open(LOGIN, null);
        saveCredentials("mario", "old");

        // a changed password replaces the stored one
        new WebAppBridge(webView, activity).fillCredentials("mario", "new");
        List<ContentValues> saved = UserCredentialDatabase.getCredentials("DEMO", "mario");
        assertEquals(1, saved.size());
        assertEquals("new", saved.get(0).getAsString("password"));

        ContentValues values = saved.get(0);
        values.put("password", "newer");
        // Here the upsert key is the password column with the old value, and the row is still
        // updated in place rather than duplicated.
        UserCredentialDatabase.upsertUser("password", "new", values);
        saved = UserCredentialDatabase.getCredentials("DEMO", "mario");
        assertEquals(1, saved.size());
        assertEquals("newer", saved.get(0).getAsString("password"));
    }

    @Test
    public void withoutStrongBiometricsNothingIsOffered() {
        // This follows the same flow as the save test, but without strong biometrics no save
        // dialog appears.
        TestSupport.strongBiometrics(false);
        open(LOGIN, null);
        client().onLoadResource(webView, LOGIN);
        page.answer("password: document.getElementById('password').value",
                quoted("{\"username\":\"mario\",\"password\":\"pw1\"}"));
        client().onPageFinished(webView, HOME);

        assertNull(latestDialog());
    }
}
