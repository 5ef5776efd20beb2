/*
 * Builds a job event for a container merge that the job follows. The event is keyed on the new
 * container, so its identity points at what the job uses from now on. The old container appears
 * only as a related vid and in the texts. All fields are set in the constructor, and the getters
 * return them unchanged.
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
 * Raised when the source container of the job was merged into another container, which the job uses from now on.
 */
@EventObject(
    uuid = "81358D2A4CEF356BE4B9DCD775450D81",
    id = "ict.lu.merged",
    isTransient = false,
    unique = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class SourceLuMergedAvailableAlarm extends AbstractJobEvent implements ParameterAware {

    private Long objectId;
    private Long rParam;

    // The type and the id are both taken from newLu, never from oldLu, so the LParam and RParam
    // pair always describes the merged-into container.
    public SourceLuMergedAvailableAlarm(Job job, Identifiable oldLu, Identifiable newLu) {
        super();
        TypeInfo itemType = InventoryTypeService.getTypeInfoFromInstance(newLu);
        // LParam carries the item id and RParam its type UUID; together they identify the object.
        objectId = newLu.getId();
        rParam = itemType.getTypeUuid();

        // Only the job's id is kept on the event.
        setJobInfo(EventJobInfo.create(job.getId()));
        // The old container's vid comes first and the new one's second.
        setRelatedVids(InventoryTypeService.toVid(oldLu), InventoryTypeService.toVid(newLu));

        // The title names only the old container, while the description names the old one first
        // and then the new one.
        setL7Title("notification.ict.lu.merged.title", oldLu.getName());
        setL7Description("notification.ict.lu.merged.text", oldLu.getName(), newLu.getName());
    }

    // Returns newLu's id, as captured in the constructor.
    @Override
    public Long getLParam() {
        return objectId;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
