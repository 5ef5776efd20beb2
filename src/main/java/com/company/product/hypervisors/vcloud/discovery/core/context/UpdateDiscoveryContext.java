/*
 * Adds no state or behavior to DiscoveryContext; only its type marks a pass over a director that
 * was discovered before.
 */
package com.company.product.hypervisors.vcloud.discovery.core.context;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.services.core.annotations.N;

/**
 * A discovery pass over a vCloud Director that has been discovered before, so stored items are
 * updated rather than only added.
 */
public class UpdateDiscoveryContext extends DiscoveryContext {

    /**
     * Passes both arguments on unchanged; the start time is stamped by DiscoveryContext.
     */
    public UpdateDiscoveryContext(VcloudDiscoveryItem vcloudDiscoveryItem, @N VcloudDirector vcloudDirector) {
        super(vcloudDiscoveryItem, vcloudDirector);
    }
}
