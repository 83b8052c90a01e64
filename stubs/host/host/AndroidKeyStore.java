/* Stand-in for the device's Android keystore: a JCA provider named AndroidKeyStore that keeps EC
 * key pairs per alias, generates them through the machine's default EC provider from a
 * KeyGenParameterSpec, refuses StrongBox as a device without it does, and reports its keys as held
 * in software. */
package host;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStore extends Provider {
    /** The keystore's entries by alias; each holds its key pair and the spec it was made with. */
    static final Map<String, Entry> entries = new ConcurrentHashMap<>();

    record Entry(KeyPair pair, KeyGenParameterSpec spec) {
    }

    public AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "Stand-in for the device's Android keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
        put("KeyFactory.EC", Factory.class.getName());
    }

    /** Puts a new, empty keystore in place of any earlier one, as a fresh device has. */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        entries.clear();
        Security.addProvider(new AndroidKeyStore());
    }

    static Entry entryOf(Key key) {
        for (Map.Entry<String, Entry> e : entries.entrySet())
            if (e.getValue().pair.getPrivate().equals(key))
                return e.getValue();
        return null;
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.pair.getPrivate();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = entries.get(alias);
            // The entry's certificate is a plain Certificate whose verify throws, whereas
            // Android's keystore gives a self-signed X509Certificate.
            return entry == null ? null : new PublicKeyCertificate(entry.pair.getPublic());
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[]{certificate};
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Creation dates are always null here, unlike Android's keystore, which returns when
            // the entry was made.
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Importing a key always throws in this stub, while Android's keystore accepts
            // imported key entries.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(entries.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    /** The certificate that the keystore gives for an entry: it carries the entry's public key. */
    static final class PublicKeyCertificate extends Certificate {
        private final PublicKey key;

        PublicKeyCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override
        public PublicKey getPublicKey() {
            return key;
        }

        @Override
        public byte[] getEncoded() {
            return key.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return "certificate of " + key;
        }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec))
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            spec = (KeyGenParameterSpec) params;
            // StrongBox is refused on every request here, whereas a device that has StrongBox
            // accepts it.
            if (spec.isStrongBoxBacked())
                throw new StrongBoxUnavailableException("No StrongBox on this device");
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(spec.getAlgorithmParameterSpec());
                KeyPair pair = generator.generateKeyPair();
                entries.put(spec.getKeystoreAlias(), new Entry(pair, spec));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Factory extends KeyFactorySpi {
        @Override
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) {
            Entry entry = entryOf(key);
            if (entry == null || keySpec != KeyInfo.class)
                throw new UnsupportedOperationException("Only KeyInfo of this keystore's keys");
            KeyGenParameterSpec spec = entry.spec;
            // This KeyInfo always reports 256 bits and software security level, whatever the spec
            // asked for, while Android reports the key's actual size and where it is held.
            return keySpec.cast(new KeyInfo(spec.getKeystoreAlias(), false,
                    KeyProperties.ORIGIN_GENERATED, 256, null, null, null, spec.getPurposes(),
                    new String[0], new String[0], spec.getDigests(), new String[0], false, 0, 0,
                    false, false, false, false, false, false,
                    KeyProperties.SECURITY_LEVEL_SOFTWARE, 0));
        }

        @Override
        protected PublicKey engineGeneratePublic(KeySpec keySpec) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec keySpec) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected Key engineTranslateKey(Key key) {
            throw new UnsupportedOperationException();
        }
    }
}
