/*
 * Enrolls this machine for a client certificate and stores the result in the OS keychain.
 * provision runs only when isProvisioned finds no valid certificate. It generates an RSA-2048 key
 * pair in memory and builds a PKCS#10 CSR whose CN is the machine ID. It then posts the CSR, signs
 * the returned challenge with the private key, posts the signature, and posts the CSR again to
 * obtain the certificate. The key and certificate are saved under one alias, after which an
 * optional PKCS12 migration runs. renewCertificate sends a new CSR to the renew endpoint and
 * replaces the stored entry, restoring the old one if saving fails.
 */
package bj.asin.bjeTokenDriver.services.server;

import bj.asin.bjeTokenDriver.dtos.request.ChallengeRequest;
import bj.asin.bjeTokenDriver.dtos.request.CsrRequest;
import bj.asin.bjeTokenDriver.dtos.request.RenewCertificateRequest;
import bj.asin.bjeTokenDriver.dtos.response.CertificateResponse;
import bj.asin.bjeTokenDriver.dtos.response.ChallengeResponse;
import bj.asin.bjeTokenDriver.entities.enums.StorageType;
import bj.asin.bjeTokenDriver.services.keychain.KeychainException;
import bj.asin.bjeTokenDriver.services.keychain.KeychainService;
import bj.asin.bjeTokenDriver.services.keychain.KeychainServiceFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Client de provisioning qui communique avec le serveur de certificats
 * et stocke les certificats dans l'OS Keychain (Windows DPAPI / macOS Keychain / Linux Secret Service).
 */
@Service
public class ProvisioningClientImpl implements ProvisioningClient {

    private static final Logger log = LoggerFactory.getLogger(ProvisioningClientImpl.class);

    /**
     * Injected with the "restTemplate" qualifier. All three provisioning calls and the renewal
     * call go through it.
     */
    private final RestTemplate restTemplate;
    private final MachineIDService machineIDService;

    /**
     * Base URL prefixed to every endpoint path below.
     */
    @Value("${etoken.server.url}")
    private String serverUrl;

    // Configuration SSL/TLS
    @Value("${etoken.server.ssl.keystore:}")
    private String keystorePath;

    @Value("${etoken.server.ssl.keystore-password:changeit}")
    private String keystorePassword;

    private static final String KEY_ALGORITHM = "RSA";
    private static final int KEY_SIZE = 2048;
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    /**
     * Single alias shared by isProvisioned, saveToKeychain, renewal and migration. Every stored
     * client identity lives under this one name.
     */
    private static final String CLIENT_ALIAS = "client-cert";

    public ProvisioningClientImpl(@Qualifier("restTemplate") RestTemplate restTemplate,
                                  MachineIDService machineIDService) {
        this.restTemplate = restTemplate;
        this.machineIDService = machineIDService;
    }

    // Service Keychain fourni par la fabrique
    private final KeychainService keychainService = KeychainServiceFactory.getInstance();

    @Override
    public CertificateResponse provision() throws Exception {
        log.info("====================================================================");
        log.info("  Démarrage du provisioning de la machine avec OS Keychain");
        log.info("  Keychain Type: {}", keychainService.getKeychainType());
        log.info("  Hardware-backed: {}", keychainService.isHardwareBacked());
        log.info("====================================================================");

        // A present but expired or not-yet-valid certificate makes isProvisioned false, so
        // provisioning proceeds in that case instead of throwing.
        if (isProvisioned()) {
            log.warn("Machine déjà provisionnée, utiliser renewCertificate() à la place");
            throw new IllegalStateException("Machine déjà provisionnée");
        }

        // 1. Générer la paire de clés RSA
        log.info("Génération de la paire de clés RSA-{}", KEY_SIZE);
        // The private key exists only in memory until saveToKeychain. If any later step throws,
        // nothing is stored and the next attempt starts with a fresh key pair.
        KeyPair keyPair = generateKeyPair();

        // 2. Récupérer le MachineID unique
        String machineId = machineIDService.getMachineID();

        // 3. Créer le CSR
        log.info("Création du CSR pour MachineID: {}", machineId);
        PKCS10CertificationRequest csr = generateCSR(keyPair, machineId);
        String csrPem = convertToPEM(csr);

        // 4. Déterminer le type de stockage
        StorageType storageType = determineStorageType();

        // 5. PROTOCOLE CHALLENGE-RESPONSE

        CsrRequest csrRequest = CsrRequest.builder()
                .machineId(machineId)
                .csrPem(csrPem)
                .storageType(storageType)
                .hostname(getHostname())
                .osName(System.getProperty("os.name"))
                .osVersion(System.getProperty("os.version"))
                .build();

        log.info("Type de stockage: {}", storageType);

        log.info("Étape 1/3: Envoi du CSR au serveur");
        ChallengeResponse challengeResponse = restTemplate.postForObject(
                serverUrl + "/api/provision/csr",
                csrRequest,
                ChallengeResponse.class
        );

        // A null body or a missing challenge aborts before anything is signed or stored.
        if (challengeResponse == null || challengeResponse.getChallenge() == null) {
            throw new RuntimeException("Pas de challenge reçu du serveur");
        }

        log.info("Challenge reçu: {}", challengeResponse.getMessage());

        // 6. SIGNER LE CHALLENGE AVEC LA CLÉ PRIVÉE
        log.info("Étape 2/3: Signature du challenge");
        // Signed with the private key whose public half is in the CSR just sent. getBytes() uses
        // the platform default charset, and the signature is Base64-encoded for transport.
        String signedChallenge = signChallenge(challengeResponse.getChallenge(), keyPair.getPrivate());

        ChallengeRequest challengeRequest = ChallengeRequest.builder()
                .machineId(machineId)
                .signedChallenge(signedChallenge)
                .build();

        CertificateResponse verifyResponse = restTemplate.postForObject(
                serverUrl + "/api/provision/challenge",
                challengeRequest,
                CertificateResponse.class
        );

        // The body is only checked for null and logged. The certificate actually stored comes from
        // the next call.
        if (verifyResponse == null) {
            throw new RuntimeException("Réponse vide lors de la vérification du challenge");
        }

        log.info("Challenge vérifié: {}", verifyResponse.getMessage());

        // 7. Récupérer le certificat signé
        log.info("Étape 3/3: Demande d'émission du certificat");
        // Posts csrRequest again, not the challenge request. Its certificatePem is what
        // saveToKeychain parses and what provision returns.
        CertificateResponse certResponse = restTemplate.postForObject(
                serverUrl + "/api/provision/certificate",
                csrRequest,
                CertificateResponse.class
        );

        if (certResponse == null) {
            throw new RuntimeException("Réponse vide du serveur");
        }

        log.info("Certificat reçu: Serial={}, Expiry={}",
                certResponse.getSerialNumber(),
                certResponse.getExpiryDate());

        // 8. Stocker dans l'OS Keychain
        saveToKeychain(keyPair, certResponse.getCertificatePem());

        // 8.b. MIGRATION: Si un ancien keystore PKCS12 existe, migrer vers Keychain
        migrateFromLegacyKeystoreIfNeeded();

        log.info("====================================================================");
        log.info("  Provisioning terminé avec succès!");
        log.info("  Clé privée stockée de manière sécurisée dans: {}", keychainService.getKeychainType());
        log.info("====================================================================");

        return certResponse;
    }

    @Override
    public boolean isProvisioned() {
        try {
            // Vérifier dans l'OS Keychain
            if (keychainService.containsAlias(CLIENT_ALIAS)) {
                X509Certificate cert = keychainService.getCertificate(CLIENT_ALIAS);
                if (cert != null) {
                    // Vérifier la validité
                    cert.checkValidity();
                    log.debug("Certificat client valide trouvé dans {}, expire le: {}",
                            keychainService.getKeychainType(), cert.getNotAfter());
                    return true;
                }
            }
            log.debug("Aucun certificat client trouvé dans l'OS Keychain");
            return false;
        } catch (Exception e) {
            log.debug("Erreur lors de la vérification du provisioning: {}", e.getMessage());
            return false;
        }
    }

    @Override
    public CertificateResponse renewCertificate(String reason) throws Exception {
        log.info("Renouvellement du certificat: {}", reason);

        // Générer une nouvelle paire de clés
        KeyPair keyPair = generateKeyPair();
        String machineId = machineIDService.getMachineID();

        // Créer le CSR
        PKCS10CertificationRequest csr = generateCSR(keyPair, machineId);
        String csrPem = convertToPEM(csr);

        // Construire la requête de renouvellement
        RenewCertificateRequest request = RenewCertificateRequest.builder()
                .machineId(machineId)
                .csrPem(csrPem)
                .reason(reason)
                .build();

        // Envoyer la requête
        log.info("Envoi de la requête de renouvellement au serveur");
        // The machine ID becomes part of the URL path, e.g. .../api/certificates/<64 hex
        // chars>/renew.
        CertificateResponse response = restTemplate.postForObject(
                serverUrl + "/api/certificates/" + machineId + "/renew",
                request,
                CertificateResponse.class
        );

        if (response == null) {
            throw new RuntimeException("Réponse vide du serveur");
        }

        log.info("Nouveau certificat reçu: Serial={}", response.getSerialNumber());

        // Lire le nouveau certificat avant de toucher à l'ancien : un certificat vide ou illisible
        // laisse l'ancien en place
        CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(
                String.valueOf(response.getCertificatePem()).getBytes()));
        // The old key and certificate are read before deletion so they can be put back below. If
        // the alias is empty these may be null, and then no restore happens.
        PrivateKey oldKey = keychainService.getPrivateKey(CLIENT_ALIAS);
        X509Certificate oldCert = keychainService.getCertificate(CLIENT_ALIAS);

        // Supprimer l'ancien certificat de l'OS Keychain
        try {
            // A failed delete is only logged. The new pair is still written under the same alias.
            keychainService.deleteKey(CLIENT_ALIAS);
            log.info("Ancien certificat supprimé");
        } catch (KeychainException e) {
            log.warn("Impossible de supprimer l'ancien certificat: {}", e.getMessage());
        }

        // Stocker le nouveau certificat, l'ancien revenant si le stockage échoue
        try {
            saveToKeychain(keyPair, response.getCertificatePem());
        } catch (Exception e) {
            // Restores the previous key and certificate only if a key was read, then rethrows the
            // original error. The server has already issued the new certificate at this point.
            if (oldKey != null) keychainService.storeKey(CLIENT_ALIAS, oldKey, oldCert);
            throw e;
        }

        log.info("Renouvellement terminé avec succès!");
        return response;
    }

    /**
     * Génère une paire de clés RSA.
     */
    private KeyPair generateKeyPair() throws NoSuchAlgorithmException {
        // Each call returns an independent RSA-2048 pair from the default provider.
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
        keyPairGenerator.initialize(KEY_SIZE);
        return keyPairGenerator.generateKeyPair();
    }

    /**
     * Génère un CSR (Certificate Signing Request).
     */
    private PKCS10CertificationRequest generateCSR(KeyPair keyPair, String machineId) throws Exception {
        // The machine ID is 64 hex characters, so it needs no escaping inside the X.500 name.
        X500Name subject = new X500Name("CN=" + machineId);
        SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded());

        PKCS10CertificationRequestBuilder csrBuilder = new PKCS10CertificationRequestBuilder(
                subject,
                publicKeyInfo
        );

        // The CSR is self-signed with SHA256withRSA using the private key of the same pair, as
        // PKCS#10 requires.
        ContentSigner signer = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM)
                .build(keyPair.getPrivate());

        return csrBuilder.build(signer);
    }

    /**
     * Convertit un CSR en format PEM.
     */
    private String convertToPEM(PKCS10CertificationRequest csr) throws IOException {
        StringWriter sw = new StringWriter();
        // The PEM writer buffers its output. Closing it in try-with-resources flushes everything
        // into the StringWriter before toString reads it.
        try (JcaPEMWriter pemWriter = new JcaPEMWriter(sw)) {
            pemWriter.writeObject(csr);
        }
        return sw.toString();
    }

    /**
     * Stocke la clé privée et le certificat dans l'OS Keychain.
     */
    private void saveToKeychain(KeyPair keyPair, String certPem) throws Exception {
        log.info("Sauvegarde dans l'OS Keychain: {}", keychainService.getKeychainType());

        // A blank PEM is rejected before parsing. A malformed one fails in generateCertificate
        // with a CertificateException that is not wrapped.
        if (certPem == null || certPem.trim().isEmpty()) {
            throw new IllegalArgumentException("Le certificat client PEM est null ou vide");
        }

        // Parser le certificat client
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate clientCert = (X509Certificate) cf.generateCertificate(
                new ByteArrayInputStream(certPem.getBytes())
        );

        log.info("Certificat client: Subject={}, Issuer={}",
                clientCert.getSubjectDN(),
                clientCert.getIssuerDN());

        // Stocker dans l'OS Keychain
        try {
            // Only keychain errors are wrapped into a RuntimeException. The certificate has
            // already been parsed successfully by this point.
            keychainService.storeKeyPair(CLIENT_ALIAS, keyPair, clientCert);
            log.info("✅ Clé privée et certificat stockés avec succès dans {}",
                    keychainService.getKeychainType());
        } catch (KeychainException e) {
            log.error("❌ Erreur lors du stockage dans l'OS Keychain", e);
            throw new RuntimeException("Échec du stockage dans l'OS Keychain", e);
        }
    }

    /**
     * Migration transparente depuis l'ancien keystore PKCS12 vers l'OS Keychain.
     * Appelée après le provisioning ; n'agit que si un ancien keystore est détecté.
     */
    private void migrateFromLegacyKeystoreIfNeeded() {
        // Both checks return silently, so migration happens only when a keystore path is
        // configured and the file exists.
        if (keystorePath == null || keystorePath.isEmpty()) {
            return; // Pas de configuration legacy
        }

        File keystoreFile = new File(keystorePath);
        if (!keystoreFile.exists()) {
            return; // Pas d'ancien keystore
        }

        try {
            log.info("Ancien keystore PKCS12 détecté: {}", keystorePath);
            log.info("Migration vers l'OS Keychain...");

            // Utiliser la migration du service Keychain
            keychainService.migrateFromPKCS12(
                    keystorePath,
                    keystorePassword,
                    CLIENT_ALIAS,
                    CLIENT_ALIAS
            );

            log.info("✅ Migration réussie depuis PKCS12 vers {}", keychainService.getKeychainType());

        } catch (KeychainException e) {
            log.warn("Migration depuis PKCS12 échouée: {}", e.getMessage());
            log.warn("L'ancien keystore reste en place");
            // Ne pas propager l'erreur, la migration est optionnelle
        }
    }

    /**
     * Détermine le type de stockage utilisé.
     */
    private StorageType determineStorageType() {
        // A hardware-backed keychain, or a type name containing "DPAPI", "macOS" or "Secret
        // Service", is reported as KEYCHAIN. Any other type name is reported as JKS.
        if (keychainService.isHardwareBacked()) {
            return StorageType.KEYCHAIN;
        } else if (keychainService.getKeychainType().contains("DPAPI") ||
                keychainService.getKeychainType().contains("macOS") ||
                keychainService.getKeychainType().contains("Secret Service")) {
            return StorageType.KEYCHAIN;
        } else {
            return StorageType.JKS; // Fallback
        }
    }

    /**
     * Signe un challenge avec la clé privée.
     */
    private String signChallenge(String challenge, PrivateKey privateKey) throws Exception {
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initSign(privateKey);
        signature.update(challenge.getBytes());
        byte[] signedBytes = signature.sign();
        return Base64.getEncoder().encodeToString(signedBytes);
    }

    /**
     * Récupère le nom d'hôte de la machine.
     */
    private String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            log.warn("Impossible de récupérer le hostname", e);
            // The literal "unknown" is sent in the CSR request when the local host name cannot be
            // resolved.
            return "unknown";
        }
    }
}
