/*
 * Serves the master tenant's remote API for collecting, listing and dismissing events gathered
 * from tenants. Collection passes its window and limits to a collect service and turns the result
 * into a response. Listing decides from the tenant criterion whether to query stored tenant
 * events, master events or both. Dismissal sends each tenant id one of three ways: the master
 * tenant acts locally, remote tenants get a forwarded call naming a method of this same API, and
 * other tenants run the action as system in their own context. Every public method wraps any
 * Throwable in EventManagementException.
 */
package com.company.product.services.msptenantdata.tenantevent.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.event.EventManagementException;
import com.company.product.api.services.msptenantdata.tenantevent.TenantEventManagement;
import com.company.product.api.services.msptenantdata.tenantevent.call.CollectTenantEventDataResponse;
import com.company.product.api.services.msptenantdata.tenantevent.call.GetTenantEventResponse;
import com.company.product.api.services.msptenantdata.tenantevent.call.GetTenantEventsRequest;
import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventDto;
import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventListDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.core.model.EventFilter;
import com.company.product.services.event.mining.EventDataMiningService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectResponse;
import com.company.product.services.msptenantdata.core.operation.MtDataCollectService;
import com.company.product.services.msptenantdata.tenantevent.core.TenantEventService;
import com.company.product.services.msptenantdata.tenantevent.core.call.TenantEventCollectedData;
import com.company.product.services.msptenantdata.tenantevent.core.model.TenantEventsFilter;
import com.company.product.services.msptenantdata.tenantevent.core.operation.CollectTenantEventDataService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Registered as the remoting implementation of TenantEventManagement, so the method names
 * forwarded to remote tenants below must match methods on that interface.
 */
@Service
@RemotingApiAction(TenantEventManagement.class)
public class TenantEventFacade implements TenantEventManagement {

    @Autowired
    private TenantEventService tenantEventService;

    @Autowired
    private CollectTenantEventDataService tenantEventCollectOperationService;
    
    @Autowired
    private EventService eventService; 
    
    @Autowired
    private EventDataMiningService eventDataMiningService;

    @Autowired
    private RemoteTenantConnectionInfoService remoteTenantConnectionInfoService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private MspPreLoadService mspPreLoadService;

    @Autowired
    private MtDataCollectService mtDataCollectService;

    @Autowired
    @Qualifier ("SettingsService")
    private SettingsService settingsService;
    
    @Autowired
    private GenericResolver gr;
    
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured({ "PERMISSION_MANAGE_TENANTS", "PERMISSION_VIEW_TENANTS" })
    public CollectTenantEventDataResponse collectTenantEventData(DateTime latestDateTime, DateTime oldestDateTime, int collectCount, Integer limitCollect, int totalRecords) throws EventManagementException {
        try {
            // The paging window and counts go to the collect service unchanged; this method only
            // reshapes its result.
            TenantDataCollectResponse collected = tenantEventCollectOperationService.collect(collectCount, latestDateTime, oldestDateTime, limitCollect, totalRecords);
            // The cast assumes the collect service returns tenant event data for this operation.
            TenantEventCollectedData collectedData = (TenantEventCollectedData)collected.getCollectedData();
            return new CollectTenantEventDataResponse()
                    .setResult(DtoHelperService.convertTo(CollectTenantEventDataResponse.RESULT.class, collected.getResult()))
                    .setFailedReason(collected.getFailedReason())
                    .setThrowable(collected.getThrowable())
                    .setTenantEventDtoList(convertToTenantEventDto(collectedData))
                    .setEventIdToDismissedMap(collectedData.getEventIdToDismissedMap())
                    .setLimit(limitCollect)
                    .setCurrentBatchLimit(collectedData.getCurrentBatchLimit())
                    .setLatestDateTime(collectedData.getLatestDateTime())
                    .setOldestDateTime(collectedData.getOldestDateTime());
        } catch (Throwable t) {
            // Catching Throwable, errors included, means callers see only
            // EventManagementException.
            throw new EventManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_NEW_MSP_CONSOLE, value = true)
    @Secured({ "PERMISSION_MANAGE_TENANTS", "PERMISSION_VIEW_TENANTS" })
    public GetTenantEventResponse getListTenantEvents(GetTenantEventsRequest request) throws EventManagementException {
        try {
            // Converted from the full criteria before convertToEventFilter strips the tenant
            // criterion from the same request filter, so this filter still restricts by tenant;
            // swapping the order would lose that restriction.
            Filter filter = FilterUtils.convertCriteria(TenantEventsFilter.class, request.getFilter());
            boolean hasFilterByTenant = false;
            boolean hasFilterByMaster = false;
            // True only when a tenant criterion holds exactly one value, "0". For example ["0"]
            // makes this true, while ["0","abc"] does not.
            boolean onlyFilterByMaster = request.getFilter().getCriteria().stream().anyMatch(e -> e.getName() != null && e.getName().equalsIgnoreCase(TenantEventsFilter.TENANT.getField()) && e.getValues().size() == 1 && e.getValues().contains("0"));
            if (!onlyFilterByMaster) {
                 // When master-only is false, these two flags pick the query below. ["abc"] gives
                 // tenant true and master false; ["0","abc"] gives both true; no tenant criterion
                 // gives both false.
                 hasFilterByTenant = request.getFilter().getCriteria().stream().anyMatch(e -> e.getName() != null && e.getName().equalsIgnoreCase(TenantEventsFilter.TENANT.getField()));
                 hasFilterByMaster = request.getFilter().getCriteria().stream().anyMatch(e -> e.getName() != null && e.getName().equalsIgnoreCase(TenantEventsFilter.TENANT.getField()) && e.getValues().contains("0"));
            }

            Collection<String> connectedTenantUuidList = remoteTenantConnectionInfoService.getConnectedTenantUuids();
            Set<Long> actualEnabledTenantIds = MultitenancyInfoService.getActualEnabledTenantIds();
            ListResult list;
            if (onlyFilterByMaster) {
                // Master only: no tenant-event filter is passed, just the event filter with the
                // tenant criterion removed.
                list = tenantEventService.getTenantEventsByCriteria(null, convertToEventFilter(request.getFilter()), connectedTenantUuidList, actualEnabledTenantIds);
            }  else if (hasFilterByTenant && !hasFilterByMaster){
                // Tenants without the master: no event filter is passed.
                list = tenantEventService.getTenantEventsByCriteria(filter, null, connectedTenantUuidList, actualEnabledTenantIds);
            } else {
                // Mixed tenants and master, or no tenant criterion at all: both filters are
                // passed.
                list = tenantEventService.getTenantEventsByCriteria(filter, convertToEventFilter(request.getFilter()), connectedTenantUuidList, actualEnabledTenantIds);
            }
            // The limit comes from a setting, with a constant as the fallback.
            Integer limit = settingsService.getIntegerValue("services.mt.data.collect.event.limit.config", CommonConstants.TENANT_DATA_COLLECT_EVENT_LIMIT);
            int totalCollectedIssues = tenantEventService.getTotalTenantEvents();

            // The flag is true once the stored total reaches the limit; with a limit of 1000, a
            // total of 1000 already sets it.
            return new GetTenantEventResponse(list.getList(), list.getTotalCount(), DatetimeUtils.getCurrentDatetime(), totalCollectedIssues >= limit);
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    /**
     * Returns the collected list, or an empty list when the data or its list is null, so the
     * response never carries a null list from here.
     */
    private List<TenantEventDto> convertToTenantEventDto(TenantEventCollectedData collectedData) {
        if (collectedData != null && collectedData.getTenantEventDtos() != null) {
            return collectedData.getTenantEventDtos();
        }
        return Collections.emptyList();
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_NEW_MSP_CONSOLE, value = true)
    @Secured({ "PERMISSION_MANAGE_TENANTS" })
    public void dismissTenantEvent(Long tenantEventId, Long eventId, String tid) throws EventManagementException {
        try {
            // For the master tenant only the event is dismissed; the stored tenant-event record is
            // not touched in this branch.
            if (MultitenancyInfoService.isMasterTenant(tid)) {
                dismissEvent(eventId);
            } else {
                if (MultitenancyInfoService.isRemoteTenant(tid)) {
                    dismissEventForRemoteTenantById(tid, eventId);
                } else {
                    // The event lookup and dismissal run as system in tenant tid's context; the
                    // closure has no result, so it returns null.
                    new RunAsClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            dismissEvent(eventId);
                            return null;
                        }
                    }.runAsSystemNoException(tid);
                }
                // Reached for remote and local tenants alike, after the tenant-side dismissal.
                tenantEventService.dismissTenantEvent(tenantEventId);
            }
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    private void dismissEventForRemoteTenantById(String tid, Long eventId) throws EventManagementException {
        try {
            // Forwards to the remote tenant by naming the interface and "dismissTenantEventById"
            // with eventId as its argument, so that method must keep its name and parameter.
            mspPreLoadService.getDataFrom(TenantEventManagement.class.getSimpleName(), "dismissTenantEventById", tid, null, eventId);
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured({ "PERMISSION_MANAGE_TENANTS" })
    public void dismissTenantEventById(Long id) throws EventManagementException {
        try {
            dismissEvent(id);
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    private void dismissEvent(Long eventId) throws EventManagementException {
        try {
            // Invalid ids return quietly and are not an error.
            if (!ValidationUtils.isValidId(eventId)) {
                return;
            }
            Event event = gr.get(Event.class, eventId);
            // Events that are missing or not dismissible are skipped without error.
            if (event != null && event.getDismissible()) {
                eventService.dismissAlarm(event);
            }

        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_NEW_MSP_CONSOLE, value = true)
    @Secured({ "PERMISSION_MANAGE_TENANTS" })
    public void dismissTenantEventsWithCriteria(DataFilter dataFilter) throws EventManagementException {
        try {

            // Keeps only criteria whose name matches the tenant field; a criterion with a null
            // name does not match.
            List<DataFilterCriterion> criteria = dataFilter.getCriteria().stream().filter(e -> TenantEventsFilter.TENANT.getField().equalsIgnoreCase(e.getName()))
                    .collect(Collectors.toList());
            DataFilter filter = dataFilter;
            // Built from the full criteria, tenant included, before they are replaced below, so
            // the stored tenant-event dismissal stays limited to the chosen tenants.
            Filter tenantEventFilter = FilterUtils.convertCriteria(TenantEventsFilter.class, dataFilter);
            List<String> tids = new ArrayList<>();
            if (criteria.size() > 0) {

                // Only the first tenant criterion's values are used. For example a criterion with
                // values {a, b} gives tids [a, b]; any further tenant criteria are ignored.
                tids = criteria.stream().map(y -> y.getValues()).collect(Collectors.toList()).get(0);
                List<DataFilterCriterion> criteriaWithoutTenant = dataFilter.getCriteria().stream()
                        .filter(e -> !TenantEventsFilter.TENANT.getField().equalsIgnoreCase(e.getName())).collect(Collectors.toList());
                // Removing the tenant criterion lets each tenant's own event filter match only on
                // the remaining fields.
                filter = filter.setCriteria(criteriaWithoutTenant);
                for (String tid : tids) {
                    if (MultitenancyInfoService.isMasterTenant(tid)) {
                        eventDataMiningService.dismissEventsWithCriteria(FilterUtils.convertCriteria(EventFilter.class, filter));
                    } else {
                        // A final copy is needed because the anonymous closure can capture only
                        // final or effectively final locals, and filter is reassigned.
                        final DataFilter finalFilter = filter;
                        if (MultitenancyInfoService.isRemoteTenant(tid)) {
                            dismissEventForRemoteTenantWithCriteria(tid, finalFilter);
                        } else {
                            new RunAsClosure() {
                                @Override
                                public <T> T execute() throws Exception {
                                    eventDataMiningService.dismissEventsWithCriteria(FilterUtils.convertCriteria(EventFilter.class, finalFilter));
                                    return null;
                                }
                            }.runAsSystemNoException(tid);
                        }
                    }
                }
            } else {
                // With no tenant criterion, every enabled tenant gets the dismissal, and then the
                // master's own events are dismissed locally.
                Collection<Tenant> enabledList = mtDataCollectService.getEnabledTenantList();
                for (Tenant t : enabledList) {
                    String tid = t.getUuid();
                    if (MultitenancyInfoService.isRemoteTenant(tid)) {
                        dismissEventForRemoteTenantWithCriteria(tid, dataFilter);
                    } else {
                        new RunAsClosure() {

                            @Override
                            public <T> T execute() throws Exception {
                                eventDataMiningService.dismissEventsWithCriteria(FilterUtils.convertCriteria(EventFilter.class, dataFilter));
                                return null;
                            }
                        }.runAsSystemNoException(t.getUuid());

                    }
                }
                eventDataMiningService.dismissEventsWithCriteria(FilterUtils.convertCriteria(EventFilter.class, dataFilter));
            }
            // Runs after every tenant-side dismissal, and in both branches, to mark the locally
            // stored tenant events that match.
            tenantEventService.dismissTenantEventsWithCriteria(tenantEventFilter); 
            
            } catch (Throwable t) {
                throw new EventManagementException(t);
            }
        }

    private void dismissEventForRemoteTenantWithCriteria(String tid, DataFilter dataFilter) throws EventManagementException {
        try {
            // Forwards to "dismissTenantEventWithCriteria" on the remote tenant with the filter,
            // which has already had its tenant criterion removed.
            mspPreLoadService.getDataFrom(TenantEventManagement.class.getSimpleName(), "dismissTenantEventWithCriteria", tid, null, dataFilter);
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_NEW_MSP_CONSOLE, value = true)
    @Secured({ "PERMISSION_MANAGE_TENANTS" })
    public void dismissTenantEventWithCriteria(DataFilter dataFilter) throws EventManagementException {
        try {
            eventDataMiningService.dismissEventsWithCriteria(FilterUtils.convertCriteria(EventFilter.class, dataFilter));
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }
    
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_NEW_MSP_CONSOLE, value = true)
    @Secured({"PERMISSION_MANAGE_TENANTS", "PERMISSION_VIEW_TENANTS"})
    public TenantEventListDto<TenantEventDto> listEvents(GetTenantEventsRequest request) throws EventManagementException {
        try {
            // Reuses the listing and drops the limit-reached flag from the result.
            GetTenantEventResponse response = getListTenantEvents(request);
            return new TenantEventListDto<>(response.getItems(), response.getTotal(), response.getServerTime());
        } catch (Throwable t) {
            throw new EventManagementException(t);
        }
    }
    
    private Filter convertToEventFilter(DataFilter filter) throws NoSuchFieldException {
        // This alias is the caller's own filter, so the criteria and sort changes below alter the
        // request object.
        DataFilter finalFilter = filter;
        List<DataFilterCriterion> criteriaWithoutTenant = filter.getCriteria().stream()
                .filter(e -> e.getName() == null || !e.getName().equalsIgnoreCase(TenantEventsFilter.TENANT.getField())).collect(Collectors.toList());
        // The criteria are replaced only when the tenant criterion was actually removed.
        if (criteriaWithoutTenant.size() != filter.getCriteria().size()) {
            finalFilter.setCriteria(criteriaWithoutTenant);
        }
        if (finalFilter.getSort() != null) {
            // The sort is checked against the sortable columns; an unknown column or a two-level
            // sort clears it, so the event query then runs unsorted.
            String safeSortCol = FilterUtils.validateAndResolveSortColumn(TenantEventsFilter.getSortableMap(), finalFilter.getSort(), null);
            if ((safeSortCol != null) && !TenantEventsFilter.isTwoLevelSort(safeSortCol)) {
                finalFilter.setSort(safeSortCol);
            } else {
                finalFilter.setSort(null);
            }
        }
        return FilterUtils.convertCriteria(EventFilter.class, finalFilter);
    }
    
}
