/*
 * Each implementation answers for one activity kind. getCommonInfo gives the fields shared by all
 * kinds, and start and stop act on that kind's activities. restart falls back to start unless a
 * kind overrides it. Failures surface as ActivityServiceException.
 */
package com.company.product.services.activity.facade.integration;

import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.activity.dto.ActivityDetailDto;
import com.company.product.services.activity.core.ActivityServiceException;

/**
 * What the activity API shows and does for one kind of activity, registered for its
 * Activity.TYPE.
 */
public interface ActivityFacadeIntegration {

    /**
     * Builds the common detail for one activity of this kind.
     */
    ActivityDetailDto getCommonInfo(Long activityId) throws ActivityServiceException;

    /**
     * The kind's detailed view of the activity, opening a session on it where the kind needs one;
     * null for kinds without a detailed view.
     */
    <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedInfo(Long activityId) throws ActivityServiceException;

    /**
     * Starts the activity with this id.
     */
    void start(Long activityId) throws ActivityServiceException;

    /**
     * Stops each listed activity. A kind may stop at the first failure.
     */
    void stop(Long... idList) throws ActivityServiceException;

    /**
     * Runs the activity again; kinds that keep nothing to restart from start it anew.
     */
    default void restart(Long activityId, int clientTimeOffsetToUtc) throws ActivityServiceException {
        // The default ignores clientTimeOffsetToUtc; only an overriding kind can use it.
        start(activityId);
    }
}
