/*
 * Picks the EventRenderingIntegration registered for a hypervisor type and asks it for the
 * JobTypeDescriptor of an activity. The two-argument describe delegates to the three-argument one
 * with a null source vid. A null hvType, or one with no registered integration, falls back to the
 * integration registered under HvType.NONE.
 */
package com.company.product.services.event.rendering;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.integration.EventRenderingIntegration;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Describes an activity in the words of the hypervisor it runs on; a hypervisor without its own
 * words gets the generic ones.
 */
@Service
public class EventRenderingService {

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, @N CommonConstants.HvType hvType) {
        return describe(activity, hvType, null);
    }

    public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, @N CommonConstants.HvType hvType, @N String sourceVid) {
        // The integrations are looked up again on every call rather than kept in a field of this
        // bean.
        IntegrationHolder<EventRenderingIntegration> integrations = integrationLocatorService.getIntegrations(EventRenderingIntegration.class);
        // The null check comes first, so exists is never asked about a null type; e.g. both null
        // and an unregistered type end at get(NONE).
        EventRenderingIntegration integration = hvType != null && integrations.exists(hvType)
                ? integrations.get(hvType) : integrations.get(CommonConstants.HvType.NONE);
        // sourceVid reaches the integration as given, null included.
        return integration.describe(activity, sourceVid);
    }
}
