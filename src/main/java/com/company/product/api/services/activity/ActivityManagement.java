/*
 * Declares activity operations: paging the activity list, reading one activity's common info or
 * its detailed request, and starting, stopping or removing activities by id, by id array or all
 * but excluded ids. Every call reports failure through the checked ActivityManagementException.
 */
package com.company.product.api.services.activity;

import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.activity.dto.ActivityDetailDto;
import com.company.product.api.services.activity.dto.GetActivitiesRequest;
import com.company.product.api.services.activity.dto.GetActivitiesResponse;

/**
 * Remoting API of the ActivityManagement action; ActivityFacade implements it.
 */
public interface ActivityManagement {

    GetActivitiesResponse getActivities(GetActivitiesRequest request) throws ActivityManagementException;

    void updateLastViewed() throws ActivityManagementException;

    ActivityDetailDto getCommonInfo(Long id) throws ActivityManagementException;

    <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedInfo(Long id) throws ActivityManagementException;

    void start(Long id) throws ActivityManagementException;

    void stop(Long[] idList) throws ActivityManagementException;

    void remove(Long[] idList) throws ActivityManagementException;

    int countTotalRunning() throws ActivityManagementException;

    /**
     * Unlike stopAll, the exclude list here is varargs, so callers may pass no ids at all; the
     * client's offset to UTC goes along with the start.
     */
    void startAll(int clientTimeOffsetToUtc, Long... excludeIdList) throws ActivityManagementException;

    void stopAll(Long[] excludeIdList) throws ActivityManagementException;

    void removeAll(Long... excludeIdList) throws ActivityManagementException;
}
