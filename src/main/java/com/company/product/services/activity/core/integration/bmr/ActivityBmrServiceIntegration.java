package com.company.product.services.activity.core.integration.bmr;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.ActivityServiceIntegration;
import com.company.product.services.activity.core.integration.bmr.model.ActivityBmr;
import com.company.product.services.activity.core.integration.bmr.service.ActivityBmrService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;
import com.company.product.services.core.dao.GenericResolver;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Forwards the lifecycle of BMR activities to ActivityBmrService; every failure reaches the caller as
 * ActivityServiceException.
 */
@Service
public class ActivityBmrServiceIntegration implements ActivityServiceIntegration {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ActivityBmrService activityBmrService;

    @Override
    public void start(Long activityId) throws ActivityServiceException {
        try {
            activityBmrService.start(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, String reasonDescription) throws ActivityServiceException {
        try {
            activityBmrService.stop(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void remove(Long activityId) throws ActivityServiceException {
        try {
            gr.removeByAttribute(ActivityBmr.class, null, new Object[]{"activity.id", activityId});
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public Long createNew(Activity activity, ActivitySpecific specificActivity) throws ActivityServiceException {
        try {
            return activityBmrService.createNew(activity, (ActivityBmr) specificActivity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public int getProgress(Activity activity) throws ActivityServiceException {
        try {
            return activityBmrService.getProgress(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public ActivitySpecificInfoDto getActivitySpecificInfo(Activity activity) throws ActivityServiceException {
        try {
            return activityBmrService.getSpecificInfo(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void cleanCrashedRunningActivity(Activity activity) throws ActivityServiceException {
        try {
            activityBmrService.cleanCrashedRunningActivity(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }
}
