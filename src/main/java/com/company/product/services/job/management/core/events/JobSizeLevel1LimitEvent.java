/*
 * Level-1 variant of the job-count limit warning; everything beyond the level number comes from
 * AbstractJobSizeLimitEvent.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Warning: the number of jobs passed level 1 of the limits for this memory size.
 */
@EventObject(uuid = "95F304D98C0AD6DF752C18ABF3B9E7B2",
        id = "job.size.level1",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class JobSizeLevel1LimitEvent extends AbstractJobSizeLimitEvent {

    public JobSizeLevel1LimitEvent() {
        // Passes 1 as the level to the base class, matching the job.size.level1 id above; no job
        // is attached here.
        super(1);
    }
}
