/*
 * Identifies a drive by uuid, path, device name, SCSI address and serial; discovered is primitive,
 * so it reads false when unset, with the getter isDiscovered.
 */
package com.company.product.api.services.tape.device.standalonedrive.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A tape drive as a transporter sees it, and whether it is already discovered.
 */
@Data
@Accessors(chain = true)
public class PhysicalTapeStandaloneDriveDto {

    private String uuid;

    private String path;

    private String deviceName;

    private String scsiAddress;

    private String serialNumber;

    private boolean discovered;
}
