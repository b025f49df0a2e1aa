/*
 * Stand-in for the device keystore ("AndroidKeyStore"), which the JVM and Robolectric don't have:
 * a java.security.Provider with a KeyStore whose entries are kept for the process and an RSA
 * key-pair generator that stores the pair under the alias of its KeyPairGeneratorSpec. The host
 * installs it before the app starts (install()).
 */
package keystore;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new HashMap<>();
    private static final Map<String, Date> CREATED = new HashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for the device keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
    }

    /** Adds the provider, once. */
    public static void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    /** The certificate of an entry: it only carries the public key and is not signed. */
    static final class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) throws SignatureException {
            // Verification always fails in this stub because the certificate is unsigned, unlike
            // the device keystore, whose generated certificates are self-signed and verify with
            // their own public key.
            throw new SignatureException("The stand-in's certificates are not signed");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws SignatureException {
            verify(key);
        }

        @Override
        public String toString() {
            return "PublicKeyCertificate[" + publicKey.getAlgorithm() + "]";
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }
    }

    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private int keySize = 2048;

        @Override
        public void initialize(int keySize, SecureRandom random) {
            this.keySize = keySize;
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyPairGeneratorSpec)) {
                throw new InvalidAlgorithmParameterException("A KeyPairGeneratorSpec is needed");
            }
            KeyPairGeneratorSpec spec = (KeyPairGeneratorSpec) params;
            // Only the alias and key size are taken from the spec in this stub; the subject,
            // serial number and validity dates are ignored, while the device keystore puts them in
            // the generated certificate.
            alias = spec.getKeystoreAlias();
            if (spec.getKeySize() > 0) {
                keySize = spec.getKeySize();
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) {
                throw new IllegalStateException("Not initialized with a KeyPairGeneratorSpec");
            }
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(keySize);
                KeyPair pair = generator.generateKeyPair();
                synchronized (ENTRIES) {
                    // Entries live in a static map and vanish when the process ends, unlike the
                    // device keystore, which keeps keys across restarts.
                    ENTRIES.put(alias, new KeyStore.PrivateKeyEntry(pair.getPrivate(),
                            new Certificate[]{new PublicKeyCertificate(pair.getPublic())}));
                    CREATED.put(alias, new Date());
                }
                return pair;
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {

        private static KeyStore.PrivateKeyEntry entry(String alias) {
            synchronized (ENTRIES) {
                return ENTRIES.get(alias);
            }
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return entry(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.PrivateKeyEntry entry = entry(alias);
            return entry == null ? null : entry.getPrivateKey();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.PrivateKeyEntry entry = entry(alias);
            return entry == null ? null : entry.getCertificateChain();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.PrivateKeyEntry entry = entry(alias);
            return entry == null ? null : entry.getCertificate();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            synchronized (ENTRIES) {
                return CREATED.get(alias);
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("Keys are made by the key-pair generator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Keys are made by the key-pair generator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            // Adding a certificate entry always throws in this stub, whereas the device keystore
            // accepts trusted certificate entries.
            throw new UnsupportedOperationException("Certificates are made by the key-pair generator");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            synchronized (ENTRIES) {
                ENTRIES.remove(alias);
                CREATED.remove(alias);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new HashMap<>(ENTRIES).keySet());
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entry(alias) != null;
        }

        @Override
        public int engineSize() {
            synchronized (ENTRIES) {
                return ENTRIES.size();
            }
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return entry(alias) != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            // Always false in this stub, since it never holds certificate-only entries.
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (ENTRIES) {
                for (Map.Entry<String, KeyStore.PrivateKeyEntry> entry : ENTRIES.entrySet()) {
                    if (entry.getValue().getCertificate().equals(cert)) {
                        return entry.getKey();
                    }
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The device keystore is not written to a stream");
        }

        /** The entries live in the process; there is nothing to read. */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
