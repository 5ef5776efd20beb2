/*
 * Non-transient job event with warning or error severity, reporting that an activity failed on a
 * source VM. The title names the activity and the VM. The description names the activity and the
 * reason, with trailing dots removed. The event is tied to the job by its id and lists the VM's
 * vid as a related object.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.StringUtils;

@EventObject(uuid = "C5C86966120747B4AAEAC93F20B082C2",
             id = "pvma2",
             isTransient = false,
             supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR })
public class EventErrorPvma2 extends AbstractJobEvent {

    public EventErrorPvma2(Job job,
            Identifiable sourceVm,
            String reason,
            String activityName) {
        setL7Title("notification.error.pvma2.title",
                activityName,
                sourceVm.getName());
        // StringUtils.removeLastDots strips trailing dots from the reason before it is placed into
        // the localized text.
        setL7Description("notification.error.pvma2.text",
                activityName,
                StringUtils.removeLastDots(reason));
        // Only the job id is stored, not the job object.
        setJobInfo(EventJobInfo.create(job.getId()));
        // The vid comes from InventoryTypeService.toVid, applied to the source VM.
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
    }

}
