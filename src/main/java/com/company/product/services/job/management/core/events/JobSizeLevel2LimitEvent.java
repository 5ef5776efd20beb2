/*
 * Level-2 variant of the job-count limit warning; everything beyond the level number comes from
 * AbstractJobSizeLimitEvent.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Warning: the number of jobs passed level 2 of the limits for this memory size.
 */
@EventObject(uuid = "E2208326D7D3241A670AD469367DA36A",
        id = "job.size.level2",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class JobSizeLevel2LimitEvent extends AbstractJobSizeLimitEvent {

    public JobSizeLevel2LimitEvent() {
        // Passes 2 as the level to the base class, matching the job.size.level2 id above; the
        // constructor takes no job.
        super(2);
    }
}
