/*
 * Checked exception type for the job API. The Throwable constructor takes its message from the
 * cause, as Throwable(Throwable) does.
 */
package com.company.product.api.services.job.management;

/**
 * Checked exception that the JobManagement calls throw; a failure's cause is kept.
 */
public class JobManagementException extends Exception {

    public JobManagementException(String message) {
        super(message);
    }

    public JobManagementException(Throwable cause) {
        super(cause);
    }
}
