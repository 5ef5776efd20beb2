/*
 * Spring service giving the event renderer the Oracle RMAN message keys for job events.
 */
package com.company.product.hypervisors.oraclerman.event;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.integration.AbstractEventRenderingIntegration;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

import org.springframework.stereotype.Service;

/**
 * Message keys of Oracle RMAN job events: the source and the target are Oracle databases.
 */
@Service
public class OracleRmanEventRenderingIntegration extends AbstractEventRenderingIntegration {

    @Override
    public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, String sourceVid) {
        // sourceVid is not used, so the keys depend only on the activity and are the same for
        // every database.
        return describe(activity, "oraclerman", "oraclerman.database", "oraclerman.database", "oraclerman.datafile",
                "common.snapshot", "common.storage", "common.host");
    }
}
