/*
 * Holds one job execution step with its data-copy figures; Lombok generates the accessors, and
 * each setter returns this instance so calls chain.
 */
package com.company.product.services.job.executionStep.call;

import com.company.product.services.job.executionStep.model.JobExecutionStep;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain=true)
public class ReportStepDataCopyProgressRequest {
	
	private JobExecutionStep jobExecutionStep; 
	
	/**
	 * The boxed Long fields match the data-copy update in JobExecutionStepDao, which leaves a
	 * column unchanged when its value is null.
	 */
	private Long speed;
	private Long dataTransferred;
	private Long dataTransferredUncompressed;
	private Long dataTransferredLastRetry;
	private Long dataTransferredUncompressedLastRetry;
	private Long duration;
	private Long bandwidthLimit;

}
