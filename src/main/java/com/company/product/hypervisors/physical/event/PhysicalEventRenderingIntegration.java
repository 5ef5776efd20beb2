/*
 * Supplies the message keys that the base class's describe uses to render physical job events;
 * only the target key depends on the activity.
 */
package com.company.product.hypervisors.physical.event;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.integration.AbstractEventRenderingIntegration;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

import org.springframework.stereotype.Service;

/**
 * Message keys of physical machine job events: the source is a physical machine with its disks;
 * a recovery or flash boot target is a virtual machine.
 */
@Service
public class PhysicalEventRenderingIntegration extends AbstractEventRenderingIntegration {

    @Override
    public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, String sourceVid) {
        // For example, RECOVER_VM, FLASH_BOOT and RECOVER_BACKUP_FROM_TAPE_TO_VM give common.vm,
        // and every other activity gives physical.machine.
        String keyTargetObject = activity == EventConstants.ACTIVITY.RECOVER_VM || activity == EventConstants.ACTIVITY.FLASH_BOOT
                || activity == EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_VM
                ? "common.vm" : "physical.machine";
        // The remaining keys are the same for every activity, and sourceVid is never used.
        return describe(activity, "physical", "physical.machine", keyTargetObject, "physical.disk",
                "common.snapshot", "common.storage", "common.host");
    }
}
