/*
 * Holds the vid, name and subType of one item, as an entry of
 * MergeJobResponseDto.sameWorkloadDtos.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * An item that both jobs of a merge protect.
 */
@Data
@Accessors(chain = true)
public class MergeJobSameWorkloadDto {

    private String vid;
    private String name;
    private String subType;
}
