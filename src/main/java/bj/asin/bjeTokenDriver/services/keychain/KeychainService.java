package bj.asin.bjeTokenDriver.services.keychain;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Interface pour l'accès au keychain du système d'exploitation
 * Cette interface est commune à tous les OS (Windows, macOS, Linux)
 */
public interface KeychainService {

    /**
     * Stocker une clé privée et son certificat dans le keychain OS
     * @param alias Alias pour identifier la clé
     * @param privateKey Clé privée à stocker
     * @param certificate Certificat X.509 associé
     * @throws KeychainException Si le stockage échoue
     */
    void storeKey(String alias, PrivateKey privateKey, X509Certificate certificate) 
            throws KeychainException;

    /**
     * Stocker une paire de clés avec certificat
     * @param alias Alias pour identifier la clé
     * @param keyPair Paire de clés
     * @param certificate Certificat X.509
     * @throws KeychainException Si le stockage échoue
     */
    void storeKeyPair(String alias, KeyPair keyPair, X509Certificate certificate) 
            throws KeychainException;

    /**
     * Récupérer une clé privée depuis le keychain OS
     * @param alias Alias de la clé
     * @return La clé privée
     * @throws KeychainException Si la récupération échoue
     */
    PrivateKey getPrivateKey(String alias) throws KeychainException;

    /**
     * Récupérer un certificat X.509
     * @param alias Alias du certificat
     * @return Le certificat X.509
     * @throws KeychainException Si la récupération échoue
     */
    X509Certificate getCertificate(String alias) throws KeychainException;

    /**
     * Vérifier si un alias existe dans le keychain
     * @param alias Alias à vérifier
     * @return true si l'alias existe
     * @throws KeychainException Si la vérification échoue
     */
    boolean containsAlias(String alias) throws KeychainException;

    /**
     * Supprimer une clé du keychain OS
     * @param alias Alias de la clé à supprimer
     * @throws KeychainException Si la suppression échoue
     */
    void deleteKey(String alias) throws KeychainException;

    /**
     * Vérifier si le keychain OS est disponible sur le système
     * @return true si le keychain est disponible
     */
    boolean isAvailable();

    /**
     * Obtenir le type de keychain utilisé
     * @return Nom du keychain
     */
    String getKeychainType();

    /**
     * Vérifier si le keychain utilise du matériel de sécurité (HSM, Secure Enclave, TPM)
     * @return true si le keychain est hardware-backed
     */
    boolean isHardwareBacked();

    /**
     * Migrer une clé du PKCS12 vers le keychain OS
     * @param pkcs12Path Chemin du fichier PKCS12
     * @param pkcs12Password Mot de passe du PKCS12
     * @param pkcs12Alias Alias dans le PKCS12
     * @param newAlias Nouvel alias dans le keychain OS
     * @throws KeychainException Si la migration échoue
     */
    void migrateFromPKCS12(String pkcs12Path, String pkcs12Password, 
                          String pkcs12Alias, String newAlias) 
            throws KeychainException;
}
