package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds SharedPreferences whose keys and values are stored encrypted in the app's private
 * preferences file of the given name, with keys derived from the password.
 */
public class EncryptedPrefsBuilder {

    private Context context;
    private boolean encryptKeys;
    private boolean encryptValues;
    private String fileName;
    private String password;

    public EncryptedPrefsBuilder context(Context context) {
        this.context = context;
        return this;
    }

    public EncryptedPrefsBuilder encryptKeys(boolean encryptKeys) {
        this.encryptKeys = encryptKeys;
        return this;
    }

    public EncryptedPrefsBuilder encryptValues(boolean encryptValues) {
        this.encryptValues = encryptValues;
        return this;
    }

    public EncryptedPrefsBuilder fileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public EncryptedPrefsBuilder password(String password) {
        this.password = password;
        return this;
    }

    /**
     * Derives an AES key and a MAC key from the password (PBKDF2, the file name as salt) and opens
     * the file through them.
     */
    public SharedPreferences build() {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(),
                    fileName.getBytes(StandardCharsets.UTF_8), 10000, 512);
            byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            PrefsCipher cipher = new PrefsCipher(new SecretKeySpec(derived, 0, 32, "AES"),
                    new SecretKeySpec(derived, 32, 32, "HmacSHA256"));
            return new EncryptedPrefs(context.getSharedPreferences(fileName, Context.MODE_PRIVATE),
                    cipher, encryptKeys, encryptValues);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Can't derive the preferences key", e);
        }
    }
}
