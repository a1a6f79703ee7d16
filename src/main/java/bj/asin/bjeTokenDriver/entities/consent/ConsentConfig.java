/*
 * Holds the app-wide default for how long a site consent lasts, in minutes. JPA lifecycle
 * callbacks keep its creation and update timestamps and its synchronization status.
 * SitePermission.isConsentValid takes a default duration argument, and this minutes value is one
 * thing a caller can pass there.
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
@Table(name = "consent_config")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ConsentConfig {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "default_consent_duration_minutes", nullable = false)
    private Integer defaultConsentDurationMinutes = 60; // 60 minutes par défaut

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
        // The field initializer only covers the no-arg constructor. The all-args constructor can
        // pass null, so this check makes sure the not-null column gets NEW before insert.
        if (this.synchronizationStatus == null) {
            this.synchronizationStatus = SynchronizationStatus.NEW;
        }
    }

    @PreUpdate
    protected void onUpdate() {
        this.updatedAt = LocalDateTime.now();
    }

    public boolean isValidDefaultDuration() {
        // Accepts -1, the no-expiry marker, and any value from zero up. Null, -2 or any lower
        // value is rejected.
        return defaultConsentDurationMinutes != null && defaultConsentDurationMinutes >= -1;
    }

    public long getDefaultDurationMillis() {
        // The -1 marker is checked before the multiplication, so it maps to the largest long
        // instead of a negative duration.
        if (defaultConsentDurationMinutes == -1) {
            return Long.MAX_VALUE; // Consentement jusqu'au jour J
        }
        // The 60L factor makes the product a long, so large minute counts do not overflow int. For
        // example, 60 minutes gives 60 * 60 * 1000 = 3,600,000 ms.
        return defaultConsentDurationMinutes * 60L * 1000L; // Convertir minutes en millisecondes
    }
}
