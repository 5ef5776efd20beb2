/*
 * Builds a job event for a source VM on a host that fails a version check. The event is keyed on
 * the VM and also lists the checked object as related. The constructor resolves the VM's type,
 * links the event to the job by id and fills the title with the VM's name and the description with
 * both names. The getters only expose the identity pair.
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
 * Raised when a source VM resides on a host whose version is not supported.
 */
@EventObject(
    uuid = "B5E83711DFD8BAEC346E4A9C6CDACE2F",
    id = "ict.host.version.not.supported",
    isTransient = false,
    unique = true,
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class SourceVmResideOnNotSupportedHostVersion extends AbstractJobEvent implements ParameterAware {

    private Long objectId;
    private Long rParam;

    // The constructor takes sourceCheck before source, but the related vids and the description
    // list source first, so the two are easy to swap when editing. Identity always comes from
    // source.
    public SourceVmResideOnNotSupportedHostVersion(Job job, Identifiable sourceCheck, Identifiable source) {
        super();
        TypeInfo itemType = InventoryTypeService.getTypeInfoFromInstance(source);
        // LParam carries the item id and RParam its type UUID; together they identify the object.
        objectId = source.getId();
        rParam = itemType.getTypeUuid();

        setJobInfo(EventJobInfo.create(job.getId()));
        // The related vids are source first, then sourceCheck.
        setRelatedVids(InventoryTypeService.toVid(source), InventoryTypeService.toVid(sourceCheck));

        // Only the source's name goes into the title.
        setL7Title("notification.ict.host.version.not.supported.title", source.getName());
        // The description takes the source's name and then sourceCheck's name.
        setL7Description("notification.ict.host.version.not.supported.text", source.getName(), sourceCheck.getName());
    }

    @Override
    public Long getLParam() {
        return objectId;
    }

    // Returns the type UUID resolved from source, not from sourceCheck.
    @Override
    public Long getRParam() {
        return rParam;
    }
}
