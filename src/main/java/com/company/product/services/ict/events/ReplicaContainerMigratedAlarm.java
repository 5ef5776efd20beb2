/*
 * Builds a job event for a replica whose container changed. The event is keyed on the source
 * object and carries the new container's vid for the code that applies it. The constructor fixes
 * the identity, the job link, the related vid and the localized texts in one pass. The target vid
 * is attached afterwards through the chaining setter, so the caller has to set it before passing
 * the event on; otherwise the getter returns null.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

/**
 * Raised when the replica VM was migrated to another host; applying it points the job at the new container.
 */
@EventObject(
    uuid = "4E61ED197BE3690490D29374AA4D94E4",
    id = "ict.replica.container.migrated",
    isTransient = false,
    unique = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class ReplicaContainerMigratedAlarm extends AbstractJobEvent implements ParameterAware {

    private Long objectId;
    private Long rParam;
    // The constructor does not set this, so it stays null until setTargetContainerVid is called.
    private String targetContainerVid;

    // Both job and source are dereferenced here, so neither may be null; replicaName is only used
    // as a text argument.
    public ReplicaContainerMigratedAlarm(Job job, Identifiable source, String replicaName) {
        super();
        TypeInfo itemType = InventoryTypeService.getTypeInfoFromInstance(source);
        // LParam carries the item id and RParam its type UUID; together they identify the object.
        objectId = source.getId();
        rParam = itemType.getTypeUuid();

        // The event keeps only the job's id, not the job object itself.
        setJobInfo(EventJobInfo.create(job.getId()));
        // The source is the only related vid; the target container is not listed among them.
        setRelatedVids(InventoryTypeService.toVid(source));

        // replicaName fills the title by itself, while the description gets replicaName and then
        // the source's name.
        setL7Title("notification.ict.replica.container.migrated.title", replicaName);
        setL7Description("notification.ict.replica.container.migrated.text", replicaName, source.getName());
    }

    @Override
    public Long getLParam() {
        return objectId;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }

    public String getTargetContainerVid() {
        return targetContainerVid;
    }

    // Returns this so that it can be chained right after construction.
    public ReplicaContainerMigratedAlarm setTargetContainerVid(String targetContainerVid) {
        this.targetContainerVid = targetContainerVid;
        return this;
    }
}
