/*
 * Carries the start of a bootable media creation. The session uuid and the request DTO are fixed
 * at construction. The operation uuid and the activity id stay writable so that later steps can
 * update them on the same event instance. The host and the user are used only to fill the
 * localized description; they are not kept as fields.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.api.hypervisors.physical.bmr.dto.CreateBootableMediaRequestDto;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised when the creation of a bootable media on a host starts. The activity listener sets the
 * activity id, which the end event then carries; the operation uuid is replaced once the creation
 * is registered as an operation.
 */
@EventObject(
        uuid = "E0B6086C265D4171956B58866E8D7C8E",
        id = "physical.bmr.start.create.bootable.media",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class BmrStartCreateBootableMediaEvent extends AbstractEvent {

    // Final and exposed by a getter, unlike the operation uuid, so it cannot be changed after
    // construction.
    private final String sessionUuid;
    // The request as given to the constructor; the event stores the reference without reading any
    // of its contents.
    private final CreateBootableMediaRequestDto createBootableMediaRequestDto;
    // Starts with the constructor argument and may be overwritten through setOperationUuid.
    private String operationUuid;
    // Null until setActivityId is called, because the constructor never assigns it.
    private Long activityId;

    public BmrStartCreateBootableMediaEvent(String host, String user, String sessionUuid, String operationUuid,
                                            CreateBootableMediaRequestDto createBootableMediaRequestDto) {
        this.sessionUuid = sessionUuid;
        this.operationUuid = operationUuid;
        this.createBootableMediaRequestDto = createBootableMediaRequestDto;
        setL7Title("physical.event.bmr.start.create.bootable.media.title");
        // The host is the second argument here, after the user, although the constructor takes the
        // host first.
        setL7Description("physical.event.bmr.start.create.bootable.media.text", user, host);
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    public CreateBootableMediaRequestDto getCreateBootableMediaRequestDto() {
        return createBootableMediaRequestDto;
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public void setOperationUuid(String operationUuid) {
        // Replaces the value given at construction; no check is made on the new value, so null is
        // accepted.
        this.operationUuid = operationUuid;
    }

    public Long getActivityId() {
        return activityId;
    }

    public void setActivityId(Long activityId) {
        // A null argument clears the id again.
        this.activityId = activityId;
    }
}
