/*
 * Exercises the static session store of AutonomousCallbackHandler without a Spring context and
 * answers its Swing PIN prompts through SigningSupport. The sessions are static, so each test
 * starts from a cleared store. The first test follows one HIGH session through a prompt, a second
 * prompt and memorization, with a SUBSTANTIAL session beside it. The second test checks that
 * retryPasswordPrompt gives null both when no attempt is left and when the prompt is cancelled.
 */
package bj.asin.bjeTokenDriver.sac;

import static bj.asin.bjeTokenDriver.sac.AutonomousCallbackHandler.getSessionPassword;
import static bj.asin.bjeTokenDriver.sac.AutonomousCallbackHandler.startProcessSession;
import static org.assertj.core.api.Assertions.assertThat;

import bj.asin.bjeTokenDriver.SigningSupport;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AutonomousCallbackHandlerTest {

    @BeforeEach
    void clear() {
        AutonomousCallbackHandler.clearAllSessions();
    }

    @Test
    void highSessionsAskThePinUntilValidatedThenAreReused() throws Exception {
        String store = startProcessSession("Signature", AssuranceLevel.SUBSTANTIAL, "store cert");
        // A SUBSTANTIAL session opens without any prompt and holds an empty password.
        assertThat(getSessionPassword(store)).isEmpty();

        // The answer future is started before startProcessSession, since the prompt appears during
        // that call.
        CompletableFuture<Void> prompt = SigningSupport.answerPin("1234", true);
        String token = startProcessSession("Signature", AssuranceLevel.HIGH, "token.cert");
        prompt.get(5, TimeUnit.SECONDS);
        assertThat(getSessionPassword(token)).containsExactly('1', '2', '3', '4');

        CompletableFuture<Void> again = SigningSupport.answerPin("5678", true);
        // Before validation, the same certificate gets the same session id but prompts again, and
        // the new PIN replaces the stored one.
        assertThat(startProcessSession("Signature", AssuranceLevel.HIGH, "token.cert")).isEqualTo(token);
        again.get(5, TimeUnit.SECONDS);
        assertThat(getSessionPassword(token)).containsExactly('5', '6', '7', '8');

        AutonomousCallbackHandler.validateAndMemorizeSession(token);
        // Once the session is validated, a new start must return within 3 seconds without a
        // prompt. It runs on another thread so that an unexpected prompt fails on the timeout
        // instead of hanging the test.
        assertThat(CompletableFuture.supplyAsync(() -> startProcessSession("Signature", AssuranceLevel.HIGH, "token.cert"))
                .get(3, TimeUnit.SECONDS)).isEqualTo(token);
        assertThat(AutonomousCallbackHandler.getActiveSessions()).containsExactlyInAnyOrder(store, token);
    }

    @Test
    void retriesStopAfterTheLastAttemptOrACancel() throws Exception {
        // With the attempt equal to the maximum (3 of 3), the call returns null without showing a
        // dialog to answer.
        assertThat(AutonomousCallbackHandler.retryPasswordPrompt("Signature", "token.cert", "Mauvais", 3, 3)).isNull();

        CompletableFuture<Void> cancel = SigningSupport.whenShown("Authentification", dialog -> SigningSupport.click(dialog, "Annuler"));
        assertThat(AutonomousCallbackHandler.retryPasswordPrompt("Signature", "token.cert", "Mauvais", 1, 3)).isNull();
        cancel.get(5, TimeUnit.SECONDS);
        // A cancelled prompt leaves no session behind.
        assertThat(AutonomousCallbackHandler.getActiveSessions()).isEmpty();
    }
}
