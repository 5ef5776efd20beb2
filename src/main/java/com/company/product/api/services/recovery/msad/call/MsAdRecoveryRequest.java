/*
 * Holds only nested enums. The private constructor keeps the class from being instantiated, so it
 * serves only as a namespace for the recovery options.
 */
package com.company.product.api.services.recovery.msad.call;

/**
 * The choices of a recovery of Active Directory objects.
 */
public final class MsAdRecoveryRequest {

    public enum RECOVERY_TYPE {
        ORIGINAL,
        CUSTOM,
        EXPORT
    }

    public enum LOCATION {
        ORIGINAL,
        CIFS
    }

    public enum OVERWRITE_BEHAVIOUR {
        OVERWRITE,
        SKIP
    }

    /**
     * What the password of a recovered user becomes.
     */
    public enum USER_PASSWORD {
        KEEP,
        RESET
    }

    private MsAdRecoveryRequest() {
    }
}
