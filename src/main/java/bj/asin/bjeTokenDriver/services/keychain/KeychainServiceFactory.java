/*
 * Chooses one KeychainService for the whole process: on the first getInstance it asks OSDetector
 * for the OS, tries the matching native implementation, and uses FallbackKeychainServiceImpl when
 * that attempt returns null or reports itself unavailable. The choice is cached in a static field
 * that only synchronized methods touch, so every caller shares it. resetInstance and setInstance
 * replace the cached value; after a reset the next getInstance repeats detection. Each tryCreate
 * helper turns both an unavailable service and a constructor exception into null, so selection
 * falls back rather than failing.
 */
package bj.asin.bjeTokenDriver.services.keychain;

import bj.asin.bjeTokenDriver.services.keychain.impl.FallbackKeychainServiceImpl;
import bj.asin.bjeTokenDriver.services.keychain.impl.LinuxKeychainServiceImpl;
import bj.asin.bjeTokenDriver.services.keychain.impl.MacOSKeychainServiceImpl;
import bj.asin.bjeTokenDriver.services.keychain.impl.WindowsKeychainServiceImpl;
import bj.asin.bjeTokenDriver.utils.OSDetector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory pour créer l'implémentation appropriée du KeychainService selon l'OS
 */
public class KeychainServiceFactory {

    private static final Logger log = LoggerFactory.getLogger(KeychainServiceFactory.class);

    /**
     * Read and written only inside synchronized static methods, so concurrent first calls create a
     * single service.
     */
    private static KeychainService instance = null;

    /**
     * Obtenir l'instance du keychain service approprié pour l'OS courant
     * @return Instance du KeychainService
     */
    public static synchronized KeychainService getInstance() {
        if (instance == null) {
            // Creation runs while holding the class lock, so other callers block until OS probing
            // and logging finish.
            instance = createKeychainService();
        }
        return instance;
    }

    /**
     * Créer l'implémentation appropriée du keychain selon l'OS
     * @return Instance du KeychainService
     */
    private static KeychainService createKeychainService() {
        OSDetector.OSType osType = OSDetector.detectOS();
        KeychainService service = null;

        log.info("=== Initialisation du Keychain Service ===");
        log.info("Système d'exploitation détecté: {}", osType);

        switch (osType) {
            case WINDOWS:
                service = tryCreateWindowsKeychain();
                break;

            case MACOS:
                service = tryCreateMacOSKeychain();
                break;

            case LINUX:
                service = tryCreateLinuxKeychain();
                break;

            default:
                log.warn("Système d'exploitation inconnu: {}",
                        OSDetector.getOSName());
                // For an unknown OS the fallback is chosen directly; the availability check below
                // still runs on it.
                service = createFallbackKeychain();
                break;
        }

        // Si le keychain natif n'est pas disponible, utiliser le fallback
        if (service == null || !service.isAvailable()) {
            // Normally reached because a tryCreate helper returned null; if a fallback from the
            // default branch reports unavailable, a second fallback instance replaces it.
            log.warn("Le keychain natif n'est pas disponible");
            service = createFallbackKeychain();
        }

        log.info("Keychain Service sélectionné: {}", service.getKeychainType());
        // Both calls run on the final service, which after the check above is never null.
        log.info("Hardware-backed: {}", service.isHardwareBacked());
        log.info("==========================================");

        return service;
    }

    /**
     * Tenter de créer le keychain Windows DPAPI
     * @return KeychainService ou null si non disponible
     */
    private static KeychainService tryCreateWindowsKeychain() {
        try {
            log.info("Tentative d'utilisation de Windows DPAPI...");
            WindowsKeychainServiceImpl service = new WindowsKeychainServiceImpl();
            if (service.isAvailable()) {
                log.info("✅ Windows DPAPI disponible");
                return service;
            } else {
                log.warn("❌ Windows DPAPI non disponible");
                return null;
            }
        } catch (Exception e) {
            log.error("❌ Erreur lors de l'initialisation de Windows DPAPI", e);
            return null;
        }
    }

    /**
     * Tenter de créer le keychain macOS
     * @return KeychainService ou null si non disponible
     */
    private static KeychainService tryCreateMacOSKeychain() {
        try {
            log.info("Tentative d'utilisation de macOS Keychain...");
            MacOSKeychainServiceImpl service = new MacOSKeychainServiceImpl();
            if (service.isAvailable()) {
                log.info("✅ macOS Keychain disponible");
                return service;
            } else {
                log.warn("❌ macOS Keychain non disponible (commande 'security' manquante)");
                return null;
            }
        } catch (Exception e) {
            log.error("❌ Erreur lors de l'initialisation de macOS Keychain", e);
            return null;
        }
    }

    /**
     * Tenter de créer le keychain Linux
     * @return KeychainService ou null si non disponible
     */
    private static KeychainService tryCreateLinuxKeychain() {
        try {
            log.info("Tentative d'utilisation de Linux Secret Service...");
            LinuxKeychainServiceImpl service = new LinuxKeychainServiceImpl();
            if (service.isAvailable()) {
                log.info("✅ Linux Secret Service disponible");
                return service;
            } else {
                log.warn("❌ Linux Secret Service non disponible (secret-tool manquant)");
                log.warn("   Installez libsecret-tools: sudo apt install libsecret-tools");
                return null;
            }
        } catch (Exception e) {
            log.error("❌ Erreur lors de l'initialisation de Linux Secret Service", e);
            return null;
        }
    }

    /**
     * Créer le keychain de fallback (PKCS12)
     * @return KeychainService de fallback
     */
    private static KeychainService createFallbackKeychain() {
        log.warn("⚠️ Utilisation du Fallback Keychain (PKCS12)");
        log.warn("⚠️ Les clés privées seront stockées sur disque (moins sécurisé)");
        log.warn("⚠️ Pour une sécurité optimale, installez l'OS Keychain:");
        log.warn("   - Windows: DPAPI (natif)");
        log.warn("   - macOS: Keychain Access (natif)");
        log.warn("   - Linux: sudo apt install libsecret-tools");
        // Constructing it at once derives the keystore password and creates the keystore directory
        // and file if absent.
        return new FallbackKeychainServiceImpl();
    }

    /**
     * Réinitialiser l'instance
     */
    public static synchronized void resetInstance() {
        // The next getInstance redoes detection; objects that already hold the old service, such
        // as SecureCredentialStore, keep it.
        instance = null;
    }

    /**
     * Forcer une instance spécifique
     * @param service L'instance à utiliser
     */
    public static synchronized void setInstance(KeychainService service) {
        // Passing null has the same effect as resetInstance.
        instance = service;
    }
}
