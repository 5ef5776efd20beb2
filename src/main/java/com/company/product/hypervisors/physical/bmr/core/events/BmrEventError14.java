/*
 * Builds the bmr14 job event from a target name and a found flag. Unlike its sibling events it
 * relates to no inventory item, because it never calls setRelatedVids. Only the title and the
 * description are filled.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

/**
 * Bare metal recovery event bmr14: the target disk given by targetName was not found on the target machine.
 */
@EventObject(
        uuid = "0918CB86326B40668D4C2FECE3CD8269",
        id = "bmr14",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BmrEventError14 extends AbstractJobEvent {

    public BmrEventError14(String targetName, boolean isTargetFound, JobTypeDescriptor descriptor) {
        // targetName goes straight into the title without a null guard, so a null name reaches the
        // localized text as null.
        setL7Title("notification.bmr14.title", targetName);
        // isTargetFound is autoboxed into the description arguments between the target name and
        // the descriptor's source object.
        setL7Description("notification.bmr14.text", targetName, isTargetFound, descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
