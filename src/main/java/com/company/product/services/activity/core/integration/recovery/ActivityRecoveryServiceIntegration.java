/*
 * Hooks recovery activities into the generic activity lifecycle. Each ActivityServiceIntegration
 * method makes the matching call on ActivityRecoveryService with the same arguments and returns
 * its result unchanged. Because each catch takes Throwable, Errors and runtime exceptions from the
 * delegate are wrapped too, with the original as the cause and no message of its own. Apart from
 * the injected service, the class holds no state.
 */
package com.company.product.services.activity.core.integration.recovery;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.ActivityServiceIntegration;
import com.company.product.services.activity.core.integration.recovery.model.ActivityRecovery;
import com.company.product.services.activity.core.integration.recovery.service.ActivityRecoveryService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Forwards the lifecycle of RECOVERY activities to ActivityRecoveryService; every failure reaches the caller as
 * ActivityServiceException.
 */
@Service
public class ActivityRecoveryServiceIntegration implements ActivityServiceIntegration {

    /**
     * Spring sets this by field injection. Without it, every call fails with NullPointerException,
     * which is then wrapped like any other failure.
     */
    @Autowired
    private ActivityRecoveryService activityRecoveryService;

    @Override
    public void start(Long activityId) throws ActivityServiceException {
        try {
            activityRecoveryService.start(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, String reasonDescription) throws ActivityServiceException {
        try {
            activityRecoveryService.stop(activityId, reason, reasonDescription);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void remove(Long activityId) throws ActivityServiceException {
        try {
            activityRecoveryService.remove(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public Long createNew(Activity activity, ActivitySpecific specificActivity) throws ActivityServiceException {
        try {
            // Only an ActivityRecovery may be passed. Another ActivitySpecific type throws
            // ClassCastException inside the try and reaches the caller as
            // ActivityServiceException, while a null argument passes the cast and goes to the
            // service as null.
            return activityRecoveryService.createNew(activity, (ActivityRecovery) specificActivity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public int getProgress(Activity activity) throws ActivityServiceException {
        try {
            // Returned exactly as the service computes it; no bounds are checked here.
            return activityRecoveryService.getProgress(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public ActivitySpecificInfoDto getActivitySpecificInfo(Activity activity) throws ActivityServiceException {
        try {
            // The names differ: getActivitySpecificInfo here calls getSpecificInfo on the service.
            return activityRecoveryService.getSpecificInfo(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void cleanCrashedRunningActivity(Activity activity) throws ActivityServiceException {
        try {
            activityRecoveryService.cleanCrashedRunningActivity(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }
}
