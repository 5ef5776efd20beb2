/*
 * Carries a replica's recovery points with their count and time bounds. totalCount is a primitive
 * long and reads 0 when unset, while the boxed start and end times read null.
 */
package com.company.product.api.services.job.management.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The recovery points of a replica's journal in a time range.
 */
@Data
@Accessors(chain = true)
public class RealtimeRecoveryPointResponseDto {

    private List<RealtimeRecoveryPointDto> realtimeRecoveryPointDtoList;
    private long totalCount;
    private Long startTime;
    private Long endTime;
    private String replicaVid;
}
