/*
 * Two reads of storages: every known storage, or only the storages found through one discovery
 * item.
 */
package com.company.product.services.hypervisor.core.integration;

import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.Storage;

import java.util.List;

/**
 * Reads the storages (datastores) of a platform's inventory.
 */
public interface HypervisorStorageReaderIntegration {

    List<Storage> getAllStorage();

    List<Storage> getStorageByDi(DiscoveryItem discoveryItem);
}
