/*
 * Contract for events and alarms: dismissing them by type and id, by source, by filter or one at a
 * time; reading custom info, counts, pages and alarm snapshots; and bulk removal, export to a File
 * and sample creation. Every call declares EventManagementException.
 */
package com.company.product.api.services.event;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.event.dto.AlarmsJobSnapshotDto;
import com.company.product.api.services.event.dto.EventCounterHolderDto;
import com.company.product.api.services.event.dto.EventDto;
import com.company.product.api.services.event.dto.EventListDto;
import com.company.product.api.services.event.dto.GetAlarmSnapshotRequest;
import com.company.product.api.services.event.dto.GetEventsCountResponse;
import com.company.product.api.services.event.dto.GetEventsRequest;
import com.company.product.api.services.event.dto.GetEventsResponse;
import com.company.product.ui.api.filter.DataFilter;

import java.io.File;

/**
 * Remoting API of the EventManagement action; EventFacade implements it.
 */
public interface EventManagement {

    void dismissEvents(ApiConstants.TYPE type, Long id, ApiConstants.EVENT_SEVERITY severity, String searchPhrase) throws EventManagementException;

    /**
     * Varargs severities: none, one or several may be given, and with none the array is empty.
     */
    void dismissEventsWithSource(ApiConstants.EVENT_SOURCE source, Long lParam, ApiConstants.EVENT_SEVERITY... severities) throws EventManagementException;

    void dismissEventsWithCriteria(DataFilter dataFilter) throws EventManagementException;

    void dismissEvent(Long id) throws EventManagementException;

    String getCustomInfo(Long id) throws EventManagementException;

    String getCustomTenantEventInfo(Long id, String tid) throws EventManagementException;

    /**
     * This call and getAlarmSnapshot both return AlarmsJobSnapshotDto but take different request
     * types.
     */
    AlarmsJobSnapshotDto getCountAlarmSnapshot(GetEventsRequest request) throws EventManagementException;

    AlarmsJobSnapshotDto getAlarmSnapshot(GetAlarmSnapshotRequest request) throws EventManagementException;

    GetEventsCountResponse getNumberEvents(GetEventsRequest request) throws EventManagementException;

    GetEventsResponse getEvents(GetEventsRequest request) throws EventManagementException;

    EventListDto<EventDto> listEvents(GetEventsRequest request) throws EventManagementException;

    void removeAllEvents() throws EventManagementException;

    File exportEvents() throws EventManagementException;

    EventCounterHolderDto getCountByAlarmSeverity() throws EventManagementException;

    void createSampleEvents() throws EventManagementException;

    /**
     * Declared to return Object, so callers must cast, and this contract does not fix the concrete
     * type.
     */
    Object getEventsBySync(GetEventsRequest request) throws EventManagementException;
}
