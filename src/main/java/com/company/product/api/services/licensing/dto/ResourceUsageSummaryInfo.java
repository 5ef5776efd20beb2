/*
 * Counts of the resources in use, rather than their names, kept as primitives that read 0 until
 * set; totalNasSize is long, so it can exceed the int range of the other counts.
 */
package com.company.product.api.services.licensing.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Licensed resources in use, as a standalone tenant reports them to its MSP.
 */
@Data
@Accessors(chain = true)
public class ResourceUsageSummaryInfo {

    private int vms;

    private int sockets;

    private int ec2Instances;

    private int physicalServers;

    private int physicalWorkstations;

    private int office365Users;

    private int oracleDatabases;

    private long totalNasSize;

    private int vmsForRtr;

    private int socketsForRtr;

    private int vmsForMonitoring;

    private int socketsForMonitoring;
}
