/*
 * Maps an Office 365 activity and source VID to the rendering keys for hypervisor type, source
 * object, target object and disk, then hands them to the base describe with the remaining three
 * arguments null.
 */
package com.company.product.hypervisors.office365.event;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.integration.AbstractEventRenderingIntegration;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import org.springframework.stereotype.Service;

@Service
public class Office365EventRenderingIntegration extends AbstractEventRenderingIntegration {

    @Override
    public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, String sourceVid) {
        String keyHvType = "office365";
        String keySourceObject = "office365.item";
        String keyTargetObject = "office365.item";
        // The disk key depends only on the activity: BACKUP_COPY yields the item key, and every
        // other activity yields the SharePoint subsite key.
        String keyDisk = activity == EventConstants.ACTIVITY.BACKUP_COPY ? "office365.item" : "office365.sp.sub";
        // With a null VID or a backup VID, source and target keep the generic item key; any other
        // VID that is not a mailbox, drive, site or team is rejected, so a mailbox VID, for
        // example, gives "office365.mb" for both.
        if (sourceVid != null) {
            if (InventoryTypeService.isMailbox(sourceVid)) {
                keySourceObject = "office365.mb";
                keyTargetObject = "office365.mb";
            } else if (InventoryTypeService.isDrive(sourceVid)) {
                keySourceObject = "office365.od";
                keyTargetObject = "office365.od";
            } else if (InventoryTypeService.isSite(sourceVid)) {
                keySourceObject = "office365.sp";
                keyTargetObject = "office365.sp";
            } else if (InventoryTypeService.isTeam(sourceVid)) {
                keySourceObject = "office365.tm";
                keyTargetObject = "office365.tm";
            } else if (!InventoryTypeService.isBackup(sourceVid)) {
                throw new FeatureNotSupportedException("Unsupported source VID: " + sourceVid);
            }
        }
        return describe(activity, keyHvType, keySourceObject, keyTargetObject, keyDisk, null, null, null);
    }
}
