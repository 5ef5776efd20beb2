/*
 * Builds a job event for one source VM whose description names the transporter hosts involved. It
 * names both hosts when both are given, and otherwise whichever one is present. The title follows
 * the usual pattern of job type name, VM name and source object type.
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
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.Objects;

@EventObject(uuid = "8A8380814F07F854714F07F854E11239", id = "becr009", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR})
public class EventBecr009 extends AbstractJobEvent {

    // Either transporter may be null, but not both, because the last branch reads
    // targetTransporter's name without checking it.
    public EventBecr009(final Job job, final Identifiable sourceVm, final JobTypeDescriptor jobTypeDescriptor,
                        final TransporterHost sourceTransporter, final TransporterHost targetTransporter) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));

        setL7Title("notification.becr009.title",
                jobTypeDescriptor.getName(true),
                sourceVm.getName(),
                jobTypeDescriptor.getSourceObject(false));

        // With both hosts known, text2 receives four arguments, a toVid value and a name for each
        // host, with the source first.
        if (Objects.nonNull(sourceTransporter) && Objects.nonNull(targetTransporter)) {
            setL7Description("notification.becr009.text2",
                    InventoryTypeService.toVid(sourceTransporter), sourceTransporter.getName(),
                    InventoryTypeService.toVid(targetTransporter), targetTransporter.getName());
        } else if (Objects.nonNull(sourceTransporter)) {
            // Only the source is known, so text1 gets its toVid value and name.
            setL7Description("notification.becr009.text1", InventoryTypeService.toVid(sourceTransporter), sourceTransporter.getName());
        } else {
            // This branch is reached when sourceTransporter is null. The same text1 key is reused
            // with the target's toVid value and name, so the event carries no marker of which side
            // the host came from.
            setL7Description("notification.becr009.text1", InventoryTypeService.toVid(targetTransporter), targetTransporter.getName());
        }
    }

}
