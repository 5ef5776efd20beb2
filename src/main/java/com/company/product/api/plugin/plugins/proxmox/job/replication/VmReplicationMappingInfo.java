/*
 * Has the same three fields as the recovery mapping: pool id, disk map and adapter map. The
 * constructor sets them once and stores the maps without copying. Only getters exist, so the
 * references are fixed while the maps' contents may still change through their owner.
 */
package com.company.product.api.plugin.plugins.proxmox.job.replication;

import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * Where a Proxmox replica goes: its resource pool, and the target of each disk and network
 * adapter.
 */
@Getter
@ToString
public class VmReplicationMappingInfo {

    private String poolId;
    private Map<String, String> vdiskMapping;
    private Map<String, String> vnicMapping;

    public VmReplicationMappingInfo(String poolId, Map<String, String> vdiskMapping,
                                    Map<String, String> vnicMapping) {
        this.poolId = poolId;
        this.vdiskMapping = vdiskMapping;
        this.vnicMapping = vnicMapping;
    }
}
