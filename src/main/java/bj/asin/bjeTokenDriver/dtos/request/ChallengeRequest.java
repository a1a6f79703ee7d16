/*
 * Request body pairing a machine identifier with a signed challenge. Lombok generates accessors,
 * constructors and a builder, and validation rejects either field when blank.
 */
package bj.asin.bjeTokenDriver.dtos.request;

import javax.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * =================================================================================
 * REQUEST DTOs (Lombok)
 * =================================================================================
 */

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ChallengeRequest {
    @NotBlank(message = "MachineID est requis")
    private String machineId;

    /**
     * NotBlank fails on null, empty or whitespace-only text; the signature's content is not
     * checked by this class.
     */
    @NotBlank(message = "Challenge signé est requis")
    private String signedChallenge;
}
