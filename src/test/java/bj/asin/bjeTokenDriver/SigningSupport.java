/*
 * Static helpers shared by the signing tests. Loading the class runs the static block once per
 * JVM. Any test that touches a member, even the empty hosts(), therefore triggers the PKI, token,
 * time-stamp and provider setup before its first request. The dialog helpers poll
 * Window.getWindows from a pool thread and act on the Swing event thread. A test starts such a
 * future before the call that opens the dialog, then waits on the future.
 */
package bj.asin.bjeTokenDriver;

import static org.assertj.core.api.Assertions.assertThat;

import bj.asin.bjeTokenDriver.metier.consent.ConsentService;
import bj.asin.bjeTokenDriver.sac.AutonomousCallbackHandler;

import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.signatures.PdfPKCS7;
import com.itextpdf.signatures.SignatureUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import stubs.mscapi.WindowsStoreProvider;
import stubs.pki.TestPki;
import stubs.server.ManagementServer;

/**
 * Hosts and helpers of the signing tests: the test PKI in the Windows store stand-in and on a
 * SoftHSM2 token (made once per test JVM under user.home/pki, where the Surefire SOFTHSM2_CONF
 * points), the time-stamp authority at etoken.tsa.url (the management server stand-in's), PDFs
 * to sign, their check, and answers to the program's dialogs.
 */
public final class SigningSupport {

    /**
     * The PIN given to the token script and typed into prompts by tests that pass it to answerPin.
     */
    public static final String PIN = "1234";

    static {
        try {
            Path pki = Paths.get(System.getProperty("user.home"), "pki");
            // TestPki.create's result is published as the mscapi.store property before the
            // providers are registered below.
            System.setProperty("mscapi.store", TestPki.create(pki).toString());
            // stderr is merged into stdout, so one read drains all of the script's output and the
            // process cannot stall on a full error pipe.
            Process token = new ProcessBuilder("stubs/softhsm-token.sh", pki.toString(), PIN).redirectErrorStream(true).start();
            String output = new String(token.getInputStream().readAllBytes());
            // A non-zero exit fails class loading, and the script's output becomes the assertion
            // message.
            assertThat(token.waitFor()).as(output).isZero();
            // The time-stamp server listens on the port of etoken.tsa.url. That property must be
            // set for the test JVM and must name an explicit port.
            new ManagementServer(Files.createTempDirectory("tsa"), 0, 900, List.of())
                    .startPlainTsa(URI.create(System.getProperty("etoken.tsa.url")).getPort());
            // addProvider appends at the lowest priority, so these two providers are consulted
            // after the platform's own.
            Security.addProvider(new WindowsStoreProvider());
            Security.addProvider(new BouncyCastleProvider());
        } catch (Exception e) {
            // Any failure becomes ExceptionInInitializerError. Every later use of the class in the
            // same JVM then fails with NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    private SigningSupport() {
    }

    /**
     * Makes sure the hosts above are ready.
     */
    public static void hosts() {
    }

    /**
     * Does what a web page does before signing, list the keys so that their levels are known,
     * with the local site approved beforehand and no session left.
     */
    public static void readyToSign(TestRestTemplate rest, ConsentService consentService) {
        rest.getForObject("/api/keys", String.class);
        consentService.recordConsentDecision("localhost", true, -1);
        AutonomousCallbackHandler.clearAllSessions();
    }

    /**
     * Builds an in-memory PDF with the given number of blank pages. The bytes are complete only
     * after try-with-resources closes the document, which is why toByteArray comes after the
     * block.
     */
    public static byte[] pdf(int pages) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PdfDocument document = new PdfDocument(new PdfWriter(out))) {
            for (int i = 0; i < pages; i++) {
                document.addNewPage();
            }
        }
        return out.toByteArray();
    }

    public static ByteArrayResource file(byte[] content, String filename) {
        // A plain ByteArrayResource reports no filename, and multipart encoding then sends no file
        // name. The override makes the part arrive as an uploaded file.
        return new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return filename;
            }
        };
    }

    /**
     * Multipart form of a SignProcess; extra holds the other fields as name, value pairs.
     */
    public static MultiValueMap<String, Object> signForm(String filename, String alias, String type, String buildDir, Object... extra) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // Every form carries a fresh two-page PDF under the given file name.
        form.add("file", file(pdf(2), filename));
        form.add("certificateAlias", alias);
        form.add("type", type);
        form.add("buildDir", buildDir);
        // extra is read in pairs, so ("level", "HIGH") adds the field level=HIGH. An odd count
        // throws ArrayIndexOutOfBoundsException, and a non-String name throws ClassCastException.
        for (int i = 0; i < extra.length; i += 2) {
            form.add((String) extra[i], extra[i + 1]);
        }
        return form;
    }

    /**
     * Checks every signature of the PDF and its time stamp, and returns the subject of the last
     * signer.
     */
    public static String verifiedSigner(Path signedPdf) throws Exception {
        try (PdfDocument document = new PdfDocument(new PdfReader(signedPdf.toString()))) {
            SignatureUtil signatures = new SignatureUtil(document);
            List<String> names = signatures.getSignatureNames();
            // A PDF without signatures fails here, which also keeps last non-null at the return.
            assertThat(names).isNotEmpty();
            PdfPKCS7 last = null;
            for (String name : names) {
                last = signatures.readSignatureData(name);
                // Signatures are checked in getSignatureNames order. The returned subject is
                // therefore that of the final name in the list.
                assertThat(last.verifySignatureIntegrityAndAuthenticity()).as(name).isTrue();
                assertThat(last.verifyTimestampImprint()).as(name + " time stamp").isTrue();
            }
            return last.getSigningCertificate().getSubjectX500Principal().getName();
        }
    }

    /**
     * Runs the action on the event thread once a dialog whose title contains the text is shown.
     */
    public static CompletableFuture<Void> whenShown(String title, Consumer<JDialog> action) {
        // The match is on a substring, so any longer title containing the text also qualifies.
        return whenShown(dialog -> dialog.getTitle().contains(title), action);
    }

    public static CompletableFuture<Void> whenShown(Predicate<JDialog> which, Consumer<JDialog> action) {
        // runAsync uses the common pool, so polling blocks neither the caller nor the event
        // thread.
        return CompletableFuture.runAsync(() -> {
            // Polls every 100 ms for up to 30 s. The first showing JDialog that passes the
            // predicate wins. With no match in time, the future completes exceptionally with "No
            // such dialog".
            long end = System.currentTimeMillis() + 30_000;
            while (System.currentTimeMillis() < end) {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing() && which.test((JDialog) window)) {
                        try {
                            // invokeAndWait runs the action on the event thread, as Swing
                            // requires, and returns only when it is done. The future completes
                            // after the dialog was answered. An exception from the action reaches
                            // the future wrapped in IllegalStateException.
                            SwingUtilities.invokeAndWait(() -> action.accept((JDialog) window));
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                        // Only the first match is handled, so each further dialog needs its own
                        // call.
                        return;
                    }
                }
                sleep(100);
            }
            throw new IllegalStateException("No such dialog");
        });
    }

    /**
     * Answers the next PIN prompt with the PIN, ticking the memorization box if asked.
     */
    public static CompletableFuture<Void> answerPin(String pin, boolean memorize) {
        return answerPin("Authentification", pin, memorize);
    }

    public static CompletableFuture<Void> answerPin(String title, String pin, boolean memorize) {
        // Requiring a password field skips dialogs with a matching title but no PIN entry.
        return whenShown(dialog -> dialog.getTitle().contains(title) && find(dialog, JPasswordField.class, f -> true) != null, dialog -> {
            find(dialog, JPasswordField.class, field -> true).setText(pin);
            if (memorize) {
                // Buttons are found by exact text, so the label must match character for
                // character. A missing button makes click throw NullPointerException.
                click(dialog, "Mémoriser le mot de passe");
            }
            click(dialog, "OK");
        });
    }

    public static void click(Container container, String text) {
        find(container, AbstractButton.class, button -> text.equals(button.getText())).doClick();
    }

    /**
     * Depth-first search in component order. A child is tested before its own children, and the
     * first match is returned, or null when nothing matches.
     */
    public static <T extends Component> T find(Container container, Class<T> type, Predicate<T> test) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child) && test.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored instead of throwing, so callers go on but can still
            // see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
