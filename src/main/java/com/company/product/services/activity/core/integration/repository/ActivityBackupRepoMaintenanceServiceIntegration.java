/*
 * Routes the generic activity lifecycle for backup repository maintenance activities to
 * ActivityBackupRepoMaintenanceService, one delegate call per ActivityServiceIntegration method,
 * with the arguments passed through unchanged. Each call sits in a try that catches Throwable, so
 * checked exceptions, runtime exceptions and Errors alike are rethrown as the cause of an
 * ActivityServiceException that adds no message. Apart from the injected service, the class keeps
 * no state.
 */
package com.company.product.services.activity.core.integration.repository;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.ActivityServiceIntegration;
import com.company.product.services.activity.core.integration.repository.model.ActivityBackupRepoMaintenance;
import com.company.product.services.activity.core.integration.repository.service.ActivityBackupRepoMaintenanceService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Forwards the lifecycle of BACKUP_REPO_MAINTENANCE activities to ActivityBackupRepoMaintenanceService; every failure reaches the caller as
 * ActivityServiceException.
 */
@Service
public class ActivityBackupRepoMaintenanceServiceIntegration implements ActivityServiceIntegration {

    /**
     * Spring fills this by field injection. On an instance created with new it stays null, and
     * every method would then fail with a wrapped NullPointerException.
     */
    @Autowired
    private ActivityBackupRepoMaintenanceService activityBackupRepoMaintenanceService;

    @Override
    public void start(Long activityId) throws ActivityServiceException {
        try {
            activityBackupRepoMaintenanceService.start(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, String reasonDescription) throws ActivityServiceException {
        try {
            activityBackupRepoMaintenanceService.stop(activityId, reason, reasonDescription);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void remove(Long activityId) throws ActivityServiceException {
        try {
            activityBackupRepoMaintenanceService.remove(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public Long createNew(Activity activity, ActivitySpecific specificActivity) throws ActivityServiceException {
        try {
            // Relies on the caller passing an ActivityBackupRepoMaintenance. A different
            // ActivitySpecific throws ClassCastException within the try and surfaces as
            // ActivityServiceException, while null passes the cast untouched.
            return activityBackupRepoMaintenanceService.createNew(activity, (ActivityBackupRepoMaintenance) specificActivity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public int getProgress(Activity activity) throws ActivityServiceException {
        try {
            // The int comes straight from the service; nothing here checks its range.
            return activityBackupRepoMaintenanceService.getProgress(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public ActivitySpecificInfoDto getActivitySpecificInfo(Activity activity) throws ActivityServiceException {
        try {
            // Calls the service's getSpecificInfo, the name used there for the interface's
            // getActivitySpecificInfo.
            return activityBackupRepoMaintenanceService.getSpecificInfo(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void cleanCrashedRunningActivity(Activity activity) throws ActivityServiceException {
        try {
            // A failure during crash cleanup is wrapped the same way, so the caller must handle
            // ActivityServiceException here as for any other step.
            activityBackupRepoMaintenanceService.cleanCrashedRunningActivity(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }
}
