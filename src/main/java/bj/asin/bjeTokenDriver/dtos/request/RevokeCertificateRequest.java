/*
 * Certificate revocation request in which only the reason is required to be non-blank.
 */
package bj.asin.bjeTokenDriver.dtos.request;

import javax.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Requête de révocation de certificat
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RevokeCertificateRequest {

    @NotBlank(message = "Reason is required")
    private String reason;

    /**
     * Unvalidated and may be null.
     */
    private String revokedBy;
}
