/*
 * Groups a remote tenant's license information with its remaining capacity, using chained setters.
 * The storage amounts are BigInteger and have no overflow bound, while the available counts are
 * int, defaulting to 0 when unset, and the available NAS size is long.
 */
package com.company.product.api.services.licensing.dto;

import java.math.BigInteger;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * License usage of a remote tenant: its license information, the resources still available and
 * its backup storage.
 */
@Data
@Accessors(chain = true)
public class RemoteTenantUsageDto {

    private LicenseInfoDto licenseInfoDto;

    private BigInteger usedBackupStorage;

    private BigInteger allocatedBackupStorage;

    private int availableSockets;

    private int availableVMs;

    private int availableSocketsForRtr;

    private int availableVMsForRtr;

    private int availableSocketsForMonitoring;

    private int availableVMsForMonitoring;

    private int availableEc2Instances;

    private int availablePhysicalServers;

    private int availablePhysicalWorkstations;

    private int availableOffice365Users;

    private int availableOracleDatabases;

    private long availableTotalNasSize;
}
