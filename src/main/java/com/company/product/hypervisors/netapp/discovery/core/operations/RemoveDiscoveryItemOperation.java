/*
 * Removes a NetApp discovery item's LUN-to-datastore mappings, LUNs and volumes in that order,
 * inside one write block of the resolver on a reattached copy of the item. Any failure is rethrown
 * as HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.netapp.discovery.core.operations;

import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.hypervisors.netapp.discovery.core.services.NetAppLunService;
import com.company.product.hypervisors.netapp.discovery.core.services.NetAppVolumeService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("NetAppRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<NetAppDiscoveryItem> {

    @Autowired
    private NetAppLunService netAppLunService;

    @Autowired
    private NetAppVolumeService netAppVolumeService;

    @Autowired
    private NetAppLunAndDataStoreMappingOperation netAppLunAndDataStoreMappingOperation;

    @Override
    protected void removeDiscoveryItemContents(NetAppDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            gr.write(() -> {
                // All removals use this reattached copy, not the instance passed in, so they run
                // against the item as bound inside the write block.
                NetAppDiscoveryItem localDi = gr.reattach(discoveryItem);
                netAppLunAndDataStoreMappingOperation.removeMapping(localDi);
                netAppLunService.removeByDiscoveryItem(localDi);
                netAppVolumeService.removeByDiscoveryItem(localDi);
            });
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

}
