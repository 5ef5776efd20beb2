/*
 * Keeps the adapter-to-network map of a replica recovery, set once in the constructor and exposed
 * only by a getter; the map is stored as passed, not copied.
 */
package com.company.product.api.plugin.plugins.vmware.job.recovery.vm;

import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * The network of each adapter of a VM recovered from a replica.
 */
@Getter
@ToString
public class VmRecoveryMappingInfo {

    private Map<String, String> vnicMapping;

    public VmRecoveryMappingInfo(Map<String, String> vnicMapping) {
        this.vnicMapping = vnicMapping;
    }
}
