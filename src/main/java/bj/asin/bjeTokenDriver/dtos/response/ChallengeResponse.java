package bj.asin.bjeTokenDriver.dtos.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DTO pour la réponse du challenge
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ChallengeResponse {
    
    private String challenge;  // Valeur du challenge
    
    /**
     * Boxed types: timestamp and validitySeconds stay null when unset, rather than defaulting to
     * zero.
     */
    private Long timestamp;  // Horodatage
    
    private Integer validitySeconds;  // Durée de validité du challenge (en secondes)
    
    private String message;  // Message descriptif
}
