/*
 * Pairs a refresh context with one storage from the Proxmox library model. Both start null after
 * the no-arguments constructor and are set through setters returning this instance.
 */
package com.company.product.hypervisors.proxmox.discovery.core.services.call;

import com.company.product.hypervisors.proxmox.discovery.core.operations.refresh.RefreshContext;
import com.company.product.libs.proxmox.model.Storage;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class StorageDiscoveryRequest {

	private RefreshContext refreshContext;

	private Storage storage;
}
