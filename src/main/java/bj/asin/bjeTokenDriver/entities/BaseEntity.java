/*
 * JPA superclass whose two date columns are filled by lifecycle callbacks: before an insert both
 * get the same instant, and before each update only updatedAt moves.
 */
package bj.asin.bjeTokenDriver.entities;

import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import lombok.Data;

/**
 * Creation and update dates shared by the entities that extend it, filled on insert and update.
 */
@Data
@MappedSuperclass
public abstract class BaseEntity {

    /**
     * updatable = false keeps createdAt out of UPDATE statements, so the insert time survives even
     * if the field is changed in memory.
     */
    @Column(name = "created_at", nullable = false, updatable = false)
    private LocalDateTime createdAt;

    @Column(name = "updated_at", nullable = false)
    private LocalDateTime updatedAt;

    @PrePersist
    protected void onCreate() {
        // The clock is read once so that createdAt and updatedAt are exactly equal on a new row.
        LocalDateTime now = LocalDateTime.now();
        this.createdAt = now;
        this.updatedAt = now;
    }

    @PreUpdate
    protected void onUpdate() {
        this.updatedAt = LocalDateTime.now();
    }
}
