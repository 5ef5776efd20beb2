/*
 * Pairs the inherited session request with an ExportRequestDto. Both are filled through setters
 * that return this, so the object is built in one chain.
 */
package com.company.product.services.activity.core.integration.recovery.dto;

import com.company.product.services.flr.core.events.dto.ExportRequestDto;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;

/**
 * An export of recovered items to a share, with the session it came from. Kept as JSON in the recovery activity.
 */
public class RecoveryExportDto extends RecoveryDto {

    private ExportRequestDto exportRequest;

    /**
     * Overridden so that a setter chain may start with the session.
     */
    @Override
    public RecoveryExportDto setSessionRequest(SessionRequestDto sessionRequest) {
        // Covariant return, so setSessionRequest(s).setExportRequest(e) compiles.
        super.setSessionRequest(sessionRequest);
        return this;
    }

    public ExportRequestDto getExportRequest() {
        return exportRequest;
    }

    public RecoveryExportDto setExportRequest(ExportRequestDto exportRequest) {
        this.exportRequest = exportRequest;
        return this;
    }

    @Override
    public String toString() {
        // Session then export request, each on its own line; unset values print as null.
        return "RecoveryExportDto{" +
                "\nsessionRequest=" + getSessionRequest() +
                ",\n exportRequest=" + exportRequest +
                '}';
    }
}
