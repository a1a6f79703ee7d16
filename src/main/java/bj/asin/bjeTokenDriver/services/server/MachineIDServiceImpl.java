/*
 * Produces a stable identifier for this machine and keeps it across restarts. getMachineID first
 * checks an in-memory cache, then reads a one-line file under the user's home directory. If
 * neither has an ID, it builds a fingerprint from a chosen network hardware address, the OS name
 * and the architecture, hashes it with SHA-256, caches the 64-character lowercase hex result and
 * writes it to the file. getSystemInfo builds a readable report from the same sources and ends
 * with the identifier, so calling it may create and persist one.
 */
package bj.asin.bjeTokenDriver.services.server;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Implémentation du service MachineID.
 * Génère un identifiant unique basé sur l'adresse MAC et les informations système.
 */
@Service
public class MachineIDServiceImpl implements MachineIDService {

    private static final Logger log = LoggerFactory.getLogger(MachineIDServiceImpl.class);

    /**
     * Set by the first successful getMachineID call and kept for the life of this bean, so later
     * changes to the file or to the network interfaces are not seen until the bean is recreated.
     */
    private String cachedMachineID = null;
    private static final String CONFIG_DIR = System.getProperty("user.home") + "/.bj-etoken";
    /**
     * One-line file holding the identifier. loadStoredMachineID only accepts exactly 64 hex digits
     * in it.
     */
    private static final String MACHINE_ID_FILE = CONFIG_DIR + File.separator + "machine-id.txt";

    /**
     * Lookup order is cache, then file, then generation. A valid stored ID therefore wins over a
     * fresh fingerprint even if the hardware address has changed since it was written.
     */
    @Override
    public String getMachineID() {
        // Retourner le cache si disponible
        if (cachedMachineID != null) {
            log.debug("MachineID récupéré depuis le cache");
            return cachedMachineID;
        }

        // Essayer de charger depuis le stockage local
        String storedMachineID = loadStoredMachineID();
        // A missing, unreadable or badly formatted file all arrive here as null, which leads to
        // regeneration and overwriting of the file.
        if (storedMachineID != null && !storedMachineID.isEmpty()) {
            log.info("MachineID chargé depuis le stockage local");
            this.cachedMachineID = storedMachineID;
            return cachedMachineID;
        }

        // Générer un nouveau MachineID
        log.info("Génération d'un nouveau MachineID");
        // The value is cached before storing. A failed write still returns a usable ID, and the
        // next start regenerates it, which gives the same value on unchanged hardware and OS.
        this.cachedMachineID = generateMachineID();

        // Stocker le MachineID
        storeMachineID(cachedMachineID);

        return cachedMachineID;
    }

    /**
     * Deterministic: it uses no randomness and no clock, so equal MAC, os.name and os.arch always
     * give the same ID. It neither caches nor persists the result.
     */
    @Override
    public String generateMachineID() {
        try {
            // Collecter les informations système
            StringBuilder fingerprint = new StringBuilder();

            // 1. Adresse MAC primaire
            String macAddress = getPrimaryMacNormalized();
            if (macAddress != null && !macAddress.isEmpty()) {
                fingerprint.append("MAC:").append(macAddress).append("|");
            } else {
                // Without any usable interface the fingerprint still hashes, but machines with the
                // same OS and architecture then share an ID.
                fingerprint.append("MAC:none|");
            }

            // 2. Nom du système d'exploitation
            String osName = System.getProperty("os.name", "unknown");
            fingerprint.append("OS:").append(osName).append("|");

            // 3. Architecture système
            String osArch = System.getProperty("os.arch", "unknown");
            // No trailing separator, e.g. "MAC:3c0754a1b2c3|OS:Linux|ARCH:amd64".
            fingerprint.append("ARCH:").append(osArch);

            log.debug("Fingerprint généré: {}", fingerprint);

            // Créer un hash SHA-256
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // SHA-256 always yields 32 bytes, so the hex string below is always 64 characters, the
            // length loadStoredMachineID checks for.
            byte[] hash = digest.digest(fingerprint.toString().getBytes(StandardCharsets.UTF_8));

            // Convertir en hexadécimal
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff turns a negative byte into 0..255 (byte -1 becomes "ff"). A
                // single-digit result such as "a" for 0x0a is padded to "0a" so every byte takes
                // two characters.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }

            String machineID = hexString.toString();
            log.info("MachineID généré: {} (longueur: {})", machineID, machineID.length());

            return machineID;

        } catch (Exception e) {
            log.error("Erreur lors de la génération du MachineID", e);
            // Checked exceptions, such as a missing SHA-256 provider or a socket error while
            // listing interfaces, reach callers unchecked.
            throw new RuntimeException("Impossible de générer le MachineID", e);
        }
    }

    @Override
    public String getSystemInfo() {
        StringBuilder info = new StringBuilder();
        info.append("=== System Information ===\n");

        // A failure at any step stops the report there. Lines already appended are kept and an
        // error line is added instead of throwing.
        try {
            // Hostname
            String hostname = InetAddress.getLocalHost().getHostName();
            info.append("Hostname: ").append(hostname).append("\n");

            // IP Address
            String ipAddress = InetAddress.getLocalHost().getHostAddress();
            info.append("IP Address: ").append(ipAddress).append("\n");

            // MAC Address
            String macAddress = getPrimaryMacNormalized();
            info.append("MAC Address: ").append(macAddress).append("\n");

            // OS
            info.append("OS Name: ").append(System.getProperty("os.name")).append("\n");
            info.append("OS Architecture: ").append(System.getProperty("os.arch")).append("\n");

            // Java
            info.append("Java Version: ").append(System.getProperty("java.version")).append("\n");
            info.append("Java Vendor: ").append(System.getProperty("java.vendor")).append("\n");

            // MachineID
            info.append("\n=== MachineID ===\n");
            // May generate the identifier and write the file as a side effect.
            info.append("MachineID: ").append(getMachineID()).append("\n");

        } catch (Exception e) {
            log.error("Erreur lors de la récupération des infos système", e);
            info.append("Erreur: ").append(e.getMessage()).append("\n");
        }

        return info.toString();
    }

    /**
     * Sélection robuste d'une MAC (évite les interfaces virtuelles, loopback et les MAC localement administrées).
     */
    private String getPrimaryMacNormalized() throws Exception {
        // getNetworkInterfaces may return null when no interfaces are found, which ends up as
        // "MAC:none" in the fingerprint.
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        if (interfaces == null) return null;

        // The list is sorted by interface index, then by name ignoring case, so the same interface
        // is picked whatever order the OS enumerates them in.
        List<NetworkInterface> list = new ArrayList<>();
        while (interfaces.hasMoreElements()) list.add(interfaces.nextElement());

        // Tri stable par index puis nom
        Collections.sort(list, (a, b) -> {
            int ia = a.getIndex(), ib = b.getIndex();
            if (ia != ib) return Integer.compare(ia, ib);
            return a.getName().compareToIgnoreCase(b.getName());
        });

        // 1) Matériels universels (U/L bit = 0), non-virtuels, non-loopback
        for (NetworkInterface ni : list) {
            try {
                // Any error on one interface only skips it, thanks to the Throwable catch below.
                if (ni.isLoopback() || ni.isVirtual()) continue;
                byte[] mac = ni.getHardwareAddress();
                if (mac == null || mac.length == 0) continue;

                // bit U/L = bit 1 de l'octet 0 (0x02) ; 1 => localement administrée
                boolean locallyAdministered = (mac[0] & 0x02) == 0x02;
                // The second least significant bit of the first octet marks a locally administered
                // address: 0x3c has it clear and is accepted, 0x3e has it set and is skipped in
                // this pass.
                if (locallyAdministered) continue;

                return toHexNoSep(mac);
            } catch (Throwable ignore) {}
        }

        // 2) Fallback: premier non-virtuel non-loopback
        for (NetworkInterface ni : list) {
            // Second pass, reached only when no universal address exists. It accepts the first
            // locally administered address in sorted order.
            try {
                if (ni.isLoopback() || ni.isVirtual()) continue;
                byte[] mac = ni.getHardwareAddress();
                if (mac == null || mac.length == 0) continue;
                return toHexNoSep(mac);
            } catch (Throwable ignore) {}
        }

        return null;
    }

    private String toHexNoSep(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // %02x on a byte prints it as unsigned two-digit lowercase hex, e.g. -1 becomes "ff", with
        // no separators between bytes.
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b));
        return sb.toString();
    }

    /**
     * Charge le MachineID depuis le stockage local.
     */
    private String loadStoredMachineID() {
        try {
            File f = new File(MACHINE_ID_FILE);
            if (!f.exists()) {
                return null;
            }

            try (BufferedReader r = new BufferedReader(new FileReader(f))) {
                // Only the first line is read, and surrounding whitespace such as a trailing
                // newline is trimmed.
                String line = r.readLine();
                if (line == null) return null;
                line = line.trim();

                // SHA-256 hex
                if (line.matches("[0-9a-f]{64}")) {
                    return line;
                }
                // An all-uppercase hash is accepted and lowercased. Mixed case falls through to
                // the warning and is treated as absent.
                if (line.matches("[0-9A-F]{64}")) {
                    return line.toLowerCase(Locale.ROOT);
                }

                log.warn("Format MachineID invalide dans {}: {}", f.getAbsolutePath(), line);
                return null;
            }
        } catch (Exception e) {
            log.warn("Impossible de lire le MachineID stocké: {}", e.getMessage());
            // Every read error is logged and reported as "no stored ID", so getMachineID
            // regenerates instead of failing.
            return null;
        }
    }

    /**
     * Stocke le MachineID dans le stockage local.
     */
    private void storeMachineID(String machineID) {
        try {
            File dir = new File(CONFIG_DIR);
            // mkdirs failing is logged and the write is skipped. The ID stays cached in memory
            // only.
            if (!dir.exists() && !dir.mkdirs()) {
                log.warn("Impossible de créer le répertoire de configuration: {}", dir.getAbsolutePath());
                return;
            }

            File f = new File(MACHINE_ID_FILE);
            // Overwrites the whole file, with no trailing newline, so the file holds exactly the
            // 64-character ID.
            try (BufferedWriter w = new BufferedWriter(new FileWriter(f, false))) {
                w.write(machineID);
                w.flush();
            }

            log.info("MachineID persisté dans {}", f.getAbsolutePath());

        } catch (Exception e) {
            // Swallowed so that a read-only home directory never stops getMachineID from returning
            // an ID.
            log.warn("Échec de la persistance du MachineID: {}", e.getMessage());
            // Ne pas propager, non bloquant
        }
    }

}
