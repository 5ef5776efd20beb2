/*
 * Builds a job event for one source VM. It records the job id, links the VM as the related item,
 * fills the title from the job type descriptor and VM name, and picks one of two description keys
 * from the job kind. All of this happens in the constructor, so the event is complete once
 * created.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A8380814F07F854714F07F854E11232", id = "becr002", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR})
public class EventBecr002 extends AbstractJobEvent {

    public EventBecr002(final Job job, final Identifiable sourceVm, final JobTypeDescriptor jobTypeDescriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
        setL7Title("notification.becr002.title",
                jobTypeDescriptor.getName(true),
                sourceVm.getName(),
                jobTypeDescriptor.getSourceObject(false));

        // Backup copy, replication and tape recovery jobs share text1, and every other job kind
        // gets text2; for example, a plain backup job yields "notification.becr002.text2".
        final String textKey = job.isBackupCopyJob() || job.isReplicationJob() || job.isRecoveryTapeBackup() ?
                "notification.becr002.text1" : "notification.becr002.text2";
        setL7Description(textKey);
    }
}
