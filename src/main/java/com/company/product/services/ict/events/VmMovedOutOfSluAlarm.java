/*
 * Builds a persistent job alarm for a VM that left a container the job protects. The VM's id and
 * type UUID become LParam and RParam. The job id and the vids of the VM and the old container are
 * attached to the event. Localized title and description keys are filled with names.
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
 * Raised when a source VM was moved out of a container that the job protects.
 */
@EventObject(
    uuid = "FC5BD4E07BF43454238AF50F2A35C697",
    id = "ict.vm.moved.out.of.slu",
    isTransient = false,
    unique = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class VmMovedOutOfSluAlarm extends AbstractJobEvent implements ParameterAware {

    private Long objectId;
    private Long rParam;

    // The old container's type is passed in separately from the container itself, because the
    // description shows that type's display name next to the container's name.
    public VmMovedOutOfSluAlarm(Job job, Identifiable vm, Identifiable oldLu, TypeInfo oldLuType, JobTypeDescriptor descriptor) {
        super();
        // The VM's type lookup is needed only for the UUID used as RParam.
        TypeInfo itemType = InventoryTypeService.getTypeInfoFromInstance(vm);
        // LParam carries the item id and RParam its type UUID; together they identify the object.
        objectId = vm.getId();
        rParam = itemType.getTypeUuid();

        setJobInfo(EventJobInfo.create(job.getId()));
        // Only two vids are related here, the VM and the container it left, since there is no
        // destination container.
        setRelatedVids(InventoryTypeService.toVid(vm), InventoryTypeService.toVid(oldLu));

        // Title arguments, in key order: the job type's name, the VM's name and the job's source
        // object wording.
        setL7Title("notification.ict.vm.moved.out.of.slu.title", descriptor.getName(true), vm.getName(), descriptor.getSourceObject(false));
        // Description arguments, in key order: VM name, the old container's type display name, the
        // old container's name.
        setL7Description("notification.ict.vm.moved.out.of.slu.text", vm.getName(), oldLuType.getDisplayName(), oldLu.getName());
    }

    @Override
    public Long getLParam() {
        return objectId;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
