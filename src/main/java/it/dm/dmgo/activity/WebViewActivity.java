/*
 * Hosts a single web app in a WebView and connects it to native features: file and camera upload,
 * DownloadManager downloads, a JavaScript bridge, and a biometric login flow. onCreate configures
 * the WebView, installs three callback classes and loads the URL passed in the launching intent.
 * PageClient watches page loads, reads login form fields and localStorage through injected
 * scripts, and passes the results to the static fields and prompts of BiometricHelper, with
 * PrefsStore and UserCredentialDatabase storing them. File picks and downloads that need
 * permissions finish later in onActivityResult and onRequestPermissionsResult, matched by request
 * codes 1, 2 and 3.
 */
package it.dm.dmgo.activity;

import app.webview.ErrorDialogs;
import app.webview.WebAppBridge;
import app.webview.PermissionChecks;
import app.webview.PrefsStore;
import app.webview.WebHelper;
import app.webview.BiometricHelper;
import app.webview.NetworkUtils;
import app.db.UserCredentialDatabase;
import app.ui2.OrientationActivity;
import pageload.PageLoadTask;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import org.apache.commons.lang3.StringUtils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.biometric.BiometricManager;

import it.dm.dmgo.R;
import it.dm.dmgo.utils.DMBroadcastReceiver;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript is turned on in onCreate and is needed by every evaluateJavascript call and by the
 * jsbridge interface, so the lint warning is suppressed for the whole class.
 */
@SuppressLint({"SetJavaScriptEnabled"})
public class WebViewActivity extends OrientationActivity {

    private static final String TAG = WebViewActivity.class.getSimpleName();
    // Static, so the latest load percentage from FileChooserChromeClient can be read from outside
    // any single activity instance.
    public static int progress;
    private WebView webView;
    // Holds the id returned by the last DownloadManager.enqueue call; each new download overwrites
    // it.
    private long downloadId;
    private DMBroadcastReceiver downloadReceiver;
    // Set only in onPageFinished, so it holds the last fully loaded URL, which onBackPressed
    // compares against its exit pages.
    private String currentUrl = "";
    // The WebView's pending file-chooser callback. It must receive exactly one value (URIs or
    // null) before it is dropped, which onShowFileChooser and onActivityResult both take care of.
    private ValueCallback fileCallback;
    // Wildcard type for the ACTION_GET_CONTENT intent, so the file manager offers every kind of
    // file.
    private static String mimeType = "*/*";
    // Starts at the not-enrolled status and is refreshed from BiometricManager each time a login
    // page finishes loading.
    private int biometricStatus = BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;
    private boolean loginPending = false;
    // Content URI of the photo the camera intent writes into. onActivityResult replaces it with
    // the picked file's URI when the chooser result carries data.
    private Uri fileUri;
    private UserCredentialDatabase database;
    // A retry of an interrupted download, run from onRequestPermissionsResult under request code 3
    // once storage access is granted.
    private Runnable pendingDownload;
    // A single bridge instance, given this activity and WebView in onCreate before it is exposed
    // to page scripts.
    private final WebAppBridge jsBridge = new WebAppBridge();

    // Some network errors should not show an error dialog. For example, code ERROR_UNKNOWN with
    // "net::ERR_FAILED" returns true, while the same code with any other description returns false
    // unless it is one of the listed ones. ERR_CACHE_MISS is ignored for any code.
    private boolean isIgnorableError(int errorCode, String description) {
        return errorCode == WebViewClient.ERROR_TOO_MANY_REQUESTS
                || description.equalsIgnoreCase("net::ERR_CACHE_MISS")
                || (errorCode == WebViewClient.ERROR_UNKNOWN && description.equalsIgnoreCase("net::ERR_EMPTY_RESPONSE"))
                || (errorCode == WebViewClient.ERROR_UNKNOWN && description.equalsIgnoreCase("net::ERR_FAILED"));
    }

    // Chrome client that grants page camera access, records load progress and sends page file
    // inputs to launchFileChooser.
    private class FileChooserChromeClient extends WebChromeClient {

        @SuppressLint("NewApi")
        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // Only RESOURCE_VIDEO_CAPTURE is granted, and only when the app already holds CAMERA.
            // Any other resource, or video without the permission, gets no grant call here.
            String[] requestedResources = request.getResources();
            for (String r : requestedResources) {
                if (r.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                    boolean permissionGranted = ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                    if (permissionGranted) {
                        request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                    }
                }
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            WebViewActivity.progress = newProgress;
            Log.d(TAG, "Page progress [" + WebViewActivity.progress + "%]");
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, FileChooserParams fileChooserParams) {
            // A chooser that is still open must be answered with null before it is replaced, so
            // the older page request is closed.
            if (WebViewActivity.this.fileCallback != null) {
                WebViewActivity.this.fileCallback.onReceiveValue(null);
            }
            WebViewActivity.this.fileCallback = filePathCallback;
            WebViewActivity.this.launchFileChooser();
            // Returning true tells the WebView the app will answer through fileCallback.
            return true;
        }
    }

    @SuppressLint("NewApi")
    private void launchFileChooser() {
        // The permission request is asynchronous. The checks below see the state before the user
        // answers, and onRequestPermissionsResult calls this method again under code 2 after a
        // grant.
        requestStoragePermissions();
        int count = 0;

        List<Intent> intentList = new ArrayList<>();
        // Cleared so a URI from an earlier camera capture cannot be returned for this pick.
        fileUri = null;

        // Intent for image capture using camera
        if (WebHelper.checkCameraPermission(this)) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            ContentValues cValues = new ContentValues();
            cValues.put(MediaStore.Images.Media.TITLE, "DMGO");
            cValues.put(MediaStore.Images.Media.DESCRIPTION, "Generated on " + System.currentTimeMillis());
            // Inserts an empty image entry into MediaStore, and its URI becomes the camera's
            // output target. If the user then picks a file instead, this entry remains.
            fileUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cValues);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            Log.d(TAG, "Generated image: " + fileUri);
            intentList.add(takePictureIntent);
            count++;
        }

        // Open File Manager; from Android API 29 the storage check always passes
        if (WebHelper.checkStoragePermission(this)) {
            Intent openFileManager = new Intent(Intent.ACTION_GET_CONTENT);
            openFileManager.addCategory(Intent.CATEGORY_OPENABLE);
            openFileManager.setType(mimeType);
            intentList.add(openFileManager);
            count++;
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray());
        // The chooser wraps an empty Intent, so the options shown come from EXTRA_INITIAL_INTENTS:
        // the camera capture and/or the file manager added above.
        Intent chooser = Intent.createChooser(new Intent(), "Seleziona sorgente");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[0]));
        // With neither permission check passing, nothing is launched and fileCallback stays
        // pending until the next onShowFileChooser replaces it.
        if (count > 0) {
            // Request code 1 is the case that onActivityResult handles to pass the chosen URI back
            // to the page.
            startActivityForResult(chooser, 1);
        }
    }

    // Asks only for what PermissionChecks reports missing (ids 2 and 3): both permissions
    // together, or just the one that is absent. All three branches use request code 2, so their
    // results come back to the same case.
    public void requestStoragePermissions() {
        boolean writeExternalStorageAuthorized = PermissionChecks.hasPermission(this, 2);
        boolean allowCamera = PermissionChecks.hasPermission(this, 3);
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        if (!writeExternalStorageAuthorized && !allowCamera) {
            ActivityCompat.requestPermissions(this, permissions, 2);
        } else if (!writeExternalStorageAuthorized) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        } else if (!allowCamera) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The status bar colour is set to colorHeader on every activity result, which differs from
        // the colorHeader2 set in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorHeader));
        }
        // Only code 1 (the file chooser) is handled; any other code is a no-op.
        switch (requestCode) {
            case 1:
                if (this.fileCallback != null) {
                    if (resultCode == RESULT_OK) {
                        Uri[] results = null;

                        if (intent != null && intent.getData() != null) {
                            fileUri = intent.getData();
                        }
                        if (fileUri != null) {
                            results = new Uri[]{fileUri};
                            fileCallback.onReceiveValue(results);
                        } else if (fileCallback != null) {
                            this.fileCallback.onReceiveValue(null);
                        } else {
                            return;
                        }
                    } else {
                        // A cancelled chooser still answers the page with null, otherwise the
                        // page's file input would stay waiting.
                        if (this.fileCallback != null) {
                            this.fileCallback.onReceiveValue(null);
                        } else {
                            return;
                        }
                    }
                    // Cleared after answering so onShowFileChooser won't send a second value into
                    // an already used callback.
                    this.fileCallback = null;
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the activity when there is no history or when the last loaded page is one of
        // the entry or login pages. Everywhere else it moves back in WebView history.
        if (!webView.canGoBack() ||
                currentUrl.endsWith("gepe-gerip-online-war/next/app/mobi.html#/dipe") ||
                currentUrl.endsWith("gepe-gerip-online-war/Login") ||
                webView.getUrl().contains("/cas/login")) {
            finish();
        } else
            webView.goBack();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        getSupportActionBar().hide();
        setContentView(R.layout.activity_webview);
        webView = findViewById(R.id.webview);
        // Overridden further down in onCreate: both SDK branches end by setting the hardware layer
        // type.
        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        downloadReceiver = new DMBroadcastReceiver();

        jsBridge.setContext(this);
        jsBridge.setWebView(webView);
        // Add the interface to JS ( instance, object_injected_class_name)
        webView.addJavascriptInterface(jsBridge, "jsbridge");

        // SQLCipher's native libraries must be loaded before UserCredentialDatabase opens its
        // encrypted database.
        SQLiteDatabase.loadLibs(getApplicationContext());
        database = new UserCredentialDatabase(getApplicationContext());

        final WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setGeolocationEnabled(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setSaveFormData(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Clearing the cache and then using LOAD_NO_CACHE makes every load come from the network,
        // so no cached page from an earlier session is shown.
        webView.clearCache(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.webView.getSettings().setTextZoom(100);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorHeader2));
            webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
            // Blocks HTTP subresources on HTTPS pages.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        } else {
            webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        }

        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.setDownloadListener(new DownloadStarter(this));
        this.webView.setWebViewClient(new PageClient());
        this.webView.setWebChromeClient(new FileChooserChromeClient());

        // The launching intent must carry extras with "webViewUrl". Without an extras bundle these
        // lookups throw.
        String url = getIntent().getExtras().getString("webViewUrl");
        /*Force MODE agent activity*/
        if (getIntent().getExtras().getString("forceMode") != null &&
                getIntent().getExtras().getString("forceMode").equals("DESKTOP")) {
            // Every session gets the " dmgom0b1" suffix on its user agent, and forceMode adds a
            // marker. For example, forceMode "DESKTOP" gives "<default UA> dmgom0b1 fd", "MOBILE"
            // gives "... fm", and any other value or a missing one adds nothing more.
            webSettings.setUserAgentString(webSettings.getUserAgentString().concat(" dmgom0b1 fd"));
        } else if (getIntent().getExtras().getString("forceMode") != null &&
                getIntent().getExtras().getString("forceMode").equals("MOBILE")) {
            webSettings.setUserAgentString(webSettings.getUserAgentString().concat(" dmgom0b1 fm"));
        } else
            webSettings.setUserAgentString(webSettings.getUserAgentString().concat(" dmgom0b1"));
        // Register the BroadcastReceiver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // BiometricHelper works through static fields, so it is bound to this activity and WebView
        // before any page script callback can reach it.
        BiometricHelper.activity = this;
        BiometricHelper.webView = this.webView;
        // Existing cookies are dropped only when all three hold: the last user has stored
        // credentials, biometrics are enabled in preferences, and a strong biometric can
        // authenticate. The page then loads without the previous session.
        int status = BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        boolean biometricOpt = PrefsStore.getInstance().getBoolean("ENABLEDBIOMETRIC");
        String lastUser = PrefsStore.getInstance().getString("LASTUSER");
        if (lastUser != null) {
            List<ContentValues> credentials = UserCredentialDatabase.getCredentials(PrefsStore.getInstance().getString("CODE"), lastUser);
            if (credentials.size() > 0 && biometricOpt && status == BiometricManager.BIOMETRIC_SUCCESS) {
                // Reset Session
                Log.d(TAG, "Biometric user detected. Clearing session");
                WebHelper.clearCookies(WebViewActivity.this);
            }
        }

        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        // Closes the credential database opened in onCreate. Callbacks that arrive after this
        // should not use it.
        database.close();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int currentAndroidVersion = Build.VERSION.SDK_INT;
        switch (requestCode) {
            // Code 3 comes from DownloadStarter. A grant resumes the stored download, and a denial
            // drops it.
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && pendingDownload != null)
                    pendingDownload.run();
                return;
            case 2:
                // From Android 10, index 1 is checked, which is the CAMERA entry when both
                // permissions were requested together. Below Android 10, the first result decides
                // whether the chooser is relaunched.
                if (currentAndroidVersion >= Build.VERSION_CODES.Q) {
                    if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        launchFileChooser();
                    }
                } else {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        launchFileChooser();
                    return;
                }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // Restores the WebView's history and page state saved in onSaveInstanceState, so a
        // recreated activity does not start from an empty WebView.
        this.webView.restoreState(bundle);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        this.webView.saveState(bundle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregisterReceiver call in onStop.
        this.registerReceiver(downloadReceiver, new IntentFilter());
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.unregisterReceiver(this.downloadReceiver);
    }

    // Watches page loads to drive the biometric login flow, error dialogs, the load task and
    // finishing the activity.
    private class PageClient extends WebViewClient {
        /**
         * Created in onPageStarted and cancelled in onPageFinished, so at most one load task per
         * client is left running after a page finishes.
         */
        PageLoadTask pageTask;
        /**
         * Set once a logout or login-confirmation URL starts loading; the next finished page then
         * closes the activity.
         */
        private boolean finishOnLoad = false;

        public PageClient() {

        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // Requests camera permission under code 10 when a resource whose URL contains this
            // marker loads on an allowed URL.
            if (url.contains("accesso-in-sicurezza") && BiometricHelper.isUrlAllowed(url)) {
                String[] permissions = new String[]{Manifest.permission.CAMERA};
                ActivityCompat.requestPermissions(WebViewActivity.this, permissions, 10);
            }

            if (url.contains("cas/login?service") && BiometricHelper.isUrlAllowed(url)) {
                // evaluateJavascript returns the stringified object as a JSON string literal. For
                // {"username":"a","password":"b"} the callback gets
                // "{\"username\":\"a\",\"password\":\"b\"}". Replacing \" with ' and cutting the
                // outer quotes gives {'username':'a','password':'b'}, which org.json parses
                // because it accepts single-quoted strings.
                view.evaluateJavascript("(function() { return JSON.stringify({ username: " +
                                "document.getElementById('username').value, " +
                                "password: document.getElementById('password').value" +
                                " }); })();",
                        new ValueCallback() {
                            @Override
                            public void onReceiveValue(Object o) {
                                if (o != null) {
                                    try {
                                        String cleanValue = ((String) o).replace("\\\"", "'");
                                        // Any result containing the text null, such as a missing
                                        // form field or a JavaScript null, is skipped before
                                        // parsing.
                                        if (!cleanValue.contains("null")) {
                                            JSONObject rootObject = new JSONObject(cleanValue.substring(1, cleanValue.length() - 1));
                                            if (!rootObject.getString("username").isEmpty()) {
                                                PrefsStore.getInstance().putString("LASTUSER", rootObject.getString("username"));
                                            }

                                            // Both values are kept in BiometricHelper only when
                                            // both are non-empty. The home-page branch of
                                            // onPageFinished later uses them to offer saving.
                                            if (!rootObject.getString("password").isEmpty() && !rootObject.getString("username").isEmpty()) {
                                                BiometricHelper.username = rootObject.getString("username");
                                                BiometricHelper.password = rootObject.getString("password");
                                            }
                                        }
                                    } catch (JSONException ex) {
                                        // The exception text may contain the parsed credentials
                                        Log.e("JSON Parser user", "Error parsing data");
                                    }
                                }
                            }
                        });
            }
        }

        /**
         * When the page status text reports wrong credentials for a user who already has stored
         * credentials, awaitingSave is set so a new save is expected. The auto-login prompt is
         * shown again only if an automatic login already took place.
         */
        private void checkLoginError(WebView view) {
            if (!BiometricHelper.isUrlAllowed(view.getUrl()))
                return;

            view.evaluateJavascript("(function() { return JSON.stringify({ status: " +
                            "document.getElementById('status').textContent, " +
                            "username: document.getElementById('username').value" +
                            " }); })();",
                    new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object o) {
                            // Uses the same quote cleanup and outer-quote trimming as the
                            // credential reader in onLoadResource.
                            String cleanValue = ((String) o).replace("\\\"", "'");
                            if (!cleanValue.contains("null")) {
                                try {
                                    JSONObject rootObject = new JSONObject(cleanValue.substring(1, cleanValue.length() - 1));
                                    if (rootObject.getString("status").contains("password errate")) {
                                        List<ContentValues> credentials = UserCredentialDatabase.getCredentials(PrefsStore.getInstance().getString("CODE"), rootObject.getString("username"));
                                        if (credentials.size() > 0) {
                                            BiometricHelper.awaitingSave = true;
                                            if (BiometricHelper.autoLoginDone) {
                                                BiometricHelper.promptAutoLogin(WebViewActivity.this);
                                            }
                                        }
                                    }
                                } catch (JSONException ex) {
                                    Log.e("JSON Parser", "Error parsing data " + ex);
                                }
                            }
                        }
                    });
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "End page load");
            WebHelper.enableCookies(WebViewActivity.this);
            // The login-error check runs on every finished page; it returns at once for URLs that
            // BiometricHelper does not allow.
            checkLoginError(view);
            // catch the top page load
            if (url.contains("login") && BiometricHelper.isUrlAllowed(url)) {
                // Biometric availability is checked again on each login page, since enrolment can
                // change while the activity runs.
                biometricStatus = BiometricManager.from(WebViewActivity.this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
                if (biometricStatus == BiometricManager.BIOMETRIC_SUCCESS) {
                    if (PrefsStore.getInstance().getBoolean("ENABLEDBIOMETRIC")) {
                        view.evaluateJavascript("(function() { return JSON.stringify({ " +
                                        "username: localStorage.getItem('username')" +
                                        " }); })();",
                                new ValueCallback() {
                                    @Override
                                    public void onReceiveValue(Object o) {
                                        if (o != null) {
                                            try {
                                                String cleanValue = ((String) o).replace("\\\"", "'");
                                                if (!cleanValue.contains("null")) {
                                                    JSONObject rootObject = new JSONObject(cleanValue.substring(1, cleanValue.length() - 1));
                                                    if (!rootObject.getString("username").isEmpty()) {
                                                        PrefsStore.getInstance().putString("LASTUSER", rootObject.getString("username"));
                                                        List<ContentValues> credentials = UserCredentialDatabase.getCredentials(PrefsStore.getInstance().getString("CODE"), rootObject.getString("username"));
                                                        if (credentials.size() > 0) {
                                                            ContentValues obj = credentials.get(0);
                                                            // Enabling biometrics is offered only when no
                                                            // credential save is pending and no automatic login
                                                            // has happened yet. The stored first credential row
                                                            // supplies the values.
                                                            if (!BiometricHelper.awaitingSave && !BiometricHelper.autoLoginDone)
                                                                BiometricHelper.promptEnableBiometric(obj.getAsString("username"), obj.getAsString("password"));
                                                        }
                                                    }
                                                }
                                            } catch (JSONException ex) {
                                                Log.e("JSON Parser user", "Error parsing data " + ex);
                                            }
                                        }
                                    }
                                });
                    }
                } else if (BiometricHelper.isUrlAllowed(url)) {
                    // Reached when a strong biometric is not available: the localStorage username
                    // is still recorded as LASTUSER, but no biometric prompt is shown.
                    view.evaluateJavascript("(function() { return JSON.stringify({ " +
                                    "username: localStorage.getItem('username')" +
                                    " }); })();",
                            new ValueCallback() {
                                @Override
                                public void onReceiveValue(Object o) {
                                    if (o != null) {
                                        try {
                                            String cleanValue = ((String) o).replace("\\\"", "'");
                                            if (!cleanValue.contains("null")) {
                                                JSONObject rootObject = new JSONObject(cleanValue.substring(1, cleanValue.length() - 1));
                                                if (!rootObject.getString("username").isEmpty()) {
                                                    PrefsStore.getInstance().putString("LASTUSER", rootObject.getString("username"));
                                                }
                                            }
                                        } catch (JSONException ex) {
                                            Log.e("JSON Parser user", "Error parsing data " + ex);
                                        }
                                    }
                                }
                            });
                }
            }

            // Reaching the home page, except through the LinkGerip redirect, counts as a completed
            // login. Helper state is reset, and a username captured from the form with no stored
            // credentials triggers the save prompt.
            if (url.contains("wamain/gepeHome.seam") && !url.contains("?redirect=LinkGerip") && BiometricHelper.isUrlAllowed(url)) {
                // Add dialog to bioLogin activate
                BiometricHelper.resetStatus();
                if (BiometricHelper.username != null) {
                    List<ContentValues> credentials = UserCredentialDatabase.getCredentials(PrefsStore.getInstance().getString("CODE"), BiometricHelper.username);
                    if (credentials.size() < 1) {
                        BiometricHelper.awaitingSave = true;
                        BiometricHelper.promptSaveCredentials(WebViewActivity.this);
                    }
                }
            }

            if (BiometricHelper.isUrlAllowed(url)) {
                // Adds a focusout listener that sends the username field's value to the native
                // bridge. On a page without that field, the script throws inside the WebView and
                // nothing is attached.
                view.evaluateJavascript("(function() { " +
                                "const userInput = document.getElementById('username'); " +
                                "userInput.addEventListener('focusout', (event) => { " +
                                "jsbridge.onUserInputFocusOut(document.getElementById('username').value); " +
                                "}); " +
                                "})();", null
                );
            }

            if (this.pageTask != null) {
                this.pageTask.cancel(true);
            }
            // Recorded after the load task is cancelled, so onBackPressed compares against the
            // page that just finished.
            currentUrl = url;

            if (this.finishOnLoad)
                finish();
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            Log.d(TAG, "Start page load");
            this.pageTask = new PageLoadTask(WebViewActivity.this, webView);
            this.pageTask.execute();
            // These URLs end the session. The WebView is hidden at once, auto-login is reset, and
            // the activity finishes when this load completes.
            if (url.endsWith("Login.serv_Login?goodLogin=ok") || url.contains("/cas/logout")) {
                this.finishOnLoad = true;
                BiometricHelper.autoLoginDone = false;
                WebViewActivity.this.webView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older callback form, which has no main-frame flag. Every error that is not ignorable
            // opens the error dialog.
            if (isIgnorableError(errorCode, description)) {
                Log.w(TAG, MessageFormat.format("Ignoring {0}", failingUrl));
            } else {
                ErrorDialogs.showError(WebViewActivity.this, errorCode, true);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler sslErrorHandler, SslError sslError) {
            Log.d(TAG, "ReceivedSSLError");
            // The load is cancelled on any certificate error, so an invalid certificate is never
            // accepted.
            sslErrorHandler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Without a connection only a toast is shown. The default return of false still lets
            // the WebView try to load the URL.
            if (!NetworkUtils.isConnected(WebViewActivity.this)) {
                Toast.makeText(WebViewActivity.this.getApplicationContext(), "Connessione non attiva", Toast.LENGTH_SHORT).show();
            }

            return super.shouldOverrideUrlLoading(view, request);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Errors from subresources such as images or scripts are only logged; only a failed
            // main-frame load that is not ignorable shows a dialog.
            if (!request.isForMainFrame() || isIgnorableError(error.getErrorCode(), error.getDescription().toString())) {
                Log.w(TAG, MessageFormat.format("Ignoring {0}", request.getUrl().toString()));
            } else {
                ErrorDialogs.showError(WebViewActivity.this, error.getErrorCode(), true);
            }
        }
    }

    // Hands WebView downloads to the system DownloadManager, first getting storage permission on
    // older Android versions when it is missing.
    private class DownloadStarter implements DownloadListener {

        private Context context;

        public DownloadStarter(Context context) {
            this.context = context;
        }

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            Log.i(TAG, "Download start check permission");
            // Below Android 11 the public Downloads folder needs this permission. From Android 11
            // the request is never made and the download is queued directly.
            boolean needRequestPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.R && !PermissionChecks.hasPermission(this.context, 2);
            if (needRequestPermission) {
                // the download starts again once the permission is granted
                pendingDownload = new Runnable() {
                    @Override
                    public void run() {
                        onDownloadStart(url, userAgent, contentDisposition, mimeType, contentLength);
                    }
                };
                ActivityCompat.requestPermissions(WebViewActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
            } else {
                try {
                    // The server's Content-Disposition name is tried first, with "//" turned into
                    // "_". For example, "a//b.pdf" becomes "a_b.pdf". A null or blank result falls
                    // back to URLUtil.guessFileName from the URL and MIME type.
                    String filename = WebHelper.extractFilename(contentDisposition);
                    if (filename != null)
                        filename = filename.replace("//", "_");
                    if (StringUtils.isBlank(filename)) {
                        filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
                    }
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimeType);
                    // The WebView session cookies and user agent are copied onto the request,
                    // because DownloadManager fetches the file outside the WebView and would
                    // otherwise lack the session.
                    request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Downloading file...");
                    request.setTitle(filename);
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // Saves into the shared Downloads folder under the chosen name, so the file
                    // remains after the app is removed.
                    request.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, filename);
                    DownloadManager dmanager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    downloadId = dmanager.enqueue(request);
                    Toast.makeText(getApplicationContext(), "Download in corso...", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Log.e(TAG, "error during download " + url, e);
                    ErrorDialogs.buildErrorDialog(WebViewActivity.this, null, true, e);
                }
            }
        }
    }
}
