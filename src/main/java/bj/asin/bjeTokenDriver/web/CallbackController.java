/*
 * REST endpoints under /api/callback for managing the authentication sessions held by
 * AutonomousCallbackHandler. They list the active sessions or close all of them. The deprecated
 * DELETE cache route runs exactly the same clear as DELETE sessions and differs only in its
 * message.
 */
package bj.asin.bjeTokenDriver.web;

import bj.asin.bjeTokenDriver.payload.ApiResponse;
import bj.asin.bjeTokenDriver.sac.AutonomousCallbackHandler;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Contrôleur pour gérer les sessions d'authentification via HTTP
 */
@RestController
@RequestMapping("/api/callback")
@CrossOrigin(origins = "*", allowedHeaders = "*")
public class CallbackController {

    /**
     * The path is relative to the class mapping, which gives DELETE /api/callback/sessions.
     */
    @DeleteMapping("sessions")
    public ResponseEntity<ApiResponse> clearAllSessions() {

        AutonomousCallbackHandler.clearAllSessions();
        return new ResponseEntity<>(new ApiResponse(true, "Toutes les sessions ont été fermées"), HttpStatus.OK);
    }

    @GetMapping("sessions")
    public ResponseEntity<ApiResponse> getActiveSessions() {
        List<String> sessions = AutonomousCallbackHandler.getActiveSessions();
        // The message embeds the count, for example "Sessions actives: 2", and the list itself
        // goes in the response data with code 200.
        return new ResponseEntity<>(new ApiResponse(true, "Sessions actives: " + sessions.size(), 200, sessions), HttpStatus.OK);
    }

    // Endpoint de compatibilité pour l'ancienne API
    @Deprecated
    @DeleteMapping("cache")
    public ResponseEntity<ApiResponse> clearAllCache() {

        // Performs the same clear as clearAllSessions, so both routes close every session.
        AutonomousCallbackHandler.clearAllSessions();
        return new ResponseEntity<>(new ApiResponse(true, "Sessions fermées (ancienne API cache)"), HttpStatus.OK);
    }
}
