/*
 * Tells the job framework which logical steps a physical-host job passes through. Only BACKUP jobs
 * get a list, built in a fixed order from INIT to COMPLETE; any other job type gets null.
 */
package com.company.product.hypervisors.physical.job.executionStep.integration;

import static com.company.product.services.job.executionStep.model.LogicalStep.STEP.*;
import static com.company.product.utils.CollectionUtils.arl;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.LogicalStep.STEP;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class PhysicalJobExecutionStepIntegration implements JobExecutionStepIntegration {

	@Override
	public List<STEP> getLogicalSteps(Job.TYPE jobType, HasTypeId jobObjectType) {
		// Only BACKUP has a case, so any other type leaves the switch and reaches the null return;
		// a null jobType throws when the switch unboxes it.
		switch (jobType) {
		case BACKUP:
			return getBackupLogicalSteps(jobObjectType);
		}
		return null;
	}

	private List<STEP> getBackupLogicalSteps(HasTypeId jobObjectType) {
		// The object type is ignored, so every backup object gets the same eight steps in this
		// order.
		return arl(INIT,
				WAIT_FOR_TRANSPORTER,
				BANDWIDTH_ALLOCATION,
				DATA_TRANSFER,
				APPLY_RETENTION_POLICY,
				EXCHANGE_LOGS_TRUNCATION,
				SQL_SERVER_LOGS_TRUNCATION,
				COMPLETE);
	}

}
