package com.company.product.services.activity.core.integration;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;

/**
 * The work of one kind of activity, registered for its Activity.TYPE: creating its own row, and
 * starting, stopping, reporting on and removing its activities.
 */
public interface ActivityServiceIntegration {

    void start(Long activityId) throws ActivityServiceException;

    void stop(Long activityId, ActivityConstants.STOP_REASON reason, String reasonDescription) throws ActivityServiceException;

    void remove(Long activityId) throws ActivityServiceException;

    /**
     * Saves the kind's own row for the saved activity.
     */
    Long createNew(Activity activity, ActivitySpecific specificActivity) throws ActivityServiceException;

    int getProgress(Activity activity) throws ActivityServiceException;

    ActivitySpecificInfoDto getActivitySpecificInfo(Activity activity) throws ActivityServiceException;

    /**
     * Ends an activity that was left running when the product stopped.
     */
    void cleanCrashedRunningActivity(Activity activity) throws ActivityServiceException;
}
