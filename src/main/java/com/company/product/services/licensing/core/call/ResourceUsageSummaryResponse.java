/*
 * Immutable counts per resource category, with separate ForRtr and ForMonitoring counts, holding
 * Lombok-generated constructor and getters.
 */
package com.company.product.services.licensing.core.call;

import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class ResourceUsageSummaryResponse {
    int vms;
    int sockets;
    int ec2Instances;
    int physicalServers;
    int physicalWorkstations;
    int office365Users;
    int oracleDatabases;
    /**
     * The only long field.
     */
    long totalNasSize;

    int vmsForRtr;
    int socketsForRtr;

    int vmsForMonitoring;
    int socketsForMonitoring;
}
