/*
 * Builds a persisted job event that reports an item together with a compatibility version string.
 * The constructor does all the work. It resolves the item's type info and the product version, and
 * keeps the item id and type UUID as the left and right parameters returned through
 * ParameterAware. It then ties the event to the job id and the item's vid, and fills the localized
 * title and description.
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
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;

/**
 * The event is not transient, is marked unique, and accepts only the four listed severities.
 */
@EventObject(
    uuid = "8AAFA0758F814BAE9537C4DBC4F10206",
    id = "ict51",
    isTransient = false,
    unique = true,
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class JobRunInCompatibilityModeAlarm extends AbstractJobEvent implements ParameterAware {

    private Long objectId;
    private Long rParam;

    public JobRunInCompatibilityModeAlarm(Job job, Identifiable item, String compatibilityVersion) {
        super();
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(item);
        ProductVersion productVersion = VersionService.getProductVersion();
        objectId = item.getId();
        rParam = typeInfo.getTypeUuid();
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(item));

        setL7Title("notification.ict51.title", job.getName());

        // The arguments are passed by position in this order: product name, short version, item
        // name, type display name, then the compatibility version.
        setL7Description("notification.ict51.text",
                productVersion.getProductName(),
                productVersion.getShortVersion(),
                item.getName(),
                typeInfo.getDisplayName(),
                compatibilityVersion
        );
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
