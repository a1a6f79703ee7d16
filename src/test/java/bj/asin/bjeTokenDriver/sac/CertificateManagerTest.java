/*
 * Checks CertificateManager's alert throttling on a private preferences node. The test reads the
 * time of the last alert, which the manager stores under last_alert_bjetoken_certificate. Keys are
 * built with a chosen number of days before expiry, and expired keys go in the second list. After
 * each test the node is removed and any InfoDialog the alerts opened is disposed. Tests thus share
 * neither the alert time nor open windows.
 */
package bj.asin.bjeTokenDriver.sac;

import static org.assertj.core.api.Assertions.assertThat;

import bj.asin.bjeTokenDriver.config.AssuranceLevelProperties;
import bj.asin.bjeTokenDriver.models.KeyModel;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.windows.InfoDialog;

import java.awt.Window;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CertificateManagerTest {

    private static final String LAST_ALERT = "last_alert_bjetoken_certificate";

    /**
     * A dedicated node name keeps these values apart from other preferences of the user.
     */
    private final Preferences preferences = Preferences.userRoot().node("bjetoken-test-alerts");
    /**
     * The manager is built directly with default AssuranceLevelProperties, so no Spring context is
     * involved.
     */
    private final CertificateManager manager = new CertificateManager(preferences, new AssuranceLevelProperties());

    @AfterEach
    void cleanUp() throws Exception {
        preferences.removeNode();
        Arrays.stream(Window.getWindows()).filter(w -> w instanceof InfoDialog).forEach(Window::dispose);
    }

    @Test
    void expiringCertificatesAlertOnceEvery12HoursAndExpiredOnesAlways() {
        KeyModel valid = key(200);
        KeyModel expiring = key(5);
        KeyModel expired = key(-3);

        manager.checkCertificate(List.of(valid), Collections.emptyList());
        // A key 200 days from expiry lies outside the alert window, so no alert time is written.
        assertThat(preferences.get(LAST_ALERT, null)).as("nothing to report").isNull();

        manager.checkCertificate(List.of(valid, expiring), Collections.emptyList());
        String first = preferences.get(LAST_ALERT, null);
        assertThat(first).isNotNull();

        manager.checkCertificate(List.of(expiring), Collections.emptyList());
        // A second expiring-key check within 12 hours leaves the stored time unchanged, which
        // shows no alert was raised.
        assertThat(preferences.get(LAST_ALERT, null)).as("within 12 hours").isEqualTo(first);

        manager.checkCertificate(Collections.emptyList(), List.of(expired));
        // An expired key bypasses the 12-hour throttle and rewrites the time.
        assertThat(preferences.get(LAST_ALERT, null)).as("expired ones are always reported").isNotEqualTo(first);

        // The time is stored in Instant's ISO-8601 text. Back-dating it 13 hours reopens the
        // throttle for an expiring key.
        String thirteenHoursAgo = Instant.now().minus(Duration.ofHours(13)).toString();
        preferences.put(LAST_ALERT, thirteenHoursAgo);
        manager.checkCertificate(List.of(expiring), Collections.emptyList());
        assertThat(preferences.get(LAST_ALERT, null)).isNotEqualTo(thirteenHoursAgo);
    }

    @Test
    void theAlertWindowInDaysComesFromThePreferences() {
        // With day_bjetoken_certificate_alert at 3, a key expiring in 5 days lies outside the
        // window. The same 5-day key did raise an alert in the first test, under the default
        // setting.
        preferences.putInt("day_bjetoken_certificate_alert", 3);
        manager.checkCertificate(List.of(key(5)), Collections.emptyList());
        assertThat(preferences.get(LAST_ALERT, null)).isNull();
    }

    private static KeyModel key(int daysLeft) {
        // Only the expiry varies: now plus daysLeft, so -3 gives a date three days past.
        return new KeyModel("CN=Signer", "signer", Date.from(Instant.now().plus(Duration.ofDays(daysLeft))),
                "2.999.1.2", AssuranceLevel.SUBSTANTIAL);
    }
}
