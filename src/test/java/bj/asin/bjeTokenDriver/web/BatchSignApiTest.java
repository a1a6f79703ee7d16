/*
 * Checks batch signing end to end against the application running on a random port. Documents are
 * first added as pending process files in the "batch" build directory, then signed together by one
 * execute call. The test then checks the stored files, each process's step, the sign log and the
 * cleanup. Dialog answers and bad forms are prepared before execute, because execute returns only
 * once the whole batch has ended.
 */
package bj.asin.bjeTokenDriver.web;

import static bj.asin.bjeTokenDriver.SigningSupport.signForm;
import static bj.asin.bjeTokenDriver.SigningSupport.verifiedSigner;
import static org.assertj.core.api.Assertions.assertThat;

import bj.asin.bjeTokenDriver.SigningSupport;
import bj.asin.bjeTokenDriver.entities.BJETokenSignLog;
import bj.asin.bjeTokenDriver.metier.consent.ConsentService;
import bj.asin.bjeTokenDriver.models.enums.ProcessStep;
import bj.asin.bjeTokenDriver.payload.ExecuteSignProcess;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.repositories.BJETokenSignLogRepository;
import bj.asin.bjeTokenDriver.sac.CertificateManager;
import bj.asin.bjeTokenDriver.storages.StorageService;

import java.security.AuthProvider;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class BatchSignApiTest {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private ConsentService consentService;
    @Autowired
    private StorageService storageService;
    @Autowired
    private BJETokenSignLogRepository signLogRepository;
    @Autowired
    private CertificateManager certificateManager;

    @BeforeEach
    void listKeysAndApproveTheSite() {
        SigningSupport.readyToSign(rest, consentService);
    }

    @Test
    void processFilesAreSignedTogetherLoggedAndDeleted() throws Exception {
        // Both processes use the same file name in the same build directory, so the second output
        // gets a numbered name: lettre_sign.pdf, then lettre1_sign.pdf.
        String first = addProcess("Lettre.pdf", "substantial");
        String second = addProcess("Lettre.pdf", "substantial");
        assertThat(rest.getForObject("/api/sign/process-file/" + first + "/status", ProcessStep.class)).isEqualTo(ProcessStep.PENDING);
        assertThat(rest.getForObject("/api/sign/process-file/" + first, Map.class))
                .containsEntry("buildDir", "batch").containsEntry("type", "TRANSPARENT").containsEntry("step", "PENDING");
        // Other tests in the same context also write to the log table, so only the growth from
        // this count is checked.
        long logs = signLogRepository.count();

        List<Map<String, Object>> results = execute("substantial", first, second);

        // Results come in the order of the ids given to execute; message holds the public media
        // path of the output and data holds the process id.
        assertThat(results).extracting(r -> r.get("message")).containsExactly(
                "/medias/sign/batch/lettre_sign.pdf", "/medias/sign/batch/lettre1_sign.pdf");
        assertThat(results).extracting(r -> r.get("data")).containsExactly(first, second);
        assertThat(verifiedSigner(storageService.load("sign/batch/lettre1_sign.pdf"))).isEqualTo("CN=Ana Bo,O=Test,C=BJ");
        assertThat(rest.getForObject("/api/sign/process-file/" + second + "/status", ProcessStep.class)).isEqualTo(ProcessStep.SIGN_END);

        // The whole batch writes one log row, not one per file, and that row counts 2 signed
        // documents out of 2.
        assertThat(signLogRepository.count()).isEqualTo(logs + 1);
        BJETokenSignLog log = signLogRepository.findAll().stream().max(Comparator.comparing(BJETokenSignLog::getCreatedAt)).get();
        assertThat(log.getNbDocSign()).isEqualTo(2);
        assertThat(log.getNbDocTotal()).isEqualTo(2);
        assertThat(log.getAssuranceLevel()).isEqualTo(AssuranceLevel.SUBSTANTIAL);

        // Repeating the processIds parameter deletes both processes in one call; a deleted id then
        // answers 404, and sign/batch no longer exists.
        rest.delete("/api/sign/process-file?processIds=" + first + "&processIds=" + second);
        assertThat(rest.getForEntity("/api/sign/process-file/" + first + "/status", String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(storageService.load("sign/batch")).doesNotExist();
    }

    @Test
    void aWrongPinIsAskedAgainWithinThreeAttemptsThenTheTokenSigns() throws Exception {
        Provider token = Security.getProvider(certificateManager.getProviderName());
        // Logging out of the provider, when it supports logout, makes the token ask for its PIN
        // again during this signature.
        if (token instanceof AuthProvider) {
            ((AuthProvider) token).logout();
        }
        String process = addProcess("Haute.pdf", "high");
        List<String> attempts = new ArrayList<>();
        // The chain answers a wrong 0000, then a wrong 1111, then the right PIN, and records the
        // attempt label of the last two dialogs.
        CompletableFuture<Void> prompts = SigningSupport.answerPin("0000", false)
                .thenCompose(v -> answerRecordingAttempt("1111", attempts))
                .thenCompose(v -> answerRecordingAttempt(SigningSupport.PIN, attempts));

        List<Map<String, Object>> results = execute("high", process);

        // Waits at most 5 s for the chain, so a dialog that never appears fails the test with a
        // timeout instead of hanging it.
        prompts.get(5, TimeUnit.SECONDS);
        assertThat(attempts).containsExactly("Tentative 2 / 3", "Tentative 3 / 3");
        assertThat(results).singleElement().satisfies(r -> assertThat(r).containsEntry("success", true));
        assertThat(verifiedSigner(storageService.load("sign/batch/haute_sign.pdf"))).isEqualTo("CN=Koffi High,O=Test,C=BJ");
        rest.delete("/api/sign/process-file?processIds=" + process);
    }

    @Test
    void aProcessThatCannotBeSignedEndsInTheErrorStep() {
        // An image given as bare base64, without its "data:image/png;base64," prefix
        Map<?, ?> added = rest.postForObject("/api/sign/process-file", signForm("Image.pdf", "substantial", "IMAGE", "batch",
                "image", "iVBORw0KGgo=", "position.x", "100", "position.y", "100", "position.width", "200", "position.height", "60",
                "position.page", "1"), Map.class);
        // Adding still succeeds and returns the id; the image is only rejected when the batch
        // runs.
        String process = (String) added.get("message");

        // The failing process is reported with success false instead of failing the request, and
        // its step becomes SIGN_ERROR.
        assertThat(execute("substantial", process)).singleElement().satisfies(r -> assertThat(r).containsEntry("success", false));
        assertThat(rest.getForObject("/api/sign/process-file/" + process + "/status", ProcessStep.class)).isEqualTo(ProcessStep.SIGN_ERROR);
        rest.delete("/api/sign/process-file?processIds=" + process);
    }

    private CompletableFuture<Void> answerRecordingAttempt(String pin, List<String> attempts) {
        return SigningSupport.whenShown("Authentification", dialog -> {
            // The regex strips every tag, so "<b>Tentative 2 / 3</b>" is recorded as "Tentative 2
            // / 3".
            attempts.add(SigningSupport.find(dialog, JLabel.class, l -> l.getText().contains("Tentative")).getText().replaceAll("<[^>]+>", ""));
        }).thenCompose(v -> SigningSupport.answerPin(pin, false));
    }

    /**
     * The API returns the new process id in message; the assertion stops the test at once if the
     * add is refused.
     */
    private String addProcess(String filename, String alias) {
        Map<?, ?> response = rest.postForObject("/api/sign/process-file", signForm(filename, alias, "TRANSPARENT", "batch"), Map.class);
        assertThat(response.get("success")).isEqualTo(true);
        return (String) response.get("message");
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> execute(String alias, String... processIds) {
        return rest.postForObject("/api/sign/process-file/execute", new ExecuteSignProcess(alias, "batch", processIds), List.class);
    }
}
