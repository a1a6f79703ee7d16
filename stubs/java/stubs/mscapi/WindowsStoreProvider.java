/*
 * Imitates the SunMSCAPI provider with a Windows-MY KeyStore read from a PKCS#12 file and a
 * SHA256withRSA Signature that passes its work to the JDK's own RSA signature.
 */
package stubs.mscapi;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

/**
 * Stand-in for the Windows certificate store, which exists only on Windows: a JCA provider named
 * SunMSCAPI with a Windows-MY KeyStore. The store holds the entries of the PKCS#12 file named by
 * the system property {@code mscapi.store} (password {@code mscapi.store.password}, default
 * changeit); its keys come out without a password, as the real store gives them, and its
 * SHA256withRSA signature signs with them through the JDK's RSA implementation.
 * <p>Registered by {@code stubs/mscapi.security} (java.security.properties) or Security.addProvider.
 */
public final class WindowsStoreProvider extends Provider {

    public WindowsStoreProvider() {
        super("SunMSCAPI", "17", "Stand-in for the Windows certificate store");
        putService(new Service(this, "KeyStore", "Windows-MY", WindowsMyKeyStore.class.getName(), null, null));
        putService(new Service(this, "Signature", "SHA256withRSA", RsaSignature.class.getName(), null, null));
    }

    /**
     * The Windows-MY store: the entries of the PKCS#12 file, read-only.
     */
    public static final class WindowsMyKeyStore extends KeyStoreSpi {

        private final KeyStore entries;
        private final char[] password = System.getProperty("mscapi.store.password", "changeit").toCharArray();

        public WindowsMyKeyStore() throws KeyStoreException {
            entries = KeyStore.getInstance("PKCS12");
        }

        @Override
        public void engineLoad(InputStream stream, char[] ignored) throws IOException, NoSuchAlgorithmException, CertificateException {
            String file = System.getProperty("mscapi.store");
            if (file == null) {
                entries.load(null, null);
                return;
            }
            try (InputStream in = Files.newInputStream(Paths.get(file))) {
                entries.load(in, password);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] ignored) {
            try {
                return entries.getKey(alias, password);
            } catch (GeneralSecurityException e) {
                throw new ProviderException(e);
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return call(() -> entries.getCertificateChain(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return call(() -> entries.getCertificate(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return call(() -> entries.getCreationDate(alias));
        }

        @Override
        public Enumeration<String> engineAliases() {
            return call(entries::aliases);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return call(() -> entries.containsAlias(alias));
        }

        @Override
        public int engineSize() {
            return call(entries::size);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return call(() -> entries.isKeyEntry(alias));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return call(() -> entries.isCertificateEntry(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return call(() -> entries.getCertificateAlias(cert));
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("read-only stand-in");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("read-only stand-in");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("read-only stand-in");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException("read-only stand-in");
        }

        @Override
        public void engineStore(java.io.OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("read-only stand-in");
        }

        private interface StoreCall<T> {
            T get() throws KeyStoreException;
        }

        private static <T> T call(StoreCall<T> call) {
            try {
                return call.get();
            } catch (KeyStoreException e) {
                throw new ProviderException(e);
            }
        }
    }

    /**
     * SHA256withRSA with the keys of the store, done by the JDK's SunRsaSign provider.
     */
    public static final class RsaSignature extends SignatureSpi {

        private Signature signature;

        @Override
        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            try {
                signature = Signature.getInstance("SHA256withRSA", "SunRsaSign");
            } catch (GeneralSecurityException e) {
                throw new ProviderException(e);
            }
            signature.initSign(privateKey);
        }

        @Override
        protected void engineInitVerify(PublicKey publicKey) {
            throw new UnsupportedOperationException("signing only");
        }

        @Override
        protected void engineUpdate(byte b) throws SignatureException {
            signature.update(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
            signature.update(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            return signature.sign();
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes) {
            throw new UnsupportedOperationException("signing only");
        }

        @Override
        @Deprecated
        protected void engineSetParameter(String param, Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String param) {
            throw new UnsupportedOperationException();
        }
    }
}
