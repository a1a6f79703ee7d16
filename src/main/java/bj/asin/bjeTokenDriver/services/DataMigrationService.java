package bj.asin.bjeTokenDriver.services;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service responsable de la migration automatique des données existantes
 * Ajoute les colonnes synchronization_status si nécessaires et migre les données
 */
@Service
public class DataMigrationService {

    
    /**
     * Every table in this class is handled the same way: its synchronization_status column is
     * added if missing, then rows with a NULL status are set to 'NEW'.
     */
    private static final Logger log = LoggerFactory.getLogger(DataMigrationService.class);
    
    private final JdbcTemplate jdbcTemplate;

    /**
     * Migre les données existantes au démarrage de l'application
     */
    @EventListener(ApplicationReadyEvent.class)
    @Order(1)
    @Transactional
    public void migrateExistingData() {
        log.info("Vérification et migration des données existantes...");
        
        // Columns are added before the UPDATEs so that those statements find them. A failed column
        // addition is only logged, so the updates below still run.
        addSynchronizationColumnsIfNeeded();
        
        // One try covers all four updates. If one throws, the later tables are not updated on this
        // start. The error is caught here and never leaves the method.
        try {
            // Migration pour consent_config
            int consentConfigUpdated = jdbcTemplate.update(
                "UPDATE consent_config SET synchronization_status = 'NEW' WHERE synchronization_status IS NULL"
            );
            // Only nonzero counts are logged, so a database that is already migrated produces no
            // per-table lines.
            if (consentConfigUpdated > 0) {
                log.info("✅ {} lignes migrées dans consent_config", consentConfigUpdated);
            }
            
            // Migration pour signature_history
            int signatureHistoryUpdated = jdbcTemplate.update(
                "UPDATE signature_history SET synchronization_status = 'NEW' WHERE synchronization_status IS NULL"
            );
            if (signatureHistoryUpdated > 0) {
                log.info("✅ {} lignes migrées dans signature_history", signatureHistoryUpdated);
            }
            
            // Migration pour site_permissions
            int sitePermissionsUpdated = jdbcTemplate.update(
                "UPDATE site_permissions SET synchronization_status = 'NEW' WHERE synchronization_status IS NULL"
            );
            if (sitePermissionsUpdated > 0) {
                log.info("✅ {} lignes migrées dans site_permissions", sitePermissionsUpdated);
            }
            
            // Migration pour bjetoken_sign_log
            int signLogUpdated = jdbcTemplate.update(
                "UPDATE bjetoken_sign_log SET synchronization_status = 'NEW' WHERE synchronization_status IS NULL"
            );
            if (signLogUpdated > 0) {
                log.info("✅ {} lignes migrées dans bjetoken_sign_log", signLogUpdated);
            }
            
            // This is the sum of affected rows, e.g. 3 + 0 + 5 + 0 = 8 gives one summary line of
            // 8.
            int totalUpdated = consentConfigUpdated + signatureHistoryUpdated + 
                             sitePermissionsUpdated + signLogUpdated;
            
            if (totalUpdated > 0) {
                log.info("Migration terminée: {} lignes mises à jour au total", totalUpdated);
            } else {
                log.debug("Aucune donnée à migrer (toutes les colonnes synchronization_status sont déjà définies)");
            }
            
        } catch (Exception e) {
            // Les tables ou colonnes peuvent ne pas exister encore (lors de la première exécution)
            log.error("Erreur lors de la migration des données: {}", e.getMessage());
        }
    }
    
    /**
     * Ajoute les colonnes synchronization_status et les valeurs par défaut si elles n'existent
     *  Cette méthode s'exécute avant les migrations UPDATE
     */
    private void addSynchronizationColumnsIfNeeded() {
        // Each call is independent: a failure on one table is logged and the next table is still
        // tried. DEFAULT 'NEW' also covers rows inserted later without a status.
        addColumnIfNotExists("consent_config", "synchronization_status", "VARCHAR(20) DEFAULT 'NEW'");
        addColumnIfNotExists("signature_history", "synchronization_status", "VARCHAR(20) DEFAULT 'NEW'");
        addColumnIfNotExists("site_permissions", "synchronization_status", "VARCHAR(20) DEFAULT 'NEW'");
        addColumnIfNotExists("bjetoken_sign_log", "synchronization_status", "VARCHAR(20) DEFAULT 'NEW'");
    }
    
    /**
     * Vérifie si une colonne existe dans une table et l'ajoute si nécessaire
     *
     * @param tableName      nom de la table
     * @param columnName     nom de la colonne
     * @param columnDefinition définition de la colonne (type et contraintes)
     */
    private void addColumnIfNotExists(String tableName, String columnName, String columnDefinition) {
        // Any failure, including a table that does not exist, is logged as a warning and
        // swallowed.
        try {
            // Vérifier si la colonne existe
            String checkSql = String.format(
                "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS " +
                "WHERE TABLE_NAME = '%s' AND COLUMN_NAME = '%s'",
                tableName.toUpperCase(), columnName.toUpperCase()
            );
            
            // Names are uppercased before the lookup, so the check matches only where
            // INFORMATION_SCHEMA stores unquoted identifiers in upper case.
            Integer count = jdbcTemplate.queryForObject(checkSql, Integer.class);
            
            // A null count is treated the same as 0, meaning the column is absent.
            if (count == null || count == 0) {
                // Colonne n'existe pas, l'ajouter
                String alterSql = String.format(
                    "ALTER TABLE %s ADD COLUMN %s %s",
                    tableName, columnName, columnDefinition
                );
                jdbcTemplate.execute(alterSql);
                log.info("✅ Colonne '{}' ajoutée à la table '{}'", columnName, tableName);
            } else {
                // An existing column is left untouched. Its type and default are not compared with
                // columnDefinition.
                log.debug("Colonne '{}' existe déjà dans la table '{}'", columnName, tableName);
            }
            
        } catch (Exception e) {
            log.warn("Impossible d'ajouter la colonne '{}' à la table '{}': {}", 
                columnName, tableName, e.getMessage());
        }
    }

    public DataMigrationService(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
