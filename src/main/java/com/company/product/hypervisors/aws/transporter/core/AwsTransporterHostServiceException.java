/*
 * Checked service exception for the AWS transporter host service that only wraps a cause, adding
 * no message or state of its own.
 */
package com.company.product.hypervisors.aws.transporter.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the AWS transporter host service.
 */
public class AwsTransporterHostServiceException extends GenericServiceException {

    public AwsTransporterHostServiceException(Throwable cause) {
        super(cause);
    }
}
