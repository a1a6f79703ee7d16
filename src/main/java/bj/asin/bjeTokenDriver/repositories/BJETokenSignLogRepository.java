package bj.asin.bjeTokenDriver.repositories;

import bj.asin.bjeTokenDriver.entities.BJETokenSignLog;
import bj.asin.bjeTokenDriver.entities.enums.SynchronizationStatus;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/**
 * findPendingSync compares against the literals 'NEW' and 'FAILED', so these must keep matching
 * the SynchronizationStatus constant names. The pageable caps the batch size, and rows come oldest
 * first.
 */
public interface BJETokenSignLogRepository extends JpaRepository<BJETokenSignLog, Long> {

    /**
     * Trouve par statut de synchronisation avec pagination
     */
    Page<BJETokenSignLog> findAllBySynchronizationStatus(
        SynchronizationStatus status, Pageable pageable);

    /**
     * Trouve par statut de synchronisation
     */
    List<BJETokenSignLog> findBySynchronizationStatus(SynchronizationStatus status);

    /**
     * Trouve les logs dont le statut fait partie de la liste donnée
     */
    List<BJETokenSignLog> findBySynchronizationStatusIn(List<SynchronizationStatus> statuses);

    /**
     * Trouve les logs à synchroniser (NEW ou FAILED, du plus ancien au plus récent, paginés)
     */
    @Query("SELECT s FROM BJETokenSignLog s WHERE s.synchronizationStatus IN ('NEW', 'FAILED') ORDER BY s.createdAt ASC")
    List<BJETokenSignLog> findPendingSync(Pageable pageable);

    /**
     * Compte les logs par statut
     */
    long countBySynchronizationStatus(SynchronizationStatus status);
}
