/*
 * Translates recovery mappings into the identifiers the Nutanix side uses. Source disks and NICs
 * keep their own identifiers, while target storage and networks are read from inventory through
 * the generic resolver. Per-disk targets, the default VM storage and the config-file storage all
 * pass through resolveTargetStorage, so each yields a storage container uuid, null, or an
 * exception for other storage types. Target networks come either from the first usable NIC mapping
 * or from an id match against a candidate list.
 */
package com.company.product.hypervisors.nutanix.job.run.action.jobObject.mapping;

import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.MappingResolver;
import com.company.product.utils.ValidationUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Mapping for Nutanix recoveries: disks and NICs map by their own identifiers, storage containers
 * and networks by their Prism uuids. The default target network is the target of the first NIC
 * mapping that names one.
 */
@Component("NutanixRecoveryMappingResolver")
public class RecoveryMappingResolver implements MappingResolver {

    /**
     * Inventory access for both storage and network lookups; used through InventoryUtils rather
     * than directly.
     */
    @Autowired
    protected GenericResolver gr;

    @Override
    public String resolveDiskSourceIdentifier(VmVirtualDisk virtualDisk) {
        return virtualDisk.getDiskIdentifier();
    }

    @Override
    public String resolveDiskTargetIdentifier(ComponentMapping mapping) {
        // The mapping's target vid is treated as a storage vid, so a disk mapped to a container
        // returns that container's uuid.
        return resolveTargetStorage(mapping.getTargetVid());
    }

    @Override
    public String resolveDefaultTargetStorage(SourceObject sourceObject) {
        // The default storage and the config-file storage read the same vid, so they always
        // resolve to the same container.
        return resolveTargetStorage(sourceObject.getTargetStorageVid());
    }

    @Override
    public String resolveConfigFileTargetStorage(SourceObject sourceObject) {
        return resolveTargetStorage(sourceObject.getTargetStorageVid());
    }

    @Override
    public String resolveNicSourceIdentifier(VmVirtualNic virtualNic) {
        return virtualNic.getNicIdentifier();
    }

    @Override
    public String resolveNicTargetIdentifier(Net network) {
        // The cast requires every Net passed here to be a Nutanix Network; any other
        // implementation throws ClassCastException.
        return ((Network) network).getUuid();
    }

    /**
     * Takes the first NIC mapping, in mapping order, whose target vid is valid; null when there
     * is none.
     */
    @Override
    public Net resolveDefaultTargetNetwork(SourceObject sourceObject) {
        for (ComponentMapping cm : sourceObject.getComponentMappings()) {
            // Mappings whose source is not a virtual NIC, such as disk mappings, are skipped, and
            // so are NIC mappings without a valid target vid; for example, with a disk mapping and
            // then a mapped NIC, the NIC's target is returned.
            if (InventoryTypeService.isVirtualNic(cm.getSourceVid()) && ValidationUtils.isValidVid(cm.getTargetVid())) {
                return InventoryUtils.getExisting(gr, cm.getTargetVid());
            }
        }
        return null;
    }

    /**
     * Matches by id and returns the first match, or null when nothing matches.
     */
    @Override
    public Net resolveTargetNetwork(Net candidate, List<? extends Net> availableTargetNetworks) {
        for (Net availableTargetNetwork : availableTargetNetworks) {
            // The candidate's id is the receiver of equals, so a candidate with a null id throws
            // NullPointerException; an empty list simply gives null.
            if (candidate.getId().equals(availableTargetNetwork.getId())) {
                return availableTargetNetwork;
            }
        }
        return null;
    }

    /**
     * Null when the vid resolves to nothing; the uuid of a storage container. Any other storage
     * type is rejected.
     */
    protected String resolveTargetStorage(String storageVid) {
        // A source object with no target storage set therefore gives null for both the default and
        // the config-file lookups.
        if (storageVid == null) {
            return null;
        }
        Storage storage = InventoryUtils.get(gr, storageVid);
        if (storage == null) {
            return null;
        }
        // Only a storage container is accepted, and its uuid, not its vid, is returned.
        if (storage instanceof StorageContainer) {
            return ((StorageContainer) storage).getUuid();
        }
        // For example, a vid that resolves to some other Storage type stops the mapping with this
        // exception, naming that object.
        throw new FeatureNotSupportedException("unknown target storage type: " + storage);
    }
}
