package bj.asin.bjeTokenDriver.dtos.response;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * ============================================================================
 * RÉPONSE ACCUSÉ RÉCEPTION ÉVÉNEMENTS
 * ============================================================================
 * Description : Retourné après réception de batch d'événements
 * ============================================================================
 */
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Data
public class EventAckResponse {

    /**
     * Identifiant de traçabilité de l'ingestion
     */
    private String ingestionId;

    /**
     * Horodatage serveur
     */
    private LocalDateTime serverTimestamp;

    /**
     * Nombre d'événements reçus (total batch)
     */
    private Integer eventsReceived;

    /**
     * Nombre d'événements traités avec succès
     */
    private Integer eventsProcessed;

    /**
     * Messages d'erreur
     */
    private List<String> errors;
}
