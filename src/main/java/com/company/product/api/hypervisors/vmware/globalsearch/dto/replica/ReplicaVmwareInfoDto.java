package com.company.product.api.hypervisors.vmware.globalsearch.dto.replica;

import java.util.Collection;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Data
@Accessors(chain = true)
public class ReplicaVmwareInfoDto {

    private long journalSize;

    private Integer rpo;

    private long size;

    private String name;

    private String host;

    private Collection<String> datastores;

    private Collection<String> networks;

    private long allocatedSize;

    private int savePointCount;

    private DateTime lastCreatedSavePoint;

    private int jobCount;

    private boolean poweredOn;

    private Boolean isRealtimeReplicationReplica;
}
