/*
 * Maps source disks and NICs of a Proxmox job object to target identifiers during data copy.
 * Source identifiers come straight from the disk or NIC. Target storage is found by looking up the
 * mapped inventory id through the injected resolver and reading the Proxmox storage UUID. The
 * defaults here return null for default storage, config-file storage and default network, and
 * subclasses override them where a job supplies defaults.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.mapping;

import com.company.product.hypervisors.proxmox.discovery.core.model.Network;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.MappingResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Abstract base holding the mapping steps common to Proxmox jobs; subclasses only override the
 * default-target lookups.
 */
public abstract class AbstractMappingResolver implements MappingResolver {
    /**
     * Inventory resolver that resolveTargetStorage uses to load storage objects, and that
     * subclasses reuse.
     */
    @Autowired
    protected GenericResolver gr;

    @Override
    public String resolveDiskSourceIdentifier(VmVirtualDisk virtualDisk) {
        return virtualDisk.getDiskIdentifier();
    }

    @Override
    public String resolveDiskTargetIdentifier(ComponentMapping mapping) {
        // The mapping's target id is an inventory id, and it is turned into a storage UUID by
        // resolveTargetStorage.
        return resolveTargetStorage(mapping.getTargetVid());
    }

    @Override
    public String resolveDefaultTargetStorage(SourceObject jobObject) {
        return null;//no default target storage for proxmox
    }

    @Override
    public String resolveConfigFileTargetStorage(SourceObject jobObject) {
        return null;//no default target storage for proxmox
    }

    @Override
    public String resolveNicSourceIdentifier(VmVirtualNic virtualNic) {
        return virtualNic.getNicIdentifier();
    }

    @Override
    public String resolveNicTargetIdentifier(Net network) {
        // The cast throws ClassCastException for any Net that is not a Proxmox Network.
        return ((Network) network).getUuid();
    }

    @Override
    public Net resolveDefaultTargetNetwork(SourceObject sourceObject) {
        return null;//no default target network for proxmox
    }

    /**
     * Linear search by id: the first available network whose id equals the candidate's wins. A
     * null candidate or a candidate with a null id throws NullPointerException.
     */
    @Override
    public Net resolveTargetNetwork(Net candidate, List<? extends Net> availableTargetNetworks) {
        //search for candidate in available network
        for (Net availableTargetNetwork : availableTargetNetworks) {
            if (candidate.getId().equals(availableTargetNetwork.getId())) {
                return availableTargetNetwork;
            }
        }
        // Reached when the list is empty or holds no matching id.
        return null;
    }

    /**
     * Returns the storage UUID for an inventory id, or null when the inventory has no such object.
     */
    protected String resolveTargetStorage(String storageVid) {
        Storage storage = InventoryUtils.get(gr, storageVid);
        if (storage == null) {
            return null;
        }
        if (storage instanceof ProxmoxStorage) {
            return ((ProxmoxStorage) storage).getUuid();
        }

        // Any non-Proxmox storage found under the id is rejected rather than mapped.
        throw new FeatureNotSupportedException("unknown target storage type: " + storage);
    }
}
