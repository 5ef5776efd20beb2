/*
 * Adapts ActivityTapeService to the ActivityServiceIntegration contract that the activity core
 * calls for tape activities. Each method forwards its arguments and the service's result
 * unchanged. The catch of Throwable turns every failure, Errors included, into
 * ActivityServiceException with the original as its cause. The only state is the injected service,
 * so any ordering rules live in the service.
 */
package com.company.product.services.activity.core.integration.tape;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.ActivityServiceIntegration;
import com.company.product.services.activity.core.integration.tape.model.ActivityTape;
import com.company.product.services.activity.core.integration.tape.service.ActivityTapeService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Forwards the lifecycle of TAPE activities to ActivityTapeService; every failure reaches the caller as
 * ActivityServiceException.
 */
@Service
public class ActivityTapeServiceIntegration implements ActivityServiceIntegration {

    /**
     * Field-injected by Spring. Without the container it stays null, and every call fails with a
     * wrapped NullPointerException.
     */
    @Autowired
    private ActivityTapeService activityTapeService;

    @Override
    public void start(Long activityId) throws ActivityServiceException {
        try {
            activityTapeService.start(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, String reasonDescription) throws ActivityServiceException {
        try {
            // The reason and description are forwarded exactly as received.
            activityTapeService.stop(activityId, reason, reasonDescription);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void remove(Long activityId) throws ActivityServiceException {
        try {
            activityTapeService.remove(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public Long createNew(Activity activity, ActivitySpecific specificActivity) throws ActivityServiceException {
        try {
            // The cast expects the tape row for this kind. Passing another ActivitySpecific fails
            // the cast inside the try, so it surfaces as ActivityServiceException, not as a bare
            // ClassCastException.
            return activityTapeService.createNew(activity, (ActivityTape) specificActivity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public int getProgress(Activity activity) throws ActivityServiceException {
        try {
            // The service's progress value is returned untouched; no range is enforced here.
            return activityTapeService.getProgress(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public ActivitySpecificInfoDto getActivitySpecificInfo(Activity activity) throws ActivityServiceException {
        try {
            return activityTapeService.getSpecificInfo(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void cleanCrashedRunningActivity(Activity activity) throws ActivityServiceException {
        try {
            // Cleanup is left wholly to the service, and a failure in it is wrapped, not retried.
            activityTapeService.cleanCrashedRunningActivity(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }
}
