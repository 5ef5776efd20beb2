/*
 * Carries the start of an ISO download. The host, the request DTO and the creation time are fixed
 * once the event is constructed. The operation uuid and the activity id can be changed later on
 * the same instance. The user is used only in the localized description and is not kept.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.api.hypervisors.physical.bmr.dto.GetIsoRequestDto;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;

/**
 * Raised when a user starts downloading the bare metal recovery ISO. The activity listener sets the
 * activity id, which the end events then carry; the operation uuid is replaced once the download
 * is registered as an operation.
 */
@EventObject(
        uuid = "AB1E663F43934D5D81070B588713E1D4",
        id = "physical.bmr.start.get.iso",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class BmrStartGetIsoEvent extends AbstractEvent {

    // Kept both as a field for getHost and as a description argument, unlike the user.
    private final String host;
    private final GetIsoRequestDto isoRequestDto;
    // Captured once from DatetimeUtils.getCurrentDatetime, so it reflects when the constructor
    // ran, not when the event is handled or rendered.
    private final DateTime dateTime;
    // Initialised from the constructor and may be replaced later through setOperationUuid.
    private String operationUuid;
    // Null until setActivityId is called.
    private Long activityId;

    // The parameters are ordered user then host, the reverse of BmrStartCreateBootableMediaEvent.
    // The description uses the same user-then-host order.
    public BmrStartGetIsoEvent(String user, String host, GetIsoRequestDto isoRequestDto, String operationUuid) {
        this.host = host;
        this.isoRequestDto = isoRequestDto;
        this.operationUuid = operationUuid;
        // The timestamp is taken after the other fields are assigned but before the localized text
        // is set, all within the constructor.
        this.dateTime = DatetimeUtils.getCurrentDatetime();
        setL7Title("physical.event.bmr.start.get.iso.title");
        setL7Description("physical.event.bmr.start.get.iso.text", user, host);
    }

    public String getHost() {
        return host;
    }

    public GetIsoRequestDto getIsoRequestDto() {
        return isoRequestDto;
    }

    /**
     * When the event was created, that is when the download started.
     */
    public DateTime getDateTime() {
        return dateTime;
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public void setOperationUuid(String operationUuid) {
        // Overwrites the value given at construction without any check.
        this.operationUuid = operationUuid;
    }

    public Long getActivityId() {
        return activityId;
    }

    public void setActivityId(Long activityId) {
        // A null argument clears a previously set id.
        this.activityId = activityId;
    }
}
