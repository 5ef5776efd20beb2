/*
 * VM details for global search: datastore and network names, a host, and two sizes that read 0
 * when unset.
 */
package com.company.product.api.hypervisors.proxmox.globalsearch.dto.item.vm;

import java.util.Collection;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class VmInfoDto {

    private Collection<String> datastores;

    private Collection<String> networks;

    private String host;

    private long size;

    private long allocatedSize;
}
