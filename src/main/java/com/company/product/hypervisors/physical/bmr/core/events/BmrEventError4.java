/*
 * Builds the bmr4 job event: the recovered item and its backup repository are related by vid, and
 * their names and the job descriptor's source object fill the localized text. The class keeps no
 * state of its own.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Bare metal recovery event bmr4: the backup repository of the recovered backup is inaccessible.
 */
@EventObject(
        uuid = "DB8C99089BE945F9A6CDC7427CBD9815",
        id = "bmr4",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BmrEventError4 extends AbstractJobEvent {

    public BmrEventError4(Identifiable item, BackupRepository repository, JobTypeDescriptor descriptor) {
        // Each vid is computed only for a non-null object, so passing no repository still relates
        // the event to the item.
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item), repository == null ? null : InventoryTypeService.toVid(repository));
        setL7Title("notification.bmr4.title", item == null ? null : item.getName());
        // The item name, the repository name and the source object from getSourceObject(false) are
        // passed in this order. Each one falls back to null on its own.
        setL7Description("notification.bmr4.text", item == null ? null : item.getName(), repository == null ? null : repository.getName(), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
