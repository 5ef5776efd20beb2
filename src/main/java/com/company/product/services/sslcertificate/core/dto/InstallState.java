/*
 * Mutable state record whose Lombok setters return the instance, so calls chain, e.g.
 * setState(FAILED).setFailureReason(reason).
 */
package com.company.product.services.sslcertificate.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Where the install of a certificate stands: ABSENT until one runs, then RUNNING and finally
 * FAILED (with the reason) or SUCCEEDED.
 */
@Getter
@Setter
@Accessors(chain = true)
public class InstallState {

    public enum STATE {
        ABSENT,
        RUNNING,
        FAILED,
        SUCCEEDED;

        /**
         * True for FAILED and SUCCEEDED only; ABSENT and RUNNING are not final.
         */
        public boolean isTerminal() {
            return this == FAILED || this == SUCCEEDED;
        }
    }

    private STATE state = STATE.ABSENT;
    private String failureReason;
}
