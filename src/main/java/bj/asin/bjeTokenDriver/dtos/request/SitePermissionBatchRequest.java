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

/**
 * DTO pour le batch sync des permissions de sites
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SitePermissionBatchRequest {
    
    @NotBlank(message = "MachineId est requis")
    private String machineId;  // Identifiant de la machine
    
    @Valid
    @NotEmpty(message = "La liste de permissions ne peut pas être vide")
    private List<SitePermissionData> permissions;
    
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SitePermissionData {
        
        @NotNull(message = "ID local est requis")
        private Long localId;  // ID local de la permission
        
        @NotBlank(message = "Domaine est requis")
        private String domain;  // Domaine du site (ex: example.com)
        
        @NotBlank(message = "Type de permission est requis")
        private String permissionType;  // Type de permission
        
        /**
         * Optional, like lastConsentGiven: without constraints, either may be null.
         */
        private Integer consentDurationMinutes;  // Durée du consentement en minutes
        
        private LocalDateTime lastConsentGiven;  // Date de dernier consentement
        
        @NotNull(message = "Date de création est requise")
        private LocalDateTime createdAt;  // Date de création
        
        @NotNull(message = "Date de mise à jour est requise")
        private LocalDateTime updatedAt;  // Date de mise à jour
    }
}
