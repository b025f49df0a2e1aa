/*
 * Fetches the preferences encryption key from the application's key manager. Checked security and
 * I/O errors are rethrown as RuntimeException, so a failure to get the key surfaces to callers
 * such as PrefsStore as an unchecked exception.
 */
package app.webview;

import it.dm.dmgo.DMLauncherApplication;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Provides the key used for the encrypted sharedPreferences.
 */
public abstract class CryptKeyProvider {

    public static String getEncryptionKey(){

        String encryptionKey = "";
        try {
            encryptionKey = DMLauncherApplication.getKeyManager().getKey();
        } catch (GeneralSecurityException gse) {
            throw new RuntimeException("Security error, can't create  key", gse);
        } catch (IOException ioe) {
            throw new RuntimeException("IO error, can't create key", ioe);
        }

        return encryptionKey;
    }

}
