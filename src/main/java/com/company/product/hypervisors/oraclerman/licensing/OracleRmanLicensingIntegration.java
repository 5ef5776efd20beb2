/*
 * Licensing checks for jobs whose sources are OracleRmanDatabase items. checkLimitedItemUsage
 * gathers the job's licensed unit identifiers through getJobObjectSourceInfo. It then chooses
 * workload-license or per-database limit evaluation and fills a response whose only non-empty
 * parts are those identifiers, the socket state and the limit state. getSpecificProperty and
 * getAllocationUnitType map generic licensing questions to database-specific constants.
 */
package com.company.product.hypervisors.oraclerman.licensing;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.call.JobObjectSourceInfoResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.integration.AbstractSharedLicensingIntegration;
import com.company.product.services.licensing.core.integration.LicensingIntegrationException;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageRequest;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageResponse;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class OracleRmanLicensingIntegration extends AbstractSharedLicensingIntegration {

	@Override
	public CheckLimitedItemUsageResponse checkLimitedItemUsage(CheckLimitedItemUsageRequest request) throws LicensingIntegrationException {
		// Any failure, including one while reading sources, is rethrown as
		// LicensingIntegrationException.
		try {
			Job job = request.getJob();
			JobObjectSourceInfoResponse jobSources = getJobObjectSourceInfo(job);
			List<LicensedUnitIdentifier> jobOracleDatabaseSources = jobSources.getSourceItems();
			// A workload license uses the inherited workload evaluation, and any other license is
			// checked against the database count limit.
			LicensingJobStatus.LIMIT_STATE limitState = request.isWorkloadLicense() ? determineWorkloadLimitViolationState(request, jobOracleDatabaseSources) : determineOracleDatabaseLimitViolationState(request, jobOracleDatabaseSources);
			// The database identifiers go in the seventh slot, and every other item list is empty.
			return new CheckLimitedItemUsageResponse(Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), jobOracleDatabaseSources, Collections.emptyList(), request.getSocketState(), limitState);
		} catch (Throwable t) {
			throw new LicensingIntegrationException(t);
		}
	}

	private LicensingJobStatus.LIMIT_STATE determineOracleDatabaseLimitViolationState(CheckLimitedItemUsageRequest request, List<LicensedUnitIdentifier> jobDatabaseSources) {
		Integer maxCount = request.getOracleDatabaseLimit();
		// A null limit means no database cap, so the job counts as within limits and the limits
		// service is not called at all.
		boolean isJobLimits = maxCount == null || licensedUnitsManagementService.isJobInOracleDatabaseLimits(maxCount, request.getJob(), jobDatabaseSources);
		// Reuses the base class's limit-state helper with the ORACLE_DATABASES unit type.
		return determineVmLimitViolationState(request, AllocationInfo.UNIT_TYPE.ORACLE_DATABASES, maxCount, isJobLimits);		
	}

	@Override
	public JobObjectSourceInfoResponse getJobObjectSourceInfo(Job outerJob) throws Exception {
		List<LicensedUnitIdentifier> licensedUnitIdentifiers = new ArrayList<>();
		// The lookups run inside gr.read, and the lambda fills a list declared outside it, since
		// only effectively final locals can be captured.
		gr.read(() -> {
			List<String> sourceVidList = jobDao.getSourceObjectVidsFromJobObjects(outerJob);
			for (String sourceVid : sourceVidList) {
				OracleRmanDatabase database = InventoryUtils.get(gr, sourceVid);
				// Skips vids that resolve to no database and databases with no licensed unit
				// identifiers, so they add nothing to the licensing check.
				if (database == null || !CollectionUtils.isNotNullAndNotEmpty(database.getLicensedUnitIdentifiers())) {
					continue;
				}

				// All identifiers of each database are appended in source order, with no merging
				// across databases.
				licensedUnitIdentifiers.addAll(database.getLicensedUnitIdentifiers());
			}
		});
		return new JobObjectSourceInfoResponse(licensedUnitIdentifiers, Collections.emptyList(), Collections.emptyList());
	}

	@Override
	public LicensingConstants.PROPERTY getSpecificProperty(final LicensingConstants.PROPERTY_CLASS propertyClass) {
		LicensingConstants.PROPERTY property;
		switch (propertyClass) {
			case JOB_CAN_CREATE_FOR_HYPERVISOR:
				property = LicensingConstants.PROPERTY.JOB_CAN_CREATE_ORACLE_DATABASE;
				break;
			case INVENTORY_CAN_CREATE_FOR_HYPERVISOR:
				property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_ORACLE_DATABASE;
				break;
			default:
				// Only the two job and inventory creation classes are mapped, and any other
				// property class is rejected.
				throw new FeatureNotSupportedException("unsupported class: " + propertyClass);
		}
		return property;
	}

	@Override
	public AllocationInfo.UNIT_TYPE getAllocationUnitType() {
		return AllocationInfo.UNIT_TYPE.ORACLE_DATABASES;
	}
}
