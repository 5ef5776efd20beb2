/*
 * Implements the datastore-mapping removal contract for HPE 3PAR with a call that does nothing.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.operations.DatastoreMappingRemoveOperation;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Mappings between HPE 3PAR volumes and VMware datastores. The 3PAR discovery keeps no volumes,
 * so no datastore is mapped to one and there is nothing to remove when datastores go.
 */
@Service
public class Hpe3ParVolumeVmwareDatastoreMappingService implements DatastoreMappingRemoveOperation {

    /**
     * Any argument, including null or an empty list, returns at once without the ids being read.
     */
    @Override
    public void removeByDatastoreIds(List<Long> datastoreIds) {
        // no mapping is kept
    }
}
