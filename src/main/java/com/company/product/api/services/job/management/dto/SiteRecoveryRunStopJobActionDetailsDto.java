/*
 * Lists the vids of the jobs that a run-job or stop-job step acts on.
 */
package com.company.product.api.services.job.management.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The jobs that a step runs or stops.
 */
@Data
@Accessors(chain = true)
public class SiteRecoveryRunStopJobActionDetailsDto {

    private List<String> jobVidList;
}
