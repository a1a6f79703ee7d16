/*
 * Gates a signing request on the per-site consent rules held by ConsentService. It also derives an
 * assurance level and authentication context from the chosen certificate, and records each
 * signature attempt in the consent history. checkAndHandleConsent takes the referer from
 * RequestInfoExtractor, asks ConsentService for a decision, may show a ConsentDialog, and stores
 * the user's answer back through ConsentService. It returns null when signing may proceed, and
 * otherwise a ready error response (403, 401 or 500).
 */
package bj.asin.bjeTokenDriver.utils;

import bj.asin.bjeTokenDriver.metier.consent.ConsentService;
import bj.asin.bjeTokenDriver.models.KeyModel;
import bj.asin.bjeTokenDriver.payload.ApiResponse;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.payload.enums.SignType;
import bj.asin.bjeTokenDriver.sac.CertificateManager;
import bj.asin.bjeTokenDriver.windows.ConsentDialog;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * Utilitaire pour la vérification de consentement et la gestion des niveaux d'assurance
 */
@Component
public class ConsentUtils {

    private static final Logger log = LoggerFactory.getLogger(ConsentUtils.class);

    private final ConsentService consentService;
    private final CertificateManager certificateManager;

    public ConsentUtils(ConsentService consentService, CertificateManager certificateManager) {
        this.consentService = consentService;
        this.certificateManager = certificateManager;
    }

    /**
     * Récupère le niveau d'assurance d'un certificat
     */
    public AssuranceLevel getAssuranceLevel(String certificateAlias) {
        // Every path that cannot find a level falls back to HIGH: a blank alias, no matching
        // KeyModel, or any exception. Unknown certificates are therefore treated as the highest
        // level.
        if (certificateAlias == null || certificateAlias.trim().isEmpty()) {
            log.warn("Alias de certificat vide, utilisation du niveau HIGH par défaut");
            return AssuranceLevel.HIGH;
        }

        // The alias match is exact and case-sensitive; when aliases repeat, the first KeyModel in
        // getKeyModels order wins.
        try {
            // Récupérer le KeyModel pour obtenir le niveau d'assurance
            Optional<KeyModel> keyModel = certificateManager.getKeyModels().stream()
                    .filter(km -> km.getAlias().equals(certificateAlias))
                    .findFirst();

            if (keyModel.isPresent()) {
                AssuranceLevel level = keyModel.get().getAssuranceLevel();
                log.debug("Niveau d'assurance trouvé pour '{}': {}", certificateAlias, level);
                return level;
            } else {
                log.warn("Certificat '{}' non trouvé, utilisation du niveau HIGH par défaut", certificateAlias);
                return AssuranceLevel.HIGH;
            }

        } catch (Exception e) {
            log.error("Erreur lors de la récupération du niveau d'assurance pour '{}'", certificateAlias, e);
            return AssuranceLevel.HIGH; // Par défaut en cas d'erreur
        }
    }

    public ResponseEntity<?> checkAndHandleConsent(HttpServletRequest request, String documentNames) {
        RequestInfoExtractor.RequestInfo requestInfo = RequestInfoExtractor.extractInfo(request);

        // ===== VÉRIFICATION DE CONSENTEMENT WEB =====
        try {
            ConsentService.ConsentDecision decision =
                    consentService.checkConsentRequired(requestInfo.getReferer());

            log.info("Décision de consentement pour {}: {}", requestInfo.getReferer(), decision);

            // When consent is required, that branch decides the outcome regardless of the approved
            // flag. isApproved is checked only when no consent is needed, and a null decision
            // falls through to the null return.
            if (decision != null && decision.isConsentRequired()) {
                // Afficher le dialogue
                ConsentDialog.ConsentResult result = ConsentDialog.showConsentDialog(
                        decision.getDomain(), documentNames, decision.getSuggestedDurationMinutes());

                // Approval stores a positive decision with the duration picked in the dialog,
                // which may differ from the suggested one, and then lets the request continue.
                if (result != null && result.isApproved()) {
                    // Sauvegarder le consentement accordé
                    consentService.recordConsentDecision(decision.getDomain(), true, result.getDurationMinutes());
                    log.info("Consentement accordé pour {} avec durée de {} minutes",
                            decision.getDomain(), result.getDurationMinutes());
                } else if (result != null && result.isSiteBlocked()) {
                    // Site bloqué
                    consentService.recordConsentDecision(decision.getDomain(), false, null);
                    log.info("Site bloqué par l'utilisateur: {}", decision.getDomain());
                    return new ResponseEntity<>(
                            new ApiResponse(false, "Site bloqué par l'utilisateur", HttpStatus.FORBIDDEN.value(), null),
                            HttpStatus.FORBIDDEN);
                } else {
                    // Consentement refusé
                    log.info("Consentement refusé par l'utilisateur pour: {}", decision.getDomain());
                    // A null dialog result, such as a closed window, is handled like a refusal:
                    // 401 is returned and, unlike the blocked case, nothing is recorded through
                    // ConsentService.
                    return new ResponseEntity<>(
                            new ApiResponse(false, "Consentement requis mais non accordé", HttpStatus.UNAUTHORIZED.value(), null),
                            HttpStatus.UNAUTHORIZED);
                }
            } else if (decision != null && !decision.isApproved()) {
                // Site bloqué
                log.info("Accès refusé pour site bloqué: {}", decision.getDomain());
                // The refusal text comes from decision.getReason(), so the client receives the
                // explanation ConsentService produced.
                return new ResponseEntity<>(
                        new ApiResponse(false, decision.getReason(), HttpStatus.FORBIDDEN.value(), null),
                        HttpStatus.FORBIDDEN);
            }
        } catch (Exception consentError) {
            // Any failure during lookup, the dialog or recording yields 500 instead of letting the
            // signature go ahead.
            log.error("Erreur lors de la vérification du consentement", consentError);
            return new ResponseEntity<>(
                    new ApiResponse(false, "Erreur de système de consentement", HttpStatus.INTERNAL_SERVER_ERROR.value(), null),
                    HttpStatus.INTERNAL_SERVER_ERROR);
        }
        // Reached when no consent is needed and the site is approved, when the user has just
        // approved, or when the decision is null.
        return null;
    }

    /**
     * Enregistre une signature dans l'historique
     */
    public void recordSignatureHistory(HttpServletRequest request, String documentNames, AssuranceLevel assuranceLevel,
                                       SignType signType, String message, String certificateAlias, boolean success) {
        // Exceptions are logged and swallowed, so a failed history write never changes what the
        // caller returns.
        try {
            RequestInfoExtractor.RequestInfo requestInfo = RequestInfoExtractor.extractInfo(request);
            // The arguments are positional, and documentNames, message and certificateAlias are
            // all strings the compiler cannot tell apart, so keep their order aligned with
            // recordSignature.
            consentService.recordSignature(
                    requestInfo.getReferer(),
                    documentNames,
                    assuranceLevel,
                    signType,message,
                    certificateAlias,
                    requestInfo.getClientIp(),
                    success
            );
            log.debug("Signature enregistrée dans l'historique: {} - {}", documentNames, success);
        } catch (Exception e) {
            log.warn("Erreur lors de l'enregistrement de l'historique de signature", e);
        }
    }

    public AuthenticationContext getAuthenticationContext(String certificateAlias) {
        AssuranceLevel assuranceLevel = getAssuranceLevel(certificateAlias);
        String contextName = "Windows Certificate Store";
        // A blank or unknown alias resolves to HIGH and is therefore reported as "Token PKCS11";
        // every lower level maps to the Windows store name.
        if (assuranceLevel == AssuranceLevel.HIGH) {
            contextName = "Token PKCS11";
        }
        return new AuthenticationContext(contextName, assuranceLevel);
    }

    /**
     * Fixed context with no certificate lookup: always the PKCS11 token name and HIGH.
     */
    public AuthenticationContext getAuthenticationContextForMAC() {
        return new AuthenticationContext("Token PKCS11", AssuranceLevel.HIGH);
    }

    /**
     * Classe pour encapsuler le contexte d'authentification
     */
    public static class AuthenticationContext {
        private final String contextName;
        private final AssuranceLevel assuranceLevel;

        public AuthenticationContext(String contextName, AssuranceLevel assuranceLevel) {
            this.contextName = contextName;
            this.assuranceLevel = assuranceLevel;
        }

        public String getContextName() { return contextName; }
        public AssuranceLevel getAssuranceLevel() { return assuranceLevel; }

        @Override
        public String toString() {
            return String.format("AuthenticationContext{contextName='%s', assuranceLevel=%s}",
                    contextName, assuranceLevel);
        }
    }
}
