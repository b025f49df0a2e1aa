/*
 * Connects the login page in a WebView to stored credentials and the biometric prompt. The page
 * calls onUserInputFocusOut through the JavaScript interface; if a password is stored for that
 * username under the current CODE preference, the biometric prompt is posted to the WebView's
 * thread. fillCredentials, called from BiometricHelper's save dialog, stores a new or changed
 * password and keeps the effective credentials in the instance fields. It then shows the biometric
 * prompt, or an error dialog when no password is available. webView and context must be set first,
 * either through the two-argument constructor or through the setters.
 */
package app.webview;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.db.UserCredentialDatabase;

import it.dm.dmgo.activity.WebViewActivity;

import java.util.List;

/**
 * Bridge App <-> WebView
 *
 * API calls are possible in app from web with:
 * window.<interfaceName>.<methodName>();
 *
 */
public class WebAppBridge {

    // Tag for logging
    private static final String TAG = WebAppBridge.class.getSimpleName();

    private WebView webView;
    private Context context;
    /**
     * After fillCredentials these hold the effective credentials: the page's values, or the stored
     * password when the page gave none.
     */
    private String username = ""; // username from web front-end
    private String password = ""; // password from web front-end
    

    /**
     * Leaves webView and context null, so setWebView and setContext must be called before the
     * bridge does any work.
     */
    public WebAppBridge(){}
    
    public String getPassword() {
        return this.password;
    }
    
    public String getUsername() {
        return this.username;
    }

    /**
     * Store the credentials, saving new ones locally, and show the biometric prompt
     * @param username String mail/username inserted in front-end login page
     * @param password String from web front-end
     */
    public void fillCredentials(String username, String password) {
        // The cast runs before the null checks, so a non-null context must be a WebViewActivity. A
        // null context casts to null and the check below returns.
        WebViewActivity activity = (WebViewActivity) this.context;

        if (webView == null || context == null) {
            return;
        }

        if (username.equals("")) {
            return;
        }

        // Finds saved rows for this username under the CODE preference; only the first row's
        // password is used.
        List<ContentValues> list = UserCredentialDatabase.getCredentials(PrefsStore.getInstance().getString("CODE"), username);

        String pwd = null;
        if(list.size() > 0) {
            pwd = list.get(0).get("password").toString();
        }

        // Writes only when the page supplied a non-empty password that differs from the stored
        // one, or when nothing is stored. The username column is passed as the key.
        if (!password.equals("") && !password.equals(pwd)) {
            ContentValues values = new ContentValues();
            values.put("username",username);
            values.put("password",password);
            values.put("code",PrefsStore.getInstance().getString("CODE"));
            UserCredentialDatabase.upsertUser("username", username, values);
        }

        this.username = username;

        // An empty page password falls back to the stored one. Example: the page sends user1 with
        // no password and the database holds pw1, so this.password becomes pw1. With no stored row
        // it stays empty and the error dialog below appears.
        if (password.isEmpty() && pwd != null) {
            this.password = pwd;
        } else {
            this.password = password;
        }

        if (this.password.isEmpty()) {
            // -9001 selects the ErrorDialogs no-password message, whose Close button leaves the
            // activity open.
            ErrorDialogs.showError(activity, -9001, true);
            Log.i(TAG, "Nessuna password per l'autenticazione");
            return;
        }
        
        // Passes the effective credentials, so a stored password can reach the form fill after a
        // successful biometric check.
        BiometricHelper.promptEnableBiometric(this.getUsername(), this.getPassword());
       
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public WebAppBridge(WebView webView, Context context) {
        this.webView = webView;
        this.context = context;
    }

    /**
     * Retrieve credentials from local sqlite database 
     * and pass them to the biometric prompt
     * @param username
     */
    @JavascriptInterface
    public void onUserInputFocusOut(String username) {
        // An empty username, or a username with no stored password, ends the call without any
        // prompt.
        if (username.isEmpty()) {
            return;
        }

        String savedPassword = "";
        List<ContentValues> list = UserCredentialDatabase.getCredentials(PrefsStore.getInstance().getString("CODE"), username);

        if (list.size() > 0) {
            savedPassword = list.get(0).get("password").toString();
        }

        if (savedPassword.isEmpty()) {
            return;
        }
        final String pass = savedPassword;

        // JavaScript interface methods run on a background thread, and WebView and BiometricPrompt
        // must be used on the UI thread, so the prompt is posted to the WebView's thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                BiometricHelper.promptEnableBiometric(username, pass);
            }
        });
    }
}
