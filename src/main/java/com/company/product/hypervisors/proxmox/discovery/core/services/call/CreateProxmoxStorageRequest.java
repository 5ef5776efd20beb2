/*
 * Carries a storage name together with the target cluster and the storage model for a storage
 * creation call, filled through chained setters.
 */
package com.company.product.hypervisors.proxmox.discovery.core.services.call;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class CreateProxmoxStorageRequest {

	/**
	 * Like the other fields, this stays null after the no-arguments constructor until its setter
	 * is called.
	 */
	private String storageName;
	
	private ProxmoxCluster cluster;
	
	private ProxmoxStorage storage;
}
