/*
 * Groups the objects and containers of a failback step with its options. Both lists can be null,
 * and powerSourceVmsOff reads false unless set.
 */
package com.company.product.api.services.job.management.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * What a failback step brings back: its objects and containers, the items left out, whether the
 * source VMs are powered off first, and whether it goes to the original or a new location.
 */
@Data
@Accessors(chain = true)
public class SiteRecoveryFailbackActionDetailsDto {

    public enum TARGET_LOCATION_TYPE {
        ORIGINAL_LOCATION,
        NEW_LOCATION
    }

    private List<SiteRecoveryFailbackActionDetailsObjectDto> objects;
    private List<SiteRecoveryFailbackActionDetailsContainerDto> containers;
    private boolean powerSourceVmsOff;
    private TARGET_LOCATION_TYPE targetLocationType;
    /**
     * excludedVid is an array of the vids left out of the failback.
     */
    private String[] excludedVid;
}
