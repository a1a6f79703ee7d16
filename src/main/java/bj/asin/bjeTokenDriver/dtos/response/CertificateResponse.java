package bj.asin.bjeTokenDriver.dtos.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DTO pour la réponse contenant le certificat de la machine
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CertificateResponse {
    
    /**
     * No field here carries validation, so any may be null.
     */
    private String certificatePem;  // Certificat de la machine au format PEM
    
    private String caCertificatePem;  // Certificat de l'autorité de certification au format PEM
    
    private String serialNumber;  // Numéro de série du certificat
    
    private String thumbprint;  // Empreinte du certificat
    
    /**
     * Plain text: no date format is enforced or parsed here.
     */
    private String expiryDate;  // Date d'expiration du certificat
    
    private String message;  // Message décrivant la réponse
}
