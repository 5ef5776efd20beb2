/*
 * Builds a persistent event whose localised title and text are picked by the operation status. The
 * operation uuid, status description and status are kept for the getters. The title always takes
 * the backup object name. The text takes the object, host and time spent, plus the description for
 * failed and stopped sessions. The texts are set once in the constructor.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised when a bare metal recovery session ends. The status, COMPLETED, FAILED or STOPPED, picks
 * the texts; statusDesc says why a session failed or stopped.
 */
@EventObject(
        uuid = "DC76448F6C7B4EEC9E0AF344E23490F2",
        id = "physical.bmr.completed",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class BmrCompletedEvent extends AbstractEvent {

    private final String operationUuid;
    private final String statusDesc;
    private final PhysicalConstants.OPERATION_STATUS status;

    public BmrCompletedEvent(String operationUuid, String sessionUuid, String backupObjectName, String host, String statusDesc,
                             String user, String timeSpent, PhysicalConstants.OPERATION_STATUS status, AbstractRequest.INITIATOR initiator) {
        this.operationUuid = operationUuid;
        this.statusDesc = statusDesc;
        this.status = status;

        // A null status throws NullPointerException at this switch, before any text is set.
        switch (status) {
            case COMPLETED:
                setL7Title("physical.event.bmr.completed.title", backupObjectName);
                // The completed text has no description slot, so statusDesc is stored in the field
                // but not put into the text.
                setL7Description("physical.event.bmr.completed.text", backupObjectName, host, timeSpent);
                break;
            case FAILED:
                setL7Title("physical.event.bmr.failed.title", backupObjectName);
                // Arguments fill the message in order: object name, host, description, time spent.
                setL7Description("physical.event.bmr.failed.text", backupObjectName, host, statusDesc, timeSpent);
                break;
            case STOPPED:
                setL7Title("physical.event.bmr.stopped.title", backupObjectName);
                setL7Description("physical.event.bmr.stopped.text", backupObjectName, host, statusDesc, timeSpent);
                break;
            // Any other status value is rejected with FeatureNotSupportedException, so the event
            // can only be built for these three end states.
            default:
                throw new FeatureNotSupportedException("unsupported status: " + status);
        }
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public PhysicalConstants.OPERATION_STATUS getStatus() {
        return status;
    }
}
