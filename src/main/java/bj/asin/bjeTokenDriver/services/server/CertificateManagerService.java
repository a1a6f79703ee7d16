package bj.asin.bjeTokenDriver.services.server;

import java.security.cert.X509Certificate;

/**
 * Service de gestion des certificats TLS du client eToken
 *
 * Responsable de :
 * - Chargement du certificat client
 * - Vérification de l'expiration
 * - Renouvellement du certificat
 */
public interface CertificateManagerService {

    /**
     * Vérifie si le certificat doit être renouvelé et le renouvelle si nécessaire.
     */
    void checkAndRenewCertificate();

    /**
     * Charge le certificat actuel depuis le keychain/keystore.
     *
     * @return Le certificat actuel, ou null si absent
     * @throws Exception Si le chargement échoue
     */
    X509Certificate loadCertificate() throws Exception;

    /**
     * Calcule le nombre de jours avant expiration du certificat.
     *
     * @param certificate Le certificat à vérifier
     * @return Nombre de jours restants
     */
    long calculateDaysUntilExpiration(X509Certificate certificate);

    /**
     * Vérifie si le certificat doit être renouvelé.
     *
     * @param certificate Le certificat à vérifier
     * @return true si le certificat doit être renouvelé
     */
    boolean shouldRenew(X509Certificate certificate);
}
