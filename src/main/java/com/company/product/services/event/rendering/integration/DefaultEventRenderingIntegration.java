/*
 * Supplies fixed default keys for every object slot and none as keyHvType, then delegates to the
 * inherited describe, so the result depends only on the activity.
 */
package com.company.product.services.event.rendering.integration;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

import org.springframework.stereotype.Service;

@Service
public class DefaultEventRenderingIntegration extends AbstractEventRenderingIntegration {

    @Override
    public JobTypeDescriptor describe(EventConstants.ACTIVITY operationType, String operationUid) {
        String keyHvType = "none";
        String keySourceObject = "common.vm";
        String keyTargetObject = "common.vm";
        String keyDisk = "common.virtual_disk";
        String keySnapshot = "common.snapshot";
        String keyStorage = "common.storage";
        String keyHost = "common.host";

        // For BACKUP this yields the second key none.job.type.backup, with common.vm as the
        // source.
        return describe(operationType, keyHvType, keySourceObject, keyTargetObject, keyDisk, keySnapshot, keyStorage, keyHost);
    }
}
