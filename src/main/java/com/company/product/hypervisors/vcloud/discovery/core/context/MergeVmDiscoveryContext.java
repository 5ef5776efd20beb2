/*
 * Adds no state or behavior to DiscoveryContext; only its type tells this kind of pass apart from
 * the others.
 */
package com.company.product.hypervisors.vcloud.discovery.core.context;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.services.core.annotations.N;

/**
 * A discovery pass that merges VMs found in a vCenter into the stored vCloud inventory; their
 * datastores are looked up in that vCenter.
 */
public class MergeVmDiscoveryContext extends DiscoveryContext {

    /**
     * Passes both arguments straight to DiscoveryContext, which also stamps the pass's start time.
     */
    public MergeVmDiscoveryContext(VcloudDiscoveryItem vcloudDiscoveryItem, @N VcloudDirector vcloudDirector) {
        super(vcloudDiscoveryItem, vcloudDirector);
    }
}
