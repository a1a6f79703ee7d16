/*
 * Registration result: the device's machineId and secret (the same pair a LoginRequest carries)
 * plus its first access and refresh tokens and expiresIn. Lombok supplies the accessors and the
 * builder.
 */
package bj.asin.bjeTokenDriver.dtos.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Réponse de l'enregistrement : secret du device et ses premiers tokens JWT
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RegistrationResponse {

    private String machineId;
    private String secret;
    private String accessToken;
    private String refreshToken;
    private int expiresIn;
}
