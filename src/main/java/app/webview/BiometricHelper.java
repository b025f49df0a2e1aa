/*
 * Coordinates biometric login for a login page shown in a WebView, through static state shared
 * with the host. activity and webView must be set before any prompt method runs.
 * promptEnableBiometric shows the system biometric prompt; on success it either confirms a pending
 * save or fills and submits the page's login form. promptAutoLogin offers to delete the stored
 * credentials of the user named in the form, and promptSaveCredentials asks before passing the
 * static credentials to WebAppBridge.fillCredentials. The awaitingSave and autoLoginDone flags
 * carry outcomes between these calls. Each prompt method returns early unless the ENABLEDBIOMETRIC
 * preference is true and the page URL matches the stored origin.
 */
package app.webview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import androidx.core.content.ContextCompat;
import app.db.UserCredentialDatabase;

import it.dm.dmgo.R;

import org.json.JSONObject;

import java.util.concurrent.Executor;

public abstract class BiometricHelper {

    private static final String LOG_TAG = BiometricHelper.class.getSimpleName();
    /**
     * Lets the anonymous callback classes below reach the private tag.
     */
    static String getLogTag() {
        return LOG_TAG;
    }

    /**
     * Must be a FragmentActivity when promptEnableBiometric runs, because it is cast for
     * BiometricPrompt. It also supplies resources for every dialog and the context for the toast.
     */
    public static Context activity;
    /**
     * Every prompt method reads this WebView's URL, and credentials are typed into its page, so it
     * must be set before any of them is called.
     */
    public static WebView webView;
    /**
     * promptSaveCredentials passes these statics to fillCredentials. Inside promptEnableBiometric
     * the parameters of the same name shadow them, so its callback uses the parameters.
     */
    public static String username, password;
    /**
     * When true, the next successful biometric check only confirms the save with a toast instead
     * of filling the form. It is cleared by that success, by resetStatus and after credentials are
     * deleted.
     */
    public static boolean awaitingSave = false;
    /**
     * Set true after a successful prompt that confirmed a save or submitted the form.
     * promptAutoLogin shows its dialog only while this is true. Errors, cancellation, failed
     * matches and a URL change reset it.
     */
    public static boolean autoLoginDone = false;
    
    /**
     * Check biometric auth status
     * @param context 
     * @return true if success
     */
    public static boolean checkAuthStatus(Context context) {

        // Verifica se il dispositivo supporta l'autenticazione biometrica
        BiometricManager biometricManager = BiometricManager.from(context);
        // BIOMETRIC_WEAK accepts class 2 biometrics and stronger ones. Only BIOMETRIC_SUCCESS maps
        // to true.
        int canAuthenticate = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);

        // The listed error statuses log and fall through to false; any other status returns false
        // without logging.
        switch (canAuthenticate) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                Log.d(LOG_TAG, "Biometric Auth success with status: "+canAuthenticate);
                return true;

            case BiometricManager.BIOMETRIC_STATUS_UNKNOWN:
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
            case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED:
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
            case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
                Log.d(LOG_TAG, "Biometric Auth error with status: "+canAuthenticate);
                break;
        }

        return false;
    }

    /**
     * Check if the valid url to activate biometric system
     * @param url web view url
     * @return true if url is allowed, false otherwise
     */
    public static boolean isUrlAllowed(String url) {
        // Compares the segment that WebHelper.extractBetweenSlashes takes from the URL with the
        // stored ORIGINALURL value. A missing or empty stored value rejects every URL, which turns
        // off all prompts.
        String origin = PrefsStore.getInstance().getString("ORIGINALURL");
        return origin != null && !origin.isEmpty() && WebHelper.extractBetweenSlashes(url).equals(origin);
    }

    /**
     * Reset status of biometric auth 
     */
    public static void resetStatus(){
        // After this, promptAutoLogin stays silent until a new successful biometric check.
        Log.d(LOG_TAG, "Biometric status reset");
        BiometricHelper.awaitingSave = false;
        BiometricHelper.autoLoginDone = false;
    }

    /**
     * Show biometric auth prompt dialogue in front end
     * @param username String mail/username inserted in front-end login page
     * @param password String  password inserted in front-end login page
     */
    public static void promptEnableBiometric(String username, String password) {
        Log.d(LOG_TAG, "Show biometric auth dialog");
        // Nothing is shown unless the preference is already true. The success callback below also
        // writes it.
        if (!PrefsStore.getInstance().getBoolean("ENABLEDBIOMETRIC")) {
            return;
        }

        if (!isUrlAllowed(webView.getUrl())) {
            return;
        }

        // The main executor runs the callbacks on the main thread, so they can touch the WebView
        // and show toasts directly.
        Executor executor = ContextCompat.getMainExecutor(activity);
        // The BiometricPrompt constructor takes a FragmentActivity, so activity must be one or
        // this cast throws ClassCastException.
        BiometricPrompt promptBiometric = new BiometricPrompt((FragmentActivity) activity, executor,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        Log.d(getLogTag(), "Biometric auth error: " + errString);
                        // Cancelling with the negative button also arrives here, so it clears
                        // autoLoginDone as well.
                        BiometricHelper.autoLoginDone = false;
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // Called for a biometric that was not recognized while the prompt stays
                        // open, so a later match can still reach onAuthenticationSucceeded.
                        super.onAuthenticationFailed();
                        Log.d(getLogTag(), "Biometric login failed");
                        BiometricHelper.autoLoginDone = false;
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        Log.d(getLogTag(), "Biometric auth success");
                        // username here is the method parameter, not the static field.
                        PrefsStore.getInstance().putBoolean("ENABLEDBIOMETRIC", true);
                        PrefsStore.getInstance().putString("LASTUSER", username);

                        // Three outcomes: a pending save is confirmed with a toast, a changed page
                        // URL cancels the auto-login, and otherwise the login form is filled and
                        // submitted.
                        if (BiometricHelper.awaitingSave) {
                            Toast.makeText(activity,
                                    "Credenziali salvate con successo.",
                                    Toast.LENGTH_SHORT).show();
                            BiometricHelper.awaitingSave = false;
                            BiometricHelper.autoLoginDone = true;
                        } else if (!isUrlAllowed(webView.getUrl())) {
                            // the page changed while the prompt was shown
                            BiometricHelper.autoLoginDone = false;
                        } else {
                            // values are quoted as JavaScript string literals
                            webView.evaluateJavascript("document.getElementById('username').value = " + JSONObject.quote(username), null);
                            webView.evaluateJavascript("document.getElementById('password').value = " + JSONObject.quote(password), null);
                            // The page must contain elements with the ids username, password and
                            // submitButton. The scripts run in the page whatever they find there,
                            // and autoLoginDone is set true in either case.
                            webView.evaluateJavascript("document.getElementById('submitButton').click()", null);
                            BiometricHelper.autoLoginDone = true;
                        }
                    }
                });

        // Shows the prompt. The builder requires the negative button text because device
        // credentials are not allowed as a fallback here.
        promptBiometric.authenticate(new BiometricPrompt.PromptInfo.Builder()
                .setTitle(BiometricHelper.activity.getResources().getString(R.string.biometric_dialog_title))
                .setSubtitle(BiometricHelper.activity.getResources().getString(R.string.biometric_dialog_message))
                .setNegativeButtonText(BiometricHelper.activity.getResources().getString(R.string.biometric_dialog_cancel))
                .build()
        );
    }

    /**
     * Ask the user whether to remove the saved credentials of the
     * username currently in the login form
     * @param context 
     */
    public static void promptAutoLogin(Context context) {
        // Four gates in order: biometrics are usable, they are enabled in the preferences, an
        // auto-login has happened since the last reset, and the URL is allowed. A failing gate
        // returns without showing anything.
        if (!checkAuthStatus(context)) {
            return;
        }

        if (!PrefsStore.getInstance().getBoolean("ENABLEDBIOMETRIC")) {
            return;
        }

        if (!autoLoginDone){
            return;
        }

        if (!isUrlAllowed(webView.getUrl())) {
            return;
        }

        // Confirmation dialog. Its positive button starts reading the username currently in the
        // form.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(BiometricHelper.activity.getResources().getString(R.string.biometric_dialog_title));
        builder.setMessage(BiometricHelper.activity.getResources().getString(R.string.biometric_dialog_autologin_message));

        builder.setPositiveButton(BiometricHelper.activity.getResources().getString(R.string.biometric_dialog_autologin_positive), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // evaluateJavascript hands back the result JSON-encoded, so a string arrives
                // wrapped in double quotes, and a missing element gives the text null.
                webView.evaluateJavascript("(function() { return document.getElementById('username').value; })();", new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object value) { // Handle the received value
                        handleUsername((String) value);
                    }

                    private void handleUsername(String value) {
                        // Example: a field holding user1 arrives as "user1" with its quotes,
                        // passes these checks, and has the quotes stripped just before deletion.
                        if (value != null && !value.isEmpty() && !value.equals("null")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(BiometricHelper.activity.getResources().getString(R.string.biometric_dialog_title));
                            builder.setMessage(BiometricHelper.activity.getResources().getString(R.string.biometric_dialog_autologin_failed_message));
                            builder.setPositiveButton(BiometricHelper.activity.getResources().getString(R.string.biometric_dialog_autologin_failed_positive), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            // The info dialog is shown, then the stored credentials for that
                            // username are deleted and both flags are cleared, so no further
                            // auto-login dialog appears until a new successful prompt.
                            builder.create().show();
                            UserCredentialDatabase.deleteUser(value.replaceAll("\"",""));
                            BiometricHelper.awaitingSave = false;
                            BiometricHelper.autoLoginDone = false;
                        }
                        // Dismisses the confirmation dialog whether or not a username was found.
                        dialog.dismiss();
                    }
                });
            }
        });

        // Declining only closes the dialog; the flags and stored credentials stay as they are.
        builder.setNegativeButton(BiometricHelper.activity.getResources().getString(R.string.biometric_dialog_autologin_negative), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Show dialog biometric auth to let the user save credentials
     * 
     * @param context 
     */
    public static void promptSaveCredentials(Context context) {
        // Same gates as promptAutoLogin, except that autoLoginDone is not required and a true
        // BLOCKBIOMETRIC preference also blocks the dialog.
        if (!checkAuthStatus(context)) {
            return;
        }

        if (!PrefsStore.getInstance().getBoolean("ENABLEDBIOMETRIC")) {
            return;
        }

        if (PrefsStore.getInstance().getBoolean("BLOCKBIOMETRIC")) {
            return;
        }

        if (!isUrlAllowed(webView.getUrl())) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(BiometricHelper.activity.getResources().getString(R.string.biometric_dialog_title));
        builder.setMessage(BiometricHelper.activity.getResources().getString(R.string.biometric_dialog_autologin_save_credentials));

        builder.setPositiveButton(BiometricHelper.activity.getResources().getString(R.string.biometric_dialog_autologin_positive), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A new bridge is built on each click from the static webView and this context.
                // fillCredentials casts the context to WebViewActivity, then stores the static
                // credentials when they are new and goes on to promptEnableBiometric.
                WebAppBridge appBridge = new WebAppBridge(webView, context);
                appBridge.fillCredentials(username, password);
            }
        });

        builder.setNegativeButton(BiometricHelper.activity.getResources().getString(R.string.biometric_dialog_autologin_negative), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }
}
