package com.company.product.services.rts.rts.core.events.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A disk mount request as kept with its activity: the disks mounted.
 */
@Data
@Accessors(chain = true)
public class DiskMountRequestDto {

    private String[] selectedDisks;
}
