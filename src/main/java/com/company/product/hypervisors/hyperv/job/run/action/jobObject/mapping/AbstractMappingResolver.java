/*
 * Implements the Hyper-V mapping rules shared by concrete resolvers. Source disks and NICs are
 * identified by their own identifiers. Target disks resolve to a folder path, either named
 * directly on the mapping or looked up from a stored folder vid through gr. Target NICs resolve to
 * the switch uuid. Defaults take the job object's target storage path and no network.
 * resolveTargetStorage is the single point that turns a storage vid into a path, and subclasses
 * reuse it.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.mapping;

import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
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
import com.company.product.utils.ValidationUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Shared Hyper-V mapping rules: disks and NICs map by their own identifiers, storage targets are
 * folders on the target host and networks are virtual switches known by their uuid. The VM's
 * configuration goes to the job object's target folder.
 */
public abstract class AbstractMappingResolver implements MappingResolver {
    /**
     * Used by resolveTargetStorage here and by subclasses for inventory lookups.
     */
    @Autowired
    protected GenericResolver gr;

    @Override
    public String resolveDiskSourceIdentifier(VmVirtualDisk virtualDisk) {
        return virtualDisk.getDiskIdentifier();
    }

    /**
     * A mapping names its target folder directly; a mapping that only names a stored folder by
     * vid takes that folder's path.
     */
    @Override
    public String resolveDiskTargetIdentifier(ComponentMapping mapping) {
        // Example: a mapping whose target holds a folder path returns that text unchanged. One
        // with an empty target but a target vid of a stored Path returns that Path's name. With
        // neither, the result is null.
        if (StringUtils.isNotEmpty(mapping.getTarget())) {
            return mapping.getTarget();
        }
        return resolveTargetStorage(mapping.getTargetVid());
    }

    @Override
    public String resolveDefaultTargetStorage(SourceObject sourceObject) {
        // Both this and resolveConfigFileTargetStorage return the same field, so by default the
        // configuration and the unmapped disks go to one folder.
        return sourceObject.getTargetStoragePath();
    }

    @Override
    public String resolveConfigFileTargetStorage(SourceObject sourceObject) {
        return sourceObject.getTargetStoragePath();
    }

    @Override
    public String resolveNicSourceIdentifier(VmVirtualNic virtualNic) {
        return virtualNic.getNicIdentifier();
    }

    /**
     * The network must be the Hyper-V Network model; any other Net implementation fails the cast.
     */
    @Override
    public String resolveNicTargetIdentifier(Net network) {
        // The Network's uuid is the identifier the target side uses for NICs.
        return ((Network) network).getUuid();
    }

    @Override
    public Net resolveDefaultTargetNetwork(SourceObject sourceObject) {
        // No default network in the base rules; RecoveryMappingResolver overrides this.
        return null;
    }

    /**
     * Matches by id and returns the first match, or null when nothing matches.
     */
    @Override
    public Net resolveTargetNetwork(Net candidate, List<? extends Net> availableTargetNetworks) {
        // Scans in list order, so if two available networks share the candidate's id, the earlier
        // one wins.
        for (Net availableTargetNetwork : availableTargetNetworks) {
            if (candidate.getId().equals(availableTargetNetwork.getId())) {
                return availableTargetNetwork;
            }
        }
        return null;
    }

    /**
     * The path of the stored folder with the given vid; null when the vid is not valid or
     * resolves to nothing. Any other storage type throws.
     */
    protected String resolveTargetStorage(String storageVid) {
        // An invalid vid returns null before any inventory read.
        if (!ValidationUtils.isValidVid(storageVid)) {
            return null;
        }
        // get, unlike getExisting, is answered with a null check below rather than relied on to
        // exist.
        Storage storage = InventoryUtils.get(gr, storageVid);
        if (storage == null) {
            return null;
        }
        if (storage instanceof Path) {
            // For a Path, the name is the folder path string that is returned.
            return ((Path) storage).getName();
        }
        // Only Path is handled; any other Storage type throws FeatureNotSupportedException.
        throw new FeatureNotSupportedException("unknown target storage type: " + storage);
    }
}
