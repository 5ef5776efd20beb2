/*
 * Chained-setter holder for a storage's capacity, free space and parent name, filled by the
 * Proxmox storage summary.
 */
package com.company.product.hypervisors.proxmox.job.summary.facade.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
@NoArgsConstructor
public class StorageSummaryDto {

    private Long size;
    private Long free;
    private String location;
}
