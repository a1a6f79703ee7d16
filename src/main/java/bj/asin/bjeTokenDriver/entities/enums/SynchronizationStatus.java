package bj.asin.bjeTokenDriver.entities.enums;

/**
 * Enumération définissant les différents statuts possibles pour la synchronisation
 * des messages avec le serveur.
 *
 * <h2>États possibles :</h2>
 * <ul>
 *   <li><b>NEW</b> : Message en attente de synchronisation</li>
 *   <li><b>SYNCING</b> : Synchronisation en cours</li>
 *   <li><b>SYNCED</b> : Message synchronisé</li>
 *   <li><b>FAILED</b> : Échec de la synchronisation</li>
 *   <li><b>SYNC</b> (déprécié) : Ancien statut, équivalent à SYNCED</li>
 * </ul>
 */
public enum SynchronizationStatus {
    /**
     * Message en attente de synchronisation avec le serveur.
     */
    NEW,

    /**
     * Message en cours de synchronisation avec le serveur.
     */
    SYNCING,

    /**
     * Message synchronisé avec succès avec le serveur.
     */
    SYNCED,

    /**
     * Synchronisation échouée.
     */
    FAILED;

    /**
     * Alias déprécié pour {@link #SYNCED}.
     *
     * @deprecated Utiliser {@link #SYNCED} à la place
     */
    @Deprecated
    public static final SynchronizationStatus SYNC = SynchronizationStatus.SYNCED;
}
