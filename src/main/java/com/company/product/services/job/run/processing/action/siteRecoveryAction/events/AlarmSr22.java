/*
 * Builds a job event about one site recovery action entirely in its constructor. Every argument
 * may be null.
 */
package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

/**
 * Job event "sr22". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "80712265D12E5E3BAF49BE1CAB30D64D",
        id = "sr22",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class AlarmSr22 extends AbstractJobEvent {

    // A null job leaves job info unset, and a null action gives a null vid and a null name instead
    // of an exception. The title and description both receive only the action name.
    public AlarmSr22(Job job, SiteRecoveryAction action) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(action == null ? null : InventoryTypeService.toVid(action));
        setL7Title("notification.sr22.title", action == null ? null : action.getName());
        setL7Description("notification.sr22.text", action == null ? null : action.getName());
    }
}
