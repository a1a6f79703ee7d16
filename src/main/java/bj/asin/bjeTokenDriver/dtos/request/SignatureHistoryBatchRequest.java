/*
 * Carries one machine's batch of signature history records as a validated request body: the outer
 * object names the machine and holds the list, and each nested entry describes one signing
 * attempt. Lombok generates accessors, builders and both constructors, while Bean Validation
 * annotations enforce which fields must be present.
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

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SignatureHistoryBatchRequest {

    /**
     * NotBlank rejects null, empty and whitespace-only identifiers.
     */
    @NotBlank(message = "MachineId est requis")
    private String machineId;

    /**
     * Valid cascades validation into every list entry; NotEmpty alone would only check the list
     * itself.
     */
    @Valid
    @NotEmpty(message = "La liste d'historiques ne peut pas être vide")
    private List<SignatureHistoryData> histories;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SignatureHistoryData {

        @NotNull(message = "ID local est requis")
        private Long localId;

        @NotNull(message = "Date de signature est requise")
        private LocalDateTime signatureDate;

        @NotBlank(message = "Site source est requis")
        private String sourceSite;

        @NotBlank(message = "Noms des documents sont requis")
        private String documentNames;

        /**
         * Fields without constraints may arrive null.
         */
        private String assuranceLevel;
        private String signType;

        private String sessionId;
        private String documentHash;
        private String certificateAlias;
        private String userIp;

        /**
         * Boolean wrappers keep an absent value null so NotNull can reject it, where a primitive
         * would silently default to false.
         */
        @NotNull(message = "Consentement donné est requis")
        private Boolean consentGiven;

        @NotNull(message = "Succès de la signature est requis")
        private Boolean signatureSuccess;

        private String errorMessage;
        private Long fileSizeBytes;
        private String pageUrl;
        private String documentType;

        @NotNull(message = "Date de création est requise")
        private LocalDateTime createdAt;
    }
}
