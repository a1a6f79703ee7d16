/*
 * At application start, ensures a PKCS12 truststore exists at a configured path, building it from
 * a CA certificate fetched from the server when the file is missing. An existing file is only
 * loaded and checked, and its certificate entries are logged. A missing file leads to
 * downloadCACertificate, which uses a RestTemplate whose TLS layer accepts any server certificate
 * and hostname. createTrustStore then parses and date-checks that certificate, writes a one-entry
 * truststore, and writes a PEM copy beside it. Every failure is caught and logged in
 * onApplicationStarted, so startup continues either way.
 */
package bj.asin.bjeTokenDriver.services.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Service de bootstrapping de l'autorité de certification (CA)
 *
 * Au premier lancement de l'application, ce service :
 * 1. Détecte si le truststore existe
 * 2. Télécharge le certificat CA du serveur via HTTPS
 * 3. Crée le truststore PKCS12 avec le certificat CA
 */
@Service
@Order(1)
public class CABootstrapService {

    private static final Logger log = LoggerFactory.getLogger(CABootstrapService.class);

    /**
     * Injected from configuration. The same truststorePassword both writes the new store and opens
     * an existing one.
     */
    @Value("${etoken.server.url}")
    private String serverUrl;

    @Value("${etoken.server.ssl.truststore}")
    private String truststorePath;

    @Value("${etoken.server.ssl.truststore-password}")
    private String truststorePassword;

    /**
     * Bootstrap CA au démarrage de l'application.
     */
    @EventListener(ApplicationStartedEvent.class)
    public void onApplicationStarted() {
        // Everything below is inside one catch, so an unreachable server or a bad certificate
        // never stops the application from starting.
        try {
            // Vérifier si truststore existe déjà
            String resolvedPath = resolveHomePath(truststorePath);
            File truststoreFile = new File(resolvedPath);

            // An existing file is never regenerated, even if validation finds problems.
            // validateTrustStore only logs them.
            if (truststoreFile.exists()) {
                log.info("TrustStore existe déjà: {}", resolvedPath);

                // Valider le truststore
                validateTrustStore(truststoreFile);
                return;
            }

            log.warn("⚠️ TrustStore non trouvé: {}", resolvedPath);
            log.info("Téléchargement du certificat CA du serveur...");

            // Télécharger le certificat CA
            String caCertPem = downloadCACertificate();

            // Créer le truststore
            createTrustStore(caCertPem, resolvedPath);

            log.info("✅ TrustStore créé avec succès: {}", resolvedPath);

        } catch (Exception e) {
            log.error("❌ Échec du bootstrap du certificat CA", e);
            log.warn("L'application pourrait ne pas fonctionner correctement");
            log.warn("Vérifiez que le serveur {} est accessible", serverUrl);
        }
    }

    /**
     * Télécharge le certificat CA du serveur via HTTPS.
     *
     * Utilise un RestTemplate "insecure" (accepte tous les certificats)
     * car le truststore n'existe pas encore.
     *
     * @return Le certificat CA du serveur au format PEM
     * @throws Exception Si le téléchargement échoue
     */
    private String downloadCACertificate() throws Exception {
        log.info("Connexion au serveur: {}", serverUrl);
        log.info("Endpoint: /api/provision/ca-certificate");

        // RestTemplate "insecure" juste pour bootstrap
        RestTemplate insecureRestTemplate = createInsecureRestTemplate();

        // Télécharger le certificat CA
        String url = serverUrl + "/api/provision/ca-certificate";

        // RestTemplate's default error handler throws on 4xx and 5xx before the status check runs.
        // Either way, the catch rethrows a RuntimeException naming the URL.
        try {
            ResponseEntity<String> response = insecureRestTemplate.getForEntity(url, String.class);

            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                throw new RuntimeException("Réponse invalide du serveur: " + response.getStatusCode());
            }

            String caCert = response.getBody();
            log.info("✓ Certificat CA téléchargé ({} bytes)", caCert.length());
            // The preview is capped at 100 characters. A shorter body, say 40 characters, is
            // logged in full because Math.min picks 40.
            log.debug("CA Certificate preview: {}", caCert.substring(0, Math.min(100, caCert.length())));

            return caCert;

        } catch (Exception e) {
            log.error("Erreur lors du téléchargement du certificat CA", e);
            throw new RuntimeException("Impossible de télécharger le certificat CA depuis " + url, e);
        }
    }

    /**
     * Crée le truststore PKCS12 avec le certificat CA du serveur.
     *
     * @param caCertPem Certificat CA au format PEM
     * @param truststorePath Chemin du truststore à créer
     * @throws Exception Si la création échoue
     */
    private void createTrustStore(String caCertPem, String truststorePath) throws Exception {
        log.info("Création du truststore...");

        // Créer le répertoire si nécessaire
        Path path = Paths.get(truststorePath);
        // The configured path must contain a directory part. A bare file name has a null parent,
        // and createDirectories then throws. An existing directory is left as is.
        Files.createDirectories(path.getParent());

        // Parser et valider le certificat CA
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // Parses the downloaded text. Invalid content throws here, before any file is written.
        X509Certificate caCert = (X509Certificate) cf.generateCertificate(
            new ByteArrayInputStream(caCertPem.getBytes())
        );

        log.info("  Certificat CA:");
        log.info("    Subject: {}", caCert.getSubjectDN());
        log.info("    Issuer: {}", caCert.getIssuerDN());
        log.info("    Valid from: {}", caCert.getNotBefore());
        log.info("    Valid until: {}", caCert.getNotAfter());

        // Vérifier que le certificat est valide
        caCert.checkValidity();

        // Créer le truststore PKCS12
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        // Reached only after checkValidity passed. An expired or not-yet-valid certificate throws
        // before anything is stored. load(null, null) creates an empty store, and
        // setCertificateEntry needs that before it can work.
        trustStore.load(null, null);

        // Ajouter le certificat CA au truststore
        trustStore.setCertificateEntry("asin-etoken-ca", caCert);

        // Sauvegarder le truststore
        try (FileOutputStream fos = new FileOutputStream(truststorePath)) {
            // The file holds one trusted-certificate entry under a fixed alias, protected with the
            // configured password.
            trustStore.store(fos, truststorePassword.toCharArray());
        }

        log.info("✓ TrustStore créé: {}", truststorePath);

        // Sauvegarder aussi le certificat CA en PEM (pour référence)
        Path sslDir = path.getParent();
        // The PEM copy is written after the truststore. If this write fails, the truststore stays
        // on disk and the exception is logged by onApplicationStarted.
        Path caCertPath = sslDir.resolve("ca-certificate.pem");

        try (FileWriter writer = new FileWriter(caCertPath.toFile())) {
            writer.write(caCertPem);
        }

        log.info("✓ Certificat CA sauvegardé: {}", caCertPath);
    }

    /**
     * Valide le truststore existant.
     *
     * Vérifie que le truststore contient au moins un certificat.
     *
     * @param truststoreFile Fichier truststore à valider
     */
    private void validateTrustStore(File truststoreFile) {
        try {
            KeyStore trustStore = KeyStore.getInstance("PKCS12");

            try (FileInputStream fis = new FileInputStream(truststoreFile)) {
                trustStore.load(fis, truststorePassword.toCharArray());
            }

            // Vérifier qu'il contient au moins un certificat
            int certCount = 0;
            // Counts only trusted-certificate entries and ignores key entries. A store holding one
            // CA entry and one key entry gives certCount 1.
            Enumeration<String> aliases = trustStore.aliases();

            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (trustStore.isCertificateEntry(alias)) {
                    certCount++;
                    X509Certificate cert = (X509Certificate) trustStore.getCertificate(alias);
                    log.debug("  Certificat CA: {} (expire: {})", alias, cert.getNotAfter());
                }
            }

            if (certCount == 0) {
                log.warn("⚠️ Le truststore existe mais ne contient aucun certificat!");
                log.warn("Supprimez {} et redémarrez pour le régénérer", truststoreFile.getAbsolutePath());
            } else {
                log.info("✓ TrustStore valide ({} certificat(s))", certCount);
            }

        } catch (Exception e) {
            // A wrong password or a file that is not PKCS12 fails in load and lands here. The file
            // is kept and only a warning is logged.
            log.error("Erreur lors de la validation du truststore", e);
            log.warn("Le truststore pourrait être corrompu. Supprimez-le pour le régénérer.");
        }
    }

    /**
     * Crée un RestTemplate "insecure" pour le bootstrap.
     *
     * Ce RestTemplate accepte TOUS les certificats (self-signed, invalides, etc.)
     * car le truststore n'existe pas encore.
     *
     * Il est SEULEMENT UTILISÉ pour télécharger le certificat CA au premier démarrage.
     *
     * ATTENTION : NE JAMAIS utiliser ce RestTemplate pour d'autres appels !
     *
     * @return RestTemplate accepting all certificates
     */
    private RestTemplate createInsecureRestTemplate() {
        // The trust manager's check methods do nothing, so no certificate chain is rejected.
        // getAcceptedIssuers returns an empty array.
        try {
            // TrustManager qui accepte tout
            TrustManager[] trustAllCerts = new TrustManager[]{
                new X509TrustManager() {
                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] certs, String authType) {
                        // Accepte tout
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] certs, String authType) {
                        // Accepte tout
                    }
                }
            };

            // SSL Context avec TrustManager permissif
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered during the handshake.
            sslContext.init(null, trustAllCerts, new SecureRandom());

            // HostnameVerifier qui accepte tout
            HostnameVerifier allHostsValid = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true; // Accepte tous les hostnames
                }
            };

            // Configurer SSL uniquement pour les connexions de ce RestTemplate
            // Créer RestTemplate avec factory qui accepte tout
            SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory() {
                @Override
                protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
                    // The socket factory and hostname verifier are set per connection, and only
                    // for HTTPS, so plain HTTP URLs and the JVM-wide HTTPS defaults are untouched.
                    if (connection instanceof HttpsURLConnection) {
                        HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
                        httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                        httpsConnection.setHostnameVerifier(allHostsValid);
                    }
                    super.prepareConnection(connection, httpMethod);
                }
            };
            // Both connecting and reading are limited to 10 seconds each, so an unresponsive
            // server fails the bootstrap instead of blocking.
            factory.setConnectTimeout(10000); // 10s
            factory.setReadTimeout(10000);

            log.debug("RestTemplate insecure créé (BOOTSTRAP UNIQUEMENT)");

            return new RestTemplate(factory);

        } catch (Exception e) {
            throw new RuntimeException("Impossible de créer RestTemplate insecure", e);
        }
    }

    /**
     * Résout un chemin contenant ${user.home} vers le vrai home directory.
     *
     * @param path Chemin potentiellement avec ${user.home}
     * @return Chemin résolu
     */
    private String resolveHomePath(String path) {
        // A null path is returned unchanged. The caller's new File(null) then throws, and that is
        // caught and logged in onApplicationStarted.
        if (path == null) {
            return null;
        }

        // Replaces every literal occurrence of the placeholder. With user.home "/home/u",
        // "${user.home}/ssl/ts.p12" becomes "/home/u/ssl/ts.p12".
        if (path.contains("${user.home}")) {
            return path.replace("${user.home}", System.getProperty("user.home"));
        }

        return path;
    }
}
