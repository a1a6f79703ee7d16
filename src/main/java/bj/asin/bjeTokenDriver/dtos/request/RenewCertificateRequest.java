/*
 * Certificate renewal request naming the machine and carrying a CSR in PEM text. Both must be
 * non-blank under Bean Validation.
 */
package bj.asin.bjeTokenDriver.dtos.request;

import javax.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Requête de renouvellement de certificat
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RenewCertificateRequest {

    @NotBlank(message = "Machine ID is required")
    private String machineId;

    @NotBlank(message = "CSR PEM is required")
    private String csrPem;

    /**
     * No constraint, so null or blank is accepted.
     */
    private String reason;                 // Raison du renouvellement
}
