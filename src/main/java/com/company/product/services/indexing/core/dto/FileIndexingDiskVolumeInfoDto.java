package com.company.product.services.indexing.core.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 *
 * DTO object for a disk volume of an indexing job
 *
 */
@Data
@Accessors(chain = true)
public class FileIndexingDiskVolumeInfoDto {

    private String uuid;
    private String driveLabel;
    private String driveLetter;
    private String driveUuid;
    /**
     * Starts as an empty mutable list, so it is never null unless a setter replaces it.
     */
    private List<String> skippedFolders = new ArrayList<>();

}
