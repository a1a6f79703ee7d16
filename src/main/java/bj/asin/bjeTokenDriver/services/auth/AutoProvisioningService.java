package bj.asin.bjeTokenDriver.services.auth;

import bj.asin.bjeTokenDriver.dtos.request.LoginRequest;
import bj.asin.bjeTokenDriver.dtos.request.RegistrationRequest;
import bj.asin.bjeTokenDriver.dtos.response.LoginResponse;
import bj.asin.bjeTokenDriver.dtos.response.RegistrationResponse;
import bj.asin.bjeTokenDriver.entities.enums.StorageType;
import bj.asin.bjeTokenDriver.services.server.MachineIDService;

import javax.crypto.AEADBadTagException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * This class runs at startup and either registers the machine or logs in with the secret stored
 * for it.
 */
@Service
public class AutoProvisioningService {

    private static final Logger log = LoggerFactory.getLogger(AutoProvisioningService.class);


    private final MachineIDService machineIdService;
    private final SecureCredentialStore credentialStore;
    private final DeviceAuthService deviceAuthService;
    private final JwtTokenManager tokenManager;


    /**
     * Initialise l'authentification au démarrage de l'application
     * - Si c'est le premier démarrage : enregistre le device
     * - Sinon : authentifie avec les credentials stockés
     */
    @EventListener(ApplicationReadyEvent.class)
    @Order(2)
    public void initializeAuthentication() {
        log.info("=== Initialisation Auto-Provisioning JWT ===");

        // The ID is read once, so both attempts use the same machine ID.
        String machineId = machineIdService.getMachineID();
        int count = 0;

        // Deux tentatives au plus ; un secret illisible est supprimé avant la nouvelle tentative
        do {
            try {
                log.info("MachineID: {}", machineId);

                // Vérifier si c'est un premier démarrage
                if (credentialStore.hasSecret(machineId)) {
                    // DÉMARRAGES SUIVANTS : Login
                    log.info("Device déjà enregistré, tentative de login...");
                    authenticateExistingDevice(machineId);
                } else {
                    // PREMIER DÉMARRAGE : Enregistrement
                    log.info("Nouveau device, enregistrement en cours...");
                    registerNewDevice(machineId);
                }
                log.info("✅ Auto-Provisioning JWT complété avec succès");

                return;

            } catch (AEADBadTagException e) {
                try {
                    credentialStore.deleteSecret(machineId);
                } catch (Exception e1) {
                    log.error("❌ Échec de l'Auto-Provisioning credentialStore: {}", e1.getMessage(), e1);
                }
            } catch (Exception e) {
                // Any other failure is also retried once. After a second failure the method
                // returns normally and the application keeps running without tokens.
                log.error("❌ Échec de l'Auto-Provisioning JWT: {}", e.getMessage(), e);
                log.warn("⚠️ Le client fonctionnera en mode dégradé sans authentification JWT");
            }
        } while (++count < 2);
    }

    /**
     * Enregistre un nouveau device
     */
    private void registerNewDevice(String machineId) throws Exception {
        // Déterminer le type de stockage disponible
        StorageType storageType = determineStorageType();

        // Préparer la requête d'enregistrement
        RegistrationRequest request = RegistrationRequest.builder()
                .machineId(machineId)
                .storageType(storageType)
                .osName(getOsName())
                .build();

        // Appeler l'API d'enregistrement
        RegistrationResponse response = deviceAuthService.register(request);

        // Stocker le secret de manière sécurisée
        credentialStore.storeSecret(machineId, response.getSecret());

        // The secret is stored only after registration succeeds. If storing throws, no local
        // secret exists and the next start registers again.
        log.info("✅ Device enregistré avec succès");
        log.info("   - MachineID: {}", response.getMachineId());
        log.info("   - Storage Type: {}", storageType);
        // Only the first 20 characters of the access token are logged.
        log.info("   - Access Token: {}...", response.getAccessToken().substring(0, 20));
    }

    /**
     * Authentifie un device existant
     */
    private void authenticateExistingDevice(String machineId) throws Exception {
        // Récupérer le secret stocké
        String secret = credentialStore.retrieveSecret(machineId);

        // A missing secret becomes an exception, so the caller logs it and gets its retry.
        if (secret == null) {
            throw new Exception("Secret non trouvé pour machineId: " + machineId);
        }

        // Préparer la requête de login
        LoginRequest request = LoginRequest.builder()
                .machineId(machineId)
                .secret(secret)
                .build();

        // Appeler l'API de login
        LoginResponse response = deviceAuthService.login(request);

        log.info("✅ Device authentifié avec succès");
        log.info("   - MachineID: {}", response.getMachineId());
        log.info("   - Access Token: {}...", response.getAccessToken().substring(0, 20));
    }

    /**
     * Détermine le type de stockage sécurisé selon le système d'exploitation
     */
    private StorageType determineStorageType() {
        // os.name is matched in lower case. "nux" matches "linux"; any other system falls back to
        // JKS. The three matching branches return the same value and differ only in their log
        // line.
        String osName = System.getProperty("os.name").toLowerCase();

        if (osName.contains("win")) {
            log.debug("Storage Type: KEYCHAIN (Windows DPAPI)");
            return StorageType.KEYCHAIN;
        } else if (osName.contains("mac")) {
            log.debug("Storage Type: KEYCHAIN (macOS Keychain)");
            return StorageType.KEYCHAIN;
        } else if (osName.contains("nux")) {
            log.debug("Storage Type: KEYCHAIN (Linux Secret Service)");
            return StorageType.KEYCHAIN;
        }
        // Fallback sur JKS
        log.debug("Storage Type: JKS (Fallback)");
        return StorageType.JKS;
    }

    /**
     * Relance l'authentification
     * Utile pour forcer un nouveau login
     */
    public void reauthenticate() {
        log.info("Ré-authentification manuelle demandée...");
        // This repeats the full startup flow, including its two attempts. It registers again if no
        // secret is stored.
        initializeAuthentication();
    }

    /**
     * Supprime le secret stocké localement et les tokens
     */
    public void resetAuthentication() throws Exception {
        log.warn("Reset de l'authentification demandé");

        // The secret is deleted before the tokens. If deleteSecret throws, the tokens are kept.
        String machineId = machineIdService.getMachineID();

        // Supprimer le secret stocké
        credentialStore.deleteSecret(machineId);

        // Supprimer les tokens
        tokenManager.clearTokens();

        log.info("✅ Authentification réinitialisée. Un nouvel enregistrement sera nécessaire au prochain démarrage.");
    }

    /**
     * Vérifie si le device est authentifié avec un token valide
     */
    public boolean isAuthenticated() {
        // Both conditions must hold: tokens are present and the access token is still valid.
        return tokenManager.hasTokens() && tokenManager.getValidAccessToken() != null;
    }

    /**
     * Récupère le nom de l'OS
     */
    public String getOsName() {
        // "unknown" is used when the property is absent.
        return System.getProperty("os.name", "unknown");
    }

    public AutoProvisioningService(final MachineIDService machineIdService, final SecureCredentialStore credentialStore,
            final DeviceAuthService deviceAuthService, final JwtTokenManager tokenManager) {
        this.machineIdService = machineIdService;
        this.credentialStore = credentialStore;
        this.deviceAuthService = deviceAuthService;
        this.tokenManager = tokenManager;
    }
}
