/*
 * Derives a display name from an X.509 certificate and checks that a private key is usable by
 * producing a throwaway signature. Name extraction prefers the CN, then the whole subject DN with
 * quotes removed, then the supplied alias, and it never throws. The password check succeeds
 * silently and reports failure only through exceptions, turning PKCS#11 login errors into a
 * password message.
 */
package bj.asin.bjeTokenDriver.utils;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalCertificateUtil {
    private static final Logger log = LoggerFactory.getLogger(LocalCertificateUtil.class);

    /**
     * Extrait le nom d'utilisateur ou CN à partir d'un certificat X509
     * @param certificate Le certificat X509
     * @param alias L'alias du certificat (utilisé comme fallback)
     * @return Le nom d'utilisateur extrait ou l'alias si non trouvé
     */
    public  String extractUserNameFromCertificate(X509Certificate certificate, String alias) {
        if (certificate == null) {
            log.warn("Certificat null pour l'alias: {}, utilisation de l'alias comme nom", alias);
            return alias;
        }

        try {
            X500Principal subjectDN = certificate.getSubjectX500Principal();
            if (subjectDN == null) {
                log.warn("SubjectDN null pour l'alias: {}, utilisation de l'alias comme nom", alias);
                return alias;
            }

            // getName returns the RFC 2253 form, e.g. "CN=Test User,O=Org,C=BJ", which
            // extractCNFromDN reduces to "Test User".
            String subjectDNString = subjectDN.getName();
            log.debug("Subject DN complet: {}", subjectDNString);

            // Parsing manuel du DN
            String cn = extractCNFromDN(subjectDNString);
            // An empty CN counts as missing and falls through to the full DN.
            if (cn != null && !cn.isEmpty()) {
                // Supprimer les guillemets s'ils existent
                cn = cn.replaceAll("\"", "");
                log.debug("CN extrait: {}", cn);
                return cn;
            }

            // Si aucun CN trouvé, retourner le DN complet nettoyé
            String cleanedDN = subjectDNString.replaceAll("\"", "");
            log.debug("CN non trouvé, utilisation du DN complet: {}", cleanedDN);
            return cleanedDN;

        } catch (Exception e) {
            log.error("Erreur lors de l'extraction du nom du certificat pour l'alias: {}", alias, e);
            return alias;
        }
    }

    /**
     * Extrait le CN d'une chaîne DN
     */
    public  String extractCNFromDN(String dn) {
        if (dn == null || dn.isEmpty()) {
            return null;
        }

        // Pattern pour capturer le CN, gérant les guillemets optionnels autour de la valeur
        Pattern pattern = Pattern.compile("CN=([^,]+)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(dn);

        if (matcher.find()) {
            String cn = matcher.group(1).trim();
            // Supprimer les guillemets au début et à la fin
            cn = cn.replaceAll("^\"|\"$", "");
            return cn;
        }

        return null;
    }

    /**
     * Valide le mot de passe en créant une signature de test
     */
    public void validatePasswordWithTestSignature(PrivateKey privateKey) throws Exception {
        try {
            // Créer un algorithme de test approprié selon le type de clé
            String algorithm = privateKey.getAlgorithm();
            Signature signature;
            // The content is irrelevant; signing it only forces the provider to use the key, which
            // on a token needs a logged-in session.
            byte[] testData = "password-validation-test".getBytes(StandardCharsets.UTF_8);

            // Choisir l'algorithme de signature selon le type de clé
            if ("RSA".equalsIgnoreCase(algorithm)) {
                signature = Signature.getInstance("SHA256withRSA");
            } else if ("EC".equalsIgnoreCase(algorithm) || "ECDSA".equalsIgnoreCase(algorithm)) {
                signature = Signature.getInstance("SHA256withECDSA");
            } else {
                log.warn("Algorithme inconnu: {}, utilisation de SHA256withRSA par défaut", algorithm);
                signature = Signature.getInstance("SHA256withRSA");
            }

            signature.initSign(privateKey);
            signature.update(testData);
            byte[] signatureBytes = signature.sign();
            log.debug("Signature de test réussie ({} bytes)", signatureBytes.length);

        } catch (ProviderException e) {
            e.printStackTrace();
            // Exception spécifique PKCS11 (mauvais mot de passe)
            Throwable cause = e.getCause();
            // ProviderException is unchecked, and PKCS#11 errors arrive as its cause. Only a cause
            // message naming CKR_USER_NOT_LOGGED_IN or CKR_PIN_INCORRECT is rewrapped as a
            // password error.
            if (cause != null && cause.getMessage() != null &&
                    (cause.getMessage().contains("CKR_USER_NOT_LOGGED_IN") ||
                            cause.getMessage().contains("CKR_PIN_INCORRECT"))) {
                log.error("Erreur d'authentification PKCS11: {}", cause.getMessage());
                throw new Exception("Mot de passe incorrect: " + cause.getMessage(), e);
            }
            // Other provider failures propagate unchanged; an exception thrown from this catch
            // block is not caught again by the general catch below.
            throw e;
        } catch (Exception e) {
            log.error("Erreur lors de la validation du mot de passe: {}", e.getMessage());
            throw e;
        }
    }
}
