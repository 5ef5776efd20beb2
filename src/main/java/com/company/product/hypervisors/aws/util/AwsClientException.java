/*
 * Checked exception for failures of the EC2 cloud client, carrying a message, a cause or both.
 */
package com.company.product.hypervisors.aws.util;

/**
 * A failure of a call the EC2 cloud client makes to AWS, or of a wait for the state it expects.
 */
public class AwsClientException extends Exception {

    public AwsClientException(String message) {
        super(message);
    }

    public AwsClientException(Throwable cause) {
        super(cause);
    }

    /**
     * Keeps both a readable message and the underlying failure.
     */
    public AwsClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
