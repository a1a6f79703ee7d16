/*
 * Records one signing attempt as an audit row. It stores when and from which site the attempt
 * came, the documents, the signing options, the certificate alias, the client IP, and whether
 * consent was given and the signing succeeded. The convenience constructor stamps the signature
 * time and presumes success; markAsFailed can flip the row to a failure with a message before it
 * is saved. On insert, the lifecycle callback stamps createdAt and fills signatureDate and
 * synchronizationStatus when they are null. getSummary turns the row into one readable line.
 */
package bj.asin.bjeTokenDriver.entities.consent;

import bj.asin.bjeTokenDriver.entities.enums.SynchronizationStatus;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.payload.enums.SignType;

import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "signature_history")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class SignatureHistory {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "signature_date", nullable = false)
    private LocalDateTime signatureDate;

    @Column(name = "source_site", nullable = false)
    private String sourceSite;

    /**
     * Declared as TEXT, so the value is not capped by a varchar length.
     */
    @Column(name = "document_names", nullable = false, columnDefinition = "TEXT")
    private String documentNames;

    @Enumerated(EnumType.STRING)
    @Column(name = "assurance_level")
    private AssuranceLevel assuranceLevel;

    @Enumerated(EnumType.STRING)
    @Column(name = "sign_type")
    private SignType signType;

    @Column(name = "session_id")
    private String sessionId;

    @Column(name = "document_hash")
    private String documentHash;

    @Column(name = "certificate_alias")
    private String certificateAlias;

    /**
     * 45 characters fit the longest textual form of an IPv6 address.
     */
    @Column(name = "user_ip", length = 45)
    private String userIp;

    /**
     * Both flags default to true only when the no-arg constructor is used. The all-args and
     * convenience constructors set them from their arguments.
     */
    @Column(name = "consent_given", nullable = false)
    private Boolean consentGiven = true;

    @Column(name = "signature_success", nullable = false)
    private Boolean signatureSuccess = true;

    @Column(name = "error_message")
    private String errorMessage;

    @Column(name = "file_size_bytes")
    private Long fileSizeBytes;

    @Column(name = "page_url", length = 1000)
    private String pageUrl;

    @Column(name = "document_type", length = 100)
    private String documentType;

    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;

    @Enumerated(EnumType.STRING)
    @Column(name = "synchronization_status", nullable = false)
    private SynchronizationStatus synchronizationStatus = SynchronizationStatus.NEW;

    @PrePersist
    protected void onCreate() {
        this.createdAt = LocalDateTime.now();
        // Rows built with the no-arg or all-args constructor may have no signature date, so it
        // falls back to the insert time. In that case signatureDate and createdAt are equal.
        if (this.signatureDate == null) {
            this.signatureDate = this.createdAt;
        }
        if (this.synchronizationStatus == null) {
            this.synchronizationStatus = SynchronizationStatus.NEW;
        }
    }

    /**
     * Leaves id, createdAt, documentHash, fileSizeBytes, pageUrl, documentType and errorMessage
     * unset. onCreate fills createdAt at insert.
     */
    public SignatureHistory(String sourceSite, String documentNames, AssuranceLevel assuranceLevel, 
                           SignType signType, String sessionId, String certificateAlias, 
                           String userIp, Boolean consentGiven) {
        this.signatureDate = LocalDateTime.now();
        this.sourceSite = sourceSite;
        this.documentNames = documentNames;
        this.assuranceLevel = assuranceLevel;
        this.signType = signType;
        this.sessionId = sessionId;
        this.certificateAlias = certificateAlias;
        this.userIp = userIp;
        this.consentGiven = consentGiven;
        // Success is presumed here; markAsFailed records a failure afterwards.
        this.signatureSuccess = true;
    }

    /**
     * Only changes the flag and stores the message. Saving the change is left to the caller.
     */
    public void markAsFailed(String errorMessage) {
        this.signatureSuccess = false;
        this.errorMessage = errorMessage;
    }

    public String getSummary() {
        // Produces, for example, "Signature du <ISO date-time> depuis siteA - contrat.pdf
        // (Succès)", with "Échec" in place of "Succès" when signatureSuccess is false.
        return String.format("Signature du %s depuis %s - %s (%s)", 
                            this.signatureDate.toString(), 
                            this.sourceSite, 
                            this.documentNames,
                            this.signatureSuccess ? "Succès" : "Échec");
    }
}
