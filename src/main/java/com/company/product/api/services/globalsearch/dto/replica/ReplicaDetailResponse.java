/*
 * Gives the detail of a replica hit along with its jobs. replicaInfo is typed as the abstract
 * ReplicaInfoDto, so a value that is not null is always an instance of a subclass, and a reader
 * must check which subclass it is.
 */
package com.company.product.api.services.globalsearch.dto.replica;

import com.company.product.api.services.globalsearch.dto.AbstractDetailResponse;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The detail of a found replica: the jobs that use it and what its hypervisor tells about it.
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class ReplicaDetailResponse extends AbstractDetailResponse {

    private List<JobItemDto> jobs;
    private ReplicaInfoDto replicaInfo;
}
