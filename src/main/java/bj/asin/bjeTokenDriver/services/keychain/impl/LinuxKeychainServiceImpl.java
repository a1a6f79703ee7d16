/*
 * Keeps each private key in the desktop Secret Service by running the secret-tool command, and its
 * certificate as a PEM file named after the alias under the user's home directory. storeKey sends
 * the Base64 PKCS#8 key to storeSecret, then writes the certificate file. getPrivateKey and
 * getCertificate read the two halves back separately, while containsAlias requires both to exist.
 * The constructor creates the certificate directory, which storeKey needs before it can write
 * files, and migrateFromPKCS12 loads a PKCS#12 keystore in memory and reuses storeKey.
 */
package bj.asin.bjeTokenDriver.services.keychain.impl;

import bj.asin.bjeTokenDriver.services.keychain.KeychainException;
import bj.asin.bjeTokenDriver.services.keychain.KeychainService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implémentation du service keychain pour Linux
 * Utilise la commande secret-tool (libsecret)
 */
public class LinuxKeychainServiceImpl implements KeychainService {

    private static final Logger log = LoggerFactory.getLogger(LinuxKeychainServiceImpl.class);
    /**
     * Every secret carries three attribute pairs: "service" with this value, "account" with the
     * alias, and "type". Lookup and clear must pass the same three values as store to reach the
     * same secret.
     */
    private static final String SERVICE_NAME = "bjetoken";
    /**
     * Resolved once, when the class loads, from the user.home property.
     */
    private static final String CERT_DIR = System.getProperty("user.home") + "/.bj-etoken/certs";

    public LinuxKeychainServiceImpl() {
        initializeCertDirectory();
    }

    /**
     * Initialiser le répertoire de certificats
     */
    private void initializeCertDirectory() {
        try {
            File certDir = new File(CERT_DIR);
            // The existence check limits the log message to first creation. Errors are only
            // logged, so the constructor never fails here.
            if (!certDir.exists()) {
                certDir.mkdirs();
                log.info("Répertoire certificats créé: {}", CERT_DIR);
            }
        } catch (Exception e) {
            log.error("Erreur lors de la création du répertoire certificats", e);
        }
    }

    @Override
    public void storeKey(String alias, PrivateKey privateKey, X509Certificate certificate) throws KeychainException {
        try {
            // Stocker la clé privée via secret-tool
            String keyBase64 = Base64.getEncoder().encodeToString(privateKey.getEncoded());
            // The key is stored before the certificate, so if the file write fails the secret
            // remains in the keyring while the error is wrapped below.
            storeSecret(alias, "privatekey", keyBase64);

            // Stocker le certificat dans un fichier
            File certFile = new File(CERT_DIR, alias + ".crt");
            try (FileOutputStream fos = new FileOutputStream(certFile)) {
                fos.write("-----BEGIN CERTIFICATE-----\n".getBytes());
                // The MIME encoder breaks the Base64 body into 76-character lines, giving a PEM
                // file that CertificateFactory reads back in getCertificate.
                fos.write(Base64.getMimeEncoder().encode(certificate.getEncoded()));
                fos.write("\n-----END CERTIFICATE-----\n".getBytes());
            }

            log.info("Clé privée et certificat stockés avec succès dans Linux keychain: {}", alias);
        } catch (Exception e) {
            throw new KeychainException("Erreur lors du stockage de la clé dans Linux keychain", e);
        }
    }

    @Override
    public void storeKeyPair(String alias, KeyPair keyPair, X509Certificate certificate) throws KeychainException {
        // Only the private half is stored; the public key is recovered from the certificate.
        storeKey(alias, keyPair.getPrivate(), certificate);
    }

    /**
     * Stocker un secret via secret-tool (libsecret)
     */
    private void storeSecret(String alias, String attribute, String secret) throws Exception {
        // In store mode secret-tool reads the secret from standard input. The label is what
        // keyring tools display, and the attribute pairs follow it.
        ProcessBuilder pb = new ProcessBuilder(
            "secret-tool", "store",
            "--label=bjetoken:" + alias,
            "service", SERVICE_NAME,
            "account", alias,
            "type", attribute
        );

        Process process = pb.start();

        // Closing standard input signals the end of the secret, so that secret-tool can finish
        // before waitFor below is reached.
        try (OutputStream os = process.getOutputStream()) {
            os.write(secret.getBytes());
            os.flush();
        }

        int exitCode = process.waitFor();

        if (exitCode != 0) {
            BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            // Starting from "" puts a newline before every line, for example the lines "a" and "b"
            // become "\na\nb".
            String error = errorReader.lines().reduce("", (acc, line) -> acc + "\n" + line);
            throw new Exception("Échec du stockage du secret: " + error);
        }
    }

    @Override
    public PrivateKey getPrivateKey(String alias) throws KeychainException {
        try {
            String keyBase64 = getSecret(alias, "privatekey");

            if (keyBase64 == null) {
                log.warn("Clé privée non trouvée dans Linux keychain: {}", alias);
                return null;
            }

            // trim removes whitespace around the Base64 text before strict decoding.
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

    /**
     * Récupérer un secret via secret-tool
     */
    private String getSecret(String alias, String attribute) throws Exception {
        // In lookup mode secret-tool prints the matching secret on standard output.
        ProcessBuilder pb = new ProcessBuilder(
            "secret-tool", "lookup",
            "service", SERVICE_NAME,
            "account", alias,
            "type", attribute
        );

        Process process = pb.start();

        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder result = new StringBuilder();
        String line;

        // readLine drops line terminators, so the output lines are joined into one Base64 string.
        while ((line = reader.readLine()) != null) {
            result.append(line);
        }

        int exitCode = process.waitFor();

        // A non-zero exit and empty output both give null, so callers cannot tell "absent" from a
        // failed command.
        if (exitCode == 0 && result.length() > 0) {
            return result.toString();
        }

        return null;
    }

    @Override
    public X509Certificate getCertificate(String alias) throws KeychainException {
        try {
            File certFile = new File(CERT_DIR, alias + ".crt");


            if (!certFile.exists()) {
                log.warn("Certificat non trouvé: {}", alias);
                return null;
            }

            try (FileInputStream fis = new FileInputStream(certFile)) {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // generateCertificate accepts the PEM text written by storeKey.
                return (X509Certificate) cf.generateCertificate(fis);
            }
        } catch (Exception e) {
            throw new KeychainException("Erreur lors de la récupération du certificat", e);
        }
    }

    @Override
    public boolean containsAlias(String alias) throws KeychainException {
        try {
            // Vérifier si le secret existe
            ProcessBuilder pb = new ProcessBuilder(
                "secret-tool", "lookup",
                "service", SERVICE_NAME,
                "account", alias,
                "type", "privatekey"
            );

            Process process = pb.start();
            // Only the exit status matters here; the secret printed on standard output is not
            // read.
            int exitCode = process.waitFor();

            // Exit code 0 signifie que le secret existe
            File certFile = new File(CERT_DIR, alias + ".crt");
            // Both halves must be present: a secret without its .crt file, or the reverse, yields
            // false.
            return exitCode == 0 && certFile.exists();
        } catch (Exception e) {
            throw new KeychainException("Erreur lors de la vérification de l'alias", e);
        }
    }

    @Override
    public void deleteKey(String alias) throws KeychainException {
        try {
            // Supprimer le secret
            ProcessBuilder pb = new ProcessBuilder(
                "secret-tool", "clear",
                "service", SERVICE_NAME,
                "account", alias,
                "type", "privatekey"
            );
            // The exit status is not examined, so the certificate file is still removed and
            // success logged when no secret matched.
            pb.start().waitFor();

            // Supprimer le certificat
            File certFile = new File(CERT_DIR, alias + ".crt");
            if (certFile.exists()) {
                certFile.delete();
            }

            log.info("Clé et certificat supprimés du Linux keychain: {}", alias);
        } catch (Exception e) {
            throw new KeychainException("Erreur lors de la suppression de la clé", e);
        }
    }

    @Override
    public boolean isAvailable() {
        try {
            // Vérifier que secret-tool est disponible, et le Secret Service avec lui : une recherche
            // sur le service réussit, résultats ou non, dès que les deux répondent
            ProcessBuilder pb = new ProcessBuilder("secret-tool", "search", "service", SERVICE_NAME);
            // If secret-tool is not on the PATH, start throws and the catch returns false.
            Process process = pb.start();
            int exitCode = process.waitFor();
            return exitCode == 0;
        } catch (Exception e) {
            log.error("secret-tool non disponible", e);
            return false;
        }
    }

    @Override
    public String getKeychainType() {
        return "Linux Secret Service";
    }

    @Override
    public boolean isHardwareBacked() {
        return false;
    }

    @Override
    public void migrateFromPKCS12(String pkcs12Path, String pkcs12Password, String alias, String newAlias) throws KeychainException {
        try {
            // The same password opens the store and decrypts the key entry, so both must match.
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream fis = new FileInputStream(pkcs12Path)) {
                keyStore.load(fis, pkcs12Password.toCharArray());
            }

            PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, pkcs12Password.toCharArray());
            X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);

            // getKey returns null for an unknown alias or an entry that holds no key, and
            // getCertificate returns null for an unknown alias.
            if (privateKey == null || certificate == null) {
                // Thrown inside the try, this exception is wrapped again by the catch below as its
                // cause.
                throw new KeychainException("Clé ou certificat non trouvé dans PKCS12: " + alias);
            }

            // The source alias only selects the entry in the file; the keychain copy is stored
            // under newAlias.
            storeKey(newAlias, privateKey, certificate);
            log.info("Migration réussie de PKCS12 vers Linux keychain: {} -> {}", alias, newAlias);
        } catch (Exception e) {
            throw new KeychainException("Erreur lors de la migration depuis PKCS12", e);
        }
    }
}
