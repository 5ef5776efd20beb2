/*
 * Plugs job run activities into the generic activity lifecycle by passing each
 * ActivityServiceIntegration call straight to ActivityJobRunService with the same arguments. Every
 * method catches Throwable, not just Exception, so even Errors from the delegate are wrapped. The
 * original is kept as the cause, with no message added. The class keeps no state beyond the
 * injected service.
 */
package com.company.product.services.activity.core.integration.job;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.ActivityServiceIntegration;
import com.company.product.services.activity.core.integration.job.model.ActivityJobRun;
import com.company.product.services.activity.core.integration.job.service.ActivityJobRunService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Forwards the lifecycle of JOB_RUN activities to ActivityJobRunService; every failure reaches the caller as
 * ActivityServiceException.
 */
@Service
public class ActivityJobRunServiceIntegration implements ActivityServiceIntegration {

    /**
     * Spring injects this after construction, so the class only works as a Spring bean. On an
     * instance made with new, every call throws NullPointerException, which the catches then wrap.
     */
    @Autowired
    private ActivityJobRunService activityJobRunService;

    @Override
    public void start(Long activityId) throws ActivityServiceException {
        try {
            activityJobRunService.start(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, String reasonDescription) throws ActivityServiceException {
        try {
            // The reason and description reach the service exactly as given; no null check happens
            // here.
            activityJobRunService.stop(activityId, reason, reasonDescription);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void remove(Long activityId) throws ActivityServiceException {
        try {
            activityJobRunService.remove(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public Long createNew(Activity activity, ActivitySpecific specificActivity) throws ActivityServiceException {
        try {
            // The cast trusts the caller to pass an ActivityJobRun. Any other type throws
            // ClassCastException inside the try and comes out as ActivityServiceException, while
            // null passes the cast unchanged.
            return activityJobRunService.createNew(activity, (ActivityJobRun) specificActivity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public int getProgress(Activity activity) throws ActivityServiceException {
        try {
            // The delegate's value is returned as is; no range is enforced here.
            return activityJobRunService.getProgress(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public ActivitySpecificInfoDto getActivitySpecificInfo(Activity activity) throws ActivityServiceException {
        try {
            // Maps the interface's getActivitySpecificInfo onto the service's getSpecificInfo.
            return activityJobRunService.getSpecificInfo(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void cleanCrashedRunningActivity(Activity activity) throws ActivityServiceException {
        try {
            activityJobRunService.cleanCrashedRunningActivity(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }
}
