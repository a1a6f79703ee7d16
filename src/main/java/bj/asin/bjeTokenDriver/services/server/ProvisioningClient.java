package bj.asin.bjeTokenDriver.services.server;

import bj.asin.bjeTokenDriver.dtos.response.CertificateResponse;

/**
 * Interface pour le client de provisioning.
 * Gère la communication avec le serveur de certificats et l'OS Keychain.
 */
public interface ProvisioningClient {

    /**
     * Effectue le provisioning complet de la machine
     * et stocke la paire de clés et le certificat dans l'OS Keychain.
     *
     * @return CertificateResponse contenant le certificat émis
     * @throws Exception si le provisioning échoue
     */
    CertificateResponse provision() throws Exception;

    /**
     * Vérifie si la machine a déjà un certificat valide stocké dans l'OS Keychain.
     *
     * @return true si un certificat client valide est présent, false sinon
     */
    boolean isProvisioned();

    /**
     * Renouvelle le certificat de la machine.
     * Génère une nouvelle paire de clés et demande un nouveau certificat au serveur.
     *
     * @param reason Raison du renouvellement
     * @return CertificateResponse contenant le nouveau certificat
     * @throws Exception si le renouvellement échoue
     */
    CertificateResponse renewCertificate(String reason) throws Exception;
}
