package app.prefs;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM for preference names and values. A name gets an IV computed from its MAC, so the same
 * name always gives the same stored key; a value gets a random IV and is bound to its name.
 */
final class PrefsCipher {

    private static final int IV_LENGTH = 12;
    private final SecretKey aesKey;
    private final SecretKey macKey;
    private final SecureRandom random = new SecureRandom();

    PrefsCipher(SecretKey aesKey, SecretKey macKey) {
        this.aesKey = aesKey;
        this.macKey = macKey;
    }

    String encryptName(String name) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(macKey);
        byte[] iv = Arrays.copyOf(mac.doFinal(name.getBytes(StandardCharsets.UTF_8)), IV_LENGTH);
        return encrypt(iv, name, null);
    }

    String decryptName(String stored) throws GeneralSecurityException {
        return decrypt(stored, null);
    }

    String encryptValue(String name, String value) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        return encrypt(iv, value, name);
    }

    String decryptValue(String name, String stored) throws GeneralSecurityException {
        return decrypt(stored, name);
    }

    private String encrypt(byte[] iv, String text, String associated) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(128, iv));
        if (associated != null) {
            cipher.updateAAD(associated.getBytes(StandardCharsets.UTF_8));
        }
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array(),
                Base64.NO_WRAP);
    }

    private String decrypt(String stored, String associated) throws GeneralSecurityException {
        byte[] data;
        try {
            data = Base64.decode(stored, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Not an encrypted value", e);
        }
        if (data.length <= IV_LENGTH) {
            throw new GeneralSecurityException("Not an encrypted value");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, aesKey, new GCMParameterSpec(128, data, 0, IV_LENGTH));
        if (associated != null) {
            cipher.updateAAD(associated.getBytes(StandardCharsets.UTF_8));
        }
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
