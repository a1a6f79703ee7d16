/*
 * Carries the machineId and secret that an already registered device sends to log in; Lombok
 * supplies the accessors, constructors and builder.
 */
package bj.asin.bjeTokenDriver.dtos.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Requête de login d'un device déjà enregistré
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class LoginRequest {

    private String machineId;
    private String secret;
}
