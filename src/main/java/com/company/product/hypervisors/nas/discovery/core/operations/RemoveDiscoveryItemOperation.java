/*
 * Fills the content-removal step of AbstractRemoveOperation for NAS items: inside one gr.write
 * block, the file shares whose discoveryItem attribute is the reattached item are removed.
 */
package com.company.product.hypervisors.nas.discovery.core.operations;

import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;

import org.springframework.stereotype.Component;

/**
 * Removes a NAS item's stored contents: its file share.
 */
@Component("NasRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<NasDiscoveryItem> {

    @Override
    protected void removeDiscoveryItemContents(NasDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            gr.write(() -> {
                NasDiscoveryItem localDi = gr.reattach(discoveryItem);
                // The reattached item, not the caller's object, is the value matched against the
                // discoveryItem attribute of NasFileShare.
                gr.removeByAttribute(NasFileShare.class, null, "discoveryItem", localDi);
            });
        } catch (Throwable t) {
            // Any failure, including one while reattaching, surfaces as
            // HypervisorDiscoveryServiceException, which is the type this override declares.
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
