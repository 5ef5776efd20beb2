/*
 * One folder entry in a getFolders listing, with its drive and the modification date and time as
 * separate strings.
 */
package com.company.product.api.hypervisors.physical.discovery.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class FileLevelItemDto {

    private String folderName;

    private String driveId;

    private String modifiedDate;

    private String modifiedTime;
}
