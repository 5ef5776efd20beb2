/*
 * Contract a hypervisor implements so disk and network mappings for a plugin call can be built
 * without knowing its naming. Sources resolve from the VM's disks and nics, targets from component
 * mappings and networks, and job-object-level defaults fill in what is not mapped.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy;

import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.List;

/**
 * How a hypervisor names the disks, storages and networks of a VM when its disk and network
 * mappings for a plugin call are built: the identifiers the plugin knows them by, and the defaults
 * used when the job object maps nothing.
 */
public interface MappingResolver {

    String resolveDiskSourceIdentifier(VmVirtualDisk virtualDisk);

    /**
     * Resolves the target from a mapping entry, not from a disk, so the source and target sides
     * are resolved separately.
     */
    String resolveDiskTargetIdentifier(ComponentMapping mapping);

    String resolveDefaultTargetStorage(SourceObject jobObject);

    /**
     * The storage for the VM's config file is resolved per job object, apart from the disks'
     * default storage.
     */
    String resolveConfigFileTargetStorage(SourceObject jobObject);

    String resolveNicSourceIdentifier(VmVirtualNic virtualNic);

    String resolveNicTargetIdentifier(Net network);

    /**
     * Unlike the other defaults, this yields a Net rather than an identifier string.
     */
    Net resolveDefaultTargetNetwork(SourceObject sourceObject);

    /**
     * The network among the available ones that stands for the candidate; null when none does.
     */
    Net resolveTargetNetwork(Net candidate, List<? extends Net> availableTargetNetworks);
}
