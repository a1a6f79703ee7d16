package bj.asin.bjeTokenDriver.entities.enums;

/**
 * Enumération définissant les types de stockage de clés et certificats supportés.
 *
 * <p>Cette énumération identifie les différentes implémentations de stockage :
 * <ul>
 *   <li>{@link #KEYCHAIN} - Magasin de clés du système d'exploitation</li>
 *   <li>{@link #JKS} - Keystore Java</li>
 * </ul>
 */
public enum StorageType {
    /**
     * Magasin de clés du système d'exploitation.
     */
    KEYCHAIN,

    /**
     * Keystore Java.
     */
    JKS
}
