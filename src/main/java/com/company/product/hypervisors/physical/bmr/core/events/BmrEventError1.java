/*
 * Job event that links the recovered item, the backup repository and its transporter by vid, and
 * fills the bmr1 title and text from their names and the job descriptor.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Bare metal recovery event bmr1: the transporter of the backup repository is unavailable.
 */
@EventObject(
        uuid = "517615A0E518417893C0ACCA8AD253B3",
        id = "bmr1",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BmrEventError1 extends AbstractJobEvent {

    public BmrEventError1(BackupRepository repository, TransporterHost transporterHost, Identifiable item, JobTypeDescriptor descriptor) {
        // Any argument may be null, and its vid slot is then null rather than dropped, so the
        // related vids keep the fixed order item, repository, transporter.
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item), repository == null ? null : InventoryTypeService.toVid(repository), transporterHost == null ? null : InventoryTypeService.toVid(transporterHost));
        setL7Title("notification.bmr1.title", item == null ? null : item.getName());
        // The text arguments are the transporter name, the repository name, then the descriptor's
        // source object from getSourceObject(false). Each is null when its source is null.
        setL7Description("notification.bmr1.text", transporterHost == null ? null : transporterHost.getName(), repository == null ? null : repository.getName(), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
