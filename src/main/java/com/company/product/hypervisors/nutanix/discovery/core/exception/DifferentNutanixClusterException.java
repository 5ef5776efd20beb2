package com.company.product.hypervisors.nutanix.discovery.core.exception;

/**
 * Checked, with no message or cause; callers can tell it apart only by its type.
 */
public class DifferentNutanixClusterException extends Exception {

}
