/*
 * An immutable holder whose three collections are set once by the constructor and returned as they
 * are, without copies. The NAS part is kept untyped and cast on the way out. getSourceNas turns
 * null into an empty list, so callers can loop without a null check.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.job.management.core.model.JobHostInfo;
import com.company.product.services.licensing.allocation.model.UsedNasInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * What a job's sources count for licensing: the licensed units (VMs, machines, users, file
 * shares), the hosts they run on, and, for NAS jobs, the shares with their used size.
 */
public class JobObjectSourceInfoResponse {
    private final List<LicensedUnitIdentifier> sourceItems;
    private final Collection<JobHostInfo> sourceHosts;
    private final Collection<?> sourceNas;

    /**
     * sourceNas may be null or empty for jobs that back up no file shares.
     */
    public JobObjectSourceInfoResponse(List<LicensedUnitIdentifier> sourceItems, Collection<JobHostInfo> sourceHosts, Collection<?> sourceNas) {
        this.sourceItems = sourceItems;
        this.sourceHosts = sourceHosts;
        this.sourceNas = sourceNas;
    }

    public List<LicensedUnitIdentifier> getSourceItems() {
        return sourceItems;
    }

    public Collection<JobHostInfo> getSourceHosts() {
        return sourceHosts;
    }

    /**
     * Only NAS jobs fill it; for the others it is empty.
     */
    @SuppressWarnings("unchecked")
    public Collection<UsedNasInfo> getSourceNas() {
        // Callers must pass UsedNasInfo elements. The unchecked cast doesn't check them, so any
        // other type would fail only where an element is read.
        return sourceNas == null ? Collections.emptyList() : (Collection<UsedNasInfo>) sourceNas;
    }
}
