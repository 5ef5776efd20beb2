/*
 * Immutable result with two constructors. The uuid constructor marks success, and the other
 * carries a failure flag and a message and leaves the uuid null.
 */
package com.company.product.hypervisors.physical.bmr.core.call;

import lombok.Getter;

/**
 * Either the uuid of the created session or, when it could not be created, a message saying why.
 */
@Getter
public class CreateRecoverySessionResponse {

    private final boolean failed;
    private final String message;
    private final String sessionUuid;

    public CreateRecoverySessionResponse(String sessionUuid) {
        this.failed = false;
        this.message = null;
        this.sessionUuid = sessionUuid;
    }

    /**
     * The flag is stored as given, so passing false yields a response that has not failed but has
     * no uuid.
     */
    public CreateRecoverySessionResponse(boolean failed, String message) {
        this.failed = failed;
        this.message = message;
        this.sessionUuid = null;
    }
}
