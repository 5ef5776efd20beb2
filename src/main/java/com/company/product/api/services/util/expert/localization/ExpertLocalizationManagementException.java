/*
 * Thrown by every ExpertLocalizationManagement method, all of which declare it.
 */
package com.company.product.api.services.util.expert.localization;

/**
 * Checked exception that the ExpertLocalizationManagement calls throw; a failure's cause is kept.
 */
public class ExpertLocalizationManagementException extends Exception {

    public ExpertLocalizationManagementException(String message) {
        super(message);
    }

    /**
     * Through Throwable, the message becomes cause.toString(), or null when the cause is null.
     */
    public ExpertLocalizationManagementException(Throwable cause) {
        super(cause);
    }
}
