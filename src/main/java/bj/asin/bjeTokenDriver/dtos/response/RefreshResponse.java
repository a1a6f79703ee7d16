/*
 * New access and refresh tokens plus expiresIn from a refresh call. Unlike the login response it
 * has no machineId; Lombok supplies the rest.
 */
package bj.asin.bjeTokenDriver.dtos.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Réponse du rafraîchissement : nouveaux tokens JWT
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RefreshResponse {

    private String accessToken;
    private String refreshToken;
    private int expiresIn;
}
