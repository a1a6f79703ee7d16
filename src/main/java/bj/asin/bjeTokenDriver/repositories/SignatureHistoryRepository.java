package bj.asin.bjeTokenDriver.repositories;

import bj.asin.bjeTokenDriver.entities.consent.SignatureHistory;
import bj.asin.bjeTokenDriver.entities.enums.SynchronizationStatus;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.payload.enums.SignType;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * findByDateRange uses BETWEEN, so both bounds are included. countSince includes rows dated
 * exactly at since, and deleteBySignatureDateBefore keeps such rows. searchByDocumentName matches
 * substrings case-insensitively and treats % and _ in the term as wildcards. It never matches a
 * null documentNames. The grouped counts return pairs of a value and a Long count, with null
 * values grouped together.
 */
@Repository
public interface SignatureHistoryRepository extends JpaRepository<SignatureHistory, Long> {

    /**
     * Trouve les signatures par site source
     */
    Page<SignatureHistory> findBySourceSiteOrderBySignatureDateDesc(String sourceSite, Pageable pageable);

    /**
     * Trouve les signatures par niveau d'assurance eIDAS
     */
    List<SignatureHistory> findByAssuranceLevelOrderBySignatureDateDesc(AssuranceLevel assuranceLevel);

    /**
     * Trouve les signatures par type
     */
    List<SignatureHistory> findBySignTypeOrderBySignatureDateDesc(SignType signType);

    /**
     * Trouve les signatures par alias du certificat
     */
    List<SignatureHistory> findByCertificateAliasOrderBySignatureDateDesc(String certificateAlias);

    /**
     * Trouve les signatures dans une période
     */
    @Query("SELECT s FROM SignatureHistory s WHERE s.signatureDate BETWEEN :startDate AND :endDate ORDER BY s.signatureDate DESC")
    List<SignatureHistory> findByDateRange(
        @Param("startDate") LocalDateTime startDate,
        @Param("endDate") LocalDateTime endDate
    );

    /**
     * Compte le nombre de signatures par site source
     */
    @Query("SELECT s.sourceSite, COUNT(s) FROM SignatureHistory s GROUP BY s.sourceSite ORDER BY COUNT(s) DESC")
    List<Object[]> countBySourceSite();

    /**
     * Compte le nombre de signatures par niveau d'assurance eIDAS
     */
    @Query("SELECT s.assuranceLevel, COUNT(s) FROM SignatureHistory s GROUP BY s.assuranceLevel")
    List<Object[]> countByAssuranceLevel();

    /**
     * Compte les signatures depuis une date donnée
     */
    @Query("SELECT COUNT(s) FROM SignatureHistory s WHERE s.signatureDate >= :since")
    Long countSince(@Param("since") LocalDateTime since);

    /**
     * Récupère les signatures récentes
     */
    List<SignatureHistory> findTop10ByOrderBySignatureDateDesc();

    /**
     * Trouve les signatures qui ont utilisé certains noms de documents (recherche)
     */
    @Query("SELECT s FROM SignatureHistory s WHERE LOWER(s.documentNames) LIKE LOWER(CONCAT('%', :search, '%')) ORDER BY s.signatureDate DESC")
    List<SignatureHistory> searchByDocumentName(@Param("search") String searchTerm);

    /**
     * Supprime les anciennes entrées (pour nettoyage)
     */
    void deleteBySignatureDateBefore(LocalDateTime cutoffDate);

    /**
     * Trouve toutes les signatures triées par date descendante (avec pagination)
     */
    Page<SignatureHistory> findAllByOrderBySignatureDateDesc(Pageable pageable);

    /**
     * Trouve les signatures réussies
     */
    List<SignatureHistory> findBySignatureSuccessTrueOrderBySignatureDateDesc();

    /**
     * Trouve les signatures échouées
     */
    List<SignatureHistory> findBySignatureSuccessFalseOrderBySignatureDateDesc();

    /**
     * Trouve les signatures avec consentement donné
     */
    List<SignatureHistory> findByConsentGivenTrueOrderBySignatureDateDesc();

    /**
     * Trouve par statut de synchronisation
     */
    List<SignatureHistory> findBySynchronizationStatusIn(List<SynchronizationStatus> statuses);

    /**
     * Trouve les signatures à synchroniser
     */
    default List<SignatureHistory> findPendingSync() {
        // This follows the same pending rule as the other repositories: only NEW and FAILED rows
        // are returned.
        return findBySynchronizationStatusIn(Arrays.asList(
            SynchronizationStatus.NEW,
            SynchronizationStatus.FAILED
        ));
    }
}
