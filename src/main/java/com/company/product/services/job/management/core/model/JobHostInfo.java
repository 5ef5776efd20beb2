/*
 * Immutable value built by Lombok's all-arguments constructor in field order (identifier,
 * socketCount, updated), with getters only.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.joda.time.DateTime;

/**
 * A host that a job's source VMs run on, for licensing by sockets.
 */
@AllArgsConstructor
@Getter
public class JobHostInfo {
    private final LicensedUnitIdentifier identifier;
    private final Integer socketCount;
    private final DateTime updated;
}
