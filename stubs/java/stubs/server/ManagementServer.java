/*
 * Answers every request from one handler, which routes on method and path; any exception becomes a
 * 400 carrying its message. Provisioning must go in order: csr stores a random challenge per
 * machine id, challenge sets verified only if the challenge was signed with the CSR's key,
 * certificate needs verified and the same CSR text and marks the machine certified, and renew is
 * refused until then. Registration saves the device secret to devices.properties. Login and
 * refresh issue a new access and refresh token pair; access tokens expire after tokenSeconds,
 * refresh tokens after 30 days, and each refresh token is removed on use. Sync calls need a live
 * access token, and their counts add up per kind. The CA, TLS and TSA keys are created once in
 * server.p12 and reused on later starts.
 */
package stubs.server;

import bj.asin.bjeTokenDriver.dtos.request.ChallengeRequest;
import bj.asin.bjeTokenDriver.dtos.request.ConsentConfigBatchRequest;
import bj.asin.bjeTokenDriver.dtos.request.CsrRequest;
import bj.asin.bjeTokenDriver.dtos.request.EventBatchRequest;
import bj.asin.bjeTokenDriver.dtos.request.LoginRequest;
import bj.asin.bjeTokenDriver.dtos.request.RefreshRequest;
import bj.asin.bjeTokenDriver.dtos.request.RegistrationRequest;
import bj.asin.bjeTokenDriver.dtos.request.RenewCertificateRequest;
import bj.asin.bjeTokenDriver.dtos.request.SignatureHistoryBatchRequest;
import bj.asin.bjeTokenDriver.dtos.request.SitePermissionBatchRequest;
import bj.asin.bjeTokenDriver.dtos.response.CertificateResponse;
import bj.asin.bjeTokenDriver.dtos.response.ChallengeResponse;
import bj.asin.bjeTokenDriver.dtos.response.EventAckResponse;
import bj.asin.bjeTokenDriver.dtos.response.LoginResponse;
import bj.asin.bjeTokenDriver.dtos.response.RefreshResponse;
import bj.asin.bjeTokenDriver.dtos.response.RegistrationResponse;
import bj.asin.bjeTokenDriver.dtos.response.SyncAckResponse;
import bj.asin.bjeTokenDriver.payload.Software;
import bj.asin.bjeTokenDriver.payload.SoftwareVersion;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.validation.Validation;
import javax.validation.Validator;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * Stand-in for the management server of the driver (etoken.server.url, server.auth.url), a plain
 * HTTPS server on localhost. Its CA, made at first start in its folder, issues its TLS certificate,
 * the machines' certificates and its time-stamping certificate. Every answer is computed from the
 * request: CSR and signed challenge, device secret and opaque tokens with their expiry (a sign-in
 * service, not rebuilt: plain random tokens), acks counting what arrived, the published software
 * list and RFC 3161 time stamps (BouncyCastle TSP) on /tsa, also over plain HTTP on the next port.
 * <p>Usage: {@code ManagementServer <folder> [port] [token-seconds] [published versionCode...]}; the
 * file {@code <folder>/published} (version codes) replaces the published ones while it exists.
 */
public final class ManagementServer {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpsServer server;
    private final ObjectMapper json = new ObjectMapper().registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
    private final KeyStore keys;
    private final X509Certificate caCert;
    private final int tokenSeconds;

    private final Map<String, Provisioning> provisionings = new ConcurrentHashMap<>();
    /**
     * Secrets of the registered devices, kept in the folder so that a restarted server knows them.
     */
    private final Properties secrets = new Properties();
    private final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Integer> received = new ConcurrentHashMap<>();
    private final Path folder;
    private final List<Integer> published;

    public ManagementServer(Path folder, int port, int tokenSeconds, List<Integer> published) throws Exception {
        this.folder = folder;
        this.tokenSeconds = tokenSeconds;
        this.published = published;
        this.keys = loadOrCreateKeys(folder.resolve("server.p12"));
        if (Files.exists(folder.resolve("devices.properties"))) {
            try (InputStream in = Files.newInputStream(folder.resolve("devices.properties"))) {
                secrets.load(in);
            }
        }
        this.caCert = (X509Certificate) keys.getCertificate("ca");

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        KeyStore tls = KeyStore.getInstance("PKCS12");
        tls.load(null, null);
        tls.setKeyEntry("tls", keys.getKey("tls", PASSWORD), PASSWORD, keys.getCertificateChain("tls"));
        kmf.init(tls, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        int tokenSeconds = args.length > 2 ? Integer.parseInt(args[2]) : 900;
        List<Integer> published = new ArrayList<>();
        for (int i = 3; i < args.length; i++) {
            published.add(Integer.parseInt(args[i]));
        }
        ManagementServer server = new ManagementServer(Paths.get(args[0]), port, tokenSeconds, published);
        System.out.println("Management server stand-in on " + server.url() + ", CA " + server.caCert.getSubjectX500Principal()
                + ", TSA " + server.startPlainTsa(port + 1));
    }

    /**
     * Serves the time-stamp authority over plain HTTP too, as the signatures' TSA client calls it,
     * on the port (0: a free one); returns its URL.
     */
    public String startPlainTsa(int port) throws IOException {
        HttpServer plain = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        plain.createContext("/tsa", this::handle);
        plain.start();
        return "http://localhost:" + plain.getAddress().getPort() + "/tsa";
    }

    public String url() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * How many items arrived at a sync endpoint (its path after /api/sync/).
     */
    public int received(String kind) {
        return received.getOrDefault(kind, 0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        try (exchange) {
            if ("GET".equals(method) && path.equals("/api/provision/ca-certificate")) {
                send(exchange, 200, "application/x-pem-file", pem(caCert).getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(method) && path.equals("/api/health")) {
                sendJson(exchange, 200, Map.of("status", "UP"));
            } else if ("GET".equals(method) && path.equals("/api/softwares")) {
                sendJson(exchange, 200, softwares());
            } else if ("POST".equals(method) && path.equals("/tsa")) {
                send(exchange, 200, "application/timestamp-reply", timestamp(exchange.getRequestBody()));
            } else if ("POST".equals(method) && path.startsWith("/api/provision/")) {
                provision(exchange, path.substring("/api/provision/".length()));
            } else if ("POST".equals(method) && path.matches("/api/certificates/[^/]+/renew")) {
                renew(exchange, path.split("/")[3]);
            } else if ("POST".equals(method) && path.startsWith("/api/devices/auth/")) {
                auth(exchange, path.substring("/api/devices/auth/".length()));
            } else if ("POST".equals(method) && path.startsWith("/api/sync/")) {
                sync(exchange, path.substring("/api/sync/".length()));
            } else {
                sendJson(exchange, 404, Map.of("error", "Not Found", "path", path));
            }
        } catch (Exception e) {
            sendJson(exchange, 400, Map.of("error", String.valueOf(e.getMessage())));
        }
        System.out.println(method + " " + path + " -> " + exchange.getResponseCode());
    }

    // ---- Provisioning: CSR, signed challenge, certificate ----

    private void provision(HttpExchange exchange, String step) throws Exception {
        switch (step) {
            case "csr" -> {
                CsrRequest request = read(exchange, CsrRequest.class);
                PKCS10CertificationRequest csr = verifiedCsr(request.getCsrPem());
                String challenge = Base64.getEncoder().encodeToString(randomBytes(32));
                provisionings.put(request.getMachineId(), new Provisioning(request.getCsrPem(), csr, challenge));
                sendJson(exchange, 200, ChallengeResponse.builder().challenge(challenge)
                        .timestamp(System.currentTimeMillis()).validitySeconds(300)
                        .message("Signez le challenge avec la clé du CSR").build());
            }
            case "challenge" -> {
                ChallengeRequest request = read(exchange, ChallengeRequest.class);
                Provisioning provisioning = provisionings.get(request.getMachineId());
                if (provisioning == null) {
                    sendJson(exchange, 404, Map.of("error", "CSR inconnu"));
                    return;
                }
                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initVerify(publicKey(provisioning.csr));
                signature.update(provisioning.challenge.getBytes(StandardCharsets.UTF_8));
                if (!signature.verify(Base64.getDecoder().decode(request.getSignedChallenge()))) {
                    sendJson(exchange, 401, Map.of("error", "Challenge invalide"));
                    return;
                }
                provisioning.verified = true;
                sendJson(exchange, 200, CertificateResponse.builder().message("Challenge vérifié").build());
            }
            case "certificate" -> {
                CsrRequest request = read(exchange, CsrRequest.class);
                Provisioning provisioning = provisionings.get(request.getMachineId());
                if (provisioning == null || !provisioning.verified || !provisioning.csrPem.equals(request.getCsrPem())) {
                    sendJson(exchange, 403, Map.of("error", "Challenge non vérifié pour ce CSR"));
                    return;
                }
                sendJson(exchange, 200, issue(provisioning, provisioning.csr, "Certificat émis"));
            }
            default -> sendJson(exchange, 404, Map.of("error", "Not Found"));
        }
    }

    private void renew(HttpExchange exchange, String machineId) throws Exception {
        RenewCertificateRequest request = read(exchange, RenewCertificateRequest.class);
        Provisioning provisioning = provisionings.get(machineId);
        if (provisioning == null || !provisioning.certified || !machineId.equals(request.getMachineId())) {
            sendJson(exchange, 404, Map.of("error", "Machine sans certificat"));
            return;
        }
        sendJson(exchange, 200, issue(provisioning, verifiedCsr(request.getCsrPem()), "Certificat renouvelé"));
    }

    private CertificateResponse issue(Provisioning provisioning, PKCS10CertificationRequest csr, String message) throws Exception {
        Instant now = Instant.now();
        X509Certificate cert = sign(new JcaX509v3CertificateBuilder(caCert, new BigInteger(64, RANDOM),
                Date.from(now.minus(Duration.ofMinutes(5))), Date.from(now.plus(Duration.ofDays(365))),
                csr.getSubject(), publicKey(csr))
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment))
                .addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth)));
        provisioning.certified = true;
        return CertificateResponse.builder()
                .certificatePem(pem(cert))
                .caCertificatePem(pem(caCert))
                .serialNumber(cert.getSerialNumber().toString(16))
                .thumbprint(hex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())))
                .expiryDate(cert.getNotAfter().toInstant().toString())
                .message(message)
                .build();
    }

    private static PKCS10CertificationRequest verifiedCsr(String csrPem) throws Exception {
        try (PEMParser parser = new PEMParser(new StringReader(csrPem))) {
            PKCS10CertificationRequest csr = (PKCS10CertificationRequest) parser.readObject();
            if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
                throw new IllegalArgumentException("Signature du CSR invalide");
            }
            return csr;
        }
    }

    private static PublicKey publicKey(PKCS10CertificationRequest csr) throws Exception {
        return new JcaPKCS10CertificationRequest(csr).getPublicKey();
    }

    // ---- Device authentication: secret and opaque tokens ----

    private void auth(HttpExchange exchange, String step) throws Exception {
        switch (step) {
            case "register" -> {
                RegistrationRequest request = read(exchange, RegistrationRequest.class);
                if (request.getMachineId() == null || secrets.putIfAbsent(request.getMachineId(), newToken()) != null) {
                    sendJson(exchange, request.getMachineId() == null ? 400 : 409, Map.of("error", "Device déjà enregistré"));
                    return;
                }
                try (OutputStream out = Files.newOutputStream(folder.resolve("devices.properties"))) {
                    secrets.store(out, "Registered devices");
                }
                String[] tokens = grant(request.getMachineId());
                sendJson(exchange, 201, new RegistrationResponse(request.getMachineId(), secrets.getProperty(request.getMachineId()),
                        tokens[0], tokens[1], tokenSeconds));
            }
            case "login" -> {
                LoginRequest request = read(exchange, LoginRequest.class);
                String secret = request.getMachineId() == null ? null : secrets.getProperty(request.getMachineId());
                if (secret == null || !secret.equals(request.getSecret())) {
                    sendJson(exchange, 401, Map.of("error", "Credentials invalides"));
                    return;
                }
                String[] tokens = grant(request.getMachineId());
                sendJson(exchange, 200, new LoginResponse(request.getMachineId(), tokens[0], tokens[1], tokenSeconds));
            }
            case "refresh" -> {
                RefreshRequest request = read(exchange, RefreshRequest.class);
                Grant old = request.getRefreshToken() == null ? null : refreshTokens.remove(request.getRefreshToken());
                if (old == null || old.expired()) {
                    sendJson(exchange, 401, Map.of("error", "Refresh token invalide"));
                    return;
                }
                String[] tokens = grant(old.machineId);
                sendJson(exchange, 200, new RefreshResponse(tokens[0], tokens[1], tokenSeconds));
            }
            default -> sendJson(exchange, 404, Map.of("error", "Not Found"));
        }
    }

    private String[] grant(String machineId) {
        String access = newToken();
        String refresh = newToken();
        accessTokens.put(access, new Grant(machineId, Instant.now().plusSeconds(tokenSeconds)));
        refreshTokens.put(refresh, new Grant(machineId, Instant.now().plus(Duration.ofDays(30))));
        return new String[]{access, refresh};
    }

    // ---- Event sync: bearer token checked, acks count what arrived ----

    private void sync(HttpExchange exchange, String kind) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Grant grant = authorization == null || !authorization.startsWith("Bearer ") ? null
                : accessTokens.get(authorization.substring("Bearer ".length()));
        if (grant == null || grant.expired()) {
            sendJson(exchange, 401, Map.of("error", "Token absent ou expiré"));
            return;
        }
        switch (kind) {
            case "consent-configs" -> sendJson(exchange, 200, ack(kind,
                    read(exchange, ConsentConfigBatchRequest.class).getConfigs(), ConsentConfigBatchRequest.ConsentConfigData::getLocalId));
            case "site-permissions" -> sendJson(exchange, 200, ack(kind,
                    read(exchange, SitePermissionBatchRequest.class).getPermissions(), SitePermissionBatchRequest.SitePermissionData::getLocalId));
            case "signature-histories" -> sendJson(exchange, 200, ack(kind,
                    read(exchange, SignatureHistoryBatchRequest.class).getHistories(), SignatureHistoryBatchRequest.SignatureHistoryData::getLocalId));
            case "events" -> {
                List<EventBatchRequest.EventData> events = read(exchange, EventBatchRequest.class).getEvents();
                List<String> errors = events.stream().flatMap(e -> validator.validate(e).stream()
                        .map(v -> e.getClientId() + ": " + v.getMessage())).collect(Collectors.toList());
                received.merge(kind, events.size(), Integer::sum);
                sendJson(exchange, 200, new EventAckResponse(UUID.randomUUID().toString(), LocalDateTime.now(),
                        events.size(), (int) events.stream().filter(e -> validator.validate(e).isEmpty()).count(), errors));
            }
            default -> sendJson(exchange, 404, Map.of("error", "Not Found"));
        }
    }

    /**
     * Items that break the request's own constraints are listed as failed.
     */
    private <T> SyncAckResponse ack(String kind, List<T> items, Function<T, Long> localId) {
        List<Long> failed = items.stream().filter(item -> !validator.validate(item).isEmpty())
                .map(localId).collect(Collectors.toList());
        received.merge(kind, items.size(), Integer::sum);
        return new SyncAckResponse(failed.isEmpty(), items.size() + " reçus", items.size(),
                items.size() - failed.size(), failed);
    }

    // ---- Software list and time stamps ----

    /**
     * The windows builds published: the version codes of the file "published" in the folder when
     * it exists, so that a run can publish one, else those given at start.
     */
    private List<Software> softwares() throws IOException {
        Path file = folder.resolve("published");
        List<Integer> codes = !Files.exists(file) ? published : Arrays.stream(Files.readString(file).trim().split("\\s+"))
                .map(Integer::valueOf).collect(Collectors.toList());
        List<SoftwareVersion> versions = codes.stream().map(code -> new SoftwareVersion(
                "bj-etoken-driver-" + code + ".msi", 0, null, String.valueOf(code), code, new Date(),
                url() + "/downloads/bj-etoken-driver-" + code + ".msi")).collect(Collectors.toList());
        return List.of(new Software("windows", versions));
    }

    private byte[] timestamp(InputStream body) throws Exception {
        TimeStampRequest request = new TimeStampRequest(body.readAllBytes());
        TimeStampTokenGenerator generator = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", (PrivateKey) keys.getKey("tsa", PASSWORD),
                        (X509Certificate) keys.getCertificate("tsa")),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                new ASN1ObjectIdentifier("2.999.2.1"));
        generator.addCertificates(new JcaCertStore(List.of(keys.getCertificate("tsa"), caCert)));
        return new TimeStampResponseGenerator(generator, TSPAlgorithms.ALLOWED)
                .generate(request, new BigInteger(64, RANDOM), new Date()).getEncoded();
    }

    // ---- Keys of the server: CA, TLS and TSA, made once in its folder ----

    private static KeyStore loadOrCreateKeys(Path file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                store.load(in, PASSWORD);
            }
            return store;
        }
        store.load(null, null);
        Instant now = Instant.now();
        KeyPair ca = newKeys();
        X500Name caName = new X500Name("CN=eToken Management Stand-in CA,O=Test");
        X509Certificate caCert = sign(ca.getPrivate(), new JcaX509v3CertificateBuilder(caName, BigInteger.ONE,
                Date.from(now.minus(Duration.ofDays(1))), Date.from(now.plus(Duration.ofDays(3650))), caName, ca.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign)));
        store.setKeyEntry("ca", ca.getPrivate(), PASSWORD, new Certificate[]{caCert});

        KeyPair tls = newKeys();
        X509Certificate tlsCert = sign(ca.getPrivate(), new JcaX509v3CertificateBuilder(caCert, BigInteger.TWO,
                Date.from(now.minus(Duration.ofDays(1))), Date.from(now.plus(Duration.ofDays(825))),
                new X500Name("CN=localhost"), tls.getPublic())
                .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                        new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1")}))
                .addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth)));
        store.setKeyEntry("tls", tls.getPrivate(), PASSWORD, new Certificate[]{tlsCert, caCert});

        KeyPair tsa = newKeys();
        X509Certificate tsaCert = sign(ca.getPrivate(), new JcaX509v3CertificateBuilder(caCert, BigInteger.valueOf(3),
                Date.from(now.minus(Duration.ofDays(1))), Date.from(now.plus(Duration.ofDays(825))),
                new X500Name("CN=eToken Stand-in TSA,O=Test"), tsa.getPublic())
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature))
                .addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping)));
        store.setKeyEntry("tsa", tsa.getPrivate(), PASSWORD, new Certificate[]{tsaCert, caCert});

        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            store.store(out, PASSWORD);
        }
        return store;
    }

    private X509Certificate sign(X509v3CertificateBuilder builder) throws Exception {
        return sign((PrivateKey) keys.getKey("ca", PASSWORD), builder);
    }

    private static X509Certificate sign(PrivateKey caKey, X509v3CertificateBuilder builder) throws Exception {
        X509CertificateHolder holder = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey));
        return new JcaX509CertificateConverter().getCertificate(holder);
    }

    private static KeyPair newKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    // ---- HTTP and encoding helpers ----

    private <T> T read(HttpExchange exchange, Class<T> type) throws IOException {
        return json.readValue(exchange.getRequestBody(), type);
    }

    private void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, "application/json", json.writeValueAsBytes(body));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String pem(Object object) throws IOException {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(object);
        }
        return out.toString();
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static String newToken() {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(32));
    }

    private static final class Provisioning {
        private final String csrPem;
        private final PKCS10CertificationRequest csr;
        private final String challenge;
        private volatile boolean verified;
        private volatile boolean certified;

        private Provisioning(String csrPem, PKCS10CertificationRequest csr, String challenge) {
            this.csrPem = csrPem;
            this.csr = csr;
            this.challenge = challenge;
        }
    }

    private static final class Grant {
        private final String machineId;
        private final Instant expiry;

        private Grant(String machineId, Instant expiry) {
            this.machineId = machineId;
            this.expiry = expiry;
        }

        private boolean expired() {
            return Instant.now().isAfter(expiry);
        }
    }
}
