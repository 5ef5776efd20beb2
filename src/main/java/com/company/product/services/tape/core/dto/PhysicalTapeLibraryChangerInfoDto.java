/*
 * Mutable Lombok data holder for one library changer found by a transporter. Its equals and
 * hashCode cover every field, including the nested drive list.
 */
package com.company.product.services.tape.core.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The changer of a tape library, with its drives, as a transporter sees it.
 */
@Data
@Accessors(chain = true)
public class PhysicalTapeLibraryChangerInfoDto {

    private String uuid;

    private String path;

    private String deviceName;

    private String scsiAddress;

    private String serialNumber;

    private List<PhysicalTapeLibraryDriveInfoDto> drives;
}
