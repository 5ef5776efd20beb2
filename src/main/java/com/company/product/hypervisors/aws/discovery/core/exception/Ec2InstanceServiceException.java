/*
 * Wraps a cause from the EC2 instance service, passing it to the GenericServiceException
 * constructor.
 */
package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the EC2 instance service.
 */
public class Ec2InstanceServiceException extends GenericServiceException {

    public Ec2InstanceServiceException(Throwable cause) {
        super(cause);
    }
}
