package com.company.product.services.hypervisor.interfaces;

/**
 * A volume of a virtual machine.
 */
public interface Volume {
}
