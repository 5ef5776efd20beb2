/*
 * Level-5 variant of the job-count limit warning; everything beyond the level number comes from
 * AbstractJobSizeLimitEvent.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Warning: the number of jobs passed level 5 of the limits for this memory size.
 */
@EventObject(uuid = "7A9DE48BDB5DE93C048F668A94EC99E1",
        id = "job.size.level5",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class JobSizeLevel5LimitEvent extends AbstractJobSizeLimitEvent {

    public JobSizeLevel5LimitEvent() {
        // Passes 5 as the level to the base class, matching the job.size.level5 id above; the
        // constructor takes no job.
        super(5);
    }
}
