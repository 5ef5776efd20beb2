/*
 * Builds a non-transient job event about a transporter set by hand that cannot connect to a host
 * for an item. The event supports the INFO, WARNING and ERROR severities. A null job leaves the
 * job info unset. Any other null argument becomes a null vid or a null text argument, so no
 * argument is dereferenced when null.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Job event "joex123". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "51F9F32A14905855B966C644076B926C",
        id = "joex123",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class ManualTransporterCannotConnectToHostAlarm extends AbstractJobEvent {

    // host and item are both Identifiable, so swapping them still compiles; the title would then
    // name the item where the host belongs.
    public ManualTransporterCannotConnectToHostAlarm(Job job, SiteRecoveryAction siteRecoveryAction, TransporterHost transporter, Identifiable host, Identifiable item, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // Four vids, in a fixed order: site recovery action, transporter, host, item.
        setRelatedVids(siteRecoveryAction == null ? null : InventoryTypeService.toVid(siteRecoveryAction), transporter == null ? null : InventoryTypeService.toVid(transporter), host == null ? null : InventoryTypeService.toVid(host), item == null ? null : InventoryTypeService.toVid(item));
        // Unlike the other item alarms, the title names the host, not the item, after the action.
        setL7Title("notification.joex123.title", siteRecoveryAction == null ? null : siteRecoveryAction.getName(), host == null ? null : host.getName());
        // The description arguments are, in order: action name, transporter name, host name, item
        // name, then the descriptor's getSourceObject(false).
        setL7Description("notification.joex123.text", siteRecoveryAction == null ? null : siteRecoveryAction.getName(), transporter == null ? null : transporter.getName(), host == null ? null : host.getName(), item == null ? null : item.getName(), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
