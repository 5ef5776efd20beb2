/*
 * Static pass-throughs to the API-level class of the same simple name, which has to be written
 * fully qualified because the two class names clash.
 */
package com.company.product.services.licensing.utils;

import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.job.management.core.model.JobHostInfo;
import com.company.product.services.licensing.allocation.model.UsedHostInfo;

import java.util.Collection;
import java.util.Set;

/**
 * The licensing helpers that the hypervisors' licensing integrations use; the work is done by
 * com.company.product.api.licensing.LicensingUtils.
 */
public final class LicensingUtils {

    /**
     * Private, so the class is never instantiated.
     */
    private LicensingUtils() {
    }

    /**
     * Both methods return exactly what the API class returns, with no conversion.
     */
    public static Set<String> collectLidSet(Collection<LicensedUnitIdentifier> identifiers) {
        return com.company.product.api.licensing.LicensingUtils.collectLidSet(identifiers);
    }

    public static Collection<UsedHostInfo> wrapHostList(Collection<JobHostInfo> hosts) {
        return com.company.product.api.licensing.LicensingUtils.wrapHostList(hosts);
    }
}
