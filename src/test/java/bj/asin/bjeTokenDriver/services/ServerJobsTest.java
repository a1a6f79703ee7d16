/*
 * Runs the application against a management server started in the static block. It checks the
 * start-up and scheduled jobs: truststore and client certificate provisioning, device registration
 * and JWT refresh, migration and synchronization of rows from a database whose tables lack a
 * column, version announcements and time stamping. The static block clears earlier state under
 * user.home/.bj-etoken and builds that database before Spring starts, and @DynamicPropertySource
 * points the program at both. All tests share one context, server and database. Where other tests
 * may add rows or requests, counts are compared with values read beforehand.
 */
package bj.asin.bjeTokenDriver.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.anything;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import bj.asin.bjeTokenDriver.BjEtokenDriverApplication;
import bj.asin.bjeTokenDriver.SigningSupport;
import bj.asin.bjeTokenDriver.entities.BJETokenSignLog;
import bj.asin.bjeTokenDriver.entities.consent.SignatureHistory;
import bj.asin.bjeTokenDriver.entities.enums.SynchronizationStatus;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.payload.enums.SignType;
import bj.asin.bjeTokenDriver.repositories.BJETokenSignLogRepository;
import bj.asin.bjeTokenDriver.repositories.ConsentConfigRepository;
import bj.asin.bjeTokenDriver.repositories.SignatureHistoryRepository;
import bj.asin.bjeTokenDriver.repositories.SitePermissionRepository;
import bj.asin.bjeTokenDriver.services.auth.JwtTokenManager;
import bj.asin.bjeTokenDriver.services.auth.SecureCredentialStore;
import bj.asin.bjeTokenDriver.services.keychain.KeychainServiceFactory;
import bj.asin.bjeTokenDriver.services.server.EventSyncService;
import bj.asin.bjeTokenDriver.services.server.MachineIDService;
import bj.asin.bjeTokenDriver.services.server.ProvisioningClientImpl;
import bj.asin.bjeTokenDriver.utils.BJeTokenSchedule;
import bj.asin.bjeTokenDriver.utils.PdfTimestampExample;

import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.signatures.PdfPKCS7;
import com.itextpdf.signatures.SignatureUtil;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Instant;
import java.util.List;
import java.util.prefs.Preferences;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.client.ExpectedCount;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.client.RestTemplate;

import stubs.server.ManagementServer;

/**
 * The start-up and scheduled jobs against the management server stand-in, started on a free port
 * before the program, whose database is one of an older version (no synchronization_status).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class ServerJobsTest {

    /**
     * The program's home folder, where the truststore, keystore and stored credentials checked
     * below live.
     */
    private static final Path HOME = Paths.get(System.getProperty("user.home"), ".bj-etoken");
    private static final Path TRUSTSTORE = HOME.resolve("ssl/truststore.p12");
    private static final String OLD_DATABASE;
    private static final Path SERVER_FOLDER;
    private static final ManagementServer SERVER;

    static {
        try {
            // Removing the truststore, keystore and credentials makes this JVM's first start
            // provision the machine afresh, and the later tests rely on that.
            FileSystemUtils.deleteRecursively(HOME.resolve("ssl"));
            FileSystemUtils.deleteRecursively(HOME.resolve("keystore"));
            Files.deleteIfExists(HOME.resolve("jwt-credentials.enc"));
            SERVER_FOLDER = Files.createTempDirectory("management-server");
            // Port 0 lets the server take a free port, which is read back through SERVER.url().
            SERVER = new ManagementServer(SERVER_FOLDER, 0, 900, List.of(100));
            // The H2 file sits in a fresh temp folder, so every run starts from the same two
            // seeded rows.
            OLD_DATABASE = "jdbc:h2:file:" + SERVER_FOLDER.resolve("old-database");
            try (Connection db = DriverManager.getConnection(OLD_DATABASE, "sa", ""); Statement sql = db.createStatement()) {
                // These tables lack the synchronization_status column that the entities carry. The
                // program's start must add it and then sync the seeded rows.
                sql.execute("CREATE TABLE consent_config (id BIGINT AUTO_INCREMENT PRIMARY KEY, default_consent_duration_minutes INT NOT NULL,"
                        + " created_at TIMESTAMP NOT NULL, updated_at TIMESTAMP NOT NULL)");
                sql.execute("INSERT INTO consent_config (default_consent_duration_minutes, created_at, updated_at) VALUES (30, NOW(), NOW())");
                sql.execute("CREATE TABLE site_permissions (id BIGINT AUTO_INCREMENT PRIMARY KEY, domain VARCHAR(255) NOT NULL UNIQUE,"
                        + " permission_type VARCHAR(255) NOT NULL, consent_duration_minutes INT, last_consent_given TIMESTAMP,"
                        + " created_at TIMESTAMP NOT NULL, updated_at TIMESTAMP NOT NULL)");
                // A single permission row, for old.example, with no consent duration or consent
                // time set.
                sql.execute("INSERT INTO site_permissions (domain, permission_type, created_at, updated_at) VALUES ('old.example', 'APPROVED', NOW(), NOW())");
            }
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Autowired
    private EventSyncService eventSyncService;
    @Autowired
    private ConsentConfigRepository consentConfigRepository;
    @Autowired
    private SitePermissionRepository sitePermissionRepository;
    @Autowired
    private SignatureHistoryRepository historyRepository;
    @Autowired
    private BJETokenSignLogRepository signLogRepository;
    @Autowired
    private JwtTokenManager jwtTokenManager;
    @Autowired
    private SecureCredentialStore credentialStore;
    @Autowired
    private MachineIDService machineIDService;
    @Autowired
    private BJeTokenSchedule schedule;
    @Autowired
    private Preferences preferences;

    @DynamicPropertySource
    static void server(DynamicPropertyRegistry registry) {
        // Suppliers are read when the context starts, after the static block has started the
        // server and created the database.
        registry.add("etoken.server.url", SERVER::url);
        registry.add("spring.datasource.url", () -> OLD_DATABASE);
    }

    @AfterAll
    static void stopServer() {
        // Stopped once after all tests, since the server is static and shared.
        SERVER.stop();
    }

    @Test
    void theTruststoreHoldsTheServerCa() throws Exception {
        X509Certificate ca = (X509Certificate) truststore().getCertificate("asin-etoken-ca");
        // The truststore written at start must hold the server's CA under alias asin-etoken-ca,
        // and the server is reached over HTTPS.
        assertThat(ca.getSubjectX500Principal().getName()).contains("CN=eToken Management Stand-in CA");
        assertThat(SERVER.url()).startsWith("https://localhost:");
    }

    @Test
    void theMachineIsProvisionedWithACertificateOfTheServerCa() throws Exception {
        X509Certificate cert = KeychainServiceFactory.getInstance().getCertificate("client-cert");
        // verify throws unless the client certificate was signed by the truststore's CA key.
        cert.verify(truststore().getCertificate("asin-etoken-ca").getPublicKey());
        // The subject must be exactly the machine ID as CN.
        assertThat(cert.getSubjectX500Principal().getName()).isEqualTo("CN=" + machineIDService.getMachineID());
        assertThat(KeychainServiceFactory.getInstance().getPrivateKey("client-cert")).isNotNull();
        assertThat(Files.getPosixFilePermissions(HOME.resolve("keystore"))).as("the keystore's folder is its owner's only")
                .isEqualTo(PosixFilePermissions.fromString("rwx------"));
    }

    @Test
    void aRenewalAnsweredWithoutCertificateKeepsTheMachineCertificate() throws Exception {
        X509Certificate before = KeychainServiceFactory.getInstance().getCertificate("client-cert");
        RestTemplate rest = new RestTemplate();
        // A separate RestTemplate bound to a mock server answers the single renewal call with an
        // empty certificatePem.
        MockRestServiceServer.bindTo(rest).build().expect(ExpectedCount.once(), anything())
                .andRespond(withSuccess("{\"serialNumber\":\"2\",\"certificatePem\":\"\"}", MediaType.APPLICATION_JSON));

        // The empty PEM must raise CertificateException and leave the stored certificate as it
        // was.
        assertThatThrownBy(() -> new ProvisioningClientImpl(rest, machineIDService).renewCertificate("test")).isInstanceOf(CertificateException.class);
        assertThat(KeychainServiceFactory.getInstance().getCertificate("client-cert")).isEqualTo(before);
    }

    @Test
    void theDeviceIsRegisteredItsSecretStoredAndItsExpiredTokenRefreshedOnTheNextCall() throws Exception {
        assertThat(credentialStore.retrieveSecret(machineIDService.getMachineID())).isNotBlank();
        assertThat(Files.getPosixFilePermissions(HOME.resolve("jwt-credentials.enc"))).as("readable by its owner only")
                .isEqualTo(PosixFilePermissions.fromString("rw-------"));
        String access = jwtTokenManager.getAccessToken();
        assertThat(access).isNotNull();

        // Storing the tokens again with 10 as the last argument sets up the expired case of the
        // test's name. The new access token is checked after the sync.
        jwtTokenManager.storeTokens(access, jwtTokenManager.getRefreshToken(), 10);
        historyRepository.save(history("refresh.pdf"));
        // One new history row gives a count of 1, which shows the call with the refreshed token
        // went through.
        assertThat(eventSyncService.forceSynchronization()).isEqualTo(1);
        assertThat(jwtTokenManager.getAccessToken()).isNotEqualTo(access);
    }

    @Test
    void rowsOfTheOldDatabaseAreMigratedAndSyncedAtStart() {
        // Both seeded rows must be SYNCED, and the server must have received exactly one of each
        // kind, sent at start.
        assertThat(consentConfigRepository.findAll()).singleElement()
                .satisfies(c -> assertThat(c.getSynchronizationStatus()).isEqualTo(SynchronizationStatus.SYNCED));
        assertThat(sitePermissionRepository.findByDomain("old.example")).get()
                .satisfies(p -> assertThat(p.getSynchronizationStatus()).isEqualTo(SynchronizationStatus.SYNCED));
        assertThat(SERVER.received("consent-configs")).isEqualTo(1);
        assertThat(SERVER.received("site-permissions")).isEqualTo(1);
    }

    @Test
    void rowsRefusedByTheServerOrNotSentFailAndGoAtTheNextSync() {
        // A blank document name is refused by the server and marks its row FAILED, while the valid
        // row of the same run is SYNCED.
        SignatureHistory refused = historyRepository.save(history(" "));
        SignatureHistory accepted = historyRepository.save(history("accepted.pdf"));
        eventSyncService.forceSynchronization();
        assertThat(status(refused)).isEqualTo(SynchronizationStatus.FAILED);
        assertThat(status(accepted)).isEqualTo(SynchronizationStatus.SYNCED);

        // The private serverUrl is swapped for an unreachable address, then restored in finally so
        // later tests still reach the server.
        String url = (String) ReflectionTestUtils.getField(eventSyncService, "serverUrl");
        long pending = eventSyncService.getPendingSyncCount();
        SignatureHistory later = historyRepository.save(history("later.pdf"));
        ReflectionTestUtils.setField(eventSyncService, "serverUrl", "https://localhost:1");
        try {
            // Nothing sent gives 0. The new row turns FAILED and counts as pending, so the pending
            // count grows by exactly one.
            assertThat(eventSyncService.forceSynchronization()).isZero();
        } finally {
            ReflectionTestUtils.setField(eventSyncService, "serverUrl", url);
        }
        assertThat(status(later)).isEqualTo(SynchronizationStatus.FAILED);
        assertThat(eventSyncService.getPendingSyncCount()).isEqualTo(pending + 1);

        int signLogsBefore = SERVER.received("events");
        signLogRepository.save(BJETokenSignLog.builder().cn("substantial").nbDocSign(1).nbDocTotal(1)
                .assuranceLevel(AssuranceLevel.SUBSTANTIAL).synchronizationStatus(SynchronizationStatus.NEW).build());
        // The next sync sends the failed row and the new sign log, 2 in all, and the server gets
        // exactly one more events request.
        assertThat(eventSyncService.forceSynchronization()).isEqualTo(2);
        assertThat(status(later)).isEqualTo(SynchronizationStatus.SYNCED);
        assertThat(SERVER.received("events")).isEqualTo(signLogsBefore + 1);
    }

    @Test
    void aNewerPublishedVersionIsAnnouncedAndAnEqualOneIsNot() throws Exception {
        // With no published file, no version is announced.
        assertThat(check(null)).isNull();
        // From "99 101", only 101 is above the driver's own 100, so it is the one stored.
        assertThat(check("99 101")).isEqualTo("101");
        // The next alert is set more than 23 hours ahead.
        assertThat(Instant.parse(preferences.get("next_bjetoken_version_alert", null))).isAfter(Instant.now().plusSeconds(23 * 3600));
    }

    @Test
    void aLaterStartReusesTheTruststoreTheCertificateAndTheSecret() throws Exception {
        byte[] truststore = Files.readAllBytes(TRUSTSTORE);
        X509Certificate cert = KeychainServiceFactory.getInstance().getCertificate("client-cert");
        // A second context, on a free port against the same server and database, must keep the
        // truststore bytes and the certificate unchanged and get a valid token. try-with-resources
        // closes it afterwards.
        try (ConfigurableApplicationContext again = new SpringApplicationBuilder(BjEtokenDriverApplication.class)
                .profiles("test").run("--server.port=0", "--etoken.server.url=" + SERVER.url(),
                        "--spring.datasource.url=" + OLD_DATABASE)) {
            assertThat(Files.readAllBytes(TRUSTSTORE)).isEqualTo(truststore);
            assertThat(KeychainServiceFactory.getInstance().getCertificate("client-cert")).isEqualTo(cert);
            assertThat(again.getBean(JwtTokenManager.class).getValidAccessToken()).isNotNull();
        }
    }

    @Test
    void aPdfIsTimeStampedByTheServerTsa() throws Exception {
        // The JVM-wide default HTTPS socket factory is set to trust the server's CA, which also
        // affects any HTTPS connection made later in this JVM.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(truststore());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        Path source = SERVER_FOLDER.resolve("document.pdf");
        Path stamped = SERVER_FOLDER.resolve("document-tsa.pdf");
        Files.write(source, SigningSupport.pdf(1));

        PdfTimestampExample.timestampPdf(source.toString(), stamped.toString(), SERVER.url() + "/tsa", 8192);

        try (PdfDocument document = new PdfDocument(new PdfReader(stamped.toString()))) {
            SignatureUtil signatures = new SignatureUtil(document);
            PdfPKCS7 timestamp = signatures.readSignatureData(signatures.getSignatureNames().get(0));
            // The first signature must be a document time stamp, intact and signed by the server's
            // TSA.
            assertThat(timestamp.isTsp()).isTrue();
            assertThat(timestamp.verifySignatureIntegrityAndAuthenticity()).isTrue();
            assertThat(timestamp.getSigningCertificate().getSubjectX500Principal().getName()).contains("CN=eToken Stand-in TSA");
        }
    }

    /**
     * Publishes the version codes (none: only the driver's own, 100), runs the hourly check and
     * returns the version it announced.
     */
    private String check(String published) throws Exception {
        // The server reads its published version codes from this file, so deleting it publishes
        // none.
        Path file = SERVER_FOLDER.resolve("published");
        if (published == null) {
            Files.deleteIfExists(file);
        } else {
            Files.writeString(file, published);
        }
        // Clearing these keys makes the check run afresh and lets the wait below detect when it
        // has finished.
        preferences.remove("bjetoken_version_available");
        preferences.remove("next_bjetoken_version_alert");
        preferences.remove("last_check_bjetoken_version");
        // checkerUpdate can finish after it returns, so last_check_bjetoken_version is polled
        // every 50 ms, 100 times, for up to 5 s before the assertion.
        schedule.checkerUpdate();
        for (int i = 0; i < 100 && preferences.get("last_check_bjetoken_version", null) == null; i++) {
            SigningSupport.sleep(50);
        }
        assertThat(preferences.get("last_check_bjetoken_version", null)).isNotNull();
        return preferences.get("bjetoken_version_available", null);
    }

    private SynchronizationStatus status(SignatureHistory history) {
        // Reads the row again, so the status is the one the sync wrote, not the one in the saved
        // object.
        return historyRepository.findById(history.getId()).get().getSynchronizationStatus();
    }

    private static SignatureHistory history(String documentNames) {
        SignatureHistory history = new SignatureHistory("localhost", documentNames, AssuranceLevel.SUBSTANTIAL,
                SignType.TRANSPARENT, null, "substantial", "127.0.0.1", true);
        // NEW makes the row a candidate for the next synchronization.
        history.setSynchronizationStatus(SynchronizationStatus.NEW);
        return history;
    }

    private static KeyStore truststore() throws Exception {
        // The truststore file is loaded afresh on every call, so each test sees what the program
        // last wrote.
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(TRUSTSTORE)) {
            store.load(in, "changeit".toCharArray());
        }
        return store;
    }
}
