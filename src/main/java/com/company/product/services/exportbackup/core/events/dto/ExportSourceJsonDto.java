/*
 * Names one backup object, one recovery point and its chosen disks by their ids. Lombok's chained
 * setters return this.
 */
package com.company.product.services.exportbackup.core.events.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One exported backup as saved with the export activity: the backup object, its recovery point
 * and the chosen disks.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ExportSourceJsonDto {

    private String boVid;
    private String spVid;
    private List<String> spDiskVids;
}
