package com.company.product.api.hypervisors.proxmox.globalsearch.dto.replica;

import java.util.Collection;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Data
@Accessors(chain = true)
public class ReplicaProxmoxInfoDto {

    private String name;

    private String host;

    private Collection<String> storages;

    private Collection<String> networks;

    private long size;

    private long allocatedSize;

    private int savePointCount;

    private DateTime lastCreatedSavePoint;

    private int jobCount;

    private boolean poweredOn;
}
