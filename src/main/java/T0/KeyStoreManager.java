package T0;

import android.content.Context;
import android.util.Base64;

import app.compat.NoBackupDirs;
import app.crypto.FileUtils;
import app.crypto.RsaKeyWrapper;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.KeyGenerator;

/**
 * The app's encryption key: an AES key made on the first start and kept in the no-backup folder,
 * wrapped by the AndroidKeyStore RSA key pair of the alias.
 */
public class KeyStoreManager {

    private final RsaKeyWrapper wrapper;
    private final File keyFile;

    private KeyStoreManager(RsaKeyWrapper wrapper, File keyFile) {
        this.wrapper = wrapper;
        this.keyFile = keyFile;
    }

    /**
     * Opens (or makes) the RSA key pair of the alias and, on the first start, a new AES key that is
     * stored wrapped by it.
     */
    public static KeyStoreManager create(Context context, String alias) throws GeneralSecurityException, IOException {
        RsaKeyWrapper wrapper = new RsaKeyWrapper(context, alias);
        File keyFile = new File(NoBackupDirs.getNoBackupFilesDir(context), alias + ".key");
        if (!keyFile.exists()) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            FileUtils.writeBytes(keyFile, wrapper.wrapKey(generator.generateKey()));
        }
        return new KeyStoreManager(wrapper, keyFile);
    }

    /**
     * The AES key, unwrapped from its file, as Base64 text.
     */
    public String getKey() throws GeneralSecurityException, IOException {
        byte[] encoded = wrapper.unwrapKey(FileUtils.readBytes(keyFile)).getEncoded();
        return Base64.encodeToString(encoded, Base64.NO_WRAP);
    }
}
