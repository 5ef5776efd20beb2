/*
 * Builds a persistent job alarm for a VM that matched a job's rules but could not be added to it.
 * The constructor takes no job type descriptor, so the title and description draw only on the VM's
 * and the job's names. The VM's id and type UUID serve as LParam and RParam.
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
 * Raised when a new VM matched the job's rules but could not be added to it.
 */
@EventObject(
    uuid = "DCBE7B902551C74B3A1EC68BA2F1249B",
    id = "ict.vm.not.auto.added",
    isTransient = false,
    unique = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class VmNotAutoAddedToJobAlarm extends AbstractJobEvent implements ParameterAware {

    private Long objectId;
    private Long rParam;

    // Unlike the other job alarms here, there is no descriptor parameter, so no job type or source
    // wording appears in the text.
    public VmNotAutoAddedToJobAlarm(Job job, Identifiable vm) {
        super();
        // The type lookup is needed only for the UUID returned as RParam.
        TypeInfo itemType = InventoryTypeService.getTypeInfoFromInstance(vm);
        // LParam carries the item id and RParam its type UUID; together they identify the object.
        objectId = vm.getId();
        rParam = itemType.getTypeUuid();

        setJobInfo(EventJobInfo.create(job.getId()));
        // Only the VM is related to the event, even though the job is named in the description.
        setRelatedVids(InventoryTypeService.toVid(vm));

        // The title takes the VM's name alone.
        setL7Title("notification.ict.vm.not.auto.added.title", vm.getName());
        // Description arguments, in key order: the VM's name, then the job's name.
        setL7Description("notification.ict.vm.not.auto.added.text", vm.getName(), job.getName());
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
