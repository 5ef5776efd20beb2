/*
 * A checked exception with no message or data, so callers must declare or catch it.
 */
package com.company.product.hypervisors.nas.discovery.core.exception;

/**
 * The transporter assigned to the NAS discovery item cannot be reached.
 */
public class AssignedTransporterInaccessibleException extends Exception {

    private static final long serialVersionUID = 1L;
}
