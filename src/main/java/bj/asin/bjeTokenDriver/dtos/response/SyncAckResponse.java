package bj.asin.bjeTokenDriver.dtos.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * ============================================================================
 * RÉPONSE ACCUSÉ RÉCEPTION SYNCHRONISATION
 * ============================================================================
 * Description : Retourné après réception d'une synchronisation
 * ============================================================================
 */
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Data
public class SyncAckResponse {

    /**
     * Statut global de la synchronisation
     */
    private Boolean success;

    /**
     * Message de retour
     */
    private String message;

    /**
     * Nombre de logs reçus dans la synchronisation
     */
    private Integer receivedCount;

    /**
     * Nombre de logs traités avec succès
     */
    private Integer processedCount;

    /**
     * Liste des local_ids des logs échoués
     */
    private List<Long> failedLocalIds;
}
