/*
 * Adapts the activity integration interface to the federated repository migration service by
 * forwarding each call's arguments unchanged and returning the service's result as is. Every call
 * is wrapped so that any Throwable from the service, including errors and runtime exceptions,
 * reaches the caller as an ActivityServiceException built from the original throwable.
 */
package com.company.product.services.activity.core.integration.repository;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.ActivityServiceIntegration;
import com.company.product.services.activity.core.integration.repository.model.ActivityFederatedBackupRepoMigration;
import com.company.product.services.activity.core.integration.repository.service.ActivityFederatedRepoMigrationService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ActivityBackupRepoMigrationServiceIntegration implements ActivityServiceIntegration {

	/**
	 * Injected by Spring through the field, so it is set only when the container creates the bean.
	 * On an instance made with new it stays null, and every method then throws
	 * NullPointerException, which the catch turns into ActivityServiceException.
	 */
	@Autowired
	private ActivityFederatedRepoMigrationService activityFederatedRepoMigrationService;

	@Override
	public void start(Long activityId) throws ActivityServiceException {
		try {
			activityFederatedRepoMigrationService.start(activityId);
		} catch (final Throwable t) {
			throw new ActivityServiceException(t);
		}
	}

	@Override
	public void stop(final Long activityId, final ActivityConstants.STOP_REASON reason, final String reasonDescription)
			throws ActivityServiceException {
		try {
			activityFederatedRepoMigrationService.stop(activityId, reason, reasonDescription);
		} catch (final Throwable t) {
			throw new ActivityServiceException(t);
		}
	}

	@Override
	public void remove(Long activityId) throws ActivityServiceException {
		try {
			activityFederatedRepoMigrationService.remove(activityId);
		} catch (final Throwable t) {
			throw new ActivityServiceException(t);
		}
	}

	@Override
	public Long createNew(Activity activity, ActivitySpecific specificActivity) throws ActivityServiceException {
		try {
			return activityFederatedRepoMigrationService.createNew(activity,
					(ActivityFederatedBackupRepoMigration) specificActivity);
		} catch (final Throwable t) {
			throw new ActivityServiceException(t);
		}
	}

	@Override
	public int getProgress(final Activity activity) throws ActivityServiceException {
		try {
			// The progress value is passed back exactly as the service computes it; nothing here
			// clamps or scales it.
			return (activityFederatedRepoMigrationService.getProgress(activity));
		} catch (final Throwable t) {
			throw new ActivityServiceException(t);
		}
	}

	@Override
	public ActivitySpecificInfoDto getActivitySpecificInfo(final Activity activity) throws ActivityServiceException {
		try {
			return (activityFederatedRepoMigrationService.getSpecificInfo(activity));
		} catch (final Throwable t) {
			throw new ActivityServiceException(t);
		}
	}

	@Override
	public void cleanCrashedRunningActivity(Activity activity) throws ActivityServiceException {
		try {
			activityFederatedRepoMigrationService.cleanCrashedRunningActivity(activity);
		} catch (final Throwable t) {
			throw new ActivityServiceException(t);
		}
	}

}
