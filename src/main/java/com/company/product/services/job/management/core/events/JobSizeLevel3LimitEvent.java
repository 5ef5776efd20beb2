/*
 * Level-3 variant of the job-count limit warning; everything beyond the level number comes from
 * AbstractJobSizeLimitEvent.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Warning: the number of jobs passed level 3 of the limits for this memory size.
 */
@EventObject(uuid = "3B4D0A26FB0FB3726C66D0E3D67C7825",
        id = "job.size.level3",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class JobSizeLevel3LimitEvent extends AbstractJobSizeLimitEvent {

    public JobSizeLevel3LimitEvent() {
        // Passes 3 as the level to the base class, matching the job.size.level3 id above; the
        // constructor takes no job.
        super(3);
    }
}
