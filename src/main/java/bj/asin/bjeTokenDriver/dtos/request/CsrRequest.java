/*
 * Request body for submitting a PEM certificate signing request together with the machine
 * identifier, chosen storage type and optional host details. The identifier must be exactly 64
 * characters, while the host fields only have upper length limits.
 */
package bj.asin.bjeTokenDriver.dtos.request;

import bj.asin.bjeTokenDriver.entities.enums.StorageType;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CsrRequest {
    /**
     * Size with equal min and max means a 63- or 65-character identifier both fail.
     */
    @NotBlank(message = "MachineID est requis")
    @Size(min = 64, max = 64, message = "MachineID doit faire 64 caractères")
    private String machineId;

    @NotBlank(message = "CSR est requis")
    private String csrPem;

    @NotNull(message = "Type de stockage est requis")
    private StorageType storageType;

    /**
     * Size accepts null, so hostname, osName and osVersion may be omitted entirely.
     */
    @Size(max = 100)
    private String hostname;

    @Size(max = 50)
    private String osName;

    @Size(max = 20)
    private String osVersion;
}
