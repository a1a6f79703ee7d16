/*
 * Stores private keys and certificates as files under a per-user directory, encrypting only the
 * key bytes with Windows DPAPI through JNA calls into Crypt32. Each alias maps to two files: a
 * ".key" file holding DPAPI output of the PKCS#8 key, and a ".crt" file holding the DER
 * certificate. storeKey, storeKeyPair and migrateFromPKCS12 all write through storeKey. The get
 * methods read the files back, decrypting with decryptWithDPAPI, and return null when a file is
 * absent. Both DPAPI helpers copy Java bytes into native memory, call the native function, copy
 * the result back and release the buffer the system allocated.
 */
package bj.asin.bjeTokenDriver.services.keychain.impl;

import bj.asin.bjeTokenDriver.services.keychain.KeychainException;
import bj.asin.bjeTokenDriver.services.keychain.KeychainService;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinCrypt;
import com.sun.jna.ptr.PointerByReference;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implémentation Windows keychain utilisant DPAPI (Data Protection API). Chiffre
 * les clés privées avec l'identité de l'utilisateur Windows.
 *
 * Avantages: - Chiffrement automatique par Windows (clé = credentials
 * utilisateur) - Accès uniquement depuis le compte utilisateur
 * (CRYPTPROTECT_LOCAL_MACHINE non utilisé) - Pas de mot de passe requis pour
 * l'utilisateur - Transparent (chiffrement/déchiffrement géré par Windows)
 *
 * Limitations: - Lié au compte utilisateur : si l'utilisateur change, les données sont
 * perdues - Ne marche que sur Windows
 */
public class WindowsKeychainServiceImpl implements KeychainService
{

    private static final Logger log = LoggerFactory.getLogger(WindowsKeychainServiceImpl.class);

    /**
     * Computed once when the class loads, from the user.home property. For alias "sig" the files
     * are sig.key and sig.crt in this directory.
     */
    private static final String KEYCHAIN_DIR = System.getProperty("user.home") + "/.bjetoken/keychain";
    private static final String KEY_EXTENSION = ".key";
    private static final String CERT_EXTENSION = ".crt";

    /**
     * Interface JNA pour accéder aux fonctions DPAPI de Windows
     */
    public interface Crypt32 extends Library
    {
        /**
         * Loaded the first time INSTANCE is touched. If Crypt32 cannot be loaded, the failure is
         * an Error in the LinkageError family, not an Exception, which is why isAvailable catches
         * LinkageError.
         */
        Crypt32 INSTANCE = Native.load("Crypt32", Crypt32.class);

        /**
         * Mirrors the native signature. On success the native side fills pDataOut with a buffer it
         * allocated, which the caller must release with LocalFree.
         */
        boolean CryptProtectData(
                WinCrypt.DATA_BLOB pDataIn,
                String szDataDescr,
                WinCrypt.DATA_BLOB pOptionalEntropy,
                Pointer pvReserved,
                WinCrypt.CRYPTPROTECT_PROMPTSTRUCT pPromptStruct,
                int dwFlags,
                WinCrypt.DATA_BLOB pDataOut
        );

        /**
         * ppszDataDescr receives the description string that was stored at encryption time, also
         * in a native buffer that must be freed.
         */
        boolean CryptUnprotectData(
                WinCrypt.DATA_BLOB pDataIn,
                PointerByReference ppszDataDescr,
                WinCrypt.DATA_BLOB pOptionalEntropy,
                Pointer pvReserved,
                WinCrypt.CRYPTPROTECT_PROMPTSTRUCT pPromptStruct,
                int dwFlags,
                WinCrypt.DATA_BLOB pDataOut
        );
    }

    public WindowsKeychainServiceImpl()
    {
        // Only makes sure the directory exists. A failure here is logged, not thrown, so it shows
        // up later as a KeychainException from the first write.
        initializeKeychainDirectory();
    }

    private void initializeKeychainDirectory()
    {
        try
        {
            Path keychainPath = Paths.get(KEYCHAIN_DIR);
            if (!Files.exists(keychainPath)) {
                Files.createDirectories(keychainPath);
                log.info("Répertoire keychain créé: {}", KEYCHAIN_DIR);
            }
        }
        catch (Exception e) {
            log.error("Erreur lors de la création du répertoire keychain", e);
        }
    }

    @Override
    public void storeKey(String alias, PrivateKey privateKey, X509Certificate certificate) throws KeychainException
    {
        try
        {
            // 1. Chiffrer la clé privée avec DPAPI
            byte[] keyBytes = privateKey.getEncoded(); // PKCS8 format
            // The description is stored inside the protected blob and plays no part in decryption.
            // keyBytes is whatever getEncoded returns, which getPrivateKey later parses as PKCS#8.
            byte[] encryptedKey = encryptWithDPAPI(keyBytes, "BJeToken Private Key: " + alias);

            // 2. Sauvegarder la clé chiffrée
            Path keyPath = Paths.get(KEYCHAIN_DIR, alias + KEY_EXTENSION);
            // Files.write with default options creates or truncates, so storing an existing alias
            // overwrites it. The key is written before the certificate. If a later step fails,
            // only the .key file exists, and containsAlias reports false for that alias.
            Files.write(keyPath, encryptedKey);

            // 3. Sauvegarder le certificat (non chiffré, juste encodé)
            byte[] certBytes = certificate.getEncoded();
            Path certPath = Paths.get(KEYCHAIN_DIR, alias + CERT_EXTENSION);
            Files.write(certPath, certBytes);

            log.info("Clé privée et certificat stockés avec succès dans Windows keychain: {}", alias);
        }
        catch (Exception e) {
            throw new KeychainException("Erreur lors du stockage de la clé avec DPAPI", e);
        }
    }

    @Override
    public void storeKeyPair(String alias, KeyPair keyPair, X509Certificate certificate) throws KeychainException
    {
        // Only the private key and the given certificate are kept; the public key in the pair is
        // not stored.
        storeKey(alias, keyPair.getPrivate(), certificate);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) throws KeychainException
    {
        try
        {
            Path keyPath = Paths.get(KEYCHAIN_DIR, alias + KEY_EXTENSION);

            // A missing key is reported as null, not as an exception, so callers must check for
            // null.
            if (!Files.exists(keyPath)) {
                log.warn("Clé privée non trouvée: {}", alias);
                return null;
            }

            // 1. Lire la clé chiffrée
            byte[] encryptedKey = Files.readAllBytes(keyPath);

            // 2. Déchiffrer avec DPAPI
            byte[] keyBytes = decryptWithDPAPI(encryptedKey);

            // 3. Reconstruire la clé privée
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);

            // Type de clé inconnu : on essaie EC puis RSA
            try
            {
                // EC is tried first. If the decrypted bytes hold an RSA key, EC's generatePrivate
                // throws and the catch retries with RSA. If RSA also fails, that exception reaches
                // the outer catch and is wrapped.
                KeyFactory keyFactory = KeyFactory.getInstance("EC");
                return keyFactory.generatePrivate(keySpec);
            }
            catch (Exception e) {
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                return keyFactory.generatePrivate(keySpec);
            }

        }
        catch (Exception e) {
            throw new KeychainException("Erreur lors de la récupération de la clé privée", e);
        }
    }

    @Override
    public X509Certificate getCertificate(String alias) throws KeychainException
    {
        try
        {
            Path certPath = Paths.get(KEYCHAIN_DIR, alias + CERT_EXTENSION);

            // Uses the same null convention as getPrivateKey when the certificate file is absent.
            if (!Files.exists(certPath)) {
                log.warn("Certificat non trouvé: {}", alias);
                return null;
            }

            byte[] certBytes = Files.readAllBytes(certPath);

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The file holds the DER bytes written by storeKey, which the X.509 factory parses
            // directly.
            return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBytes));

        }
        catch (Exception e) {
            throw new KeychainException("Erreur lors de la récupération du certificat", e);
        }
    }

    @Override
    public boolean containsAlias(String alias) throws KeychainException
    {
        Path keyPath = Paths.get(KEYCHAIN_DIR, alias + KEY_EXTENSION);
        Path certPath = Paths.get(KEYCHAIN_DIR, alias + CERT_EXTENSION);
        // Checks only that both files exist; it never decrypts. Despite its signature, it does not
        // throw for a missing alias.
        return Files.exists(keyPath) && Files.exists(certPath);
    }

    @Override
    public void deleteKey(String alias) throws KeychainException
    {
        try
        {
            Path keyPath = Paths.get(KEYCHAIN_DIR, alias + KEY_EXTENSION);
            Path certPath = Paths.get(KEYCHAIN_DIR, alias + CERT_EXTENSION);

            // Each file is deleted on its own, and deleted becomes true if either existed.
            // Deleting an alias with no files only logs a warning.
            boolean deleted = false;

            if (Files.exists(keyPath)) {
                Files.delete(keyPath);
                deleted = true;
            }

            if (Files.exists(certPath)) {
                Files.delete(certPath);
                deleted = true;
            }

            if (deleted) {
                log.info("Clé et certificat supprimés: {}", alias);
            }
            else {
                log.warn("Aucune clé trouvée pour suppression: {}", alias);
            }

        }
        catch (Exception e) {
            throw new KeychainException("Erreur lors de la suppression de la clé", e);
        }
    }

    @Override
    public boolean isAvailable()
    {
        try
        {
            // Test DPAPI avec données bidon
            byte[] testData = "test".getBytes();
            // Round-trips a small buffer through both native calls. encryptWithDPAPI catches only
            // Exception, so a library load Error passes through to the catch below.
            byte[] encrypted = encryptWithDPAPI(testData, "Test");
            byte[] decrypted = decryptWithDPAPI(encrypted);

            return Arrays.equals(testData, decrypted);
        }
        catch (Exception | LinkageError e) {
            log.error("DPAPI non disponible", e);
            return false;
        }
    }

    @Override
    public String getKeychainType()
    {
        return "Windows DPAPI";
    }

    @Override
    public boolean isHardwareBacked()
    {
        return false; // DPAPI est logiciel, lié au compte utilisateur
    }

    @Override
    public void migrateFromPKCS12(String pkcs12Path, String pkcs12Password, String alias, String newAlias) throws KeychainException
    {
        try
        {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream fis = new FileInputStream(pkcs12Path)) {
                // The same password both unlocks the PKCS12 file and recovers the key entry.
                keyStore.load(fis, pkcs12Password.toCharArray());
            }

            PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, pkcs12Password.toCharArray());
            X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);

            // This KeychainException is thrown inside the try, so the catch below wraps it.
            // Callers see it as the cause of the migration error.
            if (privateKey == null || certificate == null) {
                throw new KeychainException("Clé ou certificat non trouvé dans PKCS12: " + alias);
            }

            // The source alias is used only for lookup inside the PKCS12 file. The entry is stored
            // under newAlias, overwriting any files already there.
            storeKey(newAlias, privateKey, certificate);
            log.info("Migration réussie de PKCS12 vers Windows keychain: {} -> {}", alias, newAlias);

        }
        catch (Exception e) {
            throw new KeychainException("Erreur lors de la migration depuis PKCS12", e);
        }
    }

    /**
     * Chiffre des données avec DPAPI de Windows
     *
     * @param data Données à chiffrer
     * @param description Description des données
     * @return Données chiffrées
     */
    private byte[] encryptWithDPAPI(byte[] data, String description) throws KeychainException
    {
        try
        {
            WinCrypt.DATA_BLOB pDataIn = new WinCrypt.DATA_BLOB();
            // DPAPI reads from a raw pointer, so the bytes are copied into native Memory, with
            // cbData giving their length.
            pDataIn.cbData = data.length;
            pDataIn.pbData = new Memory(data.length);
            pDataIn.pbData.write(0, data, 0, data.length);

            // The output blob starts empty and is filled by the call. Flags 0 and null entropy tie
            // the result to the current Windows user, and decryptWithDPAPI passes the same null
            // entropy.
            WinCrypt.DATA_BLOB pDataOut = new WinCrypt.DATA_BLOB();

            // Appel DPAPI
            boolean success = Crypt32.INSTANCE.CryptProtectData(
                    pDataIn,
                    description,
                    null,
                    null,
                    null,
                    0,
                    pDataOut
            );

            // Thrown inside the try, so the catch below rewraps it as the general encryption
            // error.
            if (!success) {
                throw new KeychainException("CryptProtectData a échoué");
            }

            // Lire les données chiffrées
            byte[] encrypted = pDataOut.pbData.getByteArray(0, pDataOut.cbData);

            // Libérer la mémoire, allouée par le système avec LocalAlloc
            Kernel32.INSTANCE.LocalFree(pDataOut.pbData);

            // The bytes were copied into a Java array before LocalFree released the native buffer,
            // so the returned array is independent of native memory.
            return encrypted;

        }
        catch (Exception e) {
            throw new KeychainException("Erreur lors du chiffrement DPAPI", e);
        }
    }

    /**
     * Déchiffre des données avec DPAPI de Windows
     *
     * @param encryptedData Données chiffrées
     * @return Données déchiffrées
     */
    private byte[] decryptWithDPAPI(byte[] encryptedData) throws KeychainException
    {
        try
        {
            WinCrypt.DATA_BLOB pDataIn = new WinCrypt.DATA_BLOB();
            pDataIn.cbData = encryptedData.length;
            pDataIn.pbData = new Memory(encryptedData.length);
            // Same native copy as in encryptWithDPAPI. The input must be a blob produced by
            // CryptProtectData for this user.
            pDataIn.pbData.write(0, encryptedData, 0, encryptedData.length);

            WinCrypt.DATA_BLOB pDataOut = new WinCrypt.DATA_BLOB();

            // Needed to receive the stored description. It is never read here, only freed.
            PointerByReference ppszDataDescr = new PointerByReference();

            // Appel DPAPI
            boolean success = Crypt32.INSTANCE.CryptUnprotectData(
                    pDataIn,
                    ppszDataDescr,
                    null,
                    null,
                    null,
                    0,
                    pDataOut
            );

            // A blob protected under another account, or a damaged .key file, makes the native
            // call return false.
            if (!success) {
                throw new KeychainException("CryptUnprotectData a échoué");
            }

            // Lire les données déchiffrées
            byte[] decrypted = pDataOut.pbData.getByteArray(0, pDataOut.cbData);

            // Libérer la mémoire, allouée par le système avec LocalAlloc, description comprise
            Kernel32.INSTANCE.LocalFree(pDataOut.pbData);
            // Both native buffers are freed only after the decrypted bytes have been copied out.
            Kernel32.INSTANCE.LocalFree(ppszDataDescr.getValue());

            return decrypted;

        }
        catch (Exception e) {
            throw new KeychainException("Erreur lors du déchiffrement DPAPI", e);
        }
    }
}
