/*
 * Wraps and unwraps AES secret keys with an RSA key pair kept in the Android Keystore under a
 * caller-given alias. The constructor loads the keystore and generates the pair the first time the
 * alias is missing. It then reads the pair back as a private key entry. wrapKey encrypts with the
 * public key and unwrapKey decrypts with the private key, so a blob wrapped under one alias can
 * only be unwrapped with that same alias.
 */
package app.crypto;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

public class RsaKeyWrapper {

    private final KeyPair keyPair;
    /**
     * wrapKey and unwrapKey share this one cipher. Each call re-initialises its mode and key
     * before using it.
     */
    private final Cipher cipher;

    public RsaKeyWrapper(Context context, String alias)
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            CertificateException, NoSuchPaddingException {

        cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore must be loaded before it can be queried, and it takes no input
        // stream, hence null.
        keyStore.load(null);
        if (!keyStore.containsAlias(alias)) {
            createKeyPair(context, alias);
        }

        // The cast holds for entries made by createKeyPair. The public key is taken from the
        // entry's certificate, because the entry exposes only the private key directly.
        KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
        keyPair = new KeyPair(keyEntry.getCertificate().getPublicKey(), keyEntry.getPrivateKey());
    }

    private static void createKeyPair(Context context, String alias)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {

        Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        // The self-signed certificate is valid from now until 100 years ahead.
        end.add(Calendar.YEAR, 100);

        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setSubject(new X500Principal("CN=" + alias))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        generator.initialize(spec);
        // The returned pair is dropped on purpose. The generator stores it in the keystore under
        // the alias, and the constructor reads it back from there.
        generator.generateKeyPair();
    }

    public SecretKey unwrapKey(byte[] blob) throws InvalidKeyException, NoSuchAlgorithmException {
        cipher.init(Cipher.UNWRAP_MODE, keyPair.getPrivate());
        // The blob must be a key produced by wrapKey with the matching public key. It is rebuilt
        // as an AES secret key.
        return (SecretKey) cipher.unwrap(blob, "AES", Cipher.SECRET_KEY);
    }

    public byte[] wrapKey(SecretKey key) throws InvalidKeyException, IllegalBlockSizeException {
        cipher.init(Cipher.WRAP_MODE, keyPair.getPublic());
        return cipher.wrap(key);
    }
}
