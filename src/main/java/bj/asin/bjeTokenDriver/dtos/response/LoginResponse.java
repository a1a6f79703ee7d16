/*
 * Login result: the machineId, the access and refresh tokens, and expiresIn as an int. Lombok
 * generates the accessors, the constructors and a builder.
 */
package bj.asin.bjeTokenDriver.dtos.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Réponse du login : tokens JWT du device
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class LoginResponse {

    private String machineId;
    private String accessToken;
    private String refreshToken;
    private int expiresIn;
}
