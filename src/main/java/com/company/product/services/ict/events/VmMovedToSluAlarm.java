/*
 * Builds a persistent job alarm for a VM that entered a container the job protects. The
 * constructor stores the VM's id and type UUID for the ParameterAware getters. It links the job id
 * and relates the vids of the VM and its new container. It also fills localized title and
 * description keys.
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
 * Raised when a source VM was moved into a container that the job protects.
 */
@EventObject(
    uuid = "EECECA983998D84A3B7CB257189C73CF",
    id = "ict.vm.moved.to.slu",
    isTransient = false,
    unique = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class VmMovedToSluAlarm extends AbstractJobEvent implements ParameterAware {

    private Long objectId;
    private Long rParam;

    // Takes only the new container, unlike the two other move alarms, since there is no earlier
    // protected container to report.
    public VmMovedToSluAlarm(Job job, Identifiable vm, Identifiable newLu, JobTypeDescriptor descriptor) {
        super();
        // The VM's type lookup supplies the UUID used as RParam; the container's type is not
        // needed.
        TypeInfo itemType = InventoryTypeService.getTypeInfoFromInstance(vm);
        // LParam carries the item id and RParam its type UUID; together they identify the object.
        objectId = vm.getId();
        rParam = itemType.getTypeUuid();

        setJobInfo(EventJobInfo.create(job.getId()));
        // Related vids in order: the VM, then the container it moved into.
        setRelatedVids(InventoryTypeService.toVid(vm), InventoryTypeService.toVid(newLu));

        // Title arguments, in key order: the job type's name, the VM's name and the job's source
        // object wording.
        setL7Title("notification.ict.vm.moved.to.slu.title", descriptor.getName(true), vm.getName(), descriptor.getSourceObject(false));
        // The description names the VM and then its new container.
        setL7Description("notification.ict.vm.moved.to.slu.text", vm.getName(), newLu.getName());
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
