/*
 * Request body for one machine's batch of events. Bean Validation checks the machine ID and the
 * list, and @Valid makes each EventData entry be checked against its own constraints.
 */
package bj.asin.bjeTokenDriver.dtos.request;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Requête pour envoyer un lot d'événements
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EventBatchRequest {

    @NotBlank(message = "MachineID est requis")
    @Size(min = 64, max = 64, message = "MachineID doit faire 64 caractères")
    private String machineId;

    @NotEmpty(message = "La liste d'événements ne peut pas être vide")
    @Valid
    private List<EventData> events;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class EventData {

        @NotNull(message = "ClientId est requis")
        private Long clientId;

        @NotBlank(message = "Type d'événement est requis")
        @Size(max = 50)
        private String eventType;

        @NotBlank(message = "Données de l'événement sont requises")
        private String eventData;

        /**
         * Kept as plain text, so no date format is checked by these constraints.
         */
        @NotBlank(message = "Timestamp de l'événement est requis")
        private String eventTimestamp;
    }
}
