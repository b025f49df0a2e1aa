package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class UserCredentialDatabase extends SQLiteOpenHelper {
    private static final String TAG = UserCredentialDatabase.class.getSimpleName();

    //riferimento al database
    private static SQLiteDatabase database;


    /**
     * Costruttore della classe.
     * @param context contesto
     */
    public UserCredentialDatabase(Context context) {
        super(context, "UserCredential.db", null, DATABASE_VERSION);
        String key = "<DATABASE_PASSPHRASE>";
        database = this.getWritableDatabase(key); // apertura in scrittura della connessione al database
    }

    //costanti di interesse della classe
    /**
     * nome tabella
     */
    private static final String TABLE_NAME = "USER_CREDENTIALS";
    /**
     * versione database
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * ID - CHIAVE
     */
    private static final String ID = "_id";
    /**
     * USERNAME
     */
    private static final String USERNAME = "username";
    /**
     * PASSWORD
     */
    private static final String PASSWORD = "password";

    /**
     * CODICE DI CONNESSIONE
     */
    private static final String CODE = "code";
    /**
     * Array delle colonne di interesse - usato per le query
     */
    private static final String[] columns = {ID, USERNAME, PASSWORD, CODE};

    //METODI DELLA CLASSE
    @Override
    public void onCreate(SQLiteDatabase database) {

        String create = "CREATE TABLE " + TABLE_NAME + " (" +
                ID + " INTEGER PRIMARY KEY," +
                USERNAME + " TEXT NOT NULL," +
                PASSWORD + " TEXT NOT NULL," +
                CODE + " TEXT NOT NULL " +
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


    /**
     * Questo metodo esegue l'insert di un nuovo utente.
     * @param values ContentValues con username, password primo login e codice di connessione.
     */
    public static void insertUser(ContentValues values) {

        long result = database.insert(TABLE_NAME, null, values);
        if (result != -1) System.out.println("Insert nuovo user avvenuto con successo.");

    }


    public static List getCredentials(String code, String username) {

        if (code == null) return null;
        String selection = CODE + " = ? AND " + USERNAME + " = ?";
        String[] selection_args = { code, String.valueOf(username) };
        Cursor cursor = database.query(TABLE_NAME, columns, selection, selection_args, null, null, USERNAME + " DESC");
        List credentials = new ArrayList<>();

        while (cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            String password = cursor.getString(cursor.getColumnIndexOrThrow(PASSWORD));
            values.put(USERNAME, username);
            values.put(PASSWORD, password);
            values.put(CODE, code);
            credentials.add(values);
        }
        cursor.close();
        return credentials;
    }

    public static void deleteUser(String username) {
        if (username == null || username.isEmpty()) return;
        database.delete(TABLE_NAME, USERNAME + " = ?", new String[]{ username });

    }

    /**
     * Questo metodo esegue l'update dell'utente specificato. Base di interesse della query: username (stringa)
     * @param values ContentValues da scrivere nel database.
     * @param username 'USERNAME' - username dell'utente.
     */
    public static int updateUserByUsername(ContentValues values, String username){

        //where clausola della query
        String selection = USERNAME + " = ?";
        //where args della query - la stringa è lo username
        String[] selection_args = { username };
        //update
        return database.update(TABLE_NAME, values, selection, selection_args);

    }


    public static void upsertUser(String key, String target_string, ContentValues values) {

        String selection = key + " = ?";
        String[] selection_args = {target_string};
        Cursor cursor = database.query(TABLE_NAME, columns, selection, selection_args, null, null, CODE + " DESC");
        boolean done = false;
        while (cursor.moveToNext()) {
            switch (key) {
                case USERNAME:
                    String username = cursor.getString(cursor.getColumnIndexOrThrow(USERNAME));
                    if (!target_string.equals(username)) break; //si skippano valori che non corrispondono a quello richiesto
                    if (updateUserByUsername(values, username) < 1)
                        Log.e(TAG, "Errore update ConnectionCode. Nessun codice trovato con nome " + username, null);
                    else
                        done = true;
                    break;
                case PASSWORD:
                    String password = cursor.getString(cursor.getColumnIndexOrThrow(PASSWORD));
                    if (!target_string.equals(password)) break;
                    if (updateUserByUsername(values, cursor.getString(cursor.getColumnIndexOrThrow(USERNAME))) < 1)
                        Log.e(TAG, "Errore update ConnectionCode. Nessun codice trovato per la password indicata", null);
                    else
                        done = true;
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + key);
            }

        }
        cursor.close();

        if (!done) insertUser(values);

    }
}
