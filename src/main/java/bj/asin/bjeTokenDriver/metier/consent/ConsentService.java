package bj.asin.bjeTokenDriver.metier.consent;

import bj.asin.bjeTokenDriver.entities.consent.ConsentConfig;
import bj.asin.bjeTokenDriver.entities.consent.SignatureHistory;
import bj.asin.bjeTokenDriver.entities.consent.SitePermission;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.payload.enums.SignType;
import bj.asin.bjeTokenDriver.repositories.ConsentConfigRepository;

import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.PostConstruct;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service de gestion du consentement utilisateur
 * Fournit une interface cohérente pour l'application
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class ConsentService {

    private final ConsentConfigRepository consentConfigRepository;
    private final SitePermissionService sitePermissionService;
    private final SignatureHistoryService historyService;

    /**
     * Initialise la configuration par défaut si elle n'existe pas
     */
    @PostConstruct
    @Transactional
    public void initializeDefaultConfig() {
        // Runs once at startup. A default of 60 minutes is written only when no configuration row
        // exists, so a duration changed through updateDefaultConfig survives a restart.
        if (!consentConfigRepository.existsConfig()) {
            ConsentConfig defaultConfig = new ConsentConfig();
            defaultConfig.setDefaultConsentDurationMinutes(60);
            consentConfigRepository.save(defaultConfig);
            log.info("Configuration de consentement par défaut créée : {} minutes",
                    defaultConfig.getDefaultConsentDurationMinutes());
        }
    }

    /**
     * Vérifie si un consentement est requis pour une URL donnée
     *
     * @param sourceUrl L'URL source de la demande
     * @return ConsentDecision contenant la décision et les métadonnées
     */
    public ConsentDecision checkConsentRequired(String sourceUrl) {
        try {
            String domain = extractDomain(sourceUrl);
            log.debug("Vérification du consentement pour le domaine: {}", domain);

            SitePermission permission = sitePermissionService.getPermissionForDomain(domain);
            // getActiveConfig may itself save a 60-minute default if no active configuration is
            // found, so this read can write a row.
            ConsentConfig config = getActiveConfig();

            // No permission means the domain has never been decided. The suggested duration is
            // then the global default.
            if (permission == null) {
                // Nouveau site - consentement requis
                log.info("Nouveau site détecté: {} - consentement requis", domain);
                return ConsentDecision.requireConsent(domain, config.getDefaultConsentDurationMinutes());
            }

            // A BLOCKED site is denied outright and is never asked again. Only a new grant through
            // recordConsentDecision lifts the block.
            return switch (permission.getPermissionType()) {
                case BLOCKED -> {
                    log.info("Site bloqué: {} - accès refusé", domain);
                    yield ConsentDecision.denied(domain, "Site bloqué par l'utilisateur");
                }
                case APPROVED -> {
                    // Validity is judged against the current global default. Changing the default
                    // can therefore expire or revive existing approvals.
                    if (permission.isConsentValid(config.getDefaultConsentDurationMinutes())) {
                        log.debug("Site approuvé avec consentement valide: {}", domain);
                        yield ConsentDecision.approved(domain);
                    } else {
                        log.info("Site approuvé mais consentement expiré: {} - renouvellement requis", domain);
                        yield ConsentDecision.requireConsent(domain,
                                permission.getEffectiveDurationMinutes(config.getDefaultConsentDurationMinutes()));
                    }
                }
                // All other permission types follow the same expiry rule as APPROVED. They differ
                // only in the log messages.
                default -> {
                    if (permission.isConsentValid(config.getDefaultConsentDurationMinutes())) {
                        log.debug("Consentement encore valide pour: {}", domain);
                        yield ConsentDecision.approved(domain);
                    } else {
                        log.info("Consentement requis pour: {}", domain);
                        yield ConsentDecision.requireConsent(domain,
                                permission.getEffectiveDurationMinutes(config.getDefaultConsentDurationMinutes()));
                    }
                }
            };

        } catch (Exception e) {
            // Any failure falls back to asking for consent, never to approval. The domain is
            // reported as "unknown". If the configuration lookup below also fails, that exception
            // reaches the caller.
            log.error("Erreur lors de la vérification du consentement pour: {}", sourceUrl, e);
            // En cas d'erreur, on demande le consentement par sécurité
            return ConsentDecision.requireConsent("unknown", getActiveConfig().getDefaultConsentDurationMinutes());
        }
    }

    /**
     * Enregistre une décision de consentement
     *
     * @param domain Le domaine concerné
     * @param granted true si le consentement est accordé
     * @param durationMinutes Durée personnalisée (null = défaut)
     */
    @Transactional
    public void recordConsentDecision(String domain, boolean granted, Integer durationMinutes) {
        log.info("Enregistrement de la décision de consentement pour {} : {} (durée: {} min)",
                domain, granted ? "accordé" : "refusé", durationMinutes);

        // A refusal blocks the site, and checkConsentRequired then denies it outright. A null
        // duration is passed through unchanged to grantPermission.
        if (granted) {
            sitePermissionService.grantPermission(domain, durationMinutes);
        } else {
            sitePermissionService.blockSite(domain);
        }
    }

    /**
     * Enregistre une signature dans l'historique
     *
     * @param sourceUrl URL source de la requête
     * @param documentNames Noms des documents signés
     * @param assuranceLevel Niveau d'assurance utilisé
     * @param signType Type de signature
     * @param sessionId ID de session de signature
     * @param certificateAlias Alias du certificat utilisé
     * @param userIp IP de l'utilisateur
     * @param consentGiven Si le consentement a été donné
     */
    @Transactional
    public void recordSignature(String sourceUrl, String documentNames,
                                AssuranceLevel assuranceLevel, SignType signType,
                                String sessionId, String certificateAlias,
                                String userIp, boolean consentGiven) {
        // Every exception is logged and swallowed, so a failure to write history never fails the
        // signing flow.
        try {
            String domain = extractDomain(sourceUrl);

            SignatureHistory record = new SignatureHistory(domain, documentNames,
                    assuranceLevel, signType, sessionId,
                    certificateAlias, userIp, consentGiven);

            // Every record from this path is stored as "PDF", whatever the documents are.
            record.setDocumentType("PDF"); // Par défaut PDF

            historyService.saveSignatureRecord(record);
            log.info("Signature enregistrée dans l'historique pour le domaine: {}", domain);

        } catch (Exception e) {
            log.error("Erreur lors de l'enregistrement de la signature pour: {}", sourceUrl, e);
            // Ne pas relancer l'exception pour ne pas affecter le processus principal
        }
    }

    /**
     * Met à jour la configuration par défaut
     *
     * @param defaultDurationMinutes Nouvelle durée par défaut
     */
    @Transactional
    public void updateDefaultConfig(Integer defaultDurationMinutes) {
        // The new value applies to new-site suggestions and to validity checks of existing
        // permissions alike.
        ConsentConfig config = getActiveConfig();
        config.setDefaultConsentDurationMinutes(defaultDurationMinutes);
        consentConfigRepository.save(config);

        log.info("Configuration par défaut mise à jour: {} minutes", defaultDurationMinutes);
    }

    /**
     * Récupère la configuration active
     */
    public ConsentConfig getActiveConfig() {
        // The default created here matches the one in initializeDefaultConfig (60 minutes).
        return consentConfigRepository.findActiveConfig()
                .orElseGet(() -> {
                    // Si aucune config n'existe, en créer une par défaut
                    log.warn("Aucune configuration trouvée, création d'une configuration par défaut");
                    ConsentConfig defaultConfig = new ConsentConfig();
                    defaultConfig.setDefaultConsentDurationMinutes(60);
                    return consentConfigRepository.save(defaultConfig);
                });
    }

    /**
     * Classe pour encapsuler une décision de consentement
     */
    @Getter
    public static class ConsentDecision {
        /**
         * Exactly one outcome per instance. Approved means approved=true. Denied leaves both flags
         * false. Consent required means consentRequired=true, and only that case carries a
         * duration.
         */
        private final boolean approved;
        private final boolean consentRequired;
        private final String domain;
        private final String reason;
        private final Integer suggestedDurationMinutes;

        private ConsentDecision(boolean approved, boolean consentRequired,
                                String domain, String reason, Integer suggestedDurationMinutes) {
            this.approved = approved;
            this.consentRequired = consentRequired;
            this.domain = domain;
            this.reason = reason;
            this.suggestedDurationMinutes = suggestedDurationMinutes;
        }

        public static ConsentDecision approved(String domain) {
            return new ConsentDecision(true, false, domain, "Site approuvé", null);
        }

        public static ConsentDecision denied(String domain, String reason) {
            return new ConsentDecision(false, false, domain, reason, null);
        }

        public static ConsentDecision requireConsent(String domain, Integer suggestedDuration) {
            return new ConsentDecision(false, true, domain, "Consentement requis", suggestedDuration);
        }

        @Override
        public String toString() {
            // suggestedDurationMinutes is left out of this text.
            return String.format("ConsentDecision{approved=%s, consentRequired=%s, domain='%s', reason='%s'}",
                    approved, consentRequired, domain, reason);
        }
    }

    /**
     * Extrait le domaine d'une URL de manière robuste
     */
    private String extractDomain(String urlString) {
        // Null or blank input maps to "localhost", so callers always receive a non-empty domain.
        if (urlString == null || urlString.trim().isEmpty()) {
            log.warn("URL source vide ou null - utilisation de 'localhost'");
            return "localhost";
        }

        try {
            String cleanUrl = urlString.trim();

            // S'assurer qu'il y a un protocole
            if (!cleanUrl.startsWith("http://") && !cleanUrl.startsWith("https://")) {
                cleanUrl = "https://" + cleanUrl;
            }

            URL url = new URL(cleanUrl);
            String host = url.getHost();

            if (host == null || host.trim().isEmpty()) {
                log.warn("Host extrait null ou vide de l'URL: {}", urlString);
                return "localhost";
            }

            // Nettoyer le host (enlever www. optionnel)
            if (host.startsWith("www.")) {
                host = host.substring(4);
            }

            host = host.toLowerCase().trim();

            if (host.isEmpty()) {
                return "localhost";
            }

            log.debug("Domaine extrait: {} depuis URL: {}", host, urlString);
            return host;

        } catch (MalformedURLException e) {
            log.warn("URL malformée: {}, nettoyage manuel", urlString, e);

            // Nettoyage manuel en cas d'URL malformée
            String cleaned = urlString
                    .replaceAll("^https?://", "")
                    .replaceAll("^www\\.", "")
                    .replaceAll("/.*$", "")
                    .toLowerCase()
                    .trim();

            if (cleaned.isEmpty()) {
                return "localhost";
            }

            return cleaned;
        }
    }

}
