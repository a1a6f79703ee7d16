/*
 * Request body that sends a batch of consent configurations for one machine. Validation runs in
 * two levels: the outer machineId and list are checked first, then each ConsentConfigData in the
 * list through the cascading @Valid. Lombok gives both the outer and nested class accessors,
 * constructors and builders, so a batch can be built as
 * configs(List.of(ConsentConfigData.builder()...build())).
 */
package bj.asin.bjeTokenDriver.dtos.request;

import java.time.LocalDateTime;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

// ========================================================================================
// DTO DE REQUÊTE POUR L'ENVOI EN BATCH DE CONFIGURATIONS DE CONSENTEMENT
// ========================================================================================
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ConsentConfigBatchRequest {

    @NotBlank(message = "MachineId est requis")
    private String machineId;

    /**
     * NotEmpty rejects both a null list and a list of size zero, so a batch always carries at
     * least one entry once validated.
     */
    @NotEmpty(message = "La liste de configurations ne peut pas être vide")
    @Valid // Valide chaque objet ConsentConfigData de la liste
    private List<ConsentConfigData> configs;

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    public static class ConsentConfigData {

        @NotNull(message = "ID local est requis")
        private Long localId;

        /**
         * Only presence is enforced: zero or negative minutes pass validation because no range
         * constraint is declared.
         */
        @NotNull(message = "Durée par défaut est requise")
        private Integer defaultConsentDurationMinutes;

        /**
         * LocalDateTime carries no time zone or offset, and no ordering between createdAt and
         * updatedAt is checked here.
         */
        @NotNull(message = "Date de création est requise")
        private LocalDateTime createdAt;

        @NotNull(message = "Date de mise à jour est requise")
        private LocalDateTime updatedAt;
    }
}
