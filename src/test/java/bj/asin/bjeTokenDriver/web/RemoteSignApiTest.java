/*
 * Checks remote signing: a document is downloaded from a small local HTTP server, signed in the
 * background, uploaded back to that server and then deleted. Each test gets a fresh server on a
 * free port from startTheSite, and stopTheSite stops it afterwards. Because signing runs in the
 * background, lastStatus polls the process status until it reaches an ending step. The received
 * reference carries the uploaded body from the server thread back to the test.
 */
package bj.asin.bjeTokenDriver.web;

import static org.assertj.core.api.Assertions.assertThat;

import bj.asin.bjeTokenDriver.SigningSupport;
import bj.asin.bjeTokenDriver.metier.consent.ConsentService;
import bj.asin.bjeTokenDriver.repositories.BJETokenSignLogRepository;
import bj.asin.bjeTokenDriver.storages.StorageService;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class RemoteSignApiTest {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private ConsentService consentService;
    @Autowired
    private StorageService storageService;
    @Autowired
    private BJETokenSignLogRepository signLogRepository;

    /**
     * The web site of the document: it serves the PDF and receives the signed one.
     */
    private HttpServer site;
    private final AtomicReference<String> received = new AtomicReference<>();

    @BeforeEach
    void startTheSite() throws Exception {
        SigningSupport.readyToSign(rest, consentService);
        byte[] pdf = SigningSupport.pdf(1);
        // Port 0 lets the system pick a free port, which the tests read back through getAddress.
        site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The document is given to the holder of its token; a HEAD tells only its headers.
        site.createContext("/doc.pdf", exchange -> {
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            // Any request other than HEAD without the exact bearer token gets 401 with no body; in
            // sendResponseHeaders, -1 means an empty body.
            if (!head && !"Bearer doc-token".equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.sendResponseHeaders(401, -1);
            } else {
                exchange.sendResponseHeaders(200, head ? -1 : pdf.length);
                exchange.getResponseBody().write(head ? new byte[0] : pdf);
            }
            exchange.close();
        });
        site.createContext("/upload", exchange -> {
            // ISO-8859-1 turns each byte into one char, so the binary multipart body can be
            // searched for text such as %PDF- and /ByteRange.
            received.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        site.start();
    }

    @AfterEach
    void stopTheSite() {
        // A zero delay stops the server at once, so the next test can start its own.
        site.stop(0);
    }

    @Test
    void downloadsSignsInTheBackgroundUploadsAndDeletes() {
        String base = "http://localhost:" + site.getAddress().getPort();
        long logs = signLogRepository.count();
        Map<String, Object> request = Map.of(
                "downloadFileProcess", document(base + "/doc.pdf"),
                "certificateAlias", "substantial", "type", "ALIAS_NAME", "position", POSITION);
        String id = (String) rest.postForObject("/api/sign/process", request, Map.class).get("message");

        Map<String, Object> status = lastStatus(id);
        assertThat(status).containsEntry("message", "SIGN_END");
        // data holds the public path /medias/sign/<id>/..._sign.pdf; removing "/medias/" gives the
        // storage path.
        String outPath = (String) status.get("data");
        assertThat(outPath).startsWith("/medias/sign/" + id + "/").endsWith("_sign.pdf");
        assertThat(storageService.load(outPath.substring("/medias/".length()))).exists();
        assertThat(signLogRepository.count()).isEqualTo(logs + 1);

        // The upload is a multipart form that carries the extra body fields next to the signed
        // file under fileFieldName.
        Map<String, Object> upload = Map.of("url", base + "/upload", "fileFieldName", "signed", "body", Map.of("ref", "42"));
        assertThat(rest.postForEntity("/api/sign/process/" + id + "/upload", upload, Map.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(received.get()).contains("name=\"ref\"").contains("name=\"signed\"").contains("%PDF-").contains("/ByteRange");

        assertThat(rest.exchange("/api/sign/process/" + id, HttpMethod.DELETE, null, String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(rest.getForEntity("/api/sign/process/" + id + "/status", String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        // Deleting the same process twice answers 404 with an error body whose status is 404.
        ResponseEntity<Map> again = rest.exchange("/api/sign/process/" + id, HttpMethod.DELETE, null, Map.class);
        assertThat(again.getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(again.getBody()).containsEntry("status", 404);
    }

    @Test
    void aFailedDownloadOrSignatureEndsInItsErrorStep() {
        String base = "http://localhost:" + site.getAddress().getPort();
        // The site registers no /missing.pdf context, so the download fails before any signing.
        String missing = (String) rest.postForObject("/api/sign/process", Map.of("downloadFileProcess", document(base + "/missing.pdf"),
                "certificateAlias", "substantial", "type", "TRANSPARENT"), Map.class).get("message");
        // An image given as bare base64, without its "data:image/png;base64," prefix
        String unreadable = (String) rest.postForObject("/api/sign/process", Map.of("downloadFileProcess", document(base + "/doc.pdf"),
                "certificateAlias", "substantial", "type", "IMAGE", "image", "iVBORw0KGgo=", "position", POSITION), Map.class).get("message");

        // The two failures end in different steps: DOWNLOAD_ERROR for the download, SIGN_ERROR for
        // the signature.
        assertThat(lastStatus(missing)).containsEntry("message", "DOWNLOAD_ERROR");
        assertThat(lastStatus(unreadable)).containsEntry("message", "SIGN_ERROR");
    }

    private static final Map<String, Object> POSITION = Map.of("x", 50, "y", 50, "width", 200, "height", 50, "page", 1);

    private static Map<String, Object> document(String url) {
        // The Authorization header matches the token that the /doc.pdf handler requires.
        return Map.of("url", url, "method", "GET", "headers", Map.of("Authorization", "Bearer doc-token"));
    }

    /**
     * The status of the process once it has ended, in success or error, or after 10 s.
     */
    private Map<String, Object> lastStatus(String id) {
        Map<String, Object> status = null;
        // Polls at most 100 times at 100 ms (about 10 s) until the status is SIGN_END, SIGN_ERROR
        // or DOWNLOAD_ERROR. It sleeps before the first request, and on timeout it returns the
        // last status anyway, so the caller's assertion reports that step.
        for (int i = 0; i < 100 && (status == null || !List.of("SIGN_END", "SIGN_ERROR", "DOWNLOAD_ERROR").contains(status.get("message"))); i++) {
            SigningSupport.sleep(100);
            status = rest.getForObject("/api/sign/process/" + id + "/status", Map.class);
        }
        return status;
    }
}
