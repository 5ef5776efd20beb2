/*
 * Adds a download request and a host name to the inherited session request. All three are set
 * through setters that return this, so one chained expression builds the object.
 */
package com.company.product.services.activity.core.integration.recovery.dto;

import com.company.product.services.flr.core.events.dto.DownloadRequestDto;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;

/**
 * A download of recovered items: the session it came from, the download request and the host that asked for it. Kept as JSON in the recovery activity.
 */
public class RecoveryDownloadDto extends RecoveryDto {

    private DownloadRequestDto downloadRequest;
    private String hostname;

    /**
     * Overridden so that a setter chain may start with the session.
     */
    @Override
    public RecoveryDownloadDto setSessionRequest(SessionRequestDto sessionRequest) {
        // Returning RecoveryDownloadDto lets
        // setSessionRequest(s).setDownloadRequest(d).setHostname(h) compile as one chain.
        super.setSessionRequest(sessionRequest);
        return this;
    }

    public DownloadRequestDto getDownloadRequest() {
        return downloadRequest;
    }

    public RecoveryDownloadDto setDownloadRequest(DownloadRequestDto downloadRequest) {
        this.downloadRequest = downloadRequest;
        return this;
    }

    public String getHostname() {
        return hostname;
    }

    /**
     * Stored as given; nothing here checks the value for null or format.
     */
    public RecoveryDownloadDto setHostname(String hostname) {
        this.hostname = hostname;
        return this;
    }

    @Override
    public String toString() {
        // The host name is printed raw, so a null one shows as null.
        return "RecoveryDownloadDto{" +
                "\nsessionRequest=" + getSessionRequest() +
                ",\n downloadRequest=" + downloadRequest +
                ",\n hostname=" + hostname +
                '}';
    }
}
