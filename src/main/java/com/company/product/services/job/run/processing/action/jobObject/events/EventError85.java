/*
 * Creates the "error85" event for an item and its backup repository, and also records whether self
 * healing was requested. Apart from the usual job info, vids and localized texts, it keeps the
 * repository id and an autorun flag in final fields. These fields are read back through the two
 * getters after construction.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event "error85". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "0E7FA61E2F075D87985112C8D62B949C",
        id = "error85",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError85 extends AbstractJobEvent {

    // Repository id captured when the event is built; null when no repository was supplied.
    private final Long brId;
    // Primitive flag derived from the nullable selfHealDesired argument, so it is never null.
    private final boolean autorun;

    /**
     * When self healing is desired for the repository, the event starts it (autorun).
     */
    public EventError85(Job job, Identifiable item, BackupRepository repository, Boolean selfHealDesired, JobTypeDescriptor descriptor) {
        // Read once in the constructor, so later changes to the repository object do not affect
        // this value.
        this.brId = repository == null ? null : repository.getId();
        // Boolean.TRUE.equals maps both null and FALSE to false, so autorun is true only when the
        // caller passes TRUE explicitly.
        this.autorun = Boolean.TRUE.equals(selfHealDesired);
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item), repository == null ? null : InventoryTypeService.toVid(repository));
        setL7Title("notification.error85.title", item == null ? null : item.getName());
        // String.valueOf on the Boolean yields "true", "false" or "null". So for a null request
        // the text shows "null" while autorun is false. The argument order is item name,
        // repository name, that string, then source object.
        setL7Description("notification.error85.text", item == null ? null : item.getName(), repository == null ? null : repository.getName(), String.valueOf(selfHealDesired), descriptor == null ? null : descriptor.getSourceObject(false));
    }

    // Returns the id fixed at construction; it stays null for an event built without a repository.
    public Long getBrId() {
        return brId;
    }

    // True only if TRUE was passed as selfHealDesired.
    public boolean isAutorun() {
        return autorun;
    }
}
