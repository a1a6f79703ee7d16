/*
 * Machine registration data with Lombok builder and accessors. No validation constraints are
 * declared, so any field may be null.
 */
package bj.asin.bjeTokenDriver.dtos.request;

import bj.asin.bjeTokenDriver.entities.enums.StorageType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RegistrationRequest {

    private String machineId;
    private StorageType storageType;
    private String hostname;
    private String osName;
    private String osVersion;
}
