/*
 * Persists one signing-log record as a JPA entity, inheriting common columns from BaseEntity and
 * storing the signer cn, signing mode, document counts, process step and synchronization state.
 */
package bj.asin.bjeTokenDriver.entities;

import bj.asin.bjeTokenDriver.entities.enums.SynchronizationStatus;
import bj.asin.bjeTokenDriver.models.enums.ProcessStep;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.payload.enums.SignType;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * callSuper = true makes equals and hashCode include BaseEntity's fields as well as these.
 */
@EqualsAndHashCode(callSuper = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Entity
public class BJETokenSignLog extends BaseEntity {
    /**
     * The database assigns localId on insert; as a primitive long it reads 0 until the entity is
     * saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long localId;
    /**
     * Bean Validation rejects a null, empty or whitespace-only cn when validation runs.
     */
    @NotBlank
    private String cn;
    @Enumerated(EnumType.STRING)
    private AssuranceLevel assuranceLevel;
    @Enumerated(EnumType.STRING)
    private SignType signMode;
    private int nbDocSign;
    private int nbDocTotal;
    @Enumerated(EnumType.STRING)
    private ProcessStep status;
    private int softVersion;
    private String origin;
    @Enumerated(EnumType.STRING)
    private SynchronizationStatus synchronizationStatus;
}
