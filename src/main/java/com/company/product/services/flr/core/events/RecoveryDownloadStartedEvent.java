/*
 * Carries the start of a download of recovered items: the session and operation it belongs to, the
 * host, and the session and download settings as DTOs. Every field is set once in the constructor
 * and only read afterwards. The title and description are built straight away from fixed message
 * keys, with the recovery type and backup object names as arguments. Those two names are not kept
 * as fields, so they can't be read back from the event later.
 */
package com.company.product.services.flr.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.DownloadRequestDto;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;

/**
 * A download of recovered items started; the recovery activity is made from it.
 */
@EventObject(
        uuid = "946930157D0343F6868B20D4988ABCF7",
        id = "flr.recovery.download.started",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class RecoveryDownloadStartedEvent extends AbstractEvent {

    private final String sessionUuid;
    // The completed events carry an operationUuid field of the same name.
    private final String operationUuid;
    private final String hostname;
    // The DTO references are stored as passed, and the DTOs have setters, so a caller that changes
    // them later changes what these getters return.
    private final SessionRequestDto sessionRequest;
    private final DownloadRequestDto downloadRequest;

    public RecoveryDownloadStartedEvent(String sessionUuid, String operationUuid, String hostname, SessionRequestDto sessionRequest, DownloadRequestDto downloadRequest, String recoveryTypeName, String backupObjectName) {
        this.sessionUuid = sessionUuid;
        this.operationUuid = operationUuid;
        this.hostname = hostname;
        this.sessionRequest = sessionRequest;
        this.downloadRequest = downloadRequest;
        // The key doesn't depend on any outcome, unlike the completed events, which add a status
        // suffix.
        setL7Title("activity.recovery.download.started.title", recoveryTypeName);
        setL7Description("activity.recovery.download.started.text", recoveryTypeName, backupObjectName);
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public String getHostname() {
        return hostname;
    }

    public SessionRequestDto getSessionRequest() {
        return sessionRequest;
    }

    public DownloadRequestDto getDownloadRequest() {
        return downloadRequest;
    }
}
