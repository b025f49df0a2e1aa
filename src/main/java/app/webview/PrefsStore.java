package app.webview;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.prefs.EncryptedPrefsBuilder;

import it.dm.dmgo.DMLauncherApplication;

import java.util.Map;

/**
 * Single point to read/write prefernces from the app
 * All preferences are stored encrypted
 */
public class PrefsStore {

    // Singleton reference
    private static PrefsStore instance;

    // One shared reference to a sharedPreferences crypted
    private final SharedPreferences encryptedPrefs;

    // One shared reference to a sharedPreferences not crypted (used only to migrate during prefs migration)
    private final SharedPreferences plainPrefs;

    /**
     * Instantiation of a preferences single access
     */
    public PrefsStore(){

        // retrieve a reference to encrypted sharedPreferences
        encryptedPrefs = new EncryptedPrefsBuilder()
                .context(DMLauncherApplication.getInstance())
                .encryptKeys(true)
                .encryptValues(true)
                .fileName("DM_PREF_CRYPT")
                .password(CryptKeyProvider.getEncryptionKey())
                .build();

        // retrieve a not crypted reference 
        plainPrefs = DMLauncherApplication.getInstance()
                .getSharedPreferences("DM_PREF", Context.MODE_PRIVATE);
    }

    /**
     * Retrieve a singleton instance of PrefsStore
     * @return
     */
    public synchronized static PrefsStore getInstance() {
        if (instance == null) {
            instance = new PrefsStore();
            instance.migratePrefs();
        }

        return instance;
    }

    /**
     * Legacy prefs migration: moves plain values into the encrypted preferences
     */
    private void migratePrefs(){

        Map<String, ?> allPlain = plainPrefs.getAll();

        if(allPlain.size() > 0) {
            SharedPreferences.Editor toEditor = encryptedPrefs.edit();

            for (String key : allPlain.keySet()) {
                Object value = allPlain.get(key);

                if (value instanceof String) {
                    toEditor.putString(key, (String) value);
                } else if (value instanceof Boolean) {
                    toEditor.putBoolean(key, (Boolean) value);
                } else {
                    Log.d(PrefsStore.class.getSimpleName(), "No type supported in overridePreferencesWithCrypt");
                }

                toEditor.commit();

                // it flush all values on plainpreferences
                plainPrefs.edit().clear().commit();
            }
        }
    }

    /**
     * Return boolean value from searched key (always false if no existing)
     * @param key
     * @return 
     */
    public boolean getBoolean(String key){
        return encryptedPrefs.getBoolean(key, false);
    }

    /**
     * Return String value from searched key
     * @param key
     * @return return null in case of no value found associated to searched key
     */
    public String getString(String key){
        return encryptedPrefs.getString(key, null);
    }

    /**
     * Remove value from prefs for a searched key selected by user
     * @param key searhed key used to remove value from preferences.
     */
    public void remove(String key) {
        SharedPreferences.Editor editor = encryptedPrefs.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Save a string value (overriding actual value)
     * @param key key used by user in get method. Value is associated
     *            to this key
     * @param value
     */
    public void putString(String key, String value){
        SharedPreferences.Editor editor = encryptedPrefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Save a boolean value (overriding actual value)
     * @param key key used by user in get method. Value is associated
     *            to this key
     * @param value
     */
    public void putBoolean(String key, boolean value){
        SharedPreferences.Editor editor = encryptedPrefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
}
