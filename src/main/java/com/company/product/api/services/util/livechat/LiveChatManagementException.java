/*
 * Callers of isEnabledForMasterTenant must catch or declare this; liveChatSessionStarted does not
 * declare it.
 */
package com.company.product.api.services.util.livechat;

/**
 * Checked exception that the LiveChatManagement calls throw; a failure's cause is kept.
 */
public class LiveChatManagementException extends Exception {

    public LiveChatManagementException(String message) {
        super(message);
    }

    /**
     * The message becomes cause.toString() for a non-null cause.
     */
    public LiveChatManagementException(Throwable cause) {
        super(cause);
    }
}
