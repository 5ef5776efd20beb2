package com.company.product.api.services.globalsearch.dto.replica;

import lombok.Data;

/**
 * Base of what a hypervisor tells about a found replica.
 */
@Data
public abstract class ReplicaInfoDto {
}
