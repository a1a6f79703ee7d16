/*
 * Builds two RestTemplate beans over Apache HttpClient whose TLS trust comes from a PKCS12
 * truststore, one plain and one that passes every request through BearerTokenInterceptor. Before
 * the truststore is loaded, a missing file is bootstrapped: the CA certificate is fetched in PEM
 * from the server's /api/provision/ca-certificate endpoint over a connection that accepts any
 * certificate and hostname, checked for its validity dates and saved as the only trusted entry,
 * with a PEM copy beside it. Paths go through the ${user.home} substitution, and the bootstrap
 * must run before loading, since a failed bootstrap leaves an empty trust store.
 */
package bj.asin.bjeTokenDriver.config;

import bj.asin.bjeTokenDriver.services.auth.BearerTokenInterceptor;
import bj.asin.bjeTokenDriver.services.auth.DeviceAuthService;
import bj.asin.bjeTokenDriver.services.auth.JwtTokenManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestTemplateConfig {
    
    private static final Logger log = LoggerFactory.getLogger(RestTemplateConfig.class);
    
    @Value("${etoken.server.ssl.keystore}")
    private String keystorePath;
    
    @Value("${etoken.server.ssl.keystore-password}")
    private String keystorePassword;
    
    @Value("${etoken.server.ssl.truststore}")
    private String truststorePath;
    
    @Value("${etoken.server.ssl.truststore-password}")
    private String truststorePassword;
    
    @Value("${etoken.server.url}")
    private String serverUrl;
    
    /**
     * Both timeouts are in milliseconds and default to 10000 and 30000 when the properties are
     * absent; they apply to both beans but not to the bootstrap download, which has its own fixed
     * limits.
     */
    @Value("${etoken.server.connect-timeout:10000}")
    private int connectTimeout;
    
    @Value("${etoken.server.read-timeout:30000}")
    private int readTimeout;
    
    /**
     * RestTemplate principal SANS intercepteur JWT
     */
    @Bean("restTemplate")
    public RestTemplate restTemplate() throws Exception {
        log.info("Configuration du RestTemplate principal (sans intercepteur JWT)");
        
        // Each bean gets its own factory and HTTP client, so the truststore check and load run
        // once per bean; the second run finds the file the first one wrote.
        HttpComponentsClientHttpRequestFactory requestFactory = createHttpRequestFactory();
        
        RestTemplate template = new RestTemplate(requestFactory);
        
        log.info("RestTemplate configuré avec timeouts: connect={}ms, read={}ms", 
                connectTimeout, readTimeout);
        
        return template;
    }
    
    /**
     * Built from the JwtTokenManager and DeviceAuthService beans; being a bean itself, it reaches
     * restTemplateWithJwt by injection.
     */
    @Bean
    public BearerTokenInterceptor bearerTokenInterceptor(
            JwtTokenManager tokenManager,
            DeviceAuthService authService) {
        log.info("Configuration du BearerTokenInterceptor");
        return new BearerTokenInterceptor(tokenManager, authService);
    }
    
    /**
     * Same TLS setup as restTemplate; only this template carries the interceptor, and the two are
     * told apart by their bean names.
     */
    @Bean("restTemplateWithJwt")
    public RestTemplate restTemplateWithJwt(
            BearerTokenInterceptor interceptor) throws Exception {
        log.info("Configuration du RestTemplate AVEC intercepteur JWT");
        
        HttpComponentsClientHttpRequestFactory requestFactory = createHttpRequestFactory();
        
        RestTemplate template = new RestTemplate(requestFactory);
        
        // Ajouter l'intercepteur JWT
        template.setInterceptors(Collections.singletonList(interceptor));
        
        log.info("✅ RestTemplate avec JWT interceptor configuré");
        
        return template;
    }
    
    /**
     * Crée une HttpRequestFactory avec SSL configuré
     */
    private HttpComponentsClientHttpRequestFactory createHttpRequestFactory() 
            throws Exception {
        
        // SSLContext : TrustManager basé sur le truststore contenant le certificat CA du serveur
        ensureTruststoreExists();
        // Runs after ensureTruststoreExists so that a file written by the bootstrap on first start
        // is what gets loaded; if the bootstrap failed, loadKeyStore returns an empty store and no
        // server certificate can be validated against it.
        KeyStore trustStore = loadKeyStore(resolveHomePath(truststorePath), truststorePassword);
        
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Only the trust managers built from the truststore decide which server certificates are
        // accepted.
        sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
        
        log.debug("SSL Context configuré");
        
        // Client HTTP
        SSLConnectionSocketFactory socketFactory = 
                new SSLConnectionSocketFactory(sslContext);
        
        // Only the SSL socket factory is customised; the SSLConnectionSocketFactory(sslContext)
        // constructor keeps HttpClient's default hostname verification.
        CloseableHttpClient httpClient = HttpClients.custom()
                .setSSLSocketFactory(socketFactory)
                .build();
        
        HttpComponentsClientHttpRequestFactory requestFactory = 
                new HttpComponentsClientHttpRequestFactory(httpClient);
        
        // These setters take int milliseconds; the read timeout becomes the socket timeout of each
        // request.
        requestFactory.setConnectTimeout(connectTimeout);
        requestFactory.setReadTimeout(readTimeout);
        
        return requestFactory;
    }
    
    /**
     * S'assure que le truststore existe
     * Si le truststore n'existe pas, le crée à partir du certificat CA téléchargé depuis le serveur
     */
    private void ensureTruststoreExists() {
        // Any exception is caught and only logged, so bean creation carries on; the effect shows
        // later as TLS handshakes failing against an empty trust store.
        try {
            String resolvedPath = resolveHomePath(truststorePath);
            File truststoreFile = new File(resolvedPath);
            
            // Only presence is checked: an existing file is loaded as it is, and removing it makes
            // the next start fetch the certificate again.
            if (truststoreFile.exists()) {
                log.debug("TrustStore existe déjà: {}", resolvedPath);
                return;
            }
            
            log.warn("⚠️ TrustStore non trouvé: {}", resolvedPath);
            log.info("Téléchargement du certificat CA du serveur...");
            
            // Télécharger le certificat CA depuis le serveur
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
     * Télécharge le certificat CA depuis le serveur Token
     * 
     * @return Certificat CA au format PEM
     * @throws Exception si le téléchargement échoue
     */
    private String downloadCACertificate() throws Exception {
        log.info("Connexion au serveur: {}", serverUrl);
        log.info("Endpoint: /api/provision/ca-certificate");
        
        // Créer un RestTemplate qui accepte tout certificat pour ce premier appel
        // (on n'a pas encore le certificat CA)
        RestTemplate insecureRestTemplate = createInsecureRestTemplate();
        
        // serverUrl is used as given, so a trailing slash on it yields a double slash before the
        // path.
        String url = serverUrl + "/api/provision/ca-certificate";
        
        try {
            ResponseEntity<String> response = insecureRestTemplate.getForEntity(url, String.class);
            
            // Error statuses normally already throw inside getForEntity; this check also rejects a
            // 2xx answer with no body.
            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                throw new RuntimeException(
                    "Réponse invalide du serveur: " + response.getStatusCode());
            }
            
            String caCert = response.getBody();
            log.info("✓ Certificat CA téléchargé ({} bytes)", caCert.length());
            return caCert;
            
        } catch (Exception e) {
            // Every failure, including the one thrown just above, is rethrown with the URL
            // attached and ends in the catch of ensureTruststoreExists.
            log.error("Erreur lors du téléchargement du certificat CA", e);
            throw new RuntimeException(
                "Impossible de télécharger le certificat CA depuis " + url, e);
        }
    }
    
    /**
     * Crée un truststore PKCS12 contenant le certificat CA
     * 
     * @param caCertPem Certificat CA au format PEM
     * @param truststorePath Chemin du truststore à créer
     * @throws Exception si la création échoue
     */
    private void createTrustStore(String caCertPem, String truststorePath) throws Exception {
        log.info("Création du truststore...");
        
        // Créer le répertoire si nécessaire
        Path path = Paths.get(truststorePath);
        // The truststore path must have a parent directory; it and any missing ancestors are
        // created, and the PEM copy is later written into the same directory.
        Files.createDirectories(path.getParent());
        
        // Parser le certificat PEM
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // The body must hold a certificate in PEM or DER form; only the first certificate is read
        // and anything after it is ignored.
        X509Certificate caCert = (X509Certificate) cf.generateCertificate(
            new ByteArrayInputStream(caCertPem.getBytes()));
        
        log.info("  Certificat CA:");
        log.info("    Subject: {}", caCert.getSubjectDN());
        log.info("    Issuer: {}", caCert.getIssuerDN());
        log.info("    Valid from: {}", caCert.getNotBefore());
        log.info("    Valid until: {}", caCert.getNotAfter());
        
        // Vérifier la validité du certificat
        caCert.checkValidity();
        
        // Créer le truststore PKCS12
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        // Loading with a null stream creates an empty PKCS12 store in memory; checkValidity above
        // has already thrown for an expired or not-yet-valid certificate, so no file is written
        // for one.
        trustStore.load(null, null); // Créer vide
        
        // Ajouter le certificat CA
        trustStore.setCertificateEntry("asin-etoken-ca", caCert);
        
        // Sauvegarder le truststore
        try (FileOutputStream fos = new FileOutputStream(truststorePath)) {
            // Saved with the same password loadKeyStore later uses to open it, so the two
            // properties must stay in step.
            trustStore.store(fos, truststorePassword.toCharArray());
        }
        
        log.info("✓ TrustStore créé: {}", truststorePath);
        
        // Sauvegarder aussi le certificat PEM pour référence
        Path sslDir = path.getParent();
        // The PEM copy is not read back anywhere in this class; trust decisions use only the
        // PKCS12 file.
        Path caCertPath = sslDir.resolve("ca-certificate.pem");
        try (FileWriter writer = new FileWriter(caCertPath.toFile())) {
            writer.write(caCertPem);
        }
        
        log.info("✓ Certificat CA sauvegardé: {}", caCertPath);
    }
    
    /**
     * Crée un RestTemplate configuré pour ACCEPTER les certificats auto-signés
     * UNIQUEMENT pour le bootstrap initial
     * 
     * @return RestTemplate insecure
     */
    private RestTemplate createInsecureRestTemplate() {
        try {
            // TrustManager qui accepte tous les certificats
            TrustManager[] trustAllCerts = new TrustManager[]{
                new X509TrustManager() {
                    // These checks never throw, so any server chain is accepted; the only caller
                    // here is the one-off CA download.
                    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                    public void checkClientTrusted(X509Certificate[] certs, String authType) { }
                    public void checkServerTrusted(X509Certificate[] certs, String authType) { }
                }
            };
            
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            
            // HostnameVerifier qui accepte tout
            HostnameVerifier allHostsValid = new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };
            
            // Créer un SimpleClientHttpRequestFactory avec timeouts
            SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory() {
                @Override
                protected void prepareConnection(HttpURLConnection connection, String httpMethod)
                        throws IOException {
                    // The all-trusting socket factory and verifier are set per connection and only
                    // for HTTPS; a plain http serverUrl passes unchanged, and the super call then
                    // applies the timeouts and method.
                    if (connection instanceof HttpsURLConnection) {
                        HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
                        httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                        httpsConnection.setHostnameVerifier(allHostsValid);
                    }
                    super.prepareConnection(connection, httpMethod);
                }
            };
            // Fixed at 10 seconds each, whatever connectTimeout and readTimeout are set to.
            factory.setConnectTimeout(10000);
            factory.setReadTimeout(10000);
            
            log.debug("RestTemplate insecure créé (BOOTSTRAP UNIQUEMENT)");
            
            return new RestTemplate(factory);
            
        } catch (Exception e) {
            throw new RuntimeException("Impossible de créer RestTemplate insecure", e);
        }
    }
    
    /**
     * Charge un keystore PKCS12
     */
    private KeyStore loadKeyStore(String path, String password) throws Exception {
        File storeFile = new File(path);
        
        // A missing file yields an empty in-memory store rather than an error; a file that exists
        // but has a wrong password or format makes load throw, which fails bean creation.
        if (!storeFile.exists()) {
            log.warn("Fichier keystore/truststore n'existe pas: {}", path);
            log.warn("Le fichier sera créé lors du provisioning initial");
            
            // Créer un keystore vide
            KeyStore emptyStore = KeyStore.getInstance("PKCS12");
            emptyStore.load(null, null);
            return emptyStore;
        }
        
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream keyStoreStream = new FileInputStream(storeFile)) {
            keyStore.load(keyStoreStream, password.toCharArray());
        }
        
        return keyStore;
    }
    
    /**
     * Résout les chemins avec ${user.home}
     */
    private String resolveHomePath(String path) {
        // Only the literal ${user.home} token is replaced, wherever it occurs: with user.home set
        // to /home/u, "${user.home}/.etoken/ts.p12" becomes "/home/u/.etoken/ts.p12".
        if (path == null) {
            return null;
        }
        if (path.contains("${user.home}")) {
            return path.replace("${user.home}", System.getProperty("user.home"));
        }
        return path;
    }
}
