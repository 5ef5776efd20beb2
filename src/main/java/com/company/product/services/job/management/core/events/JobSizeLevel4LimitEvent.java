/*
 * Level-4 variant of the job-count limit warning; everything beyond the level number comes from
 * AbstractJobSizeLimitEvent.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Warning: the number of jobs passed level 4 of the limits for this memory size.
 */
@EventObject(uuid = "CDCCCC872EDCD0FA1E69C04AD12A3D5D",
        id = "job.size.level4",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class JobSizeLevel4LimitEvent extends AbstractJobSizeLimitEvent {

    public JobSizeLevel4LimitEvent() {
        // Passes 4 as the level to the base class, matching the job.size.level4 id above; the
        // constructor takes no job.
        super(4);
    }
}
