/*
 * Keeps a per-machine JWT secret, trying the OS keychain obtained from KeychainServiceFactory
 * first and otherwise writing an AES-GCM encrypted file under the user's home directory.
 * storeSecret, retrieveSecret, hasSecret and deleteSecret all build the same alias from the prefix
 * and the machineId, try the keychain inside a try/catch that swallows its errors, then fall back
 * to the file. The file holds a 12-byte random IV followed by the GCM ciphertext and tag, and the
 * AES key is the SHA-256 of the machineId, so store and retrieve must be given the identical
 * machineId string. The keychain service is fetched once at construction from the factory's shared
 * instance.
 */
package bj.asin.bjeTokenDriver.services.auth;

import bj.asin.bjeTokenDriver.services.keychain.KeychainException;
import bj.asin.bjeTokenDriver.services.keychain.KeychainService;
import bj.asin.bjeTokenDriver.services.keychain.KeychainServiceFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Stockage sécurisé des secrets JWT
 * Utilise le Keychain OS si disponible, sinon fallback chiffré AES-GCM
 */
@Service
public class SecureCredentialStore {

    private static final Logger log = LoggerFactory.getLogger(SecureCredentialStore.class);

    /**
     * Only the file name; getCredentialFile places it in the .bj-etoken folder of user.home.
     */
    private static final String CREDENTIAL_FILE = "jwt-credentials.enc";
    /**
     * Keychain alias prefix; for example machineId "abc" gives the alias "bj-etoken-jwt-abc".
     */
    private static final String CREDENTIAL_ALIAS_PREFIX = "bj-etoken-jwt-";

    // Paramètres de chiffrement AES-GCM
    private static final int GCM_TAG_LENGTH = 128; // bits
    /**
     * 12 bytes is the IV size GCM uses directly, and it is also the fixed-size header that
     * retrieveEncrypted splits off the front of the file.
     */
    private static final int GCM_IV_LENGTH = 12; // bytes

    /**
     * Taken from the factory's static instance at construction, so a later setInstance or
     * resetInstance on the factory does not reach this field.
     */
    private final KeychainService keychainService;

    public SecureCredentialStore() {
        // Utiliser le factory pour obtenir le KeychainService approprié
        this.keychainService = KeychainServiceFactory.getInstance();
    }

    /**
     * Stocker le secret de manière sécurisée
     *
     * @param machineId Identifiant unique de la machine
     * @param secret Secret JWT à stocker
     * @throws Exception Si le stockage échoue
     */
    public void storeSecret(String machineId, String secret) throws Exception {
        String alias = CREDENTIAL_ALIAS_PREFIX + machineId;

        // Tentative de stockage dans le Keychain OS ou fallback
        try {
            // storeInKeychain always throws KeychainException, so when the keychain is available
            // the catch below logs a warning and control still reaches storeEncrypted; the return
            // only runs if storeInKeychain returns normally.
            if (keychainService.isAvailable()) {
                storeInKeychain(alias, secret);
                log.info("✅ Secret JWT stocké dans {} pour machine: {}", 
                    keychainService.getKeychainType(), machineId);
                return;
            }
        } catch (Exception e) {
            // Any keychain failure is downgraded to a warning here; only exceptions from
            // storeEncrypted reach the caller.
            log.warn("❌ Échec stockage Keychain OS, utilisation du fallback chiffré: {}", e.getMessage());
        }

        // Fallback : Chiffrement AES-GCM avec clé dérivée du machineId
        storeEncrypted(machineId, secret);
        log.info("✅ Secret JWT stocké en mode fallback chiffré pour machine: {}", machineId);
    }

    /**
     * Récupérer le secret
     *
     * @param machineId Identifiant unique de la machine
     * @return Secret JWT ou null si non trouvé
     * @throws Exception Si la récupération échoue
     */
    public String retrieveSecret(String machineId) throws Exception {
        String alias = CREDENTIAL_ALIAS_PREFIX + machineId;

        // Tentative de récupération depuis le Keychain OS
        try {
            // containsAlias is checked first so an absent alias goes straight to the file; when
            // present, retrieveFromKeychain throws and the catch again falls through to the file.
            if (keychainService.isAvailable() && keychainService.containsAlias(alias)) {
                String secret = retrieveFromKeychain(alias);
                if (secret != null) {
                    log.debug("Secret JWT récupéré depuis {}", 
                        keychainService.getKeychainType());
                    return secret;
                }
            }
        } catch (Exception e) {
            log.warn("Échec récupération Keychain OS, tentative fallback: {}", e.getMessage());
        }

        // Fallback : Récupération du secret chiffré
        return retrieveEncrypted(machineId);
    }

    /**
     * Vérifier l'existence d'un secret
     *
     * @param machineId Identifiant unique de la machine
     * @return true si un secret existe
     */
    public boolean hasSecret(String machineId) {
        String alias = CREDENTIAL_ALIAS_PREFIX + machineId;

        try {
            // True as soon as the keychain holds the alias, without looking at the file; a
            // keychain exception is only logged at debug level.
            if (keychainService.isAvailable() && keychainService.containsAlias(alias)) {
                return true;
            }
        } catch (Exception e) {
            log.debug("Vérification Keychain échouée: {}", e.getMessage());
        }

        // The path does not depend on machineId, so this reports whether an encrypted file exists
        // for the current home directory, whatever machineId was passed.
        return getCredentialFile(machineId).toFile().exists();
    }

    /**
     * Supprimer le secret
     *
     * @param machineId Identifiant unique de la machine
     * @throws Exception Si la suppression échoue
     */
    public void deleteSecret(String machineId) throws Exception {
        String alias = CREDENTIAL_ALIAS_PREFIX + machineId;

        try {
            if (keychainService.isAvailable() && keychainService.containsAlias(alias)) {
                keychainService.deleteKey(alias);
            }
        } catch (Exception e) {
            log.warn("Échec suppression Keychain: {}", e.getMessage());
        }

        // Runs whether the keychain deletion happened, was skipped or failed, so the file is
        // cleared too; an IOException here does propagate.
        Files.deleteIfExists(getCredentialFile(machineId));
    }

    /**
     * Stocker dans le Keychain OS
     *
     * @param alias Alias de la clé
     * @param secret Secret à stocker
     * @throws KeychainException Si le stockage échoue
     */
    private void storeInKeychain(String alias, String secret) throws KeychainException {
        // L'interface KeychainService actuelle stocke des clés privées/certificats
        // Elle n'est pas adaptée pour stocker de simples secrets JWT
        // Déléguer au fallback chiffré pour l'instant
        throw new KeychainException("Stockage de secret brut non implémenté dans KeychainService");
    }

    /**
     * Récupérer depuis le Keychain OS
     *
     * @param alias Alias de la clé
     * @return Secret récupéré
     * @throws KeychainException Si la récupération échoue
     */
    private String retrieveFromKeychain(String alias) throws KeychainException {
        // L'interface KeychainService actuelle stocke des clés privées/certificats
        // Elle n'est pas adaptée pour stocker de simples secrets JWT
        throw new KeychainException("Récupération de secret brut non implémentée dans KeychainService");
    }

    /**
     * Chiffrement AES-GCM fallback
     *
     * @param machineId Identifiant machine (utilisé pour dériver la clé)
     * @param secret Secret à chiffrer
     * @throws Exception Si le chiffrement échoue
     */
    private void storeEncrypted(String machineId, String secret) throws Exception {
        // Same derivation as in retrieveEncrypted, so decryption succeeds only with the same
        // machineId string.
        SecretKey key = deriveKey(machineId);

        // Générer un IV aléatoire
        byte[] iv = new byte[GCM_IV_LENGTH];
        // The key is fixed for a given machineId, and GCM needs a distinct IV for every encryption
        // under one key, so a new random IV is drawn on each call.
        new SecureRandom().nextBytes(iv);

        // Chiffrer
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        GCMParameterSpec parameterSpec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
        cipher.init(Cipher.ENCRYPT_MODE, key, parameterSpec);

        // doFinal appends the 128-bit tag: a 32-byte UTF-8 secret gives 48 bytes of ciphertext,
        // and the file then holds 12 + 48 = 60 bytes.
        byte[] ciphertext = cipher.doFinal(secret.getBytes(StandardCharsets.UTF_8));

        // Stocker IV + ciphertext
        Path credFile = getCredentialFile(machineId);

        // S'assurer que le répertoire existe
        Files.createDirectories(credFile.getParent());

        // Lisible par son seul propriétaire, avant que le secret y soit écrit
        if (credFile.getFileSystem().supportedFileAttributeViews().contains("posix")) {
            // The file is created empty first so its permissions are set before any secret bytes
            // are written; on non-POSIX file systems newOutputStream creates it with default
            // permissions instead.
            if (!Files.exists(credFile)) Files.createFile(credFile);
            Files.setPosixFilePermissions(credFile, PosixFilePermissions.fromString("rw-------"));
        }

        // newOutputStream truncates an existing file, so the previous IV and ciphertext are
        // replaced entirely.
        try (OutputStream os = Files.newOutputStream(credFile)) {
            os.write(iv);
            os.write(ciphertext);
        }
    }

    /**
     * Déchiffrement AES-GCM fallback
     *
     * @param machineId Identifiant machine (utilisé pour dériver la clé)
     * @return Secret déchiffré
     * @throws Exception Si le déchiffrement échoue
     */
    private String retrieveEncrypted(String machineId) throws Exception {
        Path credFile = getCredentialFile(machineId);
        if (!Files.exists(credFile)) {
            // A missing file yields null, which retrieveSecret hands back as "no secret".
            return null;
        }

        byte[] data = Files.readAllBytes(credFile);
        // Only files shorter than the IV are rejected here; a file of exactly 12 bytes gives an
        // empty ciphertext, which then fails in doFinal because the tag is absent.
        if (data.length < GCM_IV_LENGTH) {
            throw new IOException("Fichier credential corrompu");
        }

        // Extraire IV + ciphertext
        byte[] iv = new byte[GCM_IV_LENGTH];
        System.arraycopy(data, 0, iv, 0, GCM_IV_LENGTH);

        byte[] ciphertext = new byte[data.length - GCM_IV_LENGTH];
        System.arraycopy(data, GCM_IV_LENGTH, ciphertext, 0, ciphertext.length);

        // Déchiffrer
        SecretKey key = deriveKey(machineId);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        GCMParameterSpec parameterSpec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
        cipher.init(Cipher.DECRYPT_MODE, key, parameterSpec);

        // doFinal checks the GCM tag, so a different machineId or an altered file throws instead
        // of returning wrong text.
        byte[] plaintext = cipher.doFinal(ciphertext);
        return new String(plaintext, StandardCharsets.UTF_8);
    }

    /**
     * Générer une clé AES depuis machineId
     * En production, utiliser PBKDF2 au lieu d'un simple SHA-256
     *
     * @param machineId Identifiant machine
     * @return Clé secrète AES
     * @throws Exception Si la dérivation échoue
     */
    private SecretKey deriveKey(String machineId) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // SHA-256 always yields 32 bytes, so the key is AES-256 and the same machineId always
        // yields the same key.
        byte[] keyBytes = digest.digest(machineId.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(keyBytes, "AES");
    }

    /**
     * Obtenir le chemin du fichier de credential
     *
     * @param machineId Identifiant machine
     * @return Chemin du fichier de credential
     */
    private Path getCredentialFile(String machineId) {
        String userHome = System.getProperty("user.home");
        // For example a home of /home/u gives /home/u/.bj-etoken/jwt-credentials.enc; the
        // machineId argument is not used.
        return Paths.get(userHome, ".bj-etoken", CREDENTIAL_FILE);
    }

}
