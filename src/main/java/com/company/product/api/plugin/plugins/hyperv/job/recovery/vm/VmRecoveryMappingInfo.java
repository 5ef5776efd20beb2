/*
 * Carries the map from each network adapter to its network for a recovered VM; the class has a
 * getter and toString but no setter.
 */
package com.company.product.api.plugin.plugins.hyperv.job.recovery.vm;

import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * The network of each adapter of a Hyper-V VM recovered from a replica.
 */
@Getter
@ToString
public class VmRecoveryMappingInfo {

    private Map<String, String> vnicMapping;

    public VmRecoveryMappingInfo(Map<String, String> vnicMapping) {
        // Stores the caller's map itself rather than a copy.
        this.vnicMapping = vnicMapping;
    }
}
