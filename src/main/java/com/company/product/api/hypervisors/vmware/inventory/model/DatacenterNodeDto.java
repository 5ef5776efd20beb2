/*
 * Inventory node for a VMware datacenter that adds to VmwareNodeDto only a
 * ProxyTransporterNodeInfo, which stays null until set.
 */
package com.company.product.api.hypervisors.vmware.inventory.model;

import com.company.product.api.services.inventory.model.ProxyTransporterNodeInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class DatacenterNodeDto extends VmwareNodeDto {

    private ProxyTransporterNodeInfo proxyTransporterNodeInfo;
}
