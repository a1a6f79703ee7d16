package bj.asin.bjeTokenDriver.metier.consent;

import bj.asin.bjeTokenDriver.entities.consent.SitePermission;
import bj.asin.bjeTokenDriver.repositories.SitePermissionRepository;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service métier pour la gestion des permissions sites web
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class SitePermissionService {

    /**
     * Single data source for every method here; lookups, existence checks and deletes use the
     * normalized domain string as the key.
     */
    private final SitePermissionRepository sitePermissionRepository;

    /**
     * Récupère la permission pour un domaine donné
     */
    public SitePermission getPermissionForDomain(String domain) {
        // A null or blank domain returns null without querying, while the write methods map the
        // same input to the key "unknown".
        if (domain == null || domain.trim().isEmpty()) {
            return null;
        }
        
        String normalizedDomain = normalizeDomain(domain);
        return sitePermissionRepository.findByDomain(normalizedDomain).orElse(null);
    }

    /**
     * Accorde une permission à un site avec une durée spécifique
     */
    @Transactional
    public SitePermission grantPermission(String domain, Integer durationMinutes) {
        String normalizedDomain = normalizeDomain(domain);
        
        // Reusing the stored row keeps one record per domain; granting to an already blocked site
        // simply flips its type to APPROVED.
        SitePermission permission = sitePermissionRepository.findByDomain(normalizedDomain)
                .orElse(new SitePermission());
        
        permission.setDomain(normalizedDomain);
        permission.setPermissionType(SitePermission.PermissionType.APPROVED);
        // The duration is stored as given, including null, and is later read by
        // cleanExpiredPermissions to decide whether the approval can expire.
        permission.setConsentDurationMinutes(durationMinutes);
        permission.updateLastConsentGiven();
        
        SitePermission saved = sitePermissionRepository.save(permission);
        log.info("Permission accordée pour {} avec durée de {} minutes", normalizedDomain, durationMinutes);
        
        return saved;
    }

    /**
     * Bloque définitivement un site
     */
    @Transactional
    public SitePermission blockSite(String domain) {
        String normalizedDomain = normalizeDomain(domain);
        
        SitePermission permission = sitePermissionRepository.findByDomain(normalizedDomain)
                .orElse(new SitePermission());
        
        permission.setDomain(normalizedDomain);
        // Blocking also clears the duration and the consent time, so a later grant or consent
        // setting starts with no leftover consent.
        permission.setPermissionType(SitePermission.PermissionType.BLOCKED);
        permission.setConsentDurationMinutes(null);
        permission.setLastConsentGiven(null);
        
        SitePermission saved = sitePermissionRepository.save(permission);
        log.info("Site bloqué: {}", normalizedDomain);
        
        return saved;
    }

    /**
     * Configure un site pour demander le consentement à chaque fois
     */
    @Transactional
    public SitePermission setConsentRequired(String domain, Integer durationMinutes) {
        String normalizedDomain = normalizeDomain(domain);
        
        SitePermission permission = sitePermissionRepository.findByDomain(normalizedDomain)
                .orElse(new SitePermission());
        
        permission.setDomain(normalizedDomain);
        permission.setPermissionType(SitePermission.PermissionType.ASK_CONSENT);
        // The duration is kept so the site can be granted again later with the same window, while
        // the cleared timestamp below forces a fresh prompt.
        permission.setConsentDurationMinutes(durationMinutes);
        permission.setLastConsentGiven(null); // Force nouveau consentement
        
        SitePermission saved = sitePermissionRepository.save(permission);
        log.info("Consentement configuré pour {} avec durée de {} minutes", normalizedDomain, durationMinutes);
        
        return saved;
    }

    /**
     * Met à jour la date de dernier consentement pour un site
     */
    @Transactional
    public void updateLastConsentGiven(String domain) {
        String normalizedDomain = normalizeDomain(domain);
        
        Optional<SitePermission> permissionOpt = sitePermissionRepository.findByDomain(normalizedDomain);
        // An unknown domain is ignored: no row is created, and nothing is logged.
        if (permissionOpt.isPresent()) {
            SitePermission permission = permissionOpt.get();
            permission.updateLastConsentGiven();
            sitePermissionRepository.save(permission);
            log.debug("Consentement mis à jour pour: {}", normalizedDomain);
        }
    }

    /**
     * Supprime définitivement une permission
     */
    @Transactional
    public void removePermission(String domain) {
        String normalizedDomain = normalizeDomain(domain);
        
        // The existence check makes removing an unknown domain a silent no-op, so the log line
        // appears only when a row was deleted.
        if (sitePermissionRepository.existsByDomain(normalizedDomain)) {
            sitePermissionRepository.deleteByDomain(normalizedDomain);
            log.info("Permission supprimée pour: {}", normalizedDomain);
        }
    }

    /**
     * Récupère tous les sites approuvés
     */
    public List<SitePermission> getApprovedSites() {
        return sitePermissionRepository.findApprovedSites();
    }

    /**
     * Récupère tous les sites bloqués
     */
    public List<SitePermission> getBlockedSites() {
        return sitePermissionRepository.findBlockedSites();
    }

    /**
     * Récupère tous les sites qui demandent un consentement à chaque fois
     */
    public List<SitePermission> getSitesRequiringConsent() {
        return sitePermissionRepository.findSitesRequiringConsent();
    }

    /**
     * Récupère toutes les permissions
     */
    public List<SitePermission> getAllPermissions() {
        // Sorting ignores case, so "alpha.com" comes before "Beta.org" even though uppercase
        // letters sort first in plain string order.
        return sitePermissionRepository.findAll().stream()
                .sorted((a, b) -> a.getDomain().compareToIgnoreCase(b.getDomain()))
                .collect(Collectors.toList());
    }

    /**
     * Recherche les permissions par domaine (recherche partielle)
     */
    public List<SitePermission> searchByDomain(String searchTerm) {
        // A blank term falls back to the full sorted list instead of matching everything through
        // contains("").
        if (searchTerm == null || searchTerm.trim().isEmpty()) {
            return getAllPermissions();
        }
        
        String normalizedSearch = searchTerm.toLowerCase().trim();
        return sitePermissionRepository.findAll().stream()
                .filter(p -> p.getDomain().toLowerCase().contains(normalizedSearch))
                .sorted((a, b) -> a.getDomain().compareToIgnoreCase(b.getDomain()))
                .collect(Collectors.toList());
    }

    /**
     * Statistiques des permissions
     */
    public PermissionStatistics getStatistics() {
        // Each row is expected to be [PermissionType, Long count]; the casts below depend on that
        // shape.
        List<Object[]> counts = sitePermissionRepository.countByPermissionType();
        
        PermissionStatistics stats = new PermissionStatistics();
        for (Object[] count : counts) {
            SitePermission.PermissionType type = (SitePermission.PermissionType) count[0];
            Long total = (Long) count[1];
            
            // A type missing from the query result leaves its counter at the default 0.
            switch (type) {
                case APPROVED:
                    stats.approvedCount = total.intValue();
                    break;
                case BLOCKED:
                    stats.blockedCount = total.intValue();
                    break;
                case ASK_CONSENT:
                    stats.consentRequiredCount = total.intValue();
                    break;
            }
        }
        
        // The total is the sum of the three counters, e.g. 4 approved + 1 blocked + 2 consent
        // gives 7.
        stats.totalCount = stats.approvedCount + stats.blockedCount + stats.consentRequiredCount;
        return stats;
    }

    /**
     * Nettoie les permissions expirées (celles qui ont dépassé leur durée de validité)
     */
    @Transactional
    public int cleanExpiredPermissions(Integer defaultDurationMinutes) {
        // Scans every row in memory and saves each changed record one at a time.
        List<SitePermission> allPermissions = sitePermissionRepository.findAll();
        int cleanedCount = 0;
        
        for (SitePermission permission : allPermissions) {
            // Only approved rows with their own positive duration qualify; rows with a null or
            // zero duration are never reset here, whatever isConsentValid returns for them with
            // the default duration.
            if (permission.getPermissionType() == SitePermission.PermissionType.APPROVED 
                && !permission.isConsentValid(defaultDurationMinutes)
                && permission.getConsentDurationMinutes() != null
                && permission.getConsentDurationMinutes() > 0) {
                
                // Réinitialiser le consentement pour forcer une nouvelle demande
                permission.setLastConsentGiven(null);
                // The duration stays on the row, so the site keeps its window once consent is
                // given again.
                permission.setPermissionType(SitePermission.PermissionType.ASK_CONSENT);
                sitePermissionRepository.save(permission);
                cleanedCount++;
                
                log.debug("Permission expirée nettoyée pour: {}", permission.getDomain());
            }
        }
        
        log.info("Nettoyage terminé: {} permissions expirées réinitialisées", cleanedCount);
        return cleanedCount;
    }

    /**
     * Normalise un nom de domaine (supprime www, http, etc.)
     */
    private String normalizeDomain(String domain) {
        // Every blank domain reaching a write method ends up under the single key "unknown".
        if (domain == null || domain.trim().isEmpty()) {
            return "unknown";
        }
        
        return domain.toLowerCase()
                .replaceAll("^https?://", "")  // Supprime http:// ou https://
                .replaceAll("^www\\.", "")     // Supprime www.
                .replaceAll("/.*$", "")        // Supprime tout après le premier /
                .trim();
    }

    /**
     * Classe pour les statistiques
     */
    public static class PermissionStatistics {
        /**
         * Public counters filled directly by getStatistics; any type absent from the data stays 0.
         */
        public int totalCount = 0;
        public int approvedCount = 0;
        public int blockedCount = 0;
        public int consentRequiredCount = 0;
        
        @Override
        public String toString() {
            return String.format("PermissionStatistics{total=%d, approved=%d, blocked=%d, consentRequired=%d}",
                    totalCount, approvedCount, blockedCount, consentRequiredCount);
        }
    }
}
