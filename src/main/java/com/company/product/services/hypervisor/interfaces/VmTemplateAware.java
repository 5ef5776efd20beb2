package com.company.product.services.hypervisor.interfaces;

/**
 * Virtual machine or virtual machine template.
 */
public interface VmTemplateAware {

    /**
     * @return is virtual machine a template
     */
    default boolean isVmTemplate() {
        // Items that are not templates keep this default of false.
        return false;
    }
}
