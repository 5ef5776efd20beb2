/*
 * Immutable record of one host a job uses. The constructor stores its three arguments without
 * checks, so the socket count and the update time may be null. Lombok adds getters and toString.
 */
package com.company.product.services.licensing.allocation.model;

import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;

import lombok.Getter;
import lombok.ToString;
import org.joda.time.DateTime;

/**
 * A host that a job uses, with its socket count as of the last time it was seen.
 */
@Getter
@ToString
public class UsedHostInfo {

    private final LicensedUnitIdentifier identifier;
    private final Integer socketCount;
    private final DateTime lastUpdate;

    public UsedHostInfo(LicensedUnitIdentifier identifier, Integer socketCount, DateTime lastUpdate) {
        this.identifier = identifier;
        this.socketCount = socketCount;
        this.lastUpdate = lastUpdate;
    }
}
