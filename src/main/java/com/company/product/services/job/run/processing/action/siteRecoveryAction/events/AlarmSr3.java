/*
 * Builds a job event that links an item to its replica VM, entirely in its constructor. Every
 * argument may be null.
 */
package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event "sr3". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "8CA0441BDFD95A50B7A55EF09E93149E",
        id = "sr3",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class AlarmSr3 extends AbstractJobEvent {

    // Both vids are related, item first. The title gets both names, and the description adds
    // sourceObjectLabel as given. Any null argument becomes a null value instead of an exception,
    // and a null job leaves job info unset.
    public AlarmSr3(Job job, Identifiable item, Identifiable replicaVm, String sourceObjectLabel) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item), replicaVm == null ? null : InventoryTypeService.toVid(replicaVm));
        setL7Title("notification.sr3.title", item == null ? null : item.getName(), replicaVm == null ? null : replicaVm.getName());
        setL7Description("notification.sr3.text", item == null ? null : item.getName(), replicaVm == null ? null : replicaVm.getName(), sourceObjectLabel);
    }
}
