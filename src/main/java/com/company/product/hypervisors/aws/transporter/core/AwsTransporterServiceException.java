/*
 * Checked service exception for the AWS transporter service that only wraps a cause, so any
 * failure reaches callers as this type.
 */
package com.company.product.hypervisors.aws.transporter.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the AWS transporter service.
 */
public class AwsTransporterServiceException extends GenericServiceException {

    public AwsTransporterServiceException(Throwable cause) {
        super(cause);
    }
}
