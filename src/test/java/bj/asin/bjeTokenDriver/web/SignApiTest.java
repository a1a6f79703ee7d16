/*
 * Checks direct signing through /api/sign, in which one form request returns the stored path of
 * the signed PDF. It covers every SignType, the PIN dialog of the high certificate, downloading a
 * single file or a directory as a zip, the listing and clearing of callback sessions, and the
 * errors the API refuses. SigningSupport.readyToSign runs before each test, and verifiedSigner
 * reads the signer name back from the stored output.
 */
package bj.asin.bjeTokenDriver.web;

import static bj.asin.bjeTokenDriver.SigningSupport.file;
import static bj.asin.bjeTokenDriver.SigningSupport.signForm;
import static bj.asin.bjeTokenDriver.SigningSupport.verifiedSigner;
import static org.assertj.core.api.Assertions.assertThat;

import bj.asin.bjeTokenDriver.SigningSupport;
import bj.asin.bjeTokenDriver.entities.consent.SignatureHistory;
import bj.asin.bjeTokenDriver.metier.consent.ConsentService;
import bj.asin.bjeTokenDriver.metier.consent.SignatureHistoryService;
import bj.asin.bjeTokenDriver.payload.enums.SignType;
import bj.asin.bjeTokenDriver.sac.AutonomousCallbackHandler;
import bj.asin.bjeTokenDriver.storages.StorageService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.util.MultiValueMap;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class SignApiTest {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private ConsentService consentService;
    @Autowired
    private SignatureHistoryService historyService;
    @Autowired
    private StorageService storageService;

    @BeforeEach
    void listKeysAndApproveTheSite() {
        SigningSupport.readyToSign(rest, consentService);
    }

    @Test
    void signsEachTypeIntoTheBuildDirAndRecordsTheHistory() throws Exception {
        // A full data URL with its prefix, built from a generated PNG.
        String image = "data:image/png;base64," + Base64.getEncoder().encodeToString(png());
        Object[] position = {"position.x", "100", "position.y", "100", "position.width", "200", "position.height", "60", "position.page", "1"};
        Object[] pad = {"signaturePad.image", file(png(), "pad.png"), "signaturePad.x", "20", "signaturePad.y", "20",
                "signaturePad.width", "60", "signaturePad.height", "30"};
        // The statistics are shared with other tests, so only the growth from this value is
        // checked.
        long before = historyService.getStatistics().successfulSignatures;

        List<String> outputs = new ArrayList<>();
        // Position fields go to every type except TRANSPARENT; an image goes to IMAGE and
        // IMAGE_TEXT, and a signature pad goes to ALIAS_NAME and IMAGE_TEXT.
        for (SignType type : SignType.values()) {
            List<Object> extra = new ArrayList<>();
            if (type != SignType.TRANSPARENT) {
                extra.addAll(List.of(position));
            }
            if (type == SignType.IMAGE || type == SignType.IMAGE_TEXT) {
                extra.addAll(List.of("image", image));
            }
            if (type == SignType.ALIAS_NAME || type == SignType.IMAGE_TEXT) {
                extra.addAll(List.of(pad));
            }
            Map<?, ?> response = rest.postForObject("/api/sign",
                    signForm("Contrat Été.pdf", "substantial", type.name(), "types", extra.toArray()), Map.class);
            assertThat(response.get("success")).as(type.name()).isEqualTo(true);
            outputs.add((String) response.get("message"));
        }

        // Outputs follow SignType.values() order. The name "Contrat Été.pdf" is stored as
        // contrat-ete, and each later file in the same directory gets the next number: "", 1, 2,
        // 3.
        assertThat(outputs).containsExactly("sign/types/contrat-ete_sign.pdf", "sign/types/contrat-ete1_sign.pdf",
                "sign/types/contrat-ete2_sign.pdf", "sign/types/contrat-ete3_sign.pdf");
        for (String output : outputs) {
            assertThat(verifiedSigner(storageService.load(output))).isEqualTo("CN=Ana Bo,O=Test,C=BJ");
        }
        assertThat(historyService.getStatistics().successfulSignatures).isEqualTo(before + 4);
        // The latest history entry keeps the original file name with its accent, and localhost as
        // the source site of these requests.
        SignatureHistory last = historyService.getRecentSignatures(1).get(0);
        assertThat(last.getSourceSite()).isEqualTo("localhost");
        assertThat(last.getCertificateAlias()).isEqualTo("substantial");
        assertThat(last.getDocumentNames()).isEqualTo("Contrat Été.pdf");
    }

    @Test
    void highCertificateSignsWithTheTokenKeyOnceThePinIsGiven() throws Exception {
        // The answer is set up before the post, because the post returns only after the PIN dialog
        // has been answered.
        CompletableFuture<Void> prompt = SigningSupport.answerPin(SigningSupport.PIN, false);
        Map<?, ?> response = rest.postForObject("/api/sign", signForm("high.pdf", "high", "TRANSPARENT", "high"), Map.class);
        prompt.get(5, TimeUnit.SECONDS);
        assertThat(response.get("success")).isEqualTo(true);
        assertThat(verifiedSigner(storageService.load((String) response.get("message")))).isEqualTo("CN=Koffi High,O=Test,C=BJ");

        // Clearing the sessions makes the next signature with the high certificate ask for the PIN
        // again.
        AutonomousCallbackHandler.clearAllSessions();
        CompletableFuture<Void> cancel = SigningSupport.whenShown("Authentification", dialog -> SigningSupport.click(dialog, "Annuler"));
        ResponseEntity<Map> cancelled = rest.postForEntity("/api/sign", signForm("high.pdf", "high", "TRANSPARENT", "high"), Map.class);
        cancel.get(5, TimeUnit.SECONDS);
        // Clicking Annuler in the dialog ends the request with 401.
        assertThat(cancelled.getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void signedFilesAndTheirZipDownloadThenTheDirIsDeleted() throws Exception {
        rest.postForObject("/api/sign", signForm("a.pdf", "substantial", "TRANSPARENT", "dl"), Map.class);
        rest.postForObject("/api/sign", signForm("b.pdf", "substantial", "TRANSPARENT", "dl"), Map.class);

        byte[] pdf = rest.getForObject("/medias/sign/dl/a_sign.pdf", byte[].class);
        assertThat(new String(pdf, 0, 5)).isEqualTo("%PDF-");
        List<String> entries = new ArrayList<>();
        // Requesting the directory path instead of a file returns the whole directory as a zip of
        // its signed files.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(rest.getForObject("/medias/sign/dl", byte[].class)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.add(entry.getName());
            }
        }
        assertThat(entries).containsExactlyInAnyOrder("a_sign.pdf", "b_sign.pdf");
        assertThat(rest.getForEntity("/medias/sign/dl/none.pdf", String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);

        // The first delete removes sign/dl; a second delete answers 404 with an error body whose
        // status is 404.
        assertThat(rest.exchange("/api/sign/dir/dl", HttpMethod.DELETE, null, String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(storageService.load("sign/dl")).doesNotExist();
        ResponseEntity<Map> again = rest.exchange("/api/sign/dir/dl", HttpMethod.DELETE, null, Map.class);
        assertThat(again.getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(again.getBody()).containsEntry("status", 404);
    }

    @Test
    void sessionsAreListedAfterASignatureAndCleared() {
        rest.postForObject("/api/sign", signForm("s.pdf", "substantial", "TRANSPARENT", "sessions"), Map.class);
        Map<?, ?> sessions = rest.getForObject("/api/callback/sessions", Map.class);
        // After a signature with the substantial certificate, a listed session id ends with
        // "_substantial".
        assertThat((List<?>) sessions.get("data")).anyMatch(id -> ((String) id).endsWith("_substantial"));

        // A new signature recreates a session before each path, so each of the two deletes is
        // shown to empty the session list on its own.
        for (String path : new String[]{"/api/callback/sessions", "/api/callback/cache"}) {
            rest.postForObject("/api/sign", signForm("s.pdf", "substantial", "TRANSPARENT", "sessions"), Map.class);
            rest.delete(path);
            assertThat((List<?>) rest.getForObject("/api/callback/sessions", Map.class).get("data")).isEmpty();
        }
    }

    @Test
    void refusesHarmlessMistakes() {
        // IMAGE with no image is refused with 400 and the message "image is required".
        ResponseEntity<Map> noImage = rest.postForEntity("/api/sign", signForm("i.pdf", "substantial", "IMAGE", "errors"), Map.class);
        assertThat(noImage.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(noImage.getBody()).containsEntry("message", "image is required");

        // A build directory that climbs with ".." is refused with 400, and no outside directory is
        // created.
        ResponseEntity<Map> outside = rest.postForEntity("/api/sign", signForm("o.pdf", "substantial", "TRANSPARENT", "../outside"), Map.class);
        assertThat(outside.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(storageService.load("outside")).doesNotExist();

        assertThat(rest.getForEntity("/api/sign/process-file/unknown/status", String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);

        // Consent is refused for blocked.example, and a Referer from the www subdomain of that
        // site is then answered with 403.
        consentService.recordConsentDecision("blocked.example", false, null);
        HttpHeaders headers = new HttpHeaders();
        headers.set("Referer", "https://www.blocked.example/page");
        MultiValueMap<String, Object> form = signForm("b.pdf", "substantial", "TRANSPARENT", "errors");
        assertThat(rest.postForEntity("/api/sign", new HttpEntity<>(form, headers), Map.class).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new 60×30 RGB image has every pixel zero, so the PNG is all black.
        ImageIO.write(new BufferedImage(60, 30, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
