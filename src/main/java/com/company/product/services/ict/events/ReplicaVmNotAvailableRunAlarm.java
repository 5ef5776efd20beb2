/*
 * Builds a job event about a replica VM. It is keyed on the source item rather than on the
 * replica, but lists both as related objects. The job-type descriptor supplies the wording pieces
 * for the title, and the replica and source names fill the description. All state is fixed in the
 * constructor, and the two getters only expose the identity computed there.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

/**
 * Raised when the replica of a source VM exists but is not accessible.
 */
@EventObject(
    uuid = "6DB851C85D2050B5DEE99AE45FE2F4B7",
    id = "ict.replica.not.available",
    isTransient = false,
    unique = true,
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class ReplicaVmNotAvailableRunAlarm extends AbstractJobEvent implements ParameterAware {

    private Long objectId;
    private Long rParam;

    // targetVm is used only for its vid and its name. Identity comes from sourceItem, so two
    // events for the same source with different replicas carry the same LParam and RParam.
    public ReplicaVmNotAvailableRunAlarm(Job job, Identifiable targetVm, Identifiable sourceItem, JobTypeDescriptor descriptor) {
        super();
        TypeInfo itemType = InventoryTypeService.getTypeInfoFromInstance(sourceItem);
        // LParam carries the item id and RParam its type UUID; together they identify the object.
        objectId = sourceItem.getId();
        rParam = itemType.getTypeUuid();

        // Only the job's id is stored, not the job object.
        setJobInfo(EventJobInfo.create(job.getId()));
        // The source item's vid comes first and the replica's second.
        setRelatedVids(InventoryTypeService.toVid(sourceItem), InventoryTypeService.toVid(targetVm));

        // The title is built from the descriptor and the source; the replica is named only in the
        // description.
        setL7Title("notification.ict.replica.not.available.title", descriptor.getName(true), sourceItem.getName(), descriptor.getSourceObject(false));
        setL7Description("notification.ict.replica.not.available.text", targetVm.getName(), sourceItem.getName());
    }

    // Returns the source item's id captured in the constructor; nothing in the class changes it
    // afterwards.
    @Override
    public Long getLParam() {
        return objectId;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
