/*
 * Makes Office 365 jobs fit the generic job-management integration contract. Container-target
 * population and the site-recovery create, update, remove and DTO hooks all throw
 * FeatureNotSupportedException, each with a message key. The target-storage, original-location and
 * child-job-object hooks do nothing. Storage-type lookup gives a fixed pair of repository types
 * for the Office 365 source types listed and hands every other source type to the interface
 * default. The methods keep no state between calls.
 */
package com.company.product.hypervisors.office365.job.management;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class Office365JobManagementIntegration implements JobManagementIntegration {
	
	@Autowired
	protected GenericResolver gr;
	
	@Autowired
	@Qualifier("AlerterJobs")
	protected Alerter alerter;

	@Override
	public void populateJobContainerTargets(Job.TYPE jobType, List<String> vmIdsList, String[] restoreTargetVmIds, boolean importOfflineVms, boolean restoreToOriginalLocation) {
		// Any request to fill container targets is refused for every job type, before any argument
		// is read.
		throw new FeatureNotSupportedException("office365.services.job.type.not.supported");
	}

	/**
	 * Office 365 job objects need no target storage update here, so the call returns without
	 * touching the job object.
	 */
	@Override
	public void updateJobObjectTargetStorages(Job.TYPE jobType, JobObject jo) {
		/* EMPTY */		
	}

	/**
	 * Each site-recovery hook throws the same key, so no site-recovery action can be created,
	 * changed, removed or turned into a DTO for this source.
	 */
	@Override
	public void createSiteRecoveryActionDetails(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
		throw new FeatureNotSupportedException("office365.services.sr.not.supported");		
	}

	@Override
	public void updateSiteRecoveryActionDetails(SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto) {
		throw new FeatureNotSupportedException("office365.services.sr.not.supported");		
	}

	@Override
	public void removeSiteRecoveryActionDetails(SiteRecoveryAction existingAction, boolean deleteTransportedMachine) {
		throw new FeatureNotSupportedException("office365.services.sr.not.supported");		
	}

	@Override
	public void createSiteRecoveryActionDetailsDto(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
		throw new FeatureNotSupportedException("office365.services.sr.not.supported");		
	}

	@Override
	public void updateOriginalLocationByLastSavepoint(Job.TYPE jobType, JobObject jo) {
		/* EMPTY */
	}

	@Override
	public void createOrUpdateChildJobObject(Job job, JobObject jo, JobDto dto) {
		/* EMPTY */
	}

	@Override
	public List<BackupRepository.DATA_STORAGE_TYPE> getSupportedStorageTypes(BackupObject.SOURCE_TYPE sourceType) {
		// Switching on an enum throws NullPointerException when sourceType is null, so callers
		// must pass a value.
		switch (sourceType) {
		case OUTLOOK_USER:
		case OUTLOOK:
		case OUTLOOK_OTHER:
		case ONE_DRIVE:
		case O365_GROUP:
		case SHARE_POINT:
		case SHARE_POINT_PERSONAL:
		case SHARE_POINT_GROUP:
		case O365_TEAMS:
			// Each call builds a new growable ArrayList around the fixed-size Arrays.asList view,
			// so callers may add or remove items without affecting later calls. For example,
			// SHARE_POINT yields SAAS_REPOSITORY then INCREMENTAL_WITH_FULL_BACKUPS.
			return new ArrayList<BackupRepository.DATA_STORAGE_TYPE>(Arrays.asList(
					BackupRepository.DATA_STORAGE_TYPE.SAAS_REPOSITORY,
					BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS
					));

		default:
			// Calls the default method declared on the interface, not an override, so non-Office
			// 365 source types keep the generic storage list.
			return JobManagementIntegration.super.getSupportedStorageTypes(sourceType);
		}
	}

}
