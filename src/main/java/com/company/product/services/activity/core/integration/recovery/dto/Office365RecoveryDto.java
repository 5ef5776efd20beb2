/*
 * Pairs the inherited session request with an Office365RecoveryRequest. There is no agent session
 * request here, and both values are set through setters that return this.
 */
package com.company.product.services.activity.core.integration.recovery.dto;

import com.company.product.api.services.recovery.office365.call.Office365RecoveryRequest;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;

/**
 * A recovery of Microsoft 365 items. Kept as JSON in the recovery activity.
 */
public class Office365RecoveryDto extends RecoveryDto {

    private Office365RecoveryRequest office365RecoveryRequest;

    /**
     * Overridden so that a setter chain may start with the session.
     */
    @Override
    public Office365RecoveryDto setSessionRequest(SessionRequestDto sessionRequest) {
        // The override returns Office365RecoveryDto so
        // setSessionRequest(s).setOffice365RecoveryRequest(r) keeps chaining.
        super.setSessionRequest(sessionRequest);
        return this;
    }

    public Office365RecoveryRequest getOffice365RecoveryRequest() {
        return office365RecoveryRequest;
    }

    public Office365RecoveryDto setOffice365RecoveryRequest(Office365RecoveryRequest office365RecoveryRequest) {
        this.office365RecoveryRequest = office365RecoveryRequest;
        return this;
    }

    @Override
    public String toString() {
        // Prints the session and the request on separate lines, with null for any value not set.
        return "Office365RecoveryDto{" +
                "\nsessionRequest=" + getSessionRequest() +
                ",\n office365RecoveryRequest=" + office365RecoveryRequest +
                '}';
    }
}
