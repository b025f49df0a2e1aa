/*
 * Shows a start screen that fetches a configuration for an access code and then opens a web view
 * through a broadcast. In onStart, a deep-link code or the stored CODE preference is sent to the
 * init API. A successful reply is kept in accessInfo, which the access button needs before it does
 * anything; the reply can also supply a code image, a background and a logo flag. The options menu
 * reads and writes the same preferences (CODE, FORCE_MODE, ENABLEDBIOMETRIC), and its titles are
 * rebuilt once a load succeeds. The activity also keeps the stored code in an encrypted local
 * database and manages one broadcast receiver across lifecycle callbacks.
 */
package it.dm.dmgo.activity;

import app.dialogs.HostDialog;

import app.webview.NetworkUtils;
import app.webview.PrefsStore;
import app.webview.WebHelper;

import app.api.ApiClient;
import app.db.ConnectionCodeDatabase;
import app.model.AppConfig;
import app.model.InitRequest;
import androidx.core.content.ContextCompat;
import app.ui2.OrientationActivity;
import org.apache.commons.lang3.StringUtils;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.constraintlayout.widget.ConstraintLayout;

import it.dm.dmgo.R;
import it.dm.dmgo.utils.DMBroadcastReceiver;

import java.net.ConnectException;

import net.sqlcipher.database.SQLiteDatabase;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;

public class MainActivity extends OrientationActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    ImageView logoImage;
    ImageView codeImage;
    TextView versionText;
    ImageView statusIcon;
    ConstraintLayout rootLayout;

    /**
     * The menu entry at index 3 whose submenu holds the three display modes; it is set in
     * onCreateOptionsMenu, and onOptionsItemSelected reads its submenu, so the menu must be
     * created before any item is handled.
     */
    MenuItem optionsMenuItem;

    /**
     * Null until an init call succeeds, and set back to null on an error response; onStart only
     * loads when it is null, and the access button does nothing while it is null.
     */
    private AppConfig accessInfo;
    private DMBroadcastReceiver receiver;
    private ConnectionCodeDatabase database;
    ApiClient apiClient;

    /**
     * Set once the server sends a background, so orientation changes no longer replace that
     * background with the bundled portrait or landscape image.
     */
    private boolean backgroundSet = false;

    private HostDialog buildLoadingDialog() {
        HostDialog.DialogContextProvider dialogBuilder = new HostDialog.DialogContextProvider(this);
        return dialogBuilder
                .setTitle("In corso...")
                .setMessage("Caricamento in corso...")
                .setIndeterminate(true, 0)
                .setCancelable(false)
                .show();
    }

    /**
     * The loading dialog is created after the Retrofit call but before enqueue, and each callback
     * dismisses it, so it closes on both success and failure; an empty or null code or no
     * connection returns before any dialog appears.
     */
    private void loadAccessInfo(String code, boolean setIntoPrefs) {
        if (code == null || code.isEmpty()) return;

        if (!NetworkUtils.isConnected(getApplicationContext())) {
            showNoConnectionDialog();
            return;
        }

        Call<AppConfig> call = apiClient.getApi().init(new InitRequest(code));
        HostDialog loadingDialog = buildLoadingDialog();
        call.enqueue(new Callback<AppConfig>() {
            @Override
            public void onFailure(@NonNull Call<AppConfig> call, @NonNull Throwable t) {
                loadingDialog.dismiss();
                // Tests the cause of the throwable rather than the throwable itself, so a
                // ConnectException that reaches onFailure unwrapped falls into the generic-error
                // branch.
                if (t.getCause() instanceof ConnectException) {
                    Log.e(TAG, "Connection error", t);
                    Toast.makeText(getApplicationContext(), "Problema di connessione", Toast.LENGTH_SHORT).show();
                } else {
                    Log.e(TAG, "Errore generico nelle response ", t);
                    Toast.makeText(getApplicationContext(), "Errore generico", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onResponse(@NonNull Call<AppConfig> call, @NonNull Response<AppConfig> response) {
                loadingDialog.dismiss();
                if (response.isSuccessful()) {
                    accessInfo = response.body();
                    // The code is stored only when the flag is false: onStart passes false for the
                    // stored CODE and true for a deep-link code. For example, a stored "abc " is
                    // trimmed to "abc" and written back as "abc", while a deep-link code is never
                    // written to CODE here.
                    if (!setIntoPrefs) PrefsStore.getInstance().putString("CODE", code);
                    // Rebuilds the menu so the code entry picks up the cancel-code title now that
                    // CODE is set.
                    invalidateMenu();
                    if (StringUtils.isNotEmpty(accessInfo.getImage())) {
                        final String imageString = accessInfo.getImage();
                        // The image arrives as Base64 text; it is decoded to bytes and then to a
                        // bitmap, and the view is only made visible when a non-empty string was
                        // sent.
                        byte[] imageAsBytes = Base64.decode(imageString, Base64.DEFAULT);
                        codeImage.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
                        codeImage.setVisibility(View.VISIBLE);
                    }

                    if (StringUtils.isNotEmpty(accessInfo.getBackground())) {
                        backgroundSet = true;
                        // A server background replaces the logo with its transparent variant, and
                        // backgroundSet keeps onConfigurationChanged from overwriting the new
                        // background.
                        logoImage.setImageDrawable(getResources().getDrawable(R.drawable.logo_transparent));
                        final String backgroundString = accessInfo.getBackground();
                        byte[] backgroundAsBytes = Base64.decode(backgroundString, Base64.DEFAULT);
                        BitmapDrawable ob = new BitmapDrawable(getResources(),
                                BitmapFactory.decodeByteArray(backgroundAsBytes, 0, backgroundAsBytes.length));
                        rootLayout.setBackground(ob);
                    }

                    // A null flag leaves the status icon's current visibility alone; only an
                    // explicit true or false changes it.
                    if (accessInfo.getShowLogoDM() != null)
                        statusIcon.setVisibility(accessInfo.getShowLogoDM() ? View.VISIBLE : View.INVISIBLE);
                }
                else {
                    if (response.code() == 404)
                        Toast.makeText(getApplicationContext(), "Codice non trovato", Toast.LENGTH_SHORT).show();
                    else {
                        Log.e(TAG, "Errore generico" + response.code());
                        Toast.makeText(getApplicationContext(), "Errore generico", Toast.LENGTH_SHORT).show();
                    }
                    // Clearing the reply after a 404 or another error keeps the access button
                    // inactive and lets the next onStart try the load again.
                    accessInfo = null;
                }
            }
        });
    }

    private void sendUrlBroadcast(String url) {
        // Saves the part of the URL that WebHelper extracts under ORIGINALURL before the broadcast
        // is sent.
        PrefsStore.getInstance().putString("ORIGINALURL", WebHelper.extractBetweenSlashes(url));

        // An explicit intent aimed at the DMBroadcastReceiver class, carrying the URL, the
        // desktop-mode flag and the current FORCE_MODE value (null when default).
        Intent broadcastIntent = new Intent(this, DMBroadcastReceiver.class);

        Bundle options = new Bundle();
        options.putBoolean("desktopMode", PrefsStore.getInstance().getBoolean("DESKTOP_MODE"));
        options.putString("webViewUrl", url);
        options.putString("forceMode", PrefsStore.getInstance().getString("FORCE_MODE"));
        broadcastIntent.putExtras(options);
        broadcastIntent.setAction(DMBroadcastReceiver.OPEN_WEBVIEW_ACTION);
        sendBroadcast(broadcastIntent);
    }

    private void updateMenuTitles(Menu m) {
        if (m == null) return;
        // Expects the display submenu to hold default, desktop and mobile at positions 0, 1 and 2;
        // resetting them to plain strings removes the bold span from whichever mode was selected
        // before.
        m.getItem(0).setTitle(getResources().getString(R.string.menu_display_default));
        m.getItem(1).setTitle(getResources().getString(R.string.menu_display_desktop));
        m.getItem(2).setTitle(getResources().getString(R.string.menu_display_mobile));

    }

    private void setBoldTitle(MenuItem item, String title) {
        if (item == null) return;
        SpannableString ss = new SpannableString(title);
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        // The span covers the whole title, from 0 to its length, so the entire entry is bold.
        ss.setSpan(boldSpan, 0, ss.length(), 0);
        item.setTitle(ss);
    }

    private void showNoConnectionDialog() {
        new AlertDialog.Builder(this).setTitle("Errore di connessione").setMessage("Connessione ad Internet non disponibile").setNegativeButton("Chiudi", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Invalida il menu, forzando la chiamata al metodo onPrepareOptionsMenu
     */
    private void invalidateMenu() {
        invalidateOptionsMenu();
    }

    // *************************************************** EVENTI ***************************************************

    public void onClickAccessButton(View v) {
        // Meant to be reached from a view click; it broadcasts the txtUrl of the loaded
        // configuration, so nothing happens until a load has succeeded.
        if (accessInfo != null) sendUrlBroadcast(accessInfo.getTxtUrl());
    }

    // *************************************************** OVERRIDE ***************************************************

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the bundled images change with orientation; an undefined orientation leaves the
        // current background as it is.
        if (!backgroundSet) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                rootLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.background_l));
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                rootLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.background_p));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle("");
        receiver = new DMBroadcastReceiver();
        logoImage = findViewById(R.id.logoImage);
        codeImage = findViewById(R.id.codeImage);
        statusIcon = findViewById(R.id.statusIcon);
        rootLayout = findViewById(R.id.rootLayout);
        versionText = findViewById(R.id.versionText);
        versionText.append("1.9.19.37");
        // SQLCipher's native libraries are loaded before the encrypted database is opened on the
        // next line.
        SQLiteDatabase.loadLibs(getApplicationContext());
        database = new ConnectionCodeDatabase(getApplicationContext());

        // Copies the stored code into the database, using it as both name and code with active set
        // to 0, and then marks it active, so the row exists before activateCode runs.
        if (PrefsStore.getInstance().getString("CODE") != null && !PrefsStore.getInstance().getString("CODE").isEmpty()) {
            ContentValues values = new ContentValues();
            values.put("name", PrefsStore.getInstance().getString("CODE"));
            values.put("code", PrefsStore.getInstance().getString("CODE"));
            values.put("active", 0);
            values.put("timestamp", System.currentTimeMillis());

            database.upsertCode("name", PrefsStore.getInstance().getString("CODE"), values);

            database.activateCode(PrefsStore.getInstance().getString("CODE"));
        }

        // On first run the preference reads as null and is set to true, so biometric access starts
        // out enabled.
        if (PrefsStore.getInstance().getString("ENABLEDBIOMETRIC") == null) {
            PrefsStore.getInstance().putBoolean("ENABLEDBIOMETRIC", true);
        }


        apiClient = new ApiClient();

        accessInfo = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        final String code = PrefsStore.getInstance().getString("CODE");

        // Index 3 is the display-options entry and index 4 the biometric entry, so this method
        // depends on the item order in the main menu resource.
        optionsMenuItem = menu.getItem(3);
        SubMenu subMenu = optionsMenuItem.getSubMenu();

        // When the resource switch turns forced display modes off, the entry is hidden and any
        // saved mode is cleared, so broadcasts carry a null forceMode.
        if (!getResources().getBoolean(R.bool.FORCE_MODE_ENABLED)) {
            optionsMenuItem.setVisible(false);
            PrefsStore.getInstance().putString("FORCE_MODE", null);
        }

        if (code != null) {
            MenuItem codeItem = menu.findItem(R.id.action_new_code);
            codeItem.setTitle(getResources().getString(R.string.menu_cancel_code));
        }

        // Bolds the saved mode; any value other than DESKTOP or MOBILE, null included, bolds the
        // default entry, which matches the null that the default choice stores.
        if (PrefsStore.getInstance().getString("FORCE_MODE") != null && PrefsStore.getInstance().getString("FORCE_MODE").equals("DESKTOP"))
            setBoldTitle(subMenu.findItem(R.id.action_desktop_display), getResources().getString(R.string.menu_display_desktop));
        else if (PrefsStore.getInstance().getString("FORCE_MODE") != null && PrefsStore.getInstance().getString("FORCE_MODE").equals("MOBILE"))
            setBoldTitle(subMenu.findItem(R.id.action_mobile_display), getResources().getString(R.string.menu_display_mobile));
        else
            setBoldTitle(subMenu.findItem(R.id.action_default_display), getResources().getString(R.string.menu_display_default));

        // The biometric entry appears only when strong biometric authentication is available, and
        // its title follows ENABLEDBIOMETRIC the same way the toggle in onOptionsItemSelected sets
        // it.
        if (BiometricManager.from(this).canAuthenticate(BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS) {
            menu.getItem(4).setVisible(true);
            if (PrefsStore.getInstance().getBoolean("ENABLEDBIOMETRIC")) menu.getItem(4).setTitle(getResources().getString(R.string.menu_not_active_biometric));
            else menu.getItem(4).setTitle(getResources().getString(R.string.menu_active_biometric));
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        database.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        SubMenu m = optionsMenuItem.getSubMenu();
        switch (item.getItemId()) {
            case R.id.action_new_code:
                // Keeps the current code under CODETMP before removing CODE and opening the login
                // screen.
                PrefsStore.getInstance().putString("CODETMP", PrefsStore.getInstance().getString("CODE"));
                PrefsStore.getInstance().remove("CODE");
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                break;
            case R.id.action_securityAuth:
                // Toggles only when strong biometrics are available; otherwise the preference and
                // title stay as they are.
                if (BiometricManager.from(this).canAuthenticate(BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS) {

                    if (PrefsStore.getInstance().getBoolean("ENABLEDBIOMETRIC")) {
                        item.setTitle(getResources().getString(R.string.menu_active_biometric));
                        PrefsStore.getInstance().putBoolean("ENABLEDBIOMETRIC", false);
                        Toast.makeText(this, "Accesso biometrico disabilitato", Toast.LENGTH_LONG).show();
                    } else {
                        item.setTitle(getResources().getString(R.string.menu_not_active_biometric));
                        PrefsStore.getInstance().putBoolean("ENABLEDBIOMETRIC", true);
                        Toast.makeText(this, "Accesso biometrico abilitato", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.action_desktop_display:
                // Each display choice resets all three titles, bolds the chosen one and saves it;
                // the default choice saves null rather than a word.
                updateMenuTitles(m);
                setBoldTitle(item, getResources().getString(R.string.menu_display_desktop));
                PrefsStore.getInstance().putString("FORCE_MODE", "DESKTOP");
                Toast.makeText(this, "Visualizzazione impostata su DESKTOP", Toast.LENGTH_LONG).show();
                break;
            case R.id.action_mobile_display:
                updateMenuTitles(m);
                setBoldTitle(item, getResources().getString(R.string.menu_display_mobile));
                PrefsStore.getInstance().putString("FORCE_MODE", "MOBILE");
                Toast.makeText(this, "Visualizzazione impostata su MOBILE", Toast.LENGTH_LONG).show();
                break;
            case R.id.action_default_display:
                updateMenuTitles(m);
                setBoldTitle(item, getResources().getString(R.string.menu_display_default));
                PrefsStore.getInstance().putString("FORCE_MODE", null);
                Toast.makeText(this, "Visualizzazione impostata su DEFAULT", Toast.LENGTH_LONG).show();
                break;
            case R.id.action_privacy_policy:
                sendUrlBroadcast("https://www.example-company.example/it/privacy-policy");
                break;
            case R.id.action_clear_cache:
                // Clears both the web cache and the cookies.
                WebHelper.clearWebCache(this);
                WebHelper.clearCookies(this);
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregisters the receiver that is registered in onResume and in onStart with an empty
        // filter.
        unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final IntentFilter filter = new IntentFilter();
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onStart() {
        super.onStart();

        final String code = PrefsStore.getInstance().getString("CODE");
        final String deepLinkCode = PrefsStore.getInstance().getString("DEEPLINKCODE");

        // A deep-link code takes precedence: the stored code loads only when no deep-link code is
        // present, and neither loads again once accessInfo is set. Both codes are trimmed before
        // they are sent.
        if (code != null && accessInfo == null && deepLinkCode == null)
            loadAccessInfo(code.trim(), false);
        if (deepLinkCode != null && accessInfo == null) loadAccessInfo(deepLinkCode.trim(), true);

        IntentFilter intentFilter = new IntentFilter();

        registerReceiver(receiver, intentFilter);
    }

}
