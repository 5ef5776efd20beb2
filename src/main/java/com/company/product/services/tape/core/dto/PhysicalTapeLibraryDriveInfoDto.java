/*
 * Lombok data holder for one library drive. Its chained setters return the object, so a drive can
 * be built in one expression.
 */
package com.company.product.services.tape.core.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A drive of a tape library as a transporter sees it.
 */
@Data
@Accessors(chain = true)
public class PhysicalTapeLibraryDriveInfoDto {

    private String uuid;

    private String path;

    /**
     * Boxed, so it may be left null.
     */
    private Integer index;

    private String deviceName;

    private String scsiAddress;

    private String serialNumber;
}
