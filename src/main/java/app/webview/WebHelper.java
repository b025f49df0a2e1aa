/*
 * Static helpers for a WebView-based screen: runtime permission checks for the camera and, below
 * Android 10, external storage; cookie and cache clearing; enabling cookies; and pulling text out
 * of URLs and Content-Disposition headers. The permission checks return true only when no request
 * is needed. When they return false they have either opened a rationale dialog or started a system
 * request, and the outcome arrives later through the activity's permission callback with request
 * code 123 or 124. The cookie helpers pick their CookieManager calls by SDK level. The only shared
 * state is the two compiled header patterns.
 */
package app.webview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;

public abstract class WebHelper {
    private static final String LOG_TAG = WebHelper.class.getSimpleName();
    /**
     * Both patterns need the filename in double quotes and match case-sensitively, so an unquoted
     * filename=a.pdf or an upper-case FILENAME yields no match; group 1 is the text between the
     * quotes, possibly empty.
     */
    private static final Pattern ATTACHMENT_PATTERN = Pattern.compile("attachment;\\s*filename\\s*=\\s*\"([^\"]*)\"");
    private static final Pattern INLINE_PATTERN = Pattern.compile("inline;\\s*filename\\s*=\\s*\"([^\"]*)\"");
    /**
     * Returns true when the camera permission is already granted or the device is below Android 6,
     * where permissions are granted at install time. Whenever the permission is missing, context
     * must be an Activity because it is cast for the request calls.
     */
    public static boolean checkCameraPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                Activity activity = (Activity) context;

                // After an earlier denial, a dialog explains the need first and only its positive
                // button issues the request; otherwise the system prompt is requested directly
                // with code 124.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA))
                    showPermissionDialog("Camera", context, Manifest.permission.CAMERA);
                else
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 124);

                // False means the permission is not held yet, even though a request may now be in
                // flight.
                return false;
            } else
                return true;
        } else
            return true;
    }

    public static boolean checkStoragePermission(Context context) {
        // From Android 10 on, no storage permission is requested and true is returned at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Same flow as the camera check, for READ_EXTERNAL_STORAGE with request code 123;
                // context must again be an Activity on this path.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Activity activity = (Activity) context;

                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE))
                        showPermissionDialog("External storage", context, Manifest.permission.READ_EXTERNAL_STORAGE);
                    else
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 123);

                    return false;
                } else
                    return true;
            } else
                return true;
        }
    }

    public static void clearWebCache(Context context) {
        // The WebView cache is shared by the whole app, so clearing it through this throwaway
        // instance clears it for every WebView; the instance is destroyed right after. Like any
        // WebView, it has to be created on the UI thread.
        WebView webView = new WebView(context);
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        webView.destroy();
    }

    public static void clearCookies(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // use current code for newer Android Versions
            Log.d(LOG_TAG, "Using clearCookies code for API >=" + Build.VERSION_CODES.LOLLIPOP_MR1);
            // Passing null skips the completion callback; flush then writes the in-memory cookie
            // state to storage so the removal survives a restart.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            // use old code for older Android Versions
            Log.d(LOG_TAG, "Using clearCookies code for API <" + Build.VERSION_CODES.LOLLIPOP_MR1);
            // On these levels CookieSyncManager has to be created before CookieManager is used,
            // and the sync around the removals pushes the change to persistent storage.
            final CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    public static void enableCookies(Context context){
        // Turns on cookie acceptance in the app-wide CookieManager; on older levels the sync
        // manager is created and started first, since it must exist before CookieManager is used
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
            // use current code for newer Android Versions
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().acceptCookie();
            CookieManager.getInstance().flush();
        } else {
            // use old code for older Android Versions
            CookieSyncManager.createInstance(context).startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.acceptCookie();
        }
    }

    public static String extractBetweenSlashes(String input) {
        // Captures the shortest text after the first // up to the next /, so x//abc/def gives abc.
        // An input with no closing slash, such as x//abc, or with no // at all gives an empty
        // string. The pattern is compiled anew on every call.
        Pattern p= Pattern.compile("\\//(.*?)\\/");
        Matcher m= p.matcher(input);
        if (m.find()) return m.group(1);
        return "";
    }

    /**
     * Extract the filename from the "Content-Disposition" header, if available.
     *
     * @param contentDisposition The content-disposition header.
     * @return A filename or null if not available.
     */
    public static String extractFilename(final String contentDisposition) {
        try {
            // The attachment form is tried first, so a header holding both forms yields the
            // attachment name; for example, attachment; filename="a.pdf" gives a.pdf.
            final Matcher attachmentMatcher = ATTACHMENT_PATTERN.matcher(contentDisposition);
            if (attachmentMatcher.find())
                return attachmentMatcher.group(1);

            final Matcher inlineMatcher = INLINE_PATTERN.matcher(contentDisposition);
            if (inlineMatcher.find())
                return inlineMatcher.group(1);
        } catch (IllegalStateException e) {
            // This matcher was in an illegal state.
        }
        // Reached when neither quoted form is present, for example with a bare attachment value or
        // an unquoted filename.
        return null;
    }

    /**
     * Show a dialog informing the user that a permission is needed.
     *
     * @param permission A readable name of the permission that is needed.
     */
    private static void showPermissionDialog(String permission, final Context context, final String permissionToCheck) {
        // permission only fills the message text, while permissionToCheck is the manifest string
        // requested from the positive button. context must be an Activity for that request. The
        // dialog is cancelable and has no negative button, so dismissing it issues no request and
        // the caller's false result stands.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);

        builder.setTitle("Permission necessary");
        builder.setMessage(permission + " permission is necessary");

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The request is issued with code 123 for any permissionToCheck.
                ActivityCompat.requestPermissions((Activity) context, new String[]{permissionToCheck}, 123);
            }
        });

        builder.create().show();
    }

}
