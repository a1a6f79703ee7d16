/*
 * Supplies a machine identifier by delegating to MachineIDService, and reports the host name and
 * operating system details from the JVM and the network stack. The private helpers describe an
 * identifier scheme. collectMachineComponents joins a normalized MAC address, or a random UUID
 * when none is found, with os.name and os.arch. hashComponents turns that string into a SHA-256
 * hex digest, and loadStoredMachineId and storeMachineId read and write a 64-character hex value
 * in config/machine-id.txt. Interfaces are sorted before the MAC is chosen, so the same host
 * yields the same address on every run.
 */
package bj.asin.bjeTokenDriver.services.auth;

import bj.asin.bjeTokenDriver.services.server.MachineIDService;
import bj.asin.bjeTokenDriver.utils.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Service d'identifiant machine (déprécié)
 * Le MachineID est obtenu auprès de MachineIDService
 */
@Service
@Deprecated
public class MachineIdService {

    private static final Logger log = LoggerFactory.getLogger(MachineIdService.class);

    private String cachedMachineId = null;
    private static final String CONFIG_DIR = "config";
    /**
     * This is a relative path, so it resolves against the process working directory; starting from
     * another directory means another file.
     */
    private static final String MACHINE_ID_FILE = CONFIG_DIR + File.separator + "machine-id.txt";
    private final MachineIDService machineIDService;

    /**
     * Retourne le MachineID fourni par MachineIDService
     */
    public synchronized String getMachineId() {
        // The result comes entirely from MachineIDService; synchronized only serializes callers on
        // this instance.
        return machineIDService.getMachineID();
    }

    /**
     * Collecte les composants assemblant la base pour le hash (incluant MAC normalisée)
     */
    private String collectMachineComponents() throws Exception {
        StringBuilder sb = new StringBuilder();

        // Adresse MAC primaire normalisée (lowercase, sans séparateurs)
        String macAddress = getPrimaryMacNormalized(); // peut être null si aucune carte
        // A null or empty MAC falls back to a fresh random UUID, so for such a host the component
        // string, and any hash of it, differs on every call.
        if (macAddress != null && !macAddress.isEmpty()) {
            sb.append("MAC:").append(macAddress).append(";");
        } else {
            String random = UUID.randomUUID().toString();
            log.warn("Aucune adresse MAC disponible, utilisation d'un UUID aléatoire comme composant");
            sb.append("RAND:").append(random).append(";");
        }

        // Nom du système d'exploitation
        String osName = System.getProperty("os.name", "unknown");
        sb.append("OS:").append(osName).append(";");

        // Architecture système
        String osArch = System.getProperty("os.arch", "unknown");
        sb.append("ARCH:").append(osArch).append(";");

        log.debug("Composants machine (stables): {}", sb.toString());
        // Example shape: MAC:<12 hex digits>;OS:Linux;ARCH:amd64; — the labels and semicolons keep
        // adjacent fields from running together.
        return sb.toString();
    }

    /**
     * Retourne une représentation normalisée d'une adresse MAC choisie sur base de critères stables
     * - Exclut virtuels, loopback
     * - Ignore l'OUI 'locally administered' (bit U du premier octet = 1)
     * - Trie pour déterminisme et retourne la première
     */
    private String getPrimaryMacNormalized() throws Exception {
        Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
        // A null enumeration means no interfaces were found, which is reported as having no MAC.
        if (en == null) {
            return null;
        }

        List<NetworkInterface> list = new ArrayList<>();
        while (en.hasMoreElements()) {
            list.add(en.nextElement());
        }

        // Trie par index puis par nom pour stabilité
        Collections.sort(list, (a, b) -> {
            // Ordering by interface index, then by name ignoring case, makes the first match
            // deterministic: index 2 always comes before index 3, whatever order the enumeration
            // used.
            int ia = a.getIndex();
            int ib = b.getIndex();
            if (ia != ib) {
                return Integer.compare(ia, ib);
            }
            return a.getName().compareToIgnoreCase(b.getName());
        });

        // Pass 1: préférence OUI globalement administré (bit U = 0) et interface non virtuelle/loopback
        for (NetworkInterface ni : list) {
            try {
                if (ni.isLoopback() || ni.isVirtual()) {
                    continue;
                }
                byte[] mac = ni.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    continue;
                }
                // Vérifier bit LAA (locally administered)
                boolean locallyAdministered = (mac[0] & 0x02) == 0x02;
                // Bit 0x02 of the first byte marks a locally administered address. A first byte of
                // 0x02 is skipped in this pass, while 0x00 is accepted.
                if (locallyAdministered) {
                    continue;
                }
                return toHexNoSep(mac);
            } catch (Throwable t) {
                log.debug("Interface ignorée pour MAC: {} -> {}", ni.getName(), t.getMessage());
            }
        }

        // Pass 2: fallback — première non virtuelle/non loopback avec MAC non nulle
        for (NetworkInterface ni : list) {
            try {
                if (ni.isLoopback() || ni.isVirtual()) {
                    continue;
                }
                byte[] mac = ni.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    continue;
                }
                return toHexNoSep(mac);
            } catch (Throwable ignore) {
                // continuer
            }
        }

        // Null when every interface is loopback or virtual, has no address, or failed to read.
        return null;
    }

    /**
     * Convertit un tableau d'octets MAC en chaîne hex sans séparateurs en minuscules
     */
    private String toHexNoSep(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // %02x on a byte prints its unsigned value as two lowercase digits: -1 becomes ff and
            // 10 becomes 0a, so six bytes give 12 characters.
            sb.append(String.format(Locale.ROOT, "%02x", b));
        }
        return sb.toString();
    }

    /**
     * Hash les composants machine avec SHA-256
     */
    private String hashComponents(String components) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // UTF-8 fixes the byte encoding, so equal component strings hash identically on any
        // platform; the 32-byte digest is then rendered as hex by Util.bytesToHex.
        byte[] hash = digest.digest(components.getBytes(StandardCharsets.UTF_8));
        return Util.bytesToHex(hash);
    }

    /**
     * Charge le MachineID persisté depuis le fichier de configuration
     */
    private String loadStoredMachineId() {
        try {
            File f = new File(MACHINE_ID_FILE);
            if (!f.exists()) {
                return null;
            }
            try (BufferedReader br = new BufferedReader(new FileReader(f))) {
                // Only the first line is read, and surrounding whitespace is trimmed before
                // validation.
                String line = br.readLine();
                if (line == null) return null;
                String trimmed = line.trim();
                // S'assurer que c'est un SHA-256 hex (64 hex) — tolérance casse
                if (trimmed.matches("[0-9a-fA-F]{64}")) {
                    log.info("MachineID chargé depuis {}", f.getAbsolutePath());
                    return trimmed.toLowerCase(Locale.ROOT);
                }
                log.warn("Format MachineID invalide dans {}: {}", f.getAbsolutePath(), trimmed);
                return null;
            }
        } catch (Exception e) {
            // Any read failure is logged and treated as having no stored ID, rather than being
            // thrown.
            log.warn("Impossible de lire le MachineID stocké: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Persiste le MachineID dans un fichier de configuration
     */
    private void storeMachineId(String machineId) {
        try {
            File dir = new File(CONFIG_DIR);
            if (!dir.exists()) {
                boolean created = dir.mkdirs();
                if (!created) {
                    log.warn("Impossible de créer le répertoire de configuration: {}", dir.getAbsolutePath());
                    return; // Ne pas empêcher le flux si on ne peut pas écrire
                }
            }

            File f = new File(MACHINE_ID_FILE);
            // false opens the file in overwrite mode, so it holds only this ID, written without a
            // trailing newline.
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(f, false))) {
                bw.write(machineId);
                bw.flush();
            }
            log.info("MachineID persisté dans {}", f.getAbsolutePath());
        } catch (Exception e) {
            // Write failures are only logged, so the caller gets no signal that persistence
            // failed.
            log.warn("Échec de la persistance du MachineID: {}", e.getMessage());
        }
    }

    /**
     * Obtient le hostname (utile pour logs/debug, pas pour MachineID)
     */
    public String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            log.warn("Erreur lors de la récupération du hostname: {}", e.getMessage());
            // Falls back to the literal "unknown" when the local host name cannot be resolved.
            return "unknown";
        }
    }

    /**
     * Obtient le nom du système d'exploitation
     */
    public String getOsName() {
        return System.getProperty("os.name", "unknown");
    }

    /**
     * Obtient la version du système d'exploitation
     */
    public String getOsVersion() {
        return System.getProperty("os.version", "unknown");
    }

    /**
     * The MachineIDService injected here is the sole source of the value that getMachineId
     * returns.
     */
    public MachineIdService(MachineIDService machineIDService) {
        this.machineIDService = machineIDService;
    }
}
