/*
 * Wraps any failure of the AWS encryption calls as a checked exception that keeps its cause.
 */
package com.company.product.api.hypervisors.aws.encryption;

/**
 * Checked exception that the AwsEncryptionManagement calls throw; a failure's cause is kept.
 */
public class AwsEncryptionManagementException extends Exception {

    public AwsEncryptionManagementException(Throwable cause) {
        super(cause);
    }
}
