/*
 * Empty subclass of GenericServiceException, so callers can catch this case by type alone.
 */
package com.company.product.hypervisors.azure.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class AzureAccountTypeException extends GenericServiceException {
}
