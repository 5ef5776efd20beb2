/*
 * Proxmox replica details for global search, adding name, placement, sizes, savepoint and job
 * counts and power state to ReplicaInfoDto.
 */
package com.company.product.api.hypervisors.proxmox.globalsearch.dto.replica;

import com.company.product.api.services.globalsearch.dto.replica.ReplicaInfoDto;

import java.util.Collection;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class ReplicaProxmoxInfoDto extends ReplicaInfoDto {

    private String name;

    private String host;

    private Collection<String> storages;

    private Collection<String> networks;

    private long size;

    private long allocatedSize;

    private int savePointCount;

    /**
     * A Joda DateTime that stays null when unset, while the counts beside it are primitives that
     * read 0.
     */
    private DateTime lastCreatedSavePoint;

    private int jobCount;

    private boolean poweredOn;
}
