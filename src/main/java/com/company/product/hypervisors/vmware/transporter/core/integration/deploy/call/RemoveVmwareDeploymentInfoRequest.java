/*
 * Mutable parameter object whose Lombok setters return the request itself, so di and vmMorId can
 * be set in one chained expression; both stay null until set.
 */
package com.company.product.hypervisors.vmware.transporter.core.integration.deploy.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The VM of a transporter appliance to destroy: its managed object id under the discovery item.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RemoveVmwareDeploymentInfoRequest {

    private VmwareDiscoveryItem di;

    private String vmMorId;
}
