/*
 * Holds the refresh token sent to obtain a new access token; Lombok generates the accessors,
 * constructors and builder.
 */
package bj.asin.bjeTokenDriver.dtos.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Requête de rafraîchissement de l'access token
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RefreshRequest {

    private String refreshToken;
}
