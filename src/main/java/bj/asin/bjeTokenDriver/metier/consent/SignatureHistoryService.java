package bj.asin.bjeTokenDriver.metier.consent;

import bj.asin.bjeTokenDriver.entities.consent.SignatureHistory;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.payload.enums.SignType;
import bj.asin.bjeTokenDriver.repositories.SignatureHistoryRepository;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service de gestion de l'historique des signatures
 * Fournit des méthodes pour le suivi, l'audit et les statistiques
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class SignatureHistoryService {

    private final SignatureHistoryRepository historyRepository;

    /**
     * Enregistre une nouvelle signature dans l'historique
     *
     * @param record L'enregistrement de signature à sauvegarder
     * @return L'enregistrement sauvegardé avec son ID
     */
    @Transactional
    public SignatureHistory saveSignatureRecord(SignatureHistory record) {
        // A null record is rejected. ConsentService.recordSignature catches this along with any
        // other exception.
        if (record == null) {
            throw new IllegalArgumentException("L'enregistrement de signature ne peut pas être null");
        }

        // Validation de base
        if (record.getSourceSite() == null || record.getSourceSite().trim().isEmpty()) {
            record.setSourceSite("unknown");
        }

        if (record.getDocumentNames() == null || record.getDocumentNames().trim().isEmpty()) {
            record.setDocumentNames("Document sans nom");
        }

        // Sauvegarde
        SignatureHistory saved = historyRepository.save(record);

        // The success flag is unboxed for this message, so it must already be set on the record
        // before saving.
        log.info("Signature enregistrée: {} depuis {} - {}",
                saved.getDocumentNames(),
                saved.getSourceSite(),
                saved.getSignatureSuccess() ? "Succès" : "Échec");

        return saved;
    }

    /**
     * Récupère l'historique avec pagination
     *
     * @param page Numéro de page (0-based)
     * @param size Taille de page
     * @return Page d'historique triée par date décroissante
     */
    public Page<SignatureHistory> getHistoryWithPagination(int page, int size) {
        // The page number is 0-based. PageRequest.of rejects a negative page or a size below 1.
        Pageable pageable = PageRequest.of(page, size, Sort.by("signatureDate").descending());
        return historyRepository.findAllByOrderBySignatureDateDesc(pageable);
    }

    /**
     * Récupère les signatures récentes
     *
     * @param limit Nombre maximum de résultats
     * @return Liste des signatures récentes
     */
    public List<SignatureHistory> getRecentSignatures(int limit) {
        // A limit below 1 makes PageRequest.of throw IllegalArgumentException.
        Pageable limitPage = PageRequest.of(0, limit);
        return historyRepository.findAllByOrderBySignatureDateDesc(limitPage).getContent();
    }

    /**
     * Récupère l'historique pour un site spécifique
     *
     * @param siteDomain Domaine du site
     * @param page Numéro de page
     * @param size Taille de page
     * @return Page d'historique pour le site
     */
    public Page<SignatureHistory> getHistoryForSite(String siteDomain, int page, int size) {
        Pageable pageable = PageRequest.of(page, size);
        return historyRepository.findBySourceSiteOrderBySignatureDateDesc(siteDomain, pageable);
    }

    /**
     * Recherche dans l'historique par nom de document
     *
     * @param searchTerm Terme de recherche
     * @return Liste des signatures correspondantes
     */
    public List<SignatureHistory> searchByDocumentName(String searchTerm) {
        if (searchTerm == null || searchTerm.trim().isEmpty()) {
            // A blank search term returns the 50 most recent signatures, not an empty list.
            return getRecentSignatures(50);
        }

        return historyRepository.searchByDocumentName(searchTerm.trim());
    }

    /**
     * Récupère l'historique dans une plage de dates
     *
     * @param startDate Date de début
     * @param endDate Date de fin
     * @return Liste des signatures dans la plage
     */
    public List<SignatureHistory> getHistoryByDateRange(LocalDateTime startDate, LocalDateTime endDate) {
        // Each missing bound is replaced independently. Start defaults to one month before now and
        // end defaults to now. The order of the two bounds is not checked.
        if (startDate == null) {
            startDate = LocalDateTime.now().minusMonths(1); // Par défaut: dernier mois
        }
        if (endDate == null) {
            endDate = LocalDateTime.now();
        }

        return historyRepository.findByDateRange(startDate, endDate);
    }

    /**
     * Récupère l'historique par niveau d'assurance
     *
     * @param level Niveau d'assurance
     * @return Liste des signatures pour ce niveau
     */
    public List<SignatureHistory> getHistoryByAssuranceLevel(AssuranceLevel level) {
        return historyRepository.findByAssuranceLevelOrderBySignatureDateDesc(level);
    }

    /**
     * Récupère l'historique par type de signature
     *
     * @param signType Type de signature
     * @return Liste des signatures de ce type
     */
    public List<SignatureHistory> getHistoryBySignType(SignType signType) {
        return historyRepository.findBySignTypeOrderBySignatureDateDesc(signType);
    }

    /**
     * Récupère les signatures réussies
     *
     * @return Liste des signatures réussies
     */
    public List<SignatureHistory> getSuccessfulSignatures() {
        return historyRepository.findBySignatureSuccessTrueOrderBySignatureDateDesc();
    }

    /**
     * Récupère les signatures échouées
     *
     * @return Liste des signatures échouées
     */
    public List<SignatureHistory> getFailedSignatures() {
        return historyRepository.findBySignatureSuccessFalseOrderBySignatureDateDesc();
    }

    /**
     * Obtient les statistiques générales de l'historique
     *
     * @return Objet contenant les statistiques
     */
    public HistoryStatistics getStatistics() {
        HistoryStatistics stats = new HistoryStatistics();

        // Statistiques de base
        stats.totalSignatures = historyRepository.count();
        // Failed is derived as total minus successful, so rows whose success flag is not true
        // count as failures.
        stats.successfulSignatures = historyRepository.findBySignatureSuccessTrueOrderBySignatureDateDesc().size();
        stats.failedSignatures = stats.totalSignatures - stats.successfulSignatures;

        // Statistiques sur 24h
        LocalDateTime yesterday = LocalDateTime.now().minusDays(1);
        stats.signaturesLast24h = historyRepository.countSince(yesterday);

        // Top sites
        List<Object[]> siteCounts = historyRepository.countBySourceSite();
        // Only the first 10 rows, in the order the query returns them, are kept. toMap builds a
        // HashMap, so that order is lost, and a repeated key throws IllegalStateException.
        stats.topSites = siteCounts.stream()
                .limit(10)
                .collect(Collectors.toMap(
                        row -> (String) row[0],
                        row -> ((Long) row[1]).intValue()
                ));

        // Répartition par niveau d'assurance
        List<Object[]> assuranceCounts = historyRepository.countByAssuranceLevel();
        stats.assuranceLevelCounts = assuranceCounts.stream()
                .collect(Collectors.toMap(
                        row -> (AssuranceLevel) row[0],
                        row -> ((Long) row[1]).intValue()
                ));

        return stats;
    }

    /**
     * Exporte l'historique en format CSV
     *
     * @param startDate Date de début
     * @param endDate Date de fin
     * @return Contenu CSV sous forme de String
     */
    public String exportToCsv(LocalDateTime startDate, LocalDateTime endDate) {
        List<SignatureHistory> records = getHistoryByDateRange(startDate, endDate);

        StringBuilder csv = new StringBuilder();
        // The header has 10 columns, and each row below must append exactly 10 fields in the same
        // order.
        csv.append("Date,Site Source,Documents,Niveau Assurance,Type Signature,")
                .append("Certificat,IP Utilisateur,Consentement,Succès,Erreur\n");

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        // signatureDate is formatted without a null check, so every exported record must have one.
        for (SignatureHistory record : records) {
            // Text fields are wrapped in quotes and escaped, so commas and line breaks inside them
            // stay within one cell. Enum names and booleans are not escaped, and the booleans are
            // written unquoted with null shown as false.
            csv.append('"').append(record.getSignatureDate().format(formatter)).append("\",")
                    .append('"').append(escapeCSV(record.getSourceSite())).append("\",")
                    .append('"').append(escapeCSV(record.getDocumentNames())).append("\",")
                    .append('"').append(record.getAssuranceLevel() != null ? record.getAssuranceLevel().name() : "").append("\",")
                    .append('"').append(record.getSignType() != null ? record.getSignType().name() : "").append("\",")
                    .append('"').append(escapeCSV(record.getCertificateAlias())).append("\",")
                    .append('"').append(escapeCSV(record.getUserIp())).append("\",")
                    .append(record.getConsentGiven() != null ? record.getConsentGiven() : false).append(",")
                    .append(record.getSignatureSuccess() != null ? record.getSignatureSuccess() : false).append(",")
                    .append('"').append(escapeCSV(record.getErrorMessage())).append("\"\n");
        }

        return csv.toString();
    }

    /**
     * Nettoie l'historique ancien
     *
     * @param daysToKeep Nombre de jours à conserver
     * @return Nombre d'enregistrements supprimés
     */
    @Transactional
    public int cleanOldHistory(int daysToKeep) {
        // At least one day must be kept. The cutoff is exactly daysToKeep days before now, to the
        // second.
        if (daysToKeep <= 0) {
            throw new IllegalArgumentException("La durée de conservation doit être positive");
        }

        LocalDateTime cutoffDate = LocalDateTime.now().minusDays(daysToKeep);

        // Compter avant suppression
        long countBefore = historyRepository.count();

        // Supprimer les anciens enregistrements
        historyRepository.deleteBySignatureDateBefore(cutoffDate);

        // Compter après suppression
        long countAfter = historyRepository.count();

        // The deleted count is the difference between the two totals. Rows added or removed by
        // others in between change the figure.
        int deletedCount = (int) (countBefore - countAfter);
        log.info("Nettoyage de l'historique: {} enregistrements supprimés (plus anciens que {} jours)",
                deletedCount, daysToKeep);

        return deletedCount;
    }

    /**
     * Marque une signature comme échouée avec un message d'erreur
     *
     * @param signatureId ID de la signature
     * @param errorMessage Message d'erreur
     */
    @Transactional
    public void markSignatureAsFailed(Long signatureId, String errorMessage) {
        // An unknown id is ignored without error or log.
        Optional<SignatureHistory> recordOpt = historyRepository.findById(signatureId);

        if (recordOpt.isPresent()) {
            SignatureHistory record = recordOpt.get();
            record.markAsFailed(errorMessage);
            historyRepository.save(record);

            log.info("Signature {} marquée comme échouée: {}", signatureId, errorMessage);
        }
    }

    /**
     * Obtient un résumé de l'activité
     *
     * @return Résumé textuel de l'activité
     */
    public String getActivitySummary() {
        HistoryStatistics stats = getStatistics();
        StringBuilder summary = new StringBuilder();

        summary.append("=== Résumé de l'activité ===\n");
        summary.append(String.format("Total signatures: %d\n", stats.totalSignatures));
        // A zero total prints 0.0% instead of dividing by zero. For example, 3 successes out of 4
        // prints "75.0%".
        summary.append(String.format("Succès: %d (%.1f%%)\n",
                stats.successfulSignatures,
                stats.totalSignatures > 0 ? (stats.successfulSignatures * 100.0 / stats.totalSignatures) : 0));
        summary.append(String.format("Échecs: %d\n", stats.failedSignatures));
        summary.append(String.format("Dernières 24h: %d\n", stats.signaturesLast24h));

        if (!stats.topSites.isEmpty()) {
            summary.append("\nTop 5 sites:\n");
            stats.topSites.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .limit(5)
                    .forEach(entry -> summary.append(String.format("  %s: %d\n", entry.getKey(), entry.getValue())));
        }

        return summary.toString();
    }

    /**
     * Échappe les caractères spéciaux pour CSV
     */
    private String escapeCSV(String value) {
        // Null becomes an empty cell. Embedded quotes are doubled, so a"b becomes a""b inside the
        // surrounding quotes.
        if (value == null) return "";
        return value.replace("\"", "\"\""); // Double les guillemets
    }

    /**
     * Classe pour encapsuler les statistiques
     */
    public static class HistoryStatistics {
        public long totalSignatures = 0;
        public long successfulSignatures = 0;
        public long failedSignatures = 0;
        public long signaturesLast24h = 0;
        public Map<String, Integer> topSites;
        public Map<AssuranceLevel, Integer> assuranceLevelCounts;

        @Override
        public String toString() {
            return String.format("HistoryStatistics{total=%d, success=%d, failed=%d, last24h=%d}",
                    totalSignatures, successfulSignatures, failedSignatures, signaturesLast24h);
        }
    }
}
