/*
 * Lombok-generated holder for one drive's identifiers and label, whose setters return the same
 * instance for chaining.
 */
package com.company.product.services.globalsearch.facade.filesystem.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class FileIndexingDriveInfoDto {

    private long diskId;

    private String diskUuid;

    private String driveLabel;

    private String driveLetter;

    private String driveUuid;
}
