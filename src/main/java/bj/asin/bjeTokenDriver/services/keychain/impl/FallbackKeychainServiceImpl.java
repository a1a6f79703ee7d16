/*
 * Implements KeychainService over one PKCS12 file in the .bj-etoken/keystore folder of user.home,
 * protected by a password derived at construction from the user and host names through PBKDF2. The
 * constructor derives that password, then creates the folder and an empty keystore if they are
 * absent. Each operation reloads the whole keystore from disk, works on it in memory and, for
 * writes, saves it back, so no keystore contents are kept between calls. The same password
 * protects the file and every private-key entry, so a different user name or host name cannot open
 * an existing file. Load and save errors are wrapped in KeychainException, while lookups of absent
 * aliases return null.
 */
package bj.asin.bjeTokenDriver.services.keychain.impl;

import bj.asin.bjeTokenDriver.services.keychain.KeychainException;
import bj.asin.bjeTokenDriver.services.keychain.KeychainService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implémentation de fallback du KeychainService utilisant un keystore PKCS12 protégé par PBKDF2
 * Utilisé quand aucun OS keychain n'est disponible
 *
 * ATTENTION: Moins sécurisé que les solutions OS natives (clés stockées sur disque)
 */
public class FallbackKeychainServiceImpl implements KeychainService {

    private static final Logger log = LoggerFactory.getLogger(FallbackKeychainServiceImpl.class);

    /**
     * Built from user.home when the class loads, joined with a "/" separator.
     */
    private static final String KEYSTORE_DIR = System.getProperty("user.home") + "/.bj-etoken/keystore";
    private static final String KEYSTORE_FILE = "keystore.p12";
    private static final String KEYSTORE_TYPE = "PKCS12";

    /**
     * Serves both as the keystore password and as the per-entry key password in setKeyEntry and
     * getKey.
     */
    private final char[] keystorePassword;

    public FallbackKeychainServiceImpl() {
        // Must run before initializeKeystore, which writes the new keystore with this password.
        this.keystorePassword = derivePassword();
        initializeKeystore();
        log.warn("⚠️ Utilisation du Fallback Keychain (PKCS12)");
        log.warn("⚠️ Pour une sécurité optimale, utilisez l'OS Keychain natif");
    }

    /**
     * Dériver un mot de passe du keystore basé sur l'environnement
     * ATTENTION: Cette méthode n'est pas cryptographiquement robuste
     * Le keychain OS devrait TOUJOURS être préféré
     */
    private char[] derivePassword() {
        try {
            String username = System.getProperty("user.name");
            String hostname = InetAddress.getLocalHost().getHostName();
            // For example user alice on host pc1 gives the seed "alice@pc1:bjetoken"; any change
            // to either name gives a different password.
            String seed = username + "@" + hostname + ":bjetoken";

            // Utiliser PBKDF2 pour dériver une clé
            SecretKeyFactory factory =
                SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");

            // 65536 iterations with a 256-bit output, so generateSecret returns 32 bytes.
            KeySpec spec = new PBEKeySpec(
                seed.toCharArray(),
                "bjetoken-salt".getBytes(),
                65536,
                256
            );

            byte[] hash = factory.generateSecret(spec).getEncoded();
            // Base64 of 32 bytes is a 44-character string, used as the password characters.
            String hashStr = Base64.getEncoder().encodeToString(hash);

            return hashStr.toCharArray();
        } catch (Exception e) {
            // Any failure, such as a host name lookup error, switches to a fixed password, and a
            // keystore written under one password cannot be loaded under the other.
            log.error("Erreur lors de la dérivation du mot de passe", e);
            // Fallback: mot de passe faible par défaut (à améliorer)
            return "changeit".toCharArray();
        }
    }

    /**
     * Initialiser le keystore
     */
    private void initializeKeystore() {
        try {
            File keystoreDir = new File(KEYSTORE_DIR);
            if (!keystoreDir.exists()) {
                // The result of mkdirs is ignored; a failure only shows up when the keystore file
                // is written.
                keystoreDir.mkdirs();
            }
            // Dossier ouvert à son seul propriétaire : les autres utilisateurs ne lisent pas le keystore
            if (keystoreDir.toPath().getFileSystem().supportedFileAttributeViews().contains("posix")) {
                // Applied on every construction, so an existing folder also gets owner-only
                // access.
                Files.setPosixFilePermissions(keystoreDir.toPath(), PosixFilePermissions.fromString("rwx------"));
            }

            File keystoreFile = getKeystoreFile();
            // Only created when absent; an existing file is never overwritten here, so stored
            // entries survive restarts.
            if (!keystoreFile.exists()) {
                KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
                // Loading from null gives an empty in-memory keystore, which store then writes as
                // the initial file.
                keyStore.load(null, keystorePassword);

                try (FileOutputStream fos = new FileOutputStream(keystoreFile)) {
                    keyStore.store(fos, keystorePassword);
                }
                log.info("Fallback keystore créé: {}", keystoreFile.getAbsolutePath());
            }
        } catch (Exception e) {
            // Errors are only logged; the constructor still succeeds and later calls fail with
            // KeychainException when loading.
            log.error("Erreur lors de l'initialisation du fallback keystore", e);
        }
    }

    private File getKeystoreFile() {
        return new File(KEYSTORE_DIR, KEYSTORE_FILE);
    }

    /**
     * Charger le keystore
     */
    private KeyStore loadKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
        File keystoreFile = getKeystoreFile();

        // If the file has disappeared, operations use an empty keystore and the next write
        // recreates the file.
        if (keystoreFile.exists()) {
            try (FileInputStream fis = new FileInputStream(keystoreFile)) {
                keyStore.load(fis, keystorePassword);
            }
        } else {
            keyStore.load(null, keystorePassword);
        }

        return keyStore;
    }

    /**
     * Sauvegarder le keystore
     */
    private void saveKeyStore(KeyStore keyStore) throws Exception {
        File keystoreFile = getKeystoreFile();
        // The whole keystore is rewritten on every save, not appended to.
        try (FileOutputStream fos = new FileOutputStream(keystoreFile)) {
            keyStore.store(fos, keystorePassword);
        }
    }

    @Override
    public void storeKey(String alias, PrivateKey privateKey, X509Certificate certificate)
            throws KeychainException {
        try {
            KeyStore keyStore = loadKeyStore();

            Certificate[] chain = new Certificate[]{certificate};
            // setKeyEntry replaces any existing entry under the same alias; the chain holds only
            // the given certificate.
            keyStore.setKeyEntry(alias, privateKey, keystorePassword, chain);

            saveKeyStore(keyStore);
            log.info("Clé privée et certificat stockés dans fallback keystore: {}", alias);
        } catch (Exception e) {
            throw new KeychainException("Erreur lors du stockage de la clé", e);
        }
    }

    @Override
    public void storeKeyPair(String alias, KeyPair keyPair, X509Certificate certificate)
            throws KeychainException {
        // The public key is not stored on its own; only the certificate passed in is kept with the
        // private key.
        storeKey(alias, keyPair.getPrivate(), certificate);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) throws KeychainException {
        try {
            KeyStore keyStore = loadKeyStore();

            if (!keyStore.containsAlias(alias)) {
                log.warn("Clé privée non trouvée: {}", alias);
                // An absent alias returns null rather than throwing, and the caller must check for
                // it.
                return null;
            }

            Key key = keyStore.getKey(alias, keystorePassword);
            if (!(key instanceof PrivateKey)) {
                // An entry that holds another kind of key also yields null.
                return null;
            }

            return (PrivateKey) key;
        } catch (Exception e) {
            throw new KeychainException("Erreur lors de la récupération de la clé privée", e);
        }
    }

    @Override
    public X509Certificate getCertificate(String alias) throws KeychainException {
        try {
            KeyStore keyStore = loadKeyStore();

            if (!keyStore.containsAlias(alias)) {
                log.warn("Certificat non trouvé: {}", alias);
                return null;
            }

            Certificate cert = keyStore.getCertificate(alias);
            if (!(cert instanceof X509Certificate)) {
                return null;
            }

            return (X509Certificate) cert;
        } catch (Exception e) {
            throw new KeychainException("Erreur lors de la récupération du certificat", e);
        }
    }

    @Override
    public boolean containsAlias(String alias) throws KeychainException {
        try {
            KeyStore keyStore = loadKeyStore();
            // Each call reads and decrypts the whole file just to test one alias.
            return keyStore.containsAlias(alias);
        } catch (Exception e) {
            throw new KeychainException("Erreur lors de la vérification de l'alias", e);
        }
    }

    @Override
    public void deleteKey(String alias) throws KeychainException {
        try {
            KeyStore keyStore = loadKeyStore();

            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias);
                saveKeyStore(keyStore);
                log.info("Clé et certificat supprimés: {}", alias);
            } else {
                // Deleting an absent alias is not an error, only a warning.
                log.warn("Aucune clé trouvée pour suppression: {}", alias);
            }
        } catch (Exception e) {
            throw new KeychainException("Erreur lors de la suppression de la clé", e);
        }
    }

    @Override
    public boolean isAvailable() {
        try {
            // Only checks that the JVM provides the PKCS12 keystore type, not that the file exists
            // or can be opened.
            KeyStore.getInstance(KEYSTORE_TYPE);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String getKeychainType() {
        return "Fallback PKCS12";
    }

    @Override
    public boolean isHardwareBacked() {
        return false; // PKCS12 fallback n'utilise PAS de matériel sécurisé
    }

    @Override
    public void migrateFromPKCS12(String pkcs12Path, String pkcs12Password,
                                  String alias, String newAlias) throws KeychainException {
        try {
            KeyStore sourceKeyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream fis = new FileInputStream(pkcs12Path)) {
                sourceKeyStore.load(fis, pkcs12Password.toCharArray());
            }

            // A key entry that is not a private key makes this cast throw ClassCastException,
            // which the catch below wraps.
            PrivateKey privateKey = (PrivateKey) sourceKeyStore.getKey(alias, pkcs12Password.toCharArray());
            X509Certificate certificate = (X509Certificate) sourceKeyStore.getCertificate(alias);

            if (privateKey == null || certificate == null) {
                // This KeychainException is itself caught by the catch below and wrapped a second
                // time.
                throw new KeychainException("Clé ou certificat non trouvé dans PKCS12: " + alias);
            }

            // Stocker dans le fallback keystore
            storeKey(newAlias, privateKey, certificate);

            log.info("Migration réussie de PKCS12 vers fallback keystore: {} -> {}", alias, newAlias);

        } catch (Exception e) {
            throw new KeychainException("Erreur lors de la migration depuis PKCS12", e);
        }
    }

    /**
     * Méthode de debug pour obtenir le mot de passe du keystore
     * À utiliser avec précaution, ne PAS exposer en production
     */
    @Deprecated
    public String getKeystorePasswordForDebug() {
        return new String(keystorePassword);
    }
}
