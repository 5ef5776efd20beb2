/*
 * Announces the start of a SetupRtrService run as a platform event, carrying the operation UUID
 * and the deployment request. IoFilterDeploymentOperation reads only the operation UUID from it,
 * to tag the matching activity status update and completion event.
 */
package com.company.product.hypervisors.vmware.iofilter.event;

import com.company.product.api.hypervisors.vmware.iofilter.dto.IoFilterDeploymentInfoDto;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "9FA3F5A1C289429E9E5903D14528CD85",
        id = "setup.rtr.service",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR}
)
public class SetupRtrServiceStartedEvent extends AbstractEvent {

    // Not set by the constructor, so it stays null until setActivityId is called.
    private Long activityId;

    private String operationUuid;

    // Final and stored as given; it is read back through getIoFilterDeploymentInfo, whose name
    // drops the Dto suffix.
    private final IoFilterDeploymentInfoDto ioFilterDeploymentInfoDto;

    public SetupRtrServiceStartedEvent(String operationUuid, IoFilterDeploymentInfoDto ioFilterDeploymentInfoDto) {
        this.operationUuid = operationUuid;
        this.ioFilterDeploymentInfoDto = ioFilterDeploymentInfoDto;
        // These title and description keys are fixed, unlike the completed event, which chooses
        // its keys by status.
        setL7Title("vmware.event.real.time.replication.setting.started.title");
        setL7Description("vmware.event.real.time.replication.setting.started.text");
    }

    public Long getActivityId() {
        return activityId;
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public void setOperationUuid(String operationUuid) {
        this.operationUuid = operationUuid;
    }

    public IoFilterDeploymentInfoDto getIoFilterDeploymentInfo() {
        return ioFilterDeploymentInfoDto;
    }

}
