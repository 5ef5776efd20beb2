/*
 * Describes a changer by path, device name, SCSI address and serial; discovered is primitive, read
 * through isDiscovered, and the nested drives carry an index but no discovered flag.
 */
package com.company.product.api.services.tape.device.library.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A tape library changer as a transporter sees it, with its drives, and whether it is already discovered.
 */
@Data
@Accessors(chain = true)
public class PhysicalTapeLibraryChangerDto {

    private String uuid;

    private String path;

    private String deviceName;

    private String scsiAddress;

    private String serialNumber;

    private boolean discovered;

    private List<PhysicalTapeLibraryDriveDto> drives;
}
