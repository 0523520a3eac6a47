/*
 * Stand-in for the device's "AndroidKeyStore" JCA provider, which only a device has. It offers a
 * KeyStore of that type and an AES KeyGenerator that takes a KeyGenParameterSpec, makes a random
 * key of the spec's size with the JDK and keeps it under the spec's alias for the life of the
 * process. Cipher work stays with the JDK. The host installs it with Security.addProvider before
 * the game uses the keystore, as the device does at process start.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    /** The process's keys by alias. */
    private static final Map<String, SecretKey> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "device keystore stand-in");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    public static final class Store extends KeyStoreSpi {

        /**
         * Returns a SecretKeySpec whose getEncoded exposes the raw key bytes, unlike the device
         * keystore, whose keys do not reveal their material.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return ENTRIES.get(alias); }

        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }

        @Override public Certificate engineGetCertificate(String alias) { return null; }

        /**
         * Throws here, unlike the device keystore, which reports an entry's creation date.
         */
        @Override public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException("creation dates are not kept");
        }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (!(key instanceof SecretKey)) throw new KeyStoreException("only secret keys are kept");
            ENTRIES.put(alias, (SecretKey) key);
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("encoded keys are not accepted");
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("certificates are not kept");
        }

        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }

        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }

        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }

        @Override public int engineSize() { return ENTRIES.size(); }

        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }

        @Override public boolean engineIsCertificateEntry(String alias) { return false; }

        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }

        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the device keystore is not exported");
        }

        /** The keys live in the process; there is nothing to read. */
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {

        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override protected void engineInit(SecureRandom random) {
            throw new InvalidParameterException("needs a KeyGenParameterSpec");
        }

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("needs a KeyGenParameterSpec");
            }
            this.spec = (KeyGenParameterSpec) params;
            this.random = random;
        }

        @Override protected void engineInit(int keysize, SecureRandom random) {
            throw new InvalidParameterException("needs a KeyGenParameterSpec");
        }

        @Override protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("not initialised");
            byte[] bytes = new byte[spec.getKeySize() / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            // Keys live in a static map for this process only, whereas the device keystore keeps
            // them across restarts.
            ENTRIES.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }
}
