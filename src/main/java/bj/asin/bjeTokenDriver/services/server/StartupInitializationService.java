package bj.asin.bjeTokenDriver.services.server;

import java.io.File;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * Service d'initialisation au démarrage de l'application.
 * Effectue automatiquement les vérifications et provisioning nécessaires.
 * <p>
 * Note: La détection du provisioning se base sur la présence du certificat dans l'OS Keychain.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class StartupInitializationService {

    private final MachineIDService machineIDService;
    private final ProvisioningClient provisioningClient;
    private final EventSyncService eventSyncService;

    @Value("${etoken.server.ssl.keystore}")
    private String keystorePath;

    /**
     * Initialise le client au démarrage de l'application, après la migration des données et
     * l'authentification JWT du device (ordres 1 et 2), dont la synchronisation a besoin.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady() {
        log.info("=== Initialisation du Client eToken ===");

        // 1. Afficher le MachineID
        String machineId = machineIDService.getMachineID();
        log.info("MachineID: {}", machineId);

        // 2. Vérifier si le client est provisionné (certificat dans OS Keychain)
        boolean isProvisioned = provisioningClient.isProvisioned();

        // Without a certificate, provisioning is tried once. If it fails, the method returns
        // before step 3, so events are never synced by this run unless the client is provisioned.
        if (!isProvisioned) {
            log.warn("Client non provisionné (certificat non trouvé dans OS Keychain)");

            // Vérifier si un ancien keystore existe encore (à migrer vers OS Keychain)
            File keystoreFile = new File(resolveHomePath(keystorePath));
            // The old PKCS12 file is only reported here. It is not read, moved or deleted by this
            // method.
            if (keystoreFile.exists()) {
                log.info("Ancien keystore PKCS12 détecté: {}", keystoreFile.getAbsolutePath());
                log.info("La migration vers OS Keychain sera effectuée au prochain provisioning");
            }

            // Effectuer le provisioning automatiquement
            log.info("Démarrage du provisioning automatique...");
            try {
                provisioningClient.provision();
                log.info("Provisioning terminé avec succès!");
            } catch (Exception e) {
                log.error("Échec du provisioning automatique", e);
                log.warn("Le client ne pourra pas synchroniser les événements tant qu'il n'est pas provisionné");
                return;
            }
        } else {
            log.info("Client déjà provisionné (certificat trouvé dans OS Keychain)");
        }

        // 3. Vérifier les événements en attente et synchroniser si nécessaire
        try {
            long pendingCount = eventSyncService.getPendingSyncCount();
            if (pendingCount > 0) {
                log.info("{} événements en attente de synchronisation", pendingCount);
                log.info("Démarrage de la synchronisation initiale...");

                int synced = eventSyncService.forceSynchronization();
                log.info("Synchronisation initiale terminée: {} événements synchronisés", synced);
            } else {
                log.info("Aucun événement en attente");
            }
        } catch (Exception e) {
            log.warn("Échec de la synchronisation initiale: {}", e.getMessage());
        }

        log.info("=== Initialisation terminée ===");
    }

    /**
     * Résout le placeholder ${user.home} dans le chemin de fichier.
     *
     * @param path     Chemin avec placeholders possibles
     * @return Chemin résolu
     */
    private String resolveHomePath(String path) {
        // Every occurrence of the literal "${user.home}" token is replaced and other placeholders
        // are left as they are. For example, "${user.home}/ks.p12" with home "/home/u" gives
        // "/home/u/ks.p12". A null path throws NullPointerException here.
        if (path.contains("${user.home}")) {
            return path.replace("${user.home}", System.getProperty("user.home"));
        }
        return path;
    }
}
