/*
 * Stores one consent rule per domain: approved, blocked or ask for consent. Each rule has an
 * optional duration override and the time consent was last given. isConsentValid combines these
 * with a default duration passed in by the caller to decide whether a stored consent is still in
 * force. updateLastConsentGiven restarts that window. Timestamps and synchronization status are
 * kept by the same kind of lifecycle callbacks as the other consent entities.
 */
package bj.asin.bjeTokenDriver.entities.consent;

import bj.asin.bjeTokenDriver.entities.enums.SynchronizationStatus;

import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "site_permissions")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class SitePermission {

    public enum PermissionType {
        APPROVED,    // Autorisé sans consentement
        BLOCKED,     // Bloqué
        ASK_CONSENT  // Demande le consentement
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique, so each domain has at most one rule, and the database rejects a second row for the
     * same domain.
     */
    @Column(name = "domain", nullable = false, unique = true)
    private String domain;

    @Enumerated(EnumType.STRING)
    @Column(name = "permission_type", nullable = false)
    private PermissionType permissionType;

    @Column(name = "consent_duration_minutes")
    private Integer consentDurationMinutes; // null = utilise valeur par défaut, -1 = jusqu'au jour J

    @Column(name = "last_consent_given")
    private LocalDateTime lastConsentGiven;

    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;

    @Column(name = "updated_at", nullable = false)
    private LocalDateTime updatedAt;

    @Enumerated(EnumType.STRING)
    @Column(name = "synchronization_status", nullable = false)
    private SynchronizationStatus synchronizationStatus = SynchronizationStatus.NEW;

    @PrePersist
    protected void onCreate() {
        LocalDateTime now = LocalDateTime.now();
        this.createdAt = now;
        this.updatedAt = now;
        if (this.synchronizationStatus == null) {
            this.synchronizationStatus = SynchronizationStatus.NEW;
        }
    }

    @PreUpdate
    protected void onUpdate() {
        this.updatedAt = LocalDateTime.now();
    }

    /**
     * Checks run in order. BLOCKED always fails. APPROVED with no duration or -1 passes even with
     * no recorded consent. Every other case needs a consent time, and the site's own duration
     * takes priority over the default.
     */
    public boolean isConsentValid(Integer defaultDurationMinutes) {
        if (permissionType == PermissionType.BLOCKED) {
            return false;
        }

        if (permissionType == PermissionType.APPROVED && 
            (consentDurationMinutes == null || consentDurationMinutes == -1)) {
            return true;
        }

        if (lastConsentGiven == null) {
            return false;
        }

        // The value is unboxed to int, so defaultDurationMinutes must be non-null whenever the
        // site has no duration of its own.
        int durationToUse = consentDurationMinutes != null ? consentDurationMinutes : defaultDurationMinutes;
        
        if (durationToUse == -1) {
            return true; // Portée jusqu'au jour J
        }

        if (durationToUse == 0) {
            return false; // Demander chaque fois
        }

        // isBefore is strict. For consent given at 10:00 with 30 minutes, the expiry is 10:30: the
        // check is true at 10:29 and false from 10:30 on.
        LocalDateTime expiryTime = lastConsentGiven.plusMinutes(durationToUse);
        return LocalDateTime.now().isBefore(expiryTime);
    }

    /**
     * Sets updatedAt directly, so it is current even before a flush runs onUpdate.
     */
    public void updateLastConsentGiven() {
        this.lastConsentGiven = LocalDateTime.now();
        this.updatedAt = LocalDateTime.now();
    }

    /**
     * Uses the same fallback as isConsentValid. It returns null when both values are null, and
     * passes -1 and 0 through unchanged.
     */
    public Integer getEffectiveDurationMinutes(Integer defaultDurationMinutes) {
        return consentDurationMinutes != null ? consentDurationMinutes : defaultDurationMinutes;
    }
}
