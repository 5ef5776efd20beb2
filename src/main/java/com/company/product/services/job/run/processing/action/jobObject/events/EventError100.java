/*
 * Builds a job event that ties a source VM to a backup repository. The related items are the VM
 * and the repository, the title follows the job type pattern, and the description names the
 * repository and gives one of two reason texts.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A8380814F0CC378014F0CF3E738000C", id = "error100", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR})
public class EventError100 extends AbstractJobEvent {

    public EventError100(final Job job,
                         final Identifiable sourceVm,
                         final BackupRepository backupRepository, JobTypeDescriptor jobTypeDescriptor,
                         boolean errorFromUnsupportedDc) {
        setJobInfo(EventJobInfo.create(job.getId()));
        // The VM and the repository are both linked as related items, with the VM first.
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(backupRepository));
        setL7Title("notification.error100.title",
                jobTypeDescriptor.getName(true),
                sourceVm.getName(),
                jobTypeDescriptor.getSourceObject(false));
        // The description takes four arguments: the repository's toVid value, name and path, then
        // the reason text. errorFromUnsupportedDc true selects reason1 and false selects reason2,
        // and the argument is the result of Lang.get rather than the key itself.
        setL7Description("notification.error100.text",
                InventoryTypeService.toVid(backupRepository), backupRepository.getName(), backupRepository.getPath(),
                errorFromUnsupportedDc ? Lang.get("notification.error100.reason1.text") : Lang.get("notification.error100.reason2.text"));
    }
}
