/*
 * Only a cause constructor exists, so Exception(Throwable) builds the message from the cause's
 * toString.
 */
package com.company.product.api.hypervisors.aws.transporter;

/**
 * Checked exception that the AwsTransporterManagement calls throw; a failure's cause is kept.
 */
public class AwsTransporterManagementException extends Exception {

    public AwsTransporterManagementException(Throwable cause) {
        super(cause);
    }
}
