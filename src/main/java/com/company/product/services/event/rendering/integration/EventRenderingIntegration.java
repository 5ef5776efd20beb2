package com.company.product.services.event.rendering.integration;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

/**
 * The words of the activities on one kind of hypervisor.
 */
public interface EventRenderingIntegration {

    /**
     * @param sourceVid the item the activity works on, may be null
     */
    JobTypeDescriptor describe(EventConstants.ACTIVITY activity, String sourceVid);
}
