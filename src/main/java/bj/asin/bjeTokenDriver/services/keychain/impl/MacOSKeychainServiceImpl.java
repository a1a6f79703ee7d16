/*
 * Stores both halves of a key entry in the user's login keychain by running the security command.
 * The certificate is imported from a temporary PEM file. The private key is saved as a generic
 * password whose value is Base64 PKCS#8 text, keyed by account alias and service SERVICE_NAME.
 * Keys are found by account, but certificates are searched by name with -c alias, and the import
 * step attaches no alias, so certificate lookup and deletion depend on the name inside the
 * certificate. Every command targets the keychain file returned by getKeychainPath.
 */
package bj.asin.bjeTokenDriver.services.keychain.impl;

import bj.asin.bjeTokenDriver.services.keychain.KeychainException;
import bj.asin.bjeTokenDriver.services.keychain.KeychainService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implémentation du service keychain pour macOS
 * Utilise le trousseau macOS via la commande security
 */
public class MacOSKeychainServiceImpl implements KeychainService {

    private static final Logger log = LoggerFactory.getLogger(MacOSKeychainServiceImpl.class);
    /**
     * Passed as -s on every generic-password command. Together with the account (-a alias) it
     * identifies one key item.
     */
    private static final String SERVICE_NAME = "BJeToken";
    /**
     * File name of the login keychain inside the user's Library/Keychains folder.
     */
    private static final String DEFAULT_KEYCHAIN = "login.keychain-db";

    public MacOSKeychainServiceImpl() {
        // Utiliser le keychain de login par défaut macOS
        log.debug("Utilisation du keychain de login par défaut macOS");
    }

    /**
     * Obtenir le chemin du keychain de login macOS
     * @return Chemin absolu vers login.keychain-db
     */
    private String getKeychainPath() {
        // Rebuilt from user.home on every call and passed as the last positional argument to each
        // security command.
        return System.getProperty("user.home") + "/Library/Keychains/" + DEFAULT_KEYCHAIN;
    }

    @Override
    public void storeKey(String alias, PrivateKey privateKey, X509Certificate certificate) throws KeychainException {
        try {
            // Utiliser security command pour stocker dans le keychain
            storeCertificateInKeychain(alias, certificate);
            storePrivateKeyInKeychain(alias, privateKey);

            log.info("Clé privée et certificat stockés avec succès dans macOS keychain: {}", alias);
        } catch (Exception e) {
            throw new KeychainException("Erreur lors du stockage de la clé dans macOS keychain", e);
        }
    }

    @Override
    public void storeKeyPair(String alias, KeyPair keyPair, X509Certificate certificate) throws KeychainException {
        storeKey(alias, keyPair.getPrivate(), certificate);
    }

    /**
     * Stocker le certificat dans le keychain macOS
     */
    private void storeCertificateInKeychain(String alias, X509Certificate certificate) throws Exception {
        // Convertir le certificat au format PEM
        File tempCert = File.createTempFile("bjetoken_cert_", ".pem");
        // When the import fails, the exception skips the delete at the end of the method, and this
        // request removes the file at JVM exit instead.
        tempCert.deleteOnExit();

        try (FileOutputStream fos = new FileOutputStream(tempCert)) {
            fos.write("-----BEGIN CERTIFICATE-----\n".getBytes());
            // The MIME encoder breaks the Base64 body into 76-character lines, giving a standard
            // PEM file for security import.
            fos.write(Base64.getMimeEncoder().encode(certificate.getEncoded()));
            fos.write("\n-----END CERTIFICATE-----\n".getBytes());
        }

        // Importer dans le keychain macOS
        ProcessBuilder pb = new ProcessBuilder(
            "security", "import", tempCert.getAbsolutePath(),
            "-k", getKeychainPath(),
            "-T", "/usr/bin/codesign",
            "-T", "/usr/bin/security",
            "-A" // Pas de prompt "toujours autoriser"
        );

        Process process = pb.start();
        int exitCode = process.waitFor();

        if (exitCode != 0) {
            BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String error = errorReader.lines().reduce("", (acc, line) -> acc + "\n" + line);
            throw new Exception("Échec de l'import du certificat: " + error);
        }

        // Reached only after a successful import, removing the temporary file at once.
        tempCert.delete();
    }

    /**
     * Stocker la clé privée dans le keychain macOS comme mot de passe générique
     */
    private void storePrivateKeyInKeychain(String alias, PrivateKey privateKey) throws Exception {
        // Encoder la clé en base64
        String keyBase64 = Base64.getEncoder().encodeToString(privateKey.getEncoded());

        // Stocker comme mot de passe générique dans le keychain de login
        ProcessBuilder pb = new ProcessBuilder(
            "security", "add-generic-password",
            "-a", alias,
            "-s", SERVICE_NAME,
            "-w", keyBase64,
            "-U", // Update si existe déjà
            "-A", // Pas de prompt pour accès
            getKeychainPath()
        );

        Process process = pb.start();
        int exitCode = process.waitFor();

        if (exitCode != 0) {
            BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String error = errorReader.lines().reduce("", (acc, line) -> acc + "\n" + line);
            throw new Exception("Échec du stockage de la clé privée: " + error);
        }
    }

    @Override
    public PrivateKey getPrivateKey(String alias) throws KeychainException {
        try {
            // Récupérer la clé depuis le keychain de login
            ProcessBuilder pb = new ProcessBuilder(
                "security", "find-generic-password",
                "-a", alias,
                "-s", SERVICE_NAME,
                "-w",
                getKeychainPath()
            );

            // With -w, find-generic-password prints only the password, on one line, so reading the
            // first line is enough.
            Process process = pb.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String keyBase64 = reader.readLine();
            int exitCode = process.waitFor();

            // A failed lookup exits non-zero and prints nothing, and both cases return null rather
            // than throwing.
            if (exitCode != 0 || keyBase64 == null) {
                log.warn("Clé privée non trouvée dans macOS keychain: {}", alias);
                return null;
            }

            // Décoder la clé depuis base64
            byte[] keyBytes = Base64.getDecoder().decode(keyBase64.trim());
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);

            // Essayer EC puis RSA
            try {
                KeyFactory keyFactory = KeyFactory.getInstance("EC");
                return keyFactory.generatePrivate(keySpec);
            } catch (Exception e) {
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                return keyFactory.generatePrivate(keySpec);
            }
        } catch (Exception e) {
            throw new KeychainException("Erreur lors de la récupération de la clé privée", e);
        }
    }

    @Override
    public X509Certificate getCertificate(String alias) throws KeychainException {
        try {
            // Récupérer le certificat depuis le keychain macOS
            ProcessBuilder pb = new ProcessBuilder(
                "security", "find-certificate",
                "-c", alias,
                "-p",
                getKeychainPath()
            );

            Process process = pb.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder pemBuilder = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                // Line breaks are kept here because they are stripped below anyway.
                pemBuilder.append(line).append("\n");
            }

            int exitCode = process.waitFor();

            // Both a non-zero exit and empty output give null.
            if (exitCode != 0 || pemBuilder.length() == 0) {
                log.warn("Certificat non trouvé dans macOS keychain: {}", alias);
                return null;
            }

            // Parser le certificat PEM
            String pem = pemBuilder.toString();
            // The markers and all whitespace are removed before decoding. For example, "-----BEGIN
            // CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----\n" becomes "MIIB".
            byte[] certBytes = Base64.getMimeDecoder().decode(
                pem.replace("-----BEGIN CERTIFICATE-----", "")
                    .replace("-----END CERTIFICATE-----", "")
                    .replaceAll("\\s", "")
            );

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The decoded bytes are DER, which the X.509 factory parses directly.
            return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBytes));
        } catch (Exception e) {
            throw new KeychainException("Erreur lors de la récupération du certificat", e);
        }
    }

    @Override
    public boolean containsAlias(String alias) throws KeychainException {
        try {
            // Vérifier si le mot de passe générique existe
            ProcessBuilder pb = new ProcessBuilder(
                "security", "find-generic-password",
                "-a", alias,
                "-s", SERVICE_NAME,
                getKeychainPath()
            );

            Process process = pb.start();
            int exitCode = process.waitFor();

            return exitCode == 0;
        } catch (Exception e) {
            throw new KeychainException("Erreur lors de la vérification de l'alias", e);
        }
    }

    @Override
    public void deleteKey(String alias) throws KeychainException {
        try {
            // Supprimer le mot de passe générique
            ProcessBuilder pb = new ProcessBuilder(
                "security", "delete-generic-password",
                "-a", alias,
                "-s", SERVICE_NAME,
                getKeychainPath()
            );

            Process process = pb.start();
            // The exit status is ignored, so the certificate deletion still runs when no key item
            // existed.
            process.waitFor();

            // Supprimer le certificat
            pb = new ProcessBuilder(
                "security", "delete-certificate",
                "-c", alias,
                getKeychainPath()
            );

            process = pb.start();
            process.waitFor();

            log.info("Clé et certificat supprimés du macOS keychain: {}", alias);
        } catch (Exception e) {
            throw new KeychainException("Erreur lors de la suppression de la clé", e);
        }
    }

    @Override
    public boolean isAvailable() {
        try {
            // Vérifier que la commande security est disponible
            ProcessBuilder pb = new ProcessBuilder("security", "-h");
            Process process = pb.start();
            int exitCode = process.waitFor();
            return exitCode == 0;
        } catch (Exception e) {
            log.error("Commande 'security' non disponible", e);
            return false;
        }
    }

    @Override
    public String getKeychainType() {
        return "macOS Keychain (login)";
    }

    @Override
    public boolean isHardwareBacked() {
        return false;
    }

    @Override
    public void migrateFromPKCS12(String pkcs12Path, String pkcs12Password, String alias, String newAlias) throws KeychainException {
        try {
            // Importer directement le PKCS12 dans le keychain macOS
            ProcessBuilder pb = new ProcessBuilder(
                "security", "import", pkcs12Path,
                "-k", getKeychainPath(),
                "-P", pkcs12Password,
                "-T", "/usr/bin/codesign",
                "-T", "/usr/bin/security",
                "-A"
            );

            Process process = pb.start();
            int exitCode = process.waitFor();

            if (exitCode != 0) {
                BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                String error = errorReader.lines().reduce("", (acc, line) -> acc + "\n" + line);
                // Thrown inside the try, this exception is wrapped again by the catch below as its
                // cause.
                throw new KeychainException("Échec de la migration depuis PKCS12: " + error);
            }

            log.info("Migration réussie de PKCS12 vers macOS keychain: {} -> {}", alias, newAlias);
        } catch (Exception e) {
            throw new KeychainException("Erreur lors de la migration depuis PKCS12", e);
        }
    }
}
