/*
 * Supplies the job-run strategy hooks for jobs whose sources are OracleRmanDatabase items, and
 * declares most optional features absent. It reports no backup copy types, no bandwidth allocation
 * and no savepoints kept in the backup repository. Only the last full backup date does real work,
 * by delegating to OracleRmanDatabaseService.
 */
package com.company.product.hypervisors.oraclerman.job.run.strategy.jobObject;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.services.OracleRmanDatabaseService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.integration.GetSupportedBackupCopyTypesResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.integration.JobObjectRunStrategyIntegration;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OracleRmanJobObjectRunStrategyIntegration implements JobObjectRunStrategyIntegration {

	@Autowired
	private OracleRmanDatabaseService oracleRmanDatabaseService;

	@Override
	public List<SupportsMainJoRun> getBackupVmVerificationActions() {
		// Returns null, not an empty list, so callers get no verification actions and must handle
		// null.
		return null;
	}

	@Override
	public GetSupportedBackupCopyTypesResponse getSupportedBackupCopyTypes() {
		// An empty list in the response means no backup copy type can be chosen for these jobs.
		return new GetSupportedBackupCopyTypesResponse(Collections.emptyList());
	}

	@Override
	public boolean isAllocateBandwidthSupported(SourceObject sourceObject) {
		return false;
	}

	@Override
	public boolean areSavepointStoredInBackupRepository() {
		return false;
	}

	@Override
	public DateTime getLastFullBackupDate(final Identifiable sourceItem) {
		// The cast requires sourceItem to be an OracleRmanDatabase, and any other Identifiable
		// fails with ClassCastException.
		return oracleRmanDatabaseService.getLastFullBackupDate((OracleRmanDatabase) sourceItem);
	}
}
