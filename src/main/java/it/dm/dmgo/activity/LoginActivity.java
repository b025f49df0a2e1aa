/*
 * Login screen that gets a connection code and opens MainActivity once a code is known. A code can
 * come from typed entry, a QR scan, the saved-code history, or a pending temporary or deep-link
 * code kept in PrefsStore. onCreate binds the views, loads saved codes from the SQLCipher-backed
 * ConnectionCodeDatabase, sets the listeners and finally calls goToMain so a known code skips the
 * form. Typed, scanned and history codes all go through registerCode. It sends an init request
 * and, on success, writes the code to the CODE preference and the database, then calls goToMain.
 * showScanner and showLoginViews swap the form and the camera preview, and openScanner creates the
 * scanner lazily after the camera permission is granted.
 */
package it.dm.dmgo.activity;

import app.dialogs.HostDialog;

import app.webview.NetworkUtils;
import app.webview.PrefsStore;
import app.db.ConnectionCodeDatabase;
import app.model.InitRequest;
import app.api.ApiClient;
import app.ui2.OrientationActivity;
import org.apache.commons.lang3.ArrayUtils;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.budiyev.android.codescanner.ScanMode;

import it.dm.dmgo.R;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import androidx.core.content.ContextCompat;

import com.google.zxing.Result;

public class LoginActivity extends OrientationActivity {

    /**
     * Log tag for this screen; it takes the simple name of MainActivity, not of this class.
     */
    private static final String TAG = MainActivity.class.getSimpleName();
    private EditText codeInput;
    private Button confirmButton;
    /**
     * Opened in onCreate only after the SQLCipher native libraries are loaded, and closed in
     * onDestroy, so it can't be used outside that span.
     */
    private ConnectionCodeDatabase codeStore;
    private TextView infoView, historyView;
    private ImageButton tempCodeButton;
    private Button scanButton;
    private TextView tempCodeLabel;
    private TextView tempCodeText;
    private ApiClient apiService;
    /**
     * Sum of saved manual and QR codes, set only in onCreate; showLoginViews uses it to decide
     * whether the history link comes back after a scan.
     */
    private int savedCount = 0;
    /**
     * Stays null until openScanner first runs; showScanner and showLoginViews do nothing while it
     * is null.
     */
    private CodeScanner codeScanner;
    private CodeScannerView scannerView;
    private TextView versionText;
    private ImageView logoImage;

    private TextView closeScanLabel;

    private ImageView closeScanIcon;

    /**
     * Shows the dialog at once and returns it; it can't be cancelled by the user, so each request
     * callback must dismiss it.
     */
    private HostDialog createProgressDialog() {
        HostDialog progressDialog = new HostDialog.DialogContextProvider(this)
                .setTitle("In corso...")
                .setMessage("Caricamento in corso...")
                .setIndeterminate(true, 0)
                .setCancelable(false)
                .show();
        return progressDialog;
    }

    /**
     * When no view has focus there is no window token to use, so nothing is hidden.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Stops the preview and releases the camera, then restores the form. The temporary-code views
     * return only when CODETMP is stored, and the history link only when savedCount is above zero.
     */
    private void showLoginViews() {
        if (codeScanner != null) {
            codeScanner.stopPreview();
            codeScanner.releaseResources();
            confirmButton.setVisibility(View.VISIBLE);
            scanButton.setVisibility(View.VISIBLE);
            codeInput.setVisibility(View.VISIBLE);
            infoView.setVisibility(View.VISIBLE);
            versionText.setVisibility(View.VISIBLE);
            logoImage.setVisibility(View.VISIBLE);
            if(PrefsStore.getInstance().getString("CODETMP") != null) {
                tempCodeLabel.setVisibility(View.VISIBLE);
                tempCodeText.setVisibility(View.VISIBLE);
                tempCodeButton.setVisibility(View.VISIBLE);
            }
            if(savedCount > 0){
                historyView.setVisibility(View.VISIBLE);
            }
            // INVISIBLE keeps the scanner's layout space, so the form doesn't shift when it is
            // toggled.
            scannerView.setVisibility(View.INVISIBLE);
            closeScanLabel.setVisibility(View.INVISIBLE);
            closeScanIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Checks connectivity before building any request; isqr records whether the code came from a
     * scan and is stored with it. The result arrives later in the callback, after this method has
     * returned.
     */
    private void registerCode(final String code, boolean isqr) {
        if (!NetworkUtils.isConnected(getApplicationContext())) {
            showConnectionError();
            return;
        }
        
        Call call = apiService.getApi().init(new InitRequest(code));
        final HostDialog progressDialog = createProgressDialog();

        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                progressDialog.dismiss();
                if (response.isSuccessful()) {
                    // CODE is written before goToMain runs. With CODE "AB12", goToMain skips the
                    // temp-code branch, keeps "AB12" and starts MainActivity.
                    PrefsStore.getInstance().putString("CODE", code);

                    ContentValues cv = new ContentValues();
                    cv.put("name", code);
                    cv.put("code", code);
                    // The row is written with active 0, and activateCode is then called for the
                    // same code, so activation is left to the database helper.
                    cv.put("active", 0);
                    cv.put("timestamp", System.currentTimeMillis());

                    cv.put("isqr", isqr ? 1 : 0);

                    // Keyed on the name column; name and code both hold the code string, so
                    // repeating a code targets the same key.
                    codeStore.upsertCode("name", code, cv);
                    codeStore.activateCode(code);

                    goToMain(null);
                } else {
                    // A 404 means the server did not recognise the code. Any other non-success
                    // status is logged with its number and shown as a generic error.
                    if (response.code() == 404) {
                        Toast.makeText(getApplicationContext(), "Codice non trovato", Toast.LENGTH_SHORT).show();
                    } else {
                        Log.e(TAG, "Errore generico" + response.code());
                        Toast.makeText(getApplicationContext(), "Errore generico", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                progressDialog.dismiss();
                // Only a ConnectException as the cause gets the connection message; any other
                // failure is shown as generic. The dialog is dismissed first in both callbacks so
                // it never stays on screen.
                if (t.getCause() instanceof ConnectException) {
                    Log.e(TAG, "Connection error", t);
                    Toast.makeText(getApplicationContext(), "Problema di connessione", Toast.LENGTH_SHORT).show();
                } else {
                    Log.e(TAG, "Errore generico nelle response ", t);
                    Toast.makeText(getApplicationContext(), "Errore generico", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Sets up a single-decode scan with autofocus on and flash off, hides every form view and
     * shows the preview with its close controls. It relies on openScanner having created
     * codeScanner.
     */
    private void showScanner() {
        hideKeyboard();
        if (codeScanner != null) {
            codeScanner.setAutoFocusEnabled(true);
            codeScanner.setFlashEnabled(false);
            codeScanner.setScanMode(ScanMode.SINGLE);
            confirmButton.setVisibility(View.INVISIBLE);
            scanButton.setVisibility(View.INVISIBLE);
            codeInput.setVisibility(View.INVISIBLE);
            infoView.setVisibility(View.INVISIBLE);
            historyView.setVisibility(View.INVISIBLE);
            versionText.setVisibility(View.INVISIBLE);
            logoImage.setVisibility(View.INVISIBLE);
            tempCodeLabel.setVisibility(View.INVISIBLE);
            tempCodeText.setVisibility(View.INVISIBLE);
            tempCodeButton.setVisibility(View.INVISIBLE);
            scannerView.setVisibility(View.VISIBLE);
            closeScanLabel.setVisibility(View.VISIBLE);
            closeScanIcon.setVisibility(View.VISIBLE);
            codeScanner.startPreview();
        }
    }

    /**
     * Shown when registerCode finds no network, so no request or progress dialog is created; the
     * close button only dismisses it.
     */
    private void showConnectionError() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("Errore di connessione").setMessage("Connesione ad Internet non disponibile").setNegativeButton(R.string.chiudi, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        alertDialog.show();
    }

    /**
     * The scanner is created once, bound to scannerView and reused. The decode callback is set
     * again on each call, replacing the previous one.
     */
    private void openScanner() {
        if (codeScanner == null) {
            codeScanner = new CodeScanner(this, scannerView);
        }

        showScanner();
        codeScanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(final Result result) {
                // The views, Toasts and registerCode below are handled on the UI thread through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The scanned text must be a JSON object with a code field; for
                            // example {"code":"AB12"} leads to registerCode("AB12", true).
                            JSONObject jsonObject = new JSONObject(result.getText());
                            if (jsonObject.getString("code").isEmpty() || jsonObject.isNull("code")) {
                                Log.e(TAG, "Codice QR non valido");
                                Toast.makeText(getApplicationContext(), "Codice QR non valido", Toast.LENGTH_LONG).show();
                            } else {
                                Log.d("Code from QR: ", jsonObject.getString("code"));
                                registerCode(jsonObject.getString("code"), true);
                            }
                        } catch (Throwable tx) {
                            Log.e("My App", "Could not parse malformed JSON: \"" + result.getText() + "\"");
                            Toast.makeText(getApplicationContext(), R.string.errore_json_qr, Toast.LENGTH_LONG).show();
                        }
                        // Runs after every decode, good or bad, and before registerCode's async
                        // response arrives. It stops the preview and releases the camera, so
                        // another scan needs the scan button again.
                        showLoginViews();
                    }
                });
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 123 is the request code passed by the scan button's permission request.
        switch (requestCode) {
            case 123: {
                // An interrupted request delivers empty results
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openScanner();
                } else {
                    Toast.makeText(this, R.string.manca_permesso_fotocamera, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Decides from PrefsStore and the database whether any code is available and, if so, opens
     * MainActivity. The View parameter is not read; the callers here pass null.
     */
    public void goToMain(View view) {
        String activeCode = PrefsStore.getInstance().getString("CODE");
        String tempCode = PrefsStore.getInstance().getString("CODETMP");
        String deepLinkCode = PrefsStore.getInstance().getString("DEEPLINKCODE");

        // A pending temporary code becomes the active one without opening the main screen
        if(activeCode == null && tempCode != null){
            PrefsStore.getInstance().putString("CODE", tempCode);
            return;
        } else {
            // An empty string counts as missing here but not in the check above, so CODE "" with a
            // pending temp code falls through to the database lookup.
            if (activeCode == null || activeCode.equals("")) {
                activeCode = codeStore.getActiveCode();
                if (activeCode != null) {
                    PrefsStore.getInstance().putString("CODE", activeCode);
                }
            } else {
                // A non-empty CODE is kept as it is.
                activeCode = PrefsStore.getInstance().getString("CODE");
                PrefsStore.getInstance().putString("CODE", activeCode);
            }
        }

        // Navigation needs a non-empty active code or deep-link code. With CODE null, no temp
        // code, no active row and DEEPLINKCODE "D9", this stays true and D9 is saved and used.
        boolean codesAvailable = true;
        if(activeCode == null || activeCode.isEmpty()) {
            if(deepLinkCode == null || deepLinkCode.isEmpty()) {
                codesAvailable = false;
            }
        }
        if (codesAvailable) {

            // The deep-link code is added to history as a non-QR, inactive row but is not copied
            // into CODE here.
            if(deepLinkCode != null && !deepLinkCode.isEmpty()){
                ContentValues cv = new ContentValues();
                cv.put("name", deepLinkCode);
                cv.put("code", deepLinkCode);
                cv.put("active", 0);
                cv.put("timestamp", System.currentTimeMillis());
                cv.put("isqr", 0);
                codeStore.upsertCode("name", deepLinkCode, cv);
            }

            // This activity is not finished, so it stays below MainActivity on the back stack.
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only landscape and portrait swap the gradient; any other orientation value leaves the
        // background unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            View background = findViewById(R.id.loginLinearLayout);
            background.setBackground(ContextCompat.getDrawable(this, R.drawable.background_gradient_landscape));
        } else {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                View background = findViewById(R.id.loginLinearLayout);
                background.setBackground(ContextCompat.getDrawable(this, R.drawable.background_gradient_portrait));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws if the theme gives no action bar.
        Objects.requireNonNull(getSupportActionBar()).hide();
        setContentView(R.layout.activity_login);
        setTitle("");

        apiService = new ApiClient();

        codeInput = findViewById(R.id.editTextCode);
        confirmButton = findViewById(R.id.confirmButton);
        infoView = findViewById(R.id.textViewInfoButton);
        historyView = findViewById(R.id.textViewCronologiaButton);
        scannerView = findViewById(R.id.qrScannerView);
        closeScanLabel = findViewById(R.id.textViewCloseScanner);
        closeScanIcon = findViewById(R.id.closeScannerIcon);
        versionText = findViewById(R.id.textViewApp);
        logoImage = findViewById(R.id.imageViewLogo);
        scanButton = findViewById(R.id.scanButton);

        tempCodeLabel = findViewById(R.id.label_temp_code);
        tempCodeText = findViewById(R.id.text_temp_code);

        tempCodeButton = findViewById(R.id.imageButton_temp_code);
        Button tempCodeButtonClose = findViewById(R.id.imagebutton_close_temp_code);
        // Appended to whatever text the label already holds in the layout.
        String appVersion = "1.9.19.37";
        versionText.append(appVersion);


        // With no camera reported, the scan button is hidden and scanning can't start.
        if (Camera.getNumberOfCameras() == 0) scanButton.setVisibility(View.INVISIBLE);

        // SQLCipher needs its native libraries loaded before the database helper is constructed.
        SQLiteDatabase.loadLibs(getApplicationContext());
        codeStore = new ConnectionCodeDatabase(getApplicationContext());

        // Both lists are read once and captured by the history listener, so codes saved later in
        // this session don't appear until the activity is recreated.
        final List<String> manualCodes = codeStore.getManualCodes();
        final List<String> qrCodes = codeStore.getQrCodes();

        savedCount = manualCodes.size() + qrCodes.size();
        if(savedCount == 0){
            historyView.setVisibility(View.INVISIBLE);
        }

        infoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setTitle(R.string.info_inserisci_codice_connessione);
                builder.setMessage(R.string.popup_info);
                String positiveText = "Chiudi";
                builder.setPositiveButton(positiveText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                builder.show();
            }
        });


        historyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Manual codes come first and QR codes second, in the same order as the adapter
                // rows, so which indexes both. With manual [A, B] and QR [Q], row 2 is Q.
                final String[] savedManualCodes = new String[manualCodes.size()];
                for (int i = 0; i < savedManualCodes.length; i++) {
                    savedManualCodes[i] = manualCodes.get(i);
                }
                final String[] savedQRCodes = new String[qrCodes.size()];
                for (int i = 0; i < savedQRCodes.length; i++) {
                    savedQRCodes[i] = qrCodes.get(i);
                }

                // The target array has exactly the list's size, so toArray fills it in place.
                IconItem[] manualCodeItems = new IconItem[manualCodes.size()];
                List<IconItem> list = new ArrayList<>();
                for (String code : manualCodes) {
                    list.add(new IconItem(code, R.drawable.code_48dp_dee0e3));
                }
                list.toArray(manualCodeItems);

                IconItem[] qrCodeItems = new IconItem[qrCodes.size()];
                List<IconItem> qrList = new ArrayList<>();
                for (String code : qrCodes) {
                    qrList.add(new IconItem(code, R.drawable.iconmonstr_qr_code_2_dee0e3));
                }
                qrList.toArray(qrCodeItems);

                // Concatenated in the same manual-then-QR order as the string arrays built above.
                final IconItem[] allItems = ArrayUtils.addAll(manualCodeItems, qrCodeItems);

                ArrayAdapter<IconItem> adapter = new ArrayAdapter<IconItem>(LoginActivity.this, android.R.layout.select_dialog_item, allItems) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        TextView textView = view.findViewById(android.R.id.text1);

                        // The icon is drawn at half its minimum size, for example 48×48 becomes
                        // 24×24.
                        Drawable drawable = ContextCompat.getDrawable(LoginActivity.this, allItems[position].iconRes);
                        if (drawable != null) {
                            drawable.setBounds(0, 0, drawable.getMinimumWidth() / 2, drawable.getMinimumHeight() / 2);
                        }
                        textView.setCompoundDrawables(drawable, null, null, null);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

                        final float scale = getResources().getDisplayMetrics().density;
                        // Converts 5dp to pixels, rounding to nearest: density 2.0 gives (int)
                        // 10.5 = 10, and density 2.75 gives (int) 14.25 = 14.
                        int dpAsPixels = (int) (5 * scale + 0.5f);
                        textView.setCompoundDrawablePadding(dpAsPixels);
                        return view;
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);

                builder.setTitle(R.string.seleziona_codice);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String[] savedCodes = ArrayUtils.addAll(savedManualCodes, savedQRCodes);
                        // isqr is true when the chosen string is among the saved QR codes.
                        boolean isqr = Arrays.asList(savedQRCodes).contains(savedCodes[which]);
                        String code = savedCodes[which];
                        if (code != null) {
                            registerCode(code, isqr);
                        }
                    }
                });

                String positiveText = "Chiudi";
                builder.setPositiveButton(positiveText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                builder.show();
            }
        });

        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                // Enabled only while the text has a non-whitespace character.
                confirmButton.setEnabled(cs.toString().trim().length() != 0);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String inputString = editable.toString();
                // setText fires this watcher again, but the text is then already upper-case, so
                // the equality check stops the loop. The cursor is moved back to the end.
                if (!inputString.equals(inputString.toUpperCase())) {
                    inputString = inputString.toUpperCase();
                    codeInput.setText(inputString);
                    codeInput.setSelection(codeInput.length());
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed before sending, so " AB12 " is sent as "AB12".
                String code = codeInput.getText().toString().trim();
                registerCode(code, false);
            }
        });

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int cameraPermission = ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.CAMERA);
                // When the permission is missing, the request result goes to
                // onRequestPermissionsResult with code 123, which opens the scanner only if it is
                // granted.
                if (cameraPermission == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.CAMERA}, 123);
                } else {
                    openScanner();
                }
            }
        });

        // Both close controls return to the form and release the camera.
        closeScanLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoginViews();
            }
        });

        closeScanIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoginViews();
            }
        });

        // Runs after all listeners are set. It may start MainActivity at once, or copy CODETMP
        // into CODE and return.
        goToMain(null);
        // CODETMP is not cleared by goToMain, so these views still show after it has been copied
        // into CODE.
        if (PrefsStore.getInstance().getString("CODETMP") != null) {
            tempCodeLabel.setVisibility(View.VISIBLE);
            tempCodeText.setVisibility(View.VISIBLE);
            tempCodeButton.setVisibility(View.VISIBLE);
            tempCodeButtonClose.setVisibility(View.VISIBLE);

            final String code = PrefsStore.getInstance().getString("CODETMP");
            final String deepLinkCode = PrefsStore.getInstance().getString("DEEPLINKCODE");
            // A non-empty deep-link code is shown instead of the temporary code.
            if(deepLinkCode != null && !deepLinkCode.isEmpty()) {
                tempCodeText.setText(deepLinkCode);
            } else {
                tempCodeText.setText(code);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The database is closed and the scanner's camera released before the superclass
        // finishes destruction.
        codeStore.close();
        if (codeScanner != null) codeScanner.releaseResources();
        super.onDestroy();
    }


    /**
     * One history row: the code text and the drawable for its source. toString returns the label,
     * which ArrayAdapter uses as the row text. The Integer icon is unboxed, so passing null
     * throws.
     */
    public static class IconItem {
        public final String label;
        public final int iconRes;

        public IconItem(String label, Integer icon) {
            this.label = label;
            this.iconRes = icon;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
