/*
 * Builds a job event for an entity that the job depends on and that reports a given status. The
 * event is keyed on the entity's id and type UUID, lists the entity as its only related object and
 * links to the job by id. The status string goes into the description unchanged. Nothing changes
 * after construction, and the getters expose the identity.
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
 * Raised when a vCloud entity (vApp, virtual data center) that the job uses is not available.
 */
@EventObject(
    uuid = "9DF4B91D044599741A0ECAF74E770C0C",
    id = "ict.vcloud.entity.not.available",
    isTransient = false,
    unique = true,
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class VcloudEntityNotAvailableAlarm extends AbstractJobEvent implements ParameterAware {

    private Long objectId;
    private Long rParam;

    // status is used only as a description argument. Unlike the condition in the other alarms, it
    // is passed through as given with no String.valueOf conversion.
    public VcloudEntityNotAvailableAlarm(Job job, Identifiable entity, String status) {
        super();
        TypeInfo itemType = InventoryTypeService.getTypeInfoFromInstance(entity);
        // LParam carries the item id and RParam its type UUID; together they identify the object.
        objectId = entity.getId();
        rParam = itemType.getTypeUuid();

        // Only the job's id is stored, not the job object.
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(entity));

        // The title takes only the entity's name.
        setL7Title("notification.ict.vcloud.entity.not.available.title", entity.getName());
        // The description takes the entity's name first and then the status.
        setL7Description("notification.ict.vcloud.entity.not.available.text", entity.getName(), status);
    }

    // Returns the entity's id captured in the constructor.
    @Override
    public Long getLParam() {
        return objectId;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
