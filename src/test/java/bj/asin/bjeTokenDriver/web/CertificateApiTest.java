/*
 * Checks the certificate listing endpoints, each under both /api/keys and /api/sign/keys, which
 * must give the same answers. It covers filtering by assurance level, picking a first certificate,
 * and the alert dialog that listing opens for expired and expiring certificates.
 * SigningSupport.hosts runs once for the whole class.
 */
package bj.asin.bjeTokenDriver.web;

import static org.assertj.core.api.Assertions.assertThat;

import bj.asin.bjeTokenDriver.SigningSupport;
import bj.asin.bjeTokenDriver.windows.InfoDialog;

import java.awt.Window;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class CertificateApiTest {

    @Autowired
    private TestRestTemplate rest;

    @BeforeAll
    static void hosts() {
        SigningSupport.hosts();
    }

    @Test
    void listsTheValidSigningCertificatesOfTheStoreByLevel() {
        for (String path : new String[]{"/api/keys", "/api/sign/keys"}) {
            List<Map<String, Object>> all = keys(path);
            // Only these three aliases are listed; the expired Old Signer certificate named in the
            // alert test below is left out.
            assertThat(all).extracting(key -> key.get("alias")).containsExactlyInAnyOrder("substantial", "expiring", "high");
            assertThat(keys(path + "?level=HIGH")).singleElement().satisfies(key -> assertThat(key)
                    .containsEntry("alias", "high").containsEntry("oid", "2.999.1.3")
                    .containsEntry("assuranceLevel", "HIGH").containsEntry("cn", "CN=Koffi High, O=Test, C=BJ")
                    .containsKey("expireAt"));
            // No certificate has the LOW level, so the list is empty, while the first-certificate
            // endpoint answers 404 for LOW.
            assertThat(keys(path + "?level=LOW")).isEmpty();
        }
    }

    @Test
    void firstCertificateIsHighThenSubstantialAndNotFoundOtherwise() {
        for (String path : new String[]{"/api/keys/first-pki-certificate", "/api/sign/keys/first-pki-certificate"}) {
            // With no level given, the high certificate is chosen first.
            assertThat(rest.getForObject(path, Map.class)).containsEntry("alias", "high");
            assertThat(rest.getForObject(path + "?level=SUBSTANTIAL", Map.class)).containsEntry("assuranceLevel", "SUBSTANTIAL");
            assertThat(rest.getForEntity(path + "?level=LOW", String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        }
    }

    @Test
    void listingOpensTheAlertForExpiredAndExpiringCertificates() {
        keys("/api/keys");
        // The dialog may open after the response has arrived, so its window is polled every 100 ms
        // for up to 10 s; find can return null, which the filter skips.
        long end = System.currentTimeMillis() + 10_000;
        String text = null;
        while (text == null && System.currentTimeMillis() < end) {
            text = Arrays.stream(Window.getWindows()).filter(w -> w instanceof InfoDialog && w.isShowing())
                    .map(w -> SigningSupport.find((InfoDialog) w, JLabel.class, l -> l.getText() != null && l.getText().contains("expir")))
                    .filter(l -> l != null).map(JLabel::getText).findFirst().orElse(null);
            SigningSupport.sleep(100);
        }
        assertThat(text).contains("CN=Old Signer, O=Test, C=BJ : <b>expiré le").contains("expiring : <b>expire dans");
        // Every InfoDialog is disposed so no open alert is left behind.
        Arrays.stream(Window.getWindows()).filter(w -> w instanceof InfoDialog).forEach(Window::dispose);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> keys(String path) {
        // The JSON array is read as raw Map[] and each element is cast to a typed map.
        return Arrays.stream(rest.getForObject(path, Map[].class)).map(m -> (Map<String, Object>) m).collect(Collectors.toList());
    }
}
