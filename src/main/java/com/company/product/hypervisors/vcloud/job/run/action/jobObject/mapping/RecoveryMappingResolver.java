/*
 * Implements MappingResolver for vCloud recovery. Disk and NIC sources are identified by their own
 * identifiers, and target networks by name. Every storage answer goes through
 * resolveTargetStorage, which turns a storage vid into a storage id. Default disk storage and
 * configuration storage both start from the same vid that VcloudJobUtils derives from the source
 * object, so they always resolve to the same storage. The only state is gr, which is used to load
 * the storage entity.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject.mapping;

import com.company.product.hypervisors.vcloud.discovery.core.model.Datastore;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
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
import org.springframework.stereotype.Component;

/**
 * Mapping for vCloud recoveries: disks and NICs map by their own identifiers, networks by their
 * names (vApps connect VMs to networks by name), and storage to the uuid of a storage profile or
 * the managed object id of a datastore. The configuration goes where the VM's storage profile
 * is, which a VM of a vApp inherits from its vApp when it names none.
 */
@Component("VcloudRecoveryMappingResolver")
public class RecoveryMappingResolver implements MappingResolver {

    @Autowired
    protected GenericResolver gr;

    @Override
    public String resolveDiskSourceIdentifier(VmVirtualDisk virtualDisk) {
        return virtualDisk.getDiskIdentifier();
    }

    @Override
    public String resolveDiskTargetIdentifier(ComponentMapping mapping) {
        // The target identifier of a disk is a storage id: the mapping's target vid names the
        // storage the disk goes to, not a disk.
        return resolveTargetStorage(mapping.getTargetVid());
    }

    @Override
    public String resolveDefaultTargetStorage(SourceObject jobObject) {
        // Same vid and path as resolveConfigFileTargetStorage, so default disks and configuration
        // share one storage.
        return resolveTargetStorage(VcloudJobUtils.resolveStorageVidBySourceObject(jobObject));
    }

    @Override
    public String resolveConfigFileTargetStorage(SourceObject jobObject) {
        return resolveTargetStorage(VcloudJobUtils.resolveStorageVidBySourceObject(jobObject));
    }

    @Override
    public String resolveNicSourceIdentifier(VmVirtualNic virtualNic) {
        return virtualNic.getNicIdentifier();
    }

    @Override
    public String resolveNicTargetIdentifier(Net network) {
        // The name is returned instead of the id, so two target networks with the same name give
        // the same identifier.
        return network.getName();
    }

    @Override
    public Net resolveDefaultTargetNetwork(SourceObject sourceObject) {
        // Always null, so this resolver offers no default target network for a NIC without its own
        // mapping.
        return null;
    }

    /**
     * Matches by id and returns the first match, or null when nothing matches.
     */
    @Override
    public Net resolveTargetNetwork(Net candidate, List<? extends Net> availableTargetNetworks) {
        // This is a linear scan, so with duplicate ids the earlier entry wins, and an empty list
        // gives null. equals is called on candidate.getId(), so the candidate's id must not be
        // null.
        for (Net availableTargetNetwork : availableTargetNetworks) {
            if (candidate.getId().equals(availableTargetNetwork.getId())) {
                return availableTargetNetwork;
            }
        }
        return null;
    }

    /**
     * Null when the vid resolves to nothing; the uuid of a storage profile or the managed object
     * id of a datastore. Any other storage type is rejected.
     */
    protected String resolveTargetStorage(String storageVid) {
        // A null vid gives null without an inventory lookup.
        if (storageVid == null) {
            return null;
        }
        Storage storage = InventoryUtils.get(gr, storageVid);
        if (storage == null) {
            return null;
        }
        // The checks run in order: a VdcStorageProfile yields its uuid and a Datastore its managed
        // object id; for example, a profile vid returns the profile's uuid, not a datastore id.
        if (storage instanceof VdcStorageProfile) {
            return ((VdcStorageProfile) storage).getUuid();
        }
        if (storage instanceof Datastore) {
            return ((Datastore) storage).getMorId();
        }
        // Any other Storage implementation ends here; the message includes the storage's string
        // form so the unexpected type can be identified.
        throw new FeatureNotSupportedException("unknown target storage type: " + storage);
    }
}
