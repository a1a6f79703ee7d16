package bj.asin.bjeTokenDriver.repositories;

import bj.asin.bjeTokenDriver.entities.consent.ConsentConfig;
import bj.asin.bjeTokenDriver.entities.enums.SynchronizationStatus;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

/**
 * findActiveConfig returns the newest of the configs, however many rows there are.
 * existsConfig is true as soon as any row exists.
 */
@Repository
public interface ConsentConfigRepository extends JpaRepository<ConsentConfig, Long> {

    /**
     * Récupère la configuration active (il n'y a normalement qu'une seule config)
     */
    default Optional<ConsentConfig> findActiveConfig() {
        return findAllNewestFirst().stream().findFirst();
    }

    @Query("SELECT c FROM ConsentConfig c ORDER BY c.updatedAt DESC")
    List<ConsentConfig> findAllNewestFirst();

    /**
     * Vérifie si une config existe
     */
    @Query("SELECT COUNT(c) > 0 FROM ConsentConfig c")
    boolean existsConfig();

    /**
     * Trouve les configs par statut de synchronisation
     */
    List<ConsentConfig> findBySynchronizationStatusIn(List<SynchronizationStatus> statuses);

    /**
     * Trouve les configs à synchroniser
     */
    default List<ConsentConfig> findPendingSync() {
        // Only NEW and FAILED count as pending; rows in any other status are left out of
        // synchronization.
        return findBySynchronizationStatusIn(Arrays.asList(
            SynchronizationStatus.NEW,
            SynchronizationStatus.FAILED
        ));
    }
}
