/*
 * Lombok data holder for one standalone drive, with chained setters. Its SCSI address is kept in a
 * field named address, not scsiAddress as in the library DTOs.
 */
package com.company.product.services.tape.core.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A standalone tape drive as a transporter sees it.
 */
@Data
@Accessors(chain = true)
public class PhysicalTapeStandaloneDriveInfoDto {

    private String uuid;

    private String path;

    private String deviceName;

    /**
     * The SCSI address.
     */
    private String address;

    private String serialNumber;
}
