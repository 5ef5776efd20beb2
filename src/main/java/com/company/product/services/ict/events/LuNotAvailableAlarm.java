/*
 * Builds a non-transient, unique job event reporting that an inventory container of the job is
 * unavailable. The constructor resolves the item's inventory type and stores the item's id and
 * type UUID as the L and R parameters. It then links the event to the job and to the item's vid,
 * and sets the title and description keys.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Hierarchical;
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
 * Raised when a container of the job's source items (host, cluster, storage) is not accessible.
 */
@EventObject(
    uuid = "2CBEC977D4343759155044CACA2FC53A",
    id = "ict.lu.not.available",
    isTransient = false,
    unique = true,
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class LuNotAvailableAlarm extends AbstractJobEvent implements ParameterAware {

    private Long objectId;
    private Long rParam;

    public LuNotAvailableAlarm(Job job, Identifiable item, Hierarchical.CONDITION condition) {
        super();
        // The item must be one that InventoryTypeService can type, because its type UUID becomes
        // the R parameter.
        TypeInfo itemType = InventoryTypeService.getTypeInfoFromInstance(item);
        // LParam carries the item id and RParam its type UUID; together they identify the object.
        objectId = item.getId();
        rParam = itemType.getTypeUuid();

        setJobInfo(EventJobInfo.create(job.getId()));
        // Only the unavailable item's vid is linked, unlike the host-move alarm, which links two.
        setRelatedVids(InventoryTypeService.toVid(item));

        setL7Title("notification.ict.lu.not.available.title", job.getName(), item.getName());
        // String.valueOf turns a null condition into "null" instead of throwing.
        setL7Description("notification.ict.lu.not.available.text", item.getName(), String.valueOf(condition));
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
