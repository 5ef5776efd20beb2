/*
 * Builds a persisted, unique job event about a source item and a transporter proxy host. The
 * constructor stores the item's id and type UUID as the left and right parameters and ties the
 * event to the job and the item's vid. The novpn2 title is built from the descriptor's job name,
 * the item name and the source-object label. The description uses the proxy host and a reused
 * error119 reason text.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
        uuid = "B7D28382CEED11EDAFA10242AC120002",
        id = "ictnovpn2",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})

public class SourceItemNotAvailableRunViaProxyAlarm extends AbstractJobEvent implements ParameterAware {

    // In the other events in this package this value is called objectId; here it holds the source
    // item's id.
    private Long lParam;
    private Long rParam;

    public SourceItemNotAvailableRunViaProxyAlarm(Job job, Identifiable sourceItem, String transporterProxyHost, JobTypeDescriptor descriptor) {
        super();
        TypeInfo sourceItemType = InventoryTypeService.getTypeInfoFromInstance(sourceItem);
        lParam = sourceItem.getId();
        rParam = sourceItemType.getTypeUuid();

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceItem));

        setL7Title("notification.novpn2.title",
                descriptor.getName(true),
                sourceItem.getName(),
                descriptor.getSourceObject(false));

        // The reason argument is text already localized by Lang.get, not a resource key.
        setL7Description("notification.novpn2.text",
                transporterProxyHost,
                Lang.get("notification.error119.text.reason")
        );
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
