package bj.asin.bjeTokenDriver.web;

import static org.assertj.core.api.Assertions.assertThat;

import bj.asin.bjeTokenDriver.SigningSupport;
import bj.asin.bjeTokenDriver.metier.consent.ConsentService;
import bj.asin.bjeTokenDriver.repositories.BJETokenSignLogRepository;
import bj.asin.bjeTokenDriver.storages.StorageService;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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
        site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        site.createContext("/doc.pdf", exchange -> {
            exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : pdf.length);
            exchange.getResponseBody().write("HEAD".equals(exchange.getRequestMethod()) ? new byte[0] : pdf);
            exchange.close();
        });
        site.createContext("/upload", exchange -> {
            received.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        site.start();
    }

    @AfterEach
    void stopTheSite() {
        site.stop(0);
    }

    @Test
    void downloadsSignsInTheBackgroundUploadsAndDeletes() {
        String base = "http://localhost:" + site.getAddress().getPort();
        long logs = signLogRepository.count();
        Map<String, Object> request = Map.of(
                "downloadFileProcess", Map.of("url", base + "/doc.pdf", "method", "GET"),
                "certificateAlias", "substantial", "type", "ALIAS_NAME",
                "position", Map.of("x", 50, "y", 50, "width", 200, "height", 50, "page", 1));
        String id = (String) rest.postForObject("/api/sign/process", request, Map.class).get("message");

        Map<String, Object> status = null;
        for (int i = 0; i < 100 && (status == null || !"SIGN_END".equals(status.get("message"))); i++) {
            SigningSupport.sleep(100);
            status = rest.getForObject("/api/sign/process/" + id + "/status", Map.class);
        }
        assertThat(status).containsEntry("message", "SIGN_END");
        String outPath = (String) status.get("data");
        assertThat(outPath).startsWith("/medias/sign/" + id + "/").endsWith("_sign.pdf");
        assertThat(storageService.load(outPath.substring("/medias/".length()))).exists();
        assertThat(signLogRepository.count()).isEqualTo(logs + 1);

        Map<String, Object> upload = Map.of("url", base + "/upload", "fileFieldName", "signed", "body", Map.of("ref", "42"));
        assertThat(rest.postForEntity("/api/sign/process/" + id + "/upload", upload, Map.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(received.get()).contains("name=\"ref\"").contains("name=\"signed\"").contains("%PDF-").contains("/ByteRange");

        assertThat(rest.exchange("/api/sign/process/" + id, HttpMethod.DELETE, null, String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(rest.getForEntity("/api/sign/process/" + id + "/status", String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }
}
