/*
 * Describes the end of a SetupRtrService run as a platform event. The constructor stores the
 * operation UUID and final status, then picks title and description message keys from that status.
 * IoFilterDeploymentOperation raises this event through the alerter after the cluster runners are
 * done.
 */
package com.company.product.hypervisors.vmware.iofilter.event;

import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Registered as a non-transient event with INFO, WARNING and ERROR as its allowed severities.
 */
@EventObject(
        uuid = "9FA3F5A1C279429E9E5903D15528AB84",
        id = "setup.rtr.service.completed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR}
)
public class SetupRtrServiceCompletedEvent extends AbstractEvent {

    private String operationUuid;

    private Activity.STATUS status;

    public SetupRtrServiceCompletedEvent(String operationUuid, Activity.STATUS status) {
        this.operationUuid = operationUuid;
        this.status = status;
        // Only COMPLETED and FAILED are accepted. Any other status, such as STOPPED, makes the
        // constructor throw, so callers must reduce the status to one of these two first; a null
        // status fails on the switch itself.
        switch (status) {
        case COMPLETED:
            setL7Title("vmware.event.real.time.replication.setting.completed.title");
            setL7Description("vmware.event.real.time.replication.setting.completed.text");
            break;
        case FAILED:
            setL7Title("vmware.event.real.time.replication.setting.failed.title");
            setL7Description("vmware.event.real.time.replication.setting.failed.text");
            break;
        default:
            throw new FeatureNotSupportedException(
                    "unsupported status: " + status);
        }
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public Activity.STATUS getStatus() {
        return status;
    }
}
