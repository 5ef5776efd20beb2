/*
 * Holds the disks chosen for a mount and the malware scan settings. Lombok generates the
 * accessors, and setters return the object so calls chain.
 */
package com.company.product.services.rts.rts.core.events.dto;

import com.company.product.api.services.scanserver.dto.MalwareDetectionDto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A disk mount request as kept with its activity: the disks mounted.
 */
@Data
@Accessors(chain = true)
public class DiskMountRequestDto {

    private String[] selectedDisks;

    /**
     * How the disks are scanned for malware before they are mounted, when they are.
     */
    private MalwareDetectionDto malwareDetectionDto;
}
