/*
 * Holds the configuration location, adapter map and disk collection for one VM run from a backup,
 * fixed at construction since only getters and toString are generated; the collections are stored
 * as passed.
 */
package com.company.product.api.plugin.plugins.hyperv.job.recovery.backup;

import java.util.Collection;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * Where a Hyper-V VM run from a backup keeps its configuration, the network of each adapter, and
 * the disks it runs from.
 */
@Getter
@ToString
public class FlashBootMappingInfo {

    private String datastoreUuid;
    private Map<String, String> vnicMapping;
    private Collection<String> vdisks;

    public FlashBootMappingInfo(String datastoreUuid, Map<String, String> vnicMapping, Collection<String> vdisks) {
        this.datastoreUuid = datastoreUuid;
        this.vnicMapping = vnicMapping;
        this.vdisks = vdisks;
    }
}
