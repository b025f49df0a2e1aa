package it.dm.dmgo.activity;

import static it.dm.dmgo.TestSupport.field;
import static it.dm.dmgo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.db.ConnectionCodeDatabase;
import app.dialogs.HostDialog;
import app.webview.PrefsStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import it.dm.dmgo.R;
import it.dm.dmgo.TestSupport;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // startServer starts the server at most once per JVM but sets the URL property on every
        // call, which undoes an earlier stopServer.
        TestSupport.startServer();
    }

    /**
     * Static because the static open sets it. It refers only to the most recently opened activity.
     */
    private static ActivityController<LoginActivity> controller;

    private static LoginActivity open() {
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        return controller.get();
    }

    private static void type(LoginActivity login, String text) {
        ((EditText) login.findViewById(R.id.editTextCode)).setText(text);
    }

    private static void confirm(LoginActivity login) {
        login.findViewById(R.id.confirmButton).performClick();
    }

    /**
     * Peeking keeps the intent queued during the wait, then it is taken off. The class name is
     * returned for comparison with MainActivity.class.getName().
     */
    private static String openedScreen(LoginActivity login) throws InterruptedException {
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity().getComponent().getClassName();
    }

    private static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Stores an inactive row whose name and code are both the given code. isqr 1 marks a scanned
     * code and 0 a typed one, and the history shows each kind with its own icon. The database is
     * returned so a test can change the row further.
     */
    private ConnectionCodeDatabase saveCode(String code, int isqr) {
        ConnectionCodeDatabase database = new ConnectionCodeDatabase(app);
        ContentValues values = new ContentValues();
        values.put("name", code);
        values.put("code", code);
        values.put("active", 0);
        values.put("timestamp", System.currentTimeMillis());
        values.put("isqr", isqr);
        database.upsertCode("name", code, values);
        return database;
    }

    private static int visibility(LoginActivity login, int id) {
        return login.findViewById(id).getVisibility();
    }

    // job 4: a typed code

    @Test
    public void typedCodeIsUpperCasedCheckedAndOpensMain() throws Exception {
        LoginActivity login = open();
        // Confirm starts disabled and stays disabled for whitespace only. Lower-case input is
        // upper-cased in the field itself, so "demo" reads back as "DEMO".
        assertFalse(login.findViewById(R.id.confirmButton).isEnabled());
        type(login, "   ");
        assertFalse(login.findViewById(R.id.confirmButton).isEnabled());
        type(login, "demo");
        assertEquals("DEMO", ((EditText) login.findViewById(R.id.editTextCode)).getText().toString());
        assertTrue(login.findViewById(R.id.confirmButton).isEnabled());

        confirm(login);
        // The progress dialog is a HostDialog shown while the code is being checked. It must be
        // closed by the time the main screen is started.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof HostDialog && progress.isShowing());

        assertEquals(MainActivity.class.getName(), openedScreen(login));
        assertFalse(progress.isShowing());
        // Success stores the code as CODE, makes it the active database code, and adds it to the
        // typed-code list.
        assertEquals("DEMO", PrefsStore.getInstance().getString("CODE"));
        ConnectionCodeDatabase database = new ConnectionCodeDatabase(app);
        assertEquals("DEMO", database.getActiveCode());
        assertEquals(Arrays.asList("DEMO"), database.getManualCodes());
    }

    @Test
    public void serverAnswersOtherThanSuccessGiveTheirToasts() throws Exception {
        LoginActivity login = open();
        type(login, "unknown");
        confirm(login);
        waitForToast("Codice non trovato");

        // stopServer binds port 0 to get a free port and closes it straight away, so the next
        // request finds nothing listening and ends in the connection-problem toast.
        TestSupport.stopServer();
        login = open();
        type(login, "demo");
        confirm(login);
        waitForToast("Problema di connessione");
        // Neither failure stores a code or starts a screen.
        assertNull(PrefsStore.getInstance().getString("CODE"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void offlineShowsTheConnectionDialogAndAsksNothing() {
        // With no active network the app counts as offline. The dialog appears right after the
        // click, and the test checks that it is not the progress HostDialog.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginActivity login = open();
        type(login, "demo");
        confirm(login);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Errore di connessione", shadowOf(dialog).getTitle().toString());
        assertFalse(dialog instanceof HostDialog);
    }

    // job 5: forwarding

    @Test
    public void storedCodeOpensMainAtOnce() throws Exception {
        // A stored CODE makes the screen forward to main as soon as it opens, with nothing typed.
        PrefsStore.getInstance().putString("CODE", "BASE");
        assertEquals(MainActivity.class.getName(), openedScreen(open()));
    }

    @Test
    public void activeDatabaseCodeBecomesTheCodeAndOpensMain() throws Exception {
        // The row is saved inactive, given a display alias, then activated by its code. On
        // opening, the screen takes the active code as CODE and forwards, with the code rather
        // than the alias stored.
        ConnectionCodeDatabase database = saveCode("BASE", 0);
        ContentValues alias = new ContentValues();
        alias.put("name", "Ufficio");
        database.updateCodeByCode(alias, "BASE");
        database.activateCode("BASE");
        assertEquals(MainActivity.class.getName(), openedScreen(open()));
        assertEquals("BASE", PrefsStore.getInstance().getString("CODE"));
    }

    @Test
    public void deepLinkCodeOpensMainAndIsSavedToHistory() throws Exception {
        // A deep-link code forwards like a stored one and is also added to the typed-code history.
        PrefsStore.getInstance().putString("DEEPLINKCODE", "LINK1");
        assertEquals(MainActivity.class.getName(), openedScreen(open()));
        assertEquals(Arrays.asList("LINK1"), new ConnectionCodeDatabase(app).getManualCodes());
    }

    @Test
    public void pendingTemporaryCodeIsShownAndItsButtonOpensMain() throws Exception {
        // CODETMP does not forward by itself. It shows the code next to a button, and only a click
        // on that button makes it CODE and opens main.
        PrefsStore.getInstance().putString("CODETMP", "BASE");
        LoginActivity login = open();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(View.VISIBLE, visibility(login, R.id.imageButton_temp_code));
        assertEquals("BASE", ((TextView) login.findViewById(R.id.text_temp_code)).getText().toString());

        login.findViewById(R.id.imageButton_temp_code).performClick();

        assertEquals(MainActivity.class.getName(), openedScreen(login));
        assertEquals("BASE", PrefsStore.getInstance().getString("CODE"));
    }

    // job 6: the code history

    @Test
    public void historyListsTypedThenQrCodesAndATapChecksTheCode() throws Exception {
        // DEMO is saved as scanned and BASE as typed. The list shows typed codes first, so BASE is
        // item 0 and DEMO item 1.
        saveCode("DEMO", 1);
        saveCode("BASE", 0);
        LoginActivity login = open();
        assertEquals(View.VISIBLE, visibility(login, R.id.textViewCronologiaButton));

        login.findViewById(R.id.textViewCronologiaButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.seleziona_codice), shadowOf(dialog).getTitle().toString());
        ListView list = dialog.getListView();
        assertEquals(2, list.getAdapter().getCount());
        TextView first = (TextView) list.getAdapter().getView(0, null, list);
        TextView second = (TextView) list.getAdapter().getView(1, null, list);
        assertEquals("BASE", first.getText().toString());
        assertEquals("DEMO", second.getText().toString());
        // Index 0 of getCompoundDrawables is the left drawable, which is the icon telling typed
        // and scanned codes apart.
        assertEquals(R.drawable.code_48dp_dee0e3, shadowOf(first.getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals(R.drawable.iconmonstr_qr_code_2_dee0e3, shadowOf(second.getCompoundDrawables()[0]).getCreatedFromResId());

        // Tapping DEMO checks it with the server. It then becomes CODE and appears in the scanned
        // list.
        shadowOf(dialog).clickOnItem(1);

        assertEquals(MainActivity.class.getName(), openedScreen(login));
        assertEquals("DEMO", PrefsStore.getInstance().getString("CODE"));
        assertEquals(Arrays.asList("DEMO"), new ConnectionCodeDatabase(app).getQrCodes());
    }

    @Test
    public void historyLinkIsHiddenWhenNothingIsSaved() {
        // With no saved codes the history link is INVISIBLE, so it still takes its layout space.
        assertEquals(View.INVISIBLE, visibility(open(), R.id.textViewCronologiaButton));
    }

    // job 7: the info dialog

    @Test
    public void infoLinkShowsTheInfoDialog() {
        LoginActivity login = open();
        login.findViewById(R.id.textViewInfoButton).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.info_inserisci_codice_connessione), shadowOf(dialog).getTitle().toString());
        assertEquals(login.getString(R.string.popup_info), shadowOf(dialog).getMessage().toString());
    }

    // job 8: QR codes

    private static byte[] frame(String text) throws Exception {
        // Builds a 640x480 NV21 preview frame. The luma plane is the first 640*480 bytes, and the
        // chroma plane fills the rest. Every byte starts at 255, which is white. Each set module
        // of a 400x400 QR matrix becomes a black luma pixel shifted 120 right and 40 down, so the
        // code spans x 120 to 519 and y 40 to 439, inside the frame.
        int width = 640;
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        // 640 * 480 * 3 / 2 = 460800 bytes, the NV21 size for this frame.
        byte[] nv21 = new byte[width * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 255);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    // Row-major luma index: for example, module (0,0) lands at 40 * 640 + 120 =
                    // 25720.
                    nv21[(y + 40) * width + x + 120] = 0;
                }
            }
        }
        return nv21;
    }

    private static LoginActivity openScanner() {
        // One registered camera plus a granted permission makes the scan button visible and lets
        // the click open the scanner without a permission prompt.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        LoginActivity login = open();
        login.findViewById(R.id.scanButton).performClick();
        return login;
    }

    private static void scan(LoginActivity login, String text) throws Exception {
        // The camera sits in a private field of the scanner and is read by reflection.
        // invokePreviewCallback then hands it the frame as if the camera had captured it.
        Camera camera = (Camera) field(field(login, "codeScanner"), "camera");
        shadowOf(camera).invokePreviewCallback(frame(text));
    }

    @Test
    public void scannedQrCodeIsCheckedAsQr() throws Exception {
        LoginActivity login = openScanner();
        assertEquals(View.VISIBLE, visibility(login, R.id.qrScannerView));
        assertEquals(View.INVISIBLE, visibility(login, R.id.editTextCode));

        // A JSON object with a code field. Success hides the scanner, brings the text field back,
        // opens main and records DEMO as a scanned code.
        scan(login, "{\"code\":\"DEMO\"}");

        assertEquals(View.INVISIBLE, visibility(login, R.id.qrScannerView));
        assertEquals(View.VISIBLE, visibility(login, R.id.editTextCode));
        assertEquals(MainActivity.class.getName(), openedScreen(login));
        assertEquals(Arrays.asList("DEMO"), new ConnectionCodeDatabase(app).getQrCodes());
    }

    @Test
    public void badQrCodesGiveTheirToasts() throws Exception {
        LoginActivity login = openScanner();
        // An empty code and non-JSON text each give their toast straight after the frame. The scan
        // button is pressed again before each later frame to reopen the scanner.
        scan(login, "{\"code\":\"\"}");
        assertEquals("Codice QR non valido", ShadowToast.getTextOfLatestToast());

        login.findViewById(R.id.scanButton).performClick();
        scan(login, "not json");
        assertEquals(login.getString(R.string.errore_json_qr), ShadowToast.getTextOfLatestToast());

        // a code the server refuses as empty gets the generic error
        login.findViewById(R.id.scanButton).performClick();
        // A single space gets past the local check, but the server refuses it. The toast arrives
        // only after the request, hence waitForToast.
        scan(login, "{\"code\":\" \"}");
        waitForToast("Errore generico");
    }

    @Test
    public void closeLabelBringsTheLoginViewsBack() {
        LoginActivity login = openScanner();
        login.findViewById(R.id.textViewCloseScanner).performClick();
        assertEquals(View.INVISIBLE, visibility(login, R.id.qrScannerView));
        assertEquals(View.VISIBLE, visibility(login, R.id.confirmButton));
    }

    @Test
    public void closingTheScreenReleasesTheCamera() {
        Object scanner = field(openScanner(), "codeScanner");
        assertNotNull(field(scanner, "camera"));
        // Destroying the last opened activity must set the scanner's camera field back to null.
        controller.destroy();
        assertNull(field(scanner, "camera"));
    }

    @Test
    public void scanButtonIsHiddenWithoutCamera() {
        // No camera info is registered here, so the scan button is INVISIBLE.
        assertEquals(View.INVISIBLE, visibility(open(), R.id.scanButton));
    }

    @Test
    public void cameraPermissionIsAskedAndItsDenialToasted() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        LoginActivity login = open();
        login.findViewById(R.id.scanButton).performClick();
        // With no permission granted, the click requests it with code 123. The test then answers
        // with a denial under that same code.
        assertEquals(123, shadowOf(login).getLastRequestedPermission().requestCode);

        login.onRequestPermissionsResult(123, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(login.getString(R.string.manca_permesso_fotocamera), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, visibility(login, R.id.qrScannerView));
    }
}
