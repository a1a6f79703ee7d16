/*
 * Inspects a Java Key to judge whether jsign can sign with it, and writes the findings to the log.
 * analyzePrivateKey reports class, algorithm, format and RSA modulus size. isJSignCompatible turns
 * the same type and format tests into a boolean, and suggestSolutions logs remediation steps only
 * when that boolean is false. Nothing here modifies the key or throws.
 */
package bj.asin.bjeTokenDriver.utils;

import java.security.Key;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyDiagnostics {

    private static final Logger log = LoggerFactory.getLogger(KeyDiagnostics.class);


    public static void analyzePrivateKey(Key key, String alias) {
        if (key == null) {
            log.error("Clé privée null pour l'alias: {}", alias);
            return;
        }

        log.info("=== Analyse de la clé privée pour l'alias: {} ===", alias);
        log.info("Classe: {}", key.getClass().getName());
        log.info("Algorithme: {}", key.getAlgorithm());
        log.info("Format: {}", key.getFormat());

        // Vérifier les interfaces utilisées par jsign
        if (key instanceof RSAPrivateCrtKey) {
            log.info("✓ Clé RSAPrivateCrtKey - Compatible avec jsign");
            RSAPrivateCrtKey rsaCrtKey = (RSAPrivateCrtKey) key;
            // bitLength gives the key size, e.g. a 2048-bit modulus logs 2048.
            log.info("  Taille du modulus: {} bits", rsaCrtKey.getModulus().bitLength());
        } else if (key instanceof RSAPrivateKey) {
            log.info("✓ Clé RSAPrivateKey - Compatible avec jsign");
            RSAPrivateKey rsaKey = (RSAPrivateKey) key;
            log.info("  Taille du modulus: {} bits", rsaKey.getModulus().bitLength());
        } else if (key instanceof PrivateKey) {
            log.warn("⚠ Clé PrivateKey générique - Peut causer des problèmes");

            // Essayer d'obtenir plus d'informations
            if (key.getClass().getName().contains("P11")) {
                log.info("  Clé PKCS11 détectée");
            }

            // Vérifier si la clé supporte PKCS#8
            if ("PKCS#8".equals(key.getFormat())) {
                log.info("  ✓ Format PKCS#8 détecté");
            } else {
                log.warn("  ⚠ Format non-PKCS#8: {}", key.getFormat());
            }
        } else {
            log.error("✗ Type de clé non supporté");
        }

        log.info("=== Fin de l'analyse ===");
    }

    /**
     * Vérifie si la clé est compatible avec jsign
     */
    public static boolean isJSignCompatible(Key key) {
        if (key == null) {
            return false;
        }

        // Any RSA private key passes regardless of its encoding format. Another PrivateKey passes
        // only if getFormat is exactly "PKCS#8", and a Key that is not a PrivateKey always fails.
        if (key instanceof RSAPrivateCrtKey || key instanceof RSAPrivateKey) {
            return true;
        }

        // Pour les autres types, vérifier si c'est au moins une PrivateKey avec PKCS#8
        if (key instanceof PrivateKey) {
            return "PKCS#8".equals(key.getFormat());
        }

        return false;
    }

    /**
     * Suggestions de solutions selon le type de clé
     */
    public static void suggestSolutions(Key key, String alias) {
        // Compatible keys get one info line and no suggestions; a null key is incompatible and
        // gets the full list.
        if (isJSignCompatible(key)) {
            log.info("Clé compatible pour l'alias: {}", alias);
            return;
        }

        log.warn("=== Solutions possibles pour l'alias: {} ===", alias);

        log.warn("1. Vérifier que le certificat est bien installé");
        log.warn("2. Essayer d'utiliser un autre alias/certificat");
        log.warn("3. Réinstaller le certificat au format PKCS#12");
        log.warn("4. Vérifier la configuration du provider PKCS11");
        log.warn("5. Utiliser un KeyStore différent (Windows-MY vs PKCS11)");
    }
}
