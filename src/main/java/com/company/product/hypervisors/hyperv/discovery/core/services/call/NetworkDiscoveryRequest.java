/*
 * Input for discovering one virtual network: the settings Hyper-V reports for a virtual Ethernet
 * switch, and the refresh run that switch belongs to.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services.call;

import com.company.product.hypervisors.hyperv.discovery.core.operations.refresh.RefreshContext;

import intel.management.wsman.core.model.hyperv.Msvm_VirtualEthernetSwitchSettingData;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Pairs one virtual switch with a RefreshContext; both are null until their chained setters run.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class NetworkDiscoveryRequest {

	private RefreshContext refreshContext;

	private Msvm_VirtualEthernetSwitchSettingData network;
}
