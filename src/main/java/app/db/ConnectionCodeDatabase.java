package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Questa classe rappresenta un database cifrato per memorizzare i codici di connessione.
 * La tabella è creata alla creazione del database.
 */
public class ConnectionCodeDatabase extends SQLiteOpenHelper {

    private static final String TAG = ConnectionCodeDatabase.class.getSimpleName();

    //riferimento al database
    private static SQLiteDatabase database;



    /**
     * Costruttore della classe.
     * @param context contesto
     */
    public ConnectionCodeDatabase(Context context) {
        super(context, "ConnectionCode.db", null, DATABASE_VERSION);
        String key = "<DATABASE_PASSPHRASE>";
        database = this.getWritableDatabase(key); // apertura in scrittura della connessione al database
    }

    //costanti di interesse della classe

    /**
     * nome tabella
     */
    private static final String TABLE_NAME = "CONNECTION_CODE";
    /**
     * versione database
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * ID - CHIAVE
     */
    private static final String ID = "_id";
    /**
     * NOME/ALIAS DEL CODICE
     */
    private static final String NAME = "name";
    /**
     * CODICE DI CONNESSIONE
     */
    private static final String CODE = "code";
    /**
     * FLAG DI ATTIVAZIONE DEL CODICE DI CONNESSIONE
     */
    private static final String ACTIVE = "active";
    /**
     * FLAG DI QR CODE
     */
    private static final String QRCODE = "isqr";
    /**
     * TIMESTAMP
     */
    private static final String TIMESTAMP = "timestamp";
    /**
     * Array delle colonne di interesse - usato per le query
     */
    private static final String[] columns = {ID, NAME, CODE, ACTIVE, TIMESTAMP, QRCODE};


    //METODI DELLA CLASSE
    @Override
    public void onCreate(SQLiteDatabase database) {

        String create = "CREATE TABLE " + TABLE_NAME + " (" +
                ID + " INTEGER PRIMARY KEY," +
                NAME + " TEXT," +
                CODE + " TEXT NOT NULL," +
                ACTIVE + " INTEGER DEFAULT 0," +
                QRCODE + " INTEGER DEFAULT 0," +
                TIMESTAMP + " TEXT NOT NULL " +
                ")";
        database.execSQL(create);

    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int version_old, int current_version) {
        String drop = "DROP TABLE IF EXISTS " + TABLE_NAME;
        database.execSQL(drop);
        onCreate(database);
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int version_old, int current_version) {
        onUpgrade(database, version_old, current_version);
    }

    public String getActiveCode() {

        Cursor cursor = database.query(TABLE_NAME, columns, ACTIVE + " = 1", null, null, null, TIMESTAMP + " DESC");
        String code = null;
        while (cursor.moveToNext()) {
            code = cursor.getString(cursor.getColumnIndexOrThrow(CODE));
        }
        cursor.close();
        return code;
    }

    public List getAllCodes() {
        Cursor cursor = database.query(TABLE_NAME, columns, null, null, null, null, TIMESTAMP + " DESC");
        List codes_list = new ArrayList<>();

        while (cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            String name = cursor.getString(cursor.getColumnIndexOrThrow(NAME));
            String code = cursor.getString(cursor.getColumnIndexOrThrow(CODE));
            String active = cursor.getString(cursor.getColumnIndexOrThrow(ACTIVE));
            String timestamp = cursor.getString(cursor.getColumnIndexOrThrow(TIMESTAMP));
            String isqr = cursor.getString(cursor.getColumnIndexOrThrow(QRCODE));
            values.put(NAME, name);
            values.put(CODE, code);
            values.put(ACTIVE, active);
            values.put(TIMESTAMP, timestamp);
            values.put(QRCODE, isqr);
            System.out.println(timestamp + " -- " + code + " -- " + name + " -- " + active + " -- " + isqr);
            codes_list.add(values);
        }
        cursor.close();
        return codes_list;

    }

    //metodo per ritornare i qr codes presenti
    public List getQrCodes() {
        List qrcodes = new ArrayList<>();
        Cursor cursor = database.query(TABLE_NAME, columns, QRCODE + " = 1", null, null, null, TIMESTAMP + " DESC");
        while (cursor.moveToNext()) {
            String qrcode = cursor.getString(cursor.getColumnIndexOrThrow(CODE));
            qrcodes.add(qrcode);
        }
        cursor.close();
        return qrcodes;
    }

    //metodo per ritornare i manual codes presenti
    public List getManualCodes() {
        List codes = new ArrayList<>();
        Cursor cursor = database.query(TABLE_NAME, columns, QRCODE + " = 0", null, null, null, TIMESTAMP + " DESC");
        while (cursor.moveToNext()) {
            String code = cursor.getString(cursor.getColumnIndexOrThrow(CODE));
            codes.add(code);
        }
        cursor.close();
        return codes;
    }

    /**
     * Questo metodo esegue l'insert di un nuovo codice di connessione.
     * @param values ContentValues con alias, codice di connessione e flag QRCode da scrivere nel database.
     */
    public void insertCode(ContentValues values) {

        long result = database.insert(TABLE_NAME, null, values);
        if (result != -1) System.out.println("Insert nuovo codice avvenuto con successo.");

    }

    /**
     * Questo metodo gestisce l'attivazione di un codice di connessione, l'unico settato come attivo.
     * @param code codice da impostare come attivo.
     */
    public void activateCode(String code) {
        List codes = getAllCodes();
        for (Object obj : codes) {
            ContentValues values = (ContentValues) obj;
            ContentValues newvalues = new ContentValues();

            newvalues.put(NAME, values.get(NAME).toString());
            newvalues.put(CODE, values.get(CODE).toString());
            if (values.get(CODE).toString().equals(code))
                newvalues.put(ACTIVE, 1);
            else
                newvalues.put(ACTIVE, 0);
            upsertCode(CODE, values.get(CODE).toString(), newvalues);
        }
    }

    /**
     * Questo metodo esegue l'update del codice di connessione specificato. Base di interesse della query: code (stringa)
     * @param values ContentValues con name, code e active da scrivere nel database.
     * @param code codice di connessione da aggiornare.
     */
    public int updateCodeByCode(ContentValues values, String code){

        //where clausola della query
        String selection = CODE + " = ?";
        //where args della query - la stringa è il code
        String[] selection_args = { code };
        //update
        return database.update(TABLE_NAME, values, selection, selection_args);

    }

    /**
     * Questo metodo esegue l'update del codice di connessione specificato. Base di interesse della query: name (stringa)
     * @param values ContentValues con name, code e active da scrivere nel database.
     * @param name 'NAME' - campo alias del codice di connessione.
     */
    public int updateCodeByName(ContentValues values, String name){

        //where clausola della query
        String selection = NAME + " = ?";
        //where args della query - la stringa è il name
        String[] selection_args = { name };
        //update
        return database.update(TABLE_NAME, values, selection, selection_args);

    }

    public void upsertCode(String key, String target_string, ContentValues values) {

        String selection = key + " = ?";
        String[] selection_args = {target_string};
        Cursor cursor = database.query(TABLE_NAME, columns, selection, selection_args, null, null, NAME + " DESC");
        boolean done = false;
        while (cursor.moveToNext()) {
            switch (key) {
                case CODE:
                    String code = cursor.getString(cursor.getColumnIndexOrThrow(CODE));
                    if (!target_string.equals(code)) break; //si skippa codici che non corrispondono a quello richiesto
                    if (updateCodeByCode(values, code) < 1)
                        Log.e(TAG, "Errore update ConnectionCode. Nessun codice trovato con nome " + code, null);
                    else
                        done = true;
                    break;
                case NAME:
                    String name = cursor.getString(cursor.getColumnIndexOrThrow(NAME));
                    if (!target_string.equals(name)) break;
                    if (updateCodeByName(values, name) < 1)
                        Log.e(TAG, "Errore update ConnectionCode. Nessun codice trovato con nome " + name, null);
                    else
                        done = true;
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + key);
            }

        }
        cursor.close();

        if (!done) insertCode(values);

    }

}
