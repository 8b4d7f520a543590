// Test stand-in for the device's "AndroidKeyStore" provider: an in-memory KeyStore of secret keys.
package app.pane.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;

/**
 * Each provider instance owns its own entries, so install() hands every test an empty store.
 * Only secret keys are held; certificates, key store files and passwords are not supported.
 */
public final class DeviceKeyStore extends Provider {
    public static final String NAME = "AndroidKeyStore";
    private static final long serialVersionUID = 1L;

    private record Entry(SecretKey key, Date created) {}

    private final transient Map<String, Entry> entries = new ConcurrentHashMap<>();

    public DeviceKeyStore() {
        super(NAME, "1.0", "In-memory stand-in for the Android key store");
        // Only a KeyStore service is registered, so KeyGenerator, Cipher and other lookups on this
        // provider fail, unlike Android's provider, which also offers key generation and
        // cryptographic operations on its keys.
        putService(new Service(this, "KeyStore", NAME, Spi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new Spi(entries);
            }
        });
    }

    /** Replaces any registered "AndroidKeyStore" provider with a fresh, empty one. */
    public static DeviceKeyStore install() {
        Security.removeProvider(NAME);
        DeviceKeyStore provider = new DeviceKeyStore();
        Security.addProvider(provider);
        return provider;
    }

    /** A KeyStore view of one provider's entries. */
    static final class Spi extends KeyStoreSpi {
        private final Map<String, Entry> entries;

        Spi(Map<String, Entry> entries) { this.entries = entries; }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null || password != null)
                throw new IllegalArgumentException("AndroidKeyStore loads with no stream or password");
        }

        @Override
        public void engineLoad(KeyStore.LoadStoreParameter param) {
            if (param != null) throw new IllegalArgumentException("AndroidKeyStore takes no load parameter");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore can't be stored");
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = entries.get(alias);
            // Returns the stored key object itself, so its encoded bytes stay readable; keys held
            // by Android's key store report no encoded form.
            return entry == null ? null : entry.key();
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Entry entry = entries.get(alias);
            return entry == null ? null : new KeyStore.SecretKeyEntry(entry.key());
        }

        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry,
                                   KeyStore.ProtectionParameter protection) throws KeyStoreException {
            // The protection parameter is ignored here, while Android requires a KeyProtection
            // when a secret key is imported.
            if (!(entry instanceof KeyStore.SecretKeyEntry))
                throw new KeyStoreException("Only secret key entries are supported");
            store(alias, ((KeyStore.SecretKeyEntry) entry).getSecretKey());
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (!(key instanceof SecretKey)) throw new KeyStoreException("Only secret keys are supported");
            store(alias, (SecretKey) key);
        }

        private void store(String alias, SecretKey key) throws KeyStoreException {
            if (alias == null || key == null) throw new KeyStoreException("Alias and key are required");
            entries.put(alias, new Entry(key, new Date()));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("Encoded keys are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Certificates are not supported");
        }

        @Override
        public void engineDeleteEntry(String alias) { entries.remove(alias); }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(entries.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) { return entries.containsKey(alias); }

        @Override
        public int engineSize() { return entries.size(); }

        @Override
        public boolean engineIsKeyEntry(String alias) { return entries.containsKey(alias); }

        @Override
        public boolean engineIsCertificateEntry(String alias) { return false; }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) { return null; }

        @Override
        public Certificate engineGetCertificate(String alias) { return null; }

        @Override
        public String engineGetCertificateAlias(Certificate cert) { return null; }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = entries.get(alias);
            return entry == null ? null : new Date(entry.created().getTime());
        }
    }
}
