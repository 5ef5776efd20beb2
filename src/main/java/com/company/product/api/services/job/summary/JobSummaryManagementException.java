/*
 * Offers a message-only form and a cause-only form. With a cause, Exception uses the cause's
 * toString as the message.
 */
package com.company.product.api.services.job.summary;

/**
 * Checked exception that the JobSummaryManagement calls throw; a failure's cause is kept.
 */
public class JobSummaryManagementException extends Exception {

    public JobSummaryManagementException(String message) {
        super(message);
    }

    public JobSummaryManagementException(Throwable cause) {
        super(cause);
    }
}
