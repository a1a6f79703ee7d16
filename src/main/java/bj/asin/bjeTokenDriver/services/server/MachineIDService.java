package bj.asin.bjeTokenDriver.services.server;

/**
 * Service fournissant l'identifiant unique de la machine (SHA-256 hexadécimal, 64 caractères).
 */
public interface MachineIDService {

    /**
     * Retourne le MachineID, depuis le cache ou le stockage local, sinon en le générant.
     *
     * @return Le MachineID
     */
    String getMachineID();

    /**
     * Génère un nouveau MachineID à partir des informations de la machine.
     *
     * @return Le MachineID généré
     */
    String generateMachineID();

    /**
     * Décrit le système (hôte, réseau, OS, Java, MachineID).
     *
     * @return Les informations système sous forme de texte
     */
    String getSystemInfo();
}
