package com.company.product.hypervisors.hyperv.discovery.core.exception;

/**
 * Checked, with no message or cause; callers can tell it apart only by its type.
 */
public class DifferentHypervHostException extends Exception {

}
