/*
 * Turns the source and target parts of a VMware job object into the identifiers the data copy
 * uses. Source disks and NICs give their own identifiers; every storage target, whether a disk
 * mapping's target or the job object's target storage, goes through resolveTargetStorage, which
 * loads the vid from the inventory and yields a datastore managed object id. Target networks yield
 * their managed object id, and a candidate network is matched against the available ones by id.
 * Subclasses only change the default target network, which is null here.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.mapping;

import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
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
 * Shared VMware mapping rules: disks and NICs map by their own identifiers, datastores and
 * networks by their managed object ids. The VM configuration goes to the target datastore of the
 * job object.
 */
public abstract class AbstractMappingResolver implements MappingResolver {
    /**
     * Used by resolveTargetStorage to load storages, and by subclasses to load networks.
     */
    @Autowired
    protected GenericResolver gr;

    @Override
    public String resolveDiskSourceIdentifier(VmVirtualDisk virtualDisk) {
        return virtualDisk.getDiskIdentifier();
    }

    @Override
    public String resolveDiskTargetIdentifier(ComponentMapping mapping) {
        // A disk mapping's target vid names a storage, so the disk's target identifier is a
        // datastore managed object id, not a disk identifier.
        return resolveTargetStorage(mapping.getTargetVid());
    }

    @Override
    public String resolveDefaultTargetStorage(SourceObject jobObject) {
        // The default storage and the configuration file storage both read the job object's target
        // storage vid, so they always resolve to the same datastore.
        return resolveTargetStorage(jobObject.getTargetStorageVid());
    }

    @Override
    public String resolveConfigFileTargetStorage(SourceObject jobObject) {
        return resolveTargetStorage(jobObject.getTargetStorageVid());
    }

    @Override
    public String resolveNicSourceIdentifier(VmVirtualNic virtualNic) {
        return virtualNic.getNicIdentifier();
    }

    /**
     * The network must be the VMware Network model; any other Net implementation fails the cast.
     */
    @Override
    public String resolveNicTargetIdentifier(Net network) {
        return ((Network) network).getMorId();
    }

    @Override
    public Net resolveDefaultTargetNetwork(SourceObject sourceObject) {
        // No default network here; a subclass that has one overrides this.
        return null;
    }

    /**
     * Matches by id and returns the first match, or null when nothing matches.
     */
    @Override
    public Net resolveTargetNetwork(Net candidate, List<? extends Net> availableTargetNetworks) {
        for (Net availableTargetNetwork : availableTargetNetworks) {
            // The candidate's id is the receiver of equals, so a candidate with a null id throws,
            // while available networks with null ids just never match.
            if (candidate.getId().equals(availableTargetNetwork.getId())) {
                return availableTargetNetwork;
            }
        }
        return null;
    }

    /**
     * Null when the vid resolves to nothing, the managed object id for a VMware datastore. Any
     * other storage type is rejected.
     */
    protected String resolveTargetStorage(String storageVid) {
        if (storageVid == null) {
            return null;
        }
        // The loaded object is checked for null below; a vid that loads nothing yields null, not
        // an error.
        Storage storage = InventoryUtils.get(gr, storageVid);
        if (storage == null) {
            return null;
        }
        if (storage instanceof Datastore) {
            return ((Datastore) storage).getMorId();
        }
        // A storage that is not a VMware Datastore cannot give a managed object id, so the job
        // object cannot be mapped.
        throw new FeatureNotSupportedException("unknown target storage type: " + storage);
    }
}
