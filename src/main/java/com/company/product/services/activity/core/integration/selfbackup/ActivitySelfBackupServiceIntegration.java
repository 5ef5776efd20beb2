/*
 * Adapts ActivitySelfBackupService to the generic ActivityServiceIntegration contract. Each method
 * forwards its arguments unchanged and returns the service's result as is. Every call sits in a
 * catch of Throwable, so checked exceptions, runtime exceptions and even Errors all reach the
 * caller as ActivityServiceException, with the original as its cause. No state is kept between
 * calls, so any rule on the order of start, stop and remove belongs to the service.
 */
package com.company.product.services.activity.core.integration.selfbackup;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.ActivityServiceIntegration;
import com.company.product.services.activity.core.integration.selfbackup.model.ActivitySelfBackup;
import com.company.product.services.activity.core.integration.selfbackup.service.ActivitySelfBackupService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Forwards the lifecycle of BACKUP_SYSTEM activities to ActivitySelfBackupService; every failure reaches the caller as
 * ActivityServiceException.
 */
@Service
public class ActivitySelfBackupServiceIntegration implements ActivityServiceIntegration {

    /**
     * Field-injected by Spring. An instance made with new leaves this null, and every method then
     * fails with a wrapped NullPointerException.
     */
    @Autowired
    private ActivitySelfBackupService activitySelfBackupService;

    @Override
    public void start(Long activityId) throws ActivityServiceException {
        try {
            activitySelfBackupService.start(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, String reasonDescription) throws ActivityServiceException {
        try {
            // The stop reason and its description pass through untouched; this class neither
            // checks nor fills them.
            activitySelfBackupService.stop(activityId, reason, reasonDescription);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void remove(Long activityId) throws ActivityServiceException {
        try {
            activitySelfBackupService.remove(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public Long createNew(Activity activity, ActivitySpecific specificActivity) throws ActivityServiceException {
        try {
            // The cast assumes the caller hands over the self-backup row for this kind. Any other
            // ActivitySpecific fails the cast, and the ClassCastException is wrapped like any
            // other failure. The id returned is whatever the service assigns.
            return activitySelfBackupService.createNew(activity, (ActivitySelfBackup) specificActivity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public int getProgress(Activity activity) throws ActivityServiceException {
        try {
            // The progress number is the service's own, passed through with no range check here.
            return activitySelfBackupService.getProgress(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public ActivitySpecificInfoDto getActivitySpecificInfo(Activity activity) throws ActivityServiceException {
        try {
            return activitySelfBackupService.getSpecificInfo(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void cleanCrashedRunningActivity(Activity activity) throws ActivityServiceException {
        try {
            // Whatever cleanup the service does for this activity runs as is. A failure in it
            // reaches the caller wrapped, and nothing is retried here.
            activitySelfBackupService.cleanCrashedRunningActivity(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }
}
