package bj.asin.bjeTokenDriver.repositories;

import bj.asin.bjeTokenDriver.entities.consent.SitePermission;
import bj.asin.bjeTokenDriver.entities.enums.SynchronizationStatus;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * The approved, blocked and consent queries compare against literal constant names, so renaming a
 * PermissionType constant breaks them. findByDomain returns an Optional, so each domain is
 * expected to appear once. findByConsentDuration with a null duration matches no row, since an
 * equality test against NULL is never true.
 */
@Repository
public interface SitePermissionRepository extends JpaRepository<SitePermission, Long> {

    /**
     * Trouve les permissions pour un domaine donné
     */
    Optional<SitePermission> findByDomain(String domain);

    /**
     * Trouve les permissions par type
     */
    List<SitePermission> findByPermissionType(SitePermission.PermissionType permissionType);

    /**
     * Trouve tous les sites approuvés
     */
    @Query("SELECT s FROM SitePermission s WHERE s.permissionType = 'APPROVED' ORDER BY s.domain")
    List<SitePermission> findApprovedSites();

    /**
     * Trouve tous les sites bloqués
     */
    @Query("SELECT s FROM SitePermission s WHERE s.permissionType = 'BLOCKED' ORDER BY s.domain")
    List<SitePermission> findBlockedSites();

    /**
     * Trouve tous les sites qui demandent un consentement
     */
    @Query("SELECT s FROM SitePermission s WHERE s.permissionType = 'ASK_CONSENT' ORDER BY s.domain")
    List<SitePermission> findSitesRequiringConsent();

    /**
     * Vérifie si un domaine existe
     */
    boolean existsByDomain(String domain);

    /**
     * Supprime une permission par domaine
     */
    void deleteByDomain(String domain);

    /**
     * Trouve les permissions avec durée de consentement spécifique
     */
    @Query("SELECT s FROM SitePermission s WHERE s.consentDurationMinutes = :duration")
    List<SitePermission> findByConsentDuration(@Param("duration") Integer durationMinutes);

    /**
     * Compte le nombre de sites par type de permission
     */
    @Query("SELECT s.permissionType, COUNT(s) FROM SitePermission s GROUP BY s.permissionType")
    List<Object[]> countByPermissionType();

    /**
     * Trouve par statut de synchronisation
     */
    List<SitePermission> findBySynchronizationStatusIn(List<SynchronizationStatus> statuses);

    /**
     * Trouve les permissions à synchroniser
     */
    default List<SitePermission> findPendingSync() {
        // NEW and FAILED permissions are picked up for synchronization; all other statuses are
        // skipped.
        return findBySynchronizationStatusIn(Arrays.asList(
            SynchronizationStatus.NEW,
            SynchronizationStatus.FAILED
        ));
    }
}
