package com.company.product.services.activity.core.integration.backup;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.ActivityServiceIntegration;
import com.company.product.services.activity.core.integration.backup.model.ActivityBackupObjectVerification;
import com.company.product.services.activity.core.integration.backup.service.ActivityBackupObjectVerificationService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Forwards the lifecycle of BACKUP_OBJECT_VERIFICATION activities to ActivityBackupObjectVerificationService; every failure reaches the caller as
 * ActivityServiceException.
 */
@Service
public class ActivityBackupObjectVerificationServiceIntegration implements ActivityServiceIntegration {

    @Autowired
    private ActivityBackupObjectVerificationService activityBackupObjectVerificationService;

    @Override
    public void start(Long activityId) throws ActivityServiceException {
        try {
            activityBackupObjectVerificationService.start(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, String reasonDescription) throws ActivityServiceException {
        try {
            activityBackupObjectVerificationService.stop(activityId, reason, reasonDescription);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void remove(Long activityId) throws ActivityServiceException {
        try {
            activityBackupObjectVerificationService.remove(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public Long createNew(Activity activity, ActivitySpecific specificActivity) throws ActivityServiceException {
        try {
            return activityBackupObjectVerificationService.createNew(activity, (ActivityBackupObjectVerification) specificActivity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public int getProgress(Activity activity) throws ActivityServiceException {
        try {
            return activityBackupObjectVerificationService.getProgress(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public ActivitySpecificInfoDto getActivitySpecificInfo(Activity activity) throws ActivityServiceException {
        try {
            return activityBackupObjectVerificationService.getSpecificInfo(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void cleanCrashedRunningActivity(Activity activity) throws ActivityServiceException {
        try {
            activityBackupObjectVerificationService.cleanCrashedRunningActivity(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }
}
