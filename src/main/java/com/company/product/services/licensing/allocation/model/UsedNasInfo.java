/*
 * Holds one NAS entry: its licensed unit identifier, a map keyed by job id with long size values,
 * and a last-update time, set only through the constructor.
 */
package com.company.product.services.licensing.allocation.model;

import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;

import java.util.Map;

import lombok.Getter;

import org.joda.time.DateTime;

public class UsedNasInfo {

    @Getter
    private LicensedUnitIdentifier identifier;

    @Getter
    private Map<Long, Long> jobIdsUsedSizeMap;

    @Getter
    private DateTime lastUpdate;

    /**
     * Keeps the caller's map reference, so later changes to it show through the getter.
     */
    public UsedNasInfo(final LicensedUnitIdentifier identifier, final Map<Long, Long> jobIdsUsedSizeMap, final DateTime lastUpdate) {
        this.identifier = identifier;
        this.jobIdsUsedSizeMap = jobIdsUsedSizeMap;
        this.lastUpdate = lastUpdate;
    }
}
