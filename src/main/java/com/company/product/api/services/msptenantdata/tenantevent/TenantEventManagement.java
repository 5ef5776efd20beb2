/*
 * Declares tenant event calls: collecting events into a CollectTenantEventDataResponse, listing
 * them, and dismissing them by ids or by filter. Every call declares EventManagementException
 * rather than TenantEventManagementException.
 */
package com.company.product.api.services.msptenantdata.tenantevent;

import com.company.product.api.services.event.EventManagementException;
import com.company.product.api.services.msptenantdata.tenantevent.call.CollectTenantEventDataResponse;
import com.company.product.api.services.msptenantdata.tenantevent.call.GetTenantEventResponse;
import com.company.product.api.services.msptenantdata.tenantevent.call.GetTenantEventsRequest;
import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventDto;
import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventListDto;
import com.company.product.ui.api.filter.DataFilter;

import org.joda.time.DateTime;

/**
 * Remoting API of the TenantEventManagement action; TenantEventFacade implements it.
 */
public interface TenantEventManagement {

    /**
     * Takes both ends of a time window plus counts; collectCount and totalRecords are primitive
     * ints, while limitCollect is boxed and may be null.
     */
    CollectTenantEventDataResponse collectTenantEventData(DateTime latestDateTime, DateTime oldestDateTime, int collectCount, Integer limitCollect, int totalRecords) throws EventManagementException;

    GetTenantEventResponse getListTenantEvents(GetTenantEventsRequest request) throws EventManagementException;

    /**
     * Dismisses by three keys together: tenant event id, event id and tid.
     */
    void dismissTenantEvent(Long tenantEventId, Long eventId, String tid) throws EventManagementException;

    void dismissTenantEventById(Long id) throws EventManagementException;

    void dismissTenantEventsWithCriteria(DataFilter dataFilter) throws EventManagementException;

    void dismissTenantEventWithCriteria(DataFilter dataFilter) throws EventManagementException;

    /**
     * Takes the same request as getListTenantEvents but returns the generic TenantEventListDto,
     * which has no limitReached flag.
     */
    TenantEventListDto<TenantEventDto> listEvents(GetTenantEventsRequest request) throws EventManagementException;
}
