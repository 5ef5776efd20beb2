/*
 * Exposes two tenant agenda calls to master-tenant callers. One runs a collect operation and maps
 * its outcome into a response. The other builds one sorted list of agenda entries for a date
 * range. That list merges running activities, upcoming calendar events and finished executions,
 * each gated by its own permission and each bounded by a budget derived from 1024 entries. Private
 * helpers map core objects to API DTOs. In both public calls, anything thrown inside the main try
 * block reaches the caller wrapped in TenantAgendaManagementException.
 */
package com.company.product.services.msptenantdata.tenantagenda.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.msptenantdata.tenantagenda.TenantAgendaManagement;
import com.company.product.api.services.msptenantdata.tenantagenda.TenantAgendaManagementException;
import com.company.product.api.services.msptenantdata.tenantagenda.call.CollectTenantAgendaDataResponse;
import com.company.product.api.services.msptenantdata.tenantagenda.call.TenantAgendaCollectRequest;
import com.company.product.api.services.msptenantdata.tenantagenda.call.TenantAgendaStatisticResponse;
import com.company.product.api.services.msptenantdata.tenantagenda.dto.TenantAgendaCollectInfoDto;
import com.company.product.api.services.msptenantdata.tenantagenda.dto.TenantAgendaDeletableDto;
import com.company.product.api.services.msptenantdata.tenantagenda.dto.TenantAgendaDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectResponse;
import com.company.product.services.msptenantdata.tenantagenda.core.TenantAgendaService;
import com.company.product.services.msptenantdata.tenantagenda.core.call.TenantAgendaCollectInfo;
import com.company.product.services.msptenantdata.tenantagenda.core.call.TenantAgendaCollectedData;
import com.company.product.services.msptenantdata.tenantagenda.core.call.TenantAgendaDeletableInfo;
import com.company.product.services.msptenantdata.tenantagenda.core.call.TenantCalendarEvent;
import com.company.product.services.msptenantdata.tenantagenda.core.model.TenantAgenda;
import com.company.product.services.msptenantdata.tenantagenda.core.operation.CollectTenantAgendaDataService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(TenantAgendaManagement.class)
public class TenantAgendaFacade implements TenantAgendaManagement {

  @Autowired
  private TenantAgendaService tenantAgendaService;

  @Autowired
  private CollectTenantAgendaDataService tenantAgendaCollectOperationService;

  /**
   * Used only to reattach the tenant of a TenantAgenda before its id, name and uuid are read in
   * convertTenantAgendaToDto.
   */
  @Autowired
  private GenericResolver gr;

  @Override
  @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
  @Secured("PERMISSION_MANAGE_TENANTS")
  public CollectTenantAgendaDataResponse collectTenantAgendaData(TenantAgendaCollectRequest request) throws TenantAgendaManagementException {
    try {
      // The collected data is cast to TenantAgendaCollectedData for both mapping helpers, so the
      // collect operation must return that type or the cast fails and is wrapped below. The limit
      // in the response is echoed from the request rather than taken from the collected result.
      final TenantDataCollectResponse collected = tenantAgendaCollectOperationService.collect(request);
      return new CollectTenantAgendaDataResponse()
          .setResult(DtoHelperService.convertTo(CollectTenantAgendaDataResponse.RESULT.class, collected.getResult()))
          .setFailedReason(collected.getFailedReason())
          .setThrowable(collected.getThrowable())
          .setTenantAgendaCollectInfoDtoList(convertToTenantAgendaCollectInfoDto((TenantAgendaCollectedData) collected.getCollectedData()))
          .setLimit(request.getLimit())
          .setAgendaDeletableDtoList(convertToTenantAgendaShortDto((TenantAgendaCollectedData) collected.getCollectedData()));
    } catch (Throwable t) {
      // Catching Throwable means runtime exceptions and errors also reach the caller as
      // TenantAgendaManagementException.
      throw new TenantAgendaManagementException(t);
    }
  }

  @Override
  @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
  @Licensed(property = LicensingConstants.PROPERTY.ALLOW_NEW_MSP_CONSOLE, value = true)
  @Secured({
      "PERMISSION_MANAGE_TENANTS",
      "PERMISSION_VIEW_CALENDAR",
      "PERMISSION_VIEW_ACTIVITY"})
  public TenantAgendaStatisticResponse getTenantAgendaActivitiesStatistic(
      DateTime fromDate, DateTime toDate, int clientTimeOffsetToUtc, String searchText
  ) throws TenantAgendaManagementException {
    // These checks run outside the try block, so their failures propagate as thrown rather than
    // wrapped.
    ValidationUtils.assertNotNull(fromDate, "common.error.empty.value", new Object[]{"fromDate"});
    ValidationUtils.assertNotNull(toDate, "common.error.empty.value", new Object[]{"toDate"});

    // The offset is in milliseconds, so 7200000 gives a fixed +02:00 zone. Joda rejects offsets
    // beyond about ±24 hours with IllegalArgumentException, which is also not wrapped.
    final DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);
    // Both bounds are converted with the same zone that is used for the current time below, so all
    // three values are compared consistently.
    fromDate = DatetimeUtils.changeTimezone(fromDate, clientZone);
    toDate = DatetimeUtils.changeTimezone(toDate, clientZone);
    // Total budget for entries. Each query is asked for at most what remains after the running
    // activities.
    int maxAgendaCount = 1024;

    try {
      List<TenantAgendaDto> result = new ArrayList<>();
      List<TenantAgendaDto> others = new ArrayList<>();

      DateTime now = DatetimeUtils.getCurrentDatetimeInTz(clientZone);
      // currentWeek means now lies within [fromDate, toDate] inclusive, and pastTime means the
      // whole range ended before now. For example, with a range of Monday to Sunday and now on
      // Wednesday, only currentWeek is true. For a range wholly in the future, both are false.
      boolean currentWeek = fromDate.compareTo(now) <= 0 && toDate.compareTo(now) >= 0;
      boolean pastTime = toDate.compareTo(now) < 0;

      // Running activities are shown only when the range contains now, fetched from offset 0 with
      // the full budget.
      if (currentWeek && AuthenticationInfoService.hasPermission("PERMISSION_VIEW_ACTIVITY")) {
        // result.size() + others.size() == 0 at this moment
        List<TenantAgenda> runningActivities = tenantAgendaService.getRunningActivities(0, maxAgendaCount, searchText);
        result.addAll(runningActivities.stream().map(this::convertTenantAgendaToDto).collect(Collectors.toList()));
      }

      // Without PERMISSION_VIEW_CALENDAR, the result holds only running activities.
      if (AuthenticationInfoService.hasPermission("PERMISSION_VIEW_CALENDAR")) {
        // Skips both calendar queries once running activities alone have used the whole budget.
        if (result.size() + others.size() < maxAgendaCount) {
          // The query start is clamped to the later of now and fromDate, so with fromDate 09:00
          // and now 12:00 the query runs from 12:00. With 1000 running activities already
          // collected, the limit is 24.
          if (toDate.getMillis() > now.getMillis()) {
            others.addAll(toDtoList(tenantAgendaService.calculateCalendarEventFromAvailableTenants(
                now.getMillis() > fromDate.getMillis() ? now : fromDate, toDate, maxAgendaCount - result.size(), searchText
            )));
          }
          // This branch needs toDate before now, while the branch above needs toDate after now, so
          // at most one of the two queries runs per call. That means others is always empty here,
          // and subtracting only result.size() gives the true remaining budget.
          if (pastTime && ((result.size() + others.size()) < maxAgendaCount)) {
            others.addAll(toDtoList(tenantAgendaService.collectFromFinishedTargetItemExecutions(
                fromDate, toDate, maxAgendaCount - result.size(), searchText)));
          }
        }

        if (!others.isEmpty()) {
          // The final order comes from the sort below. List.sort is stable, so this order only
          // decides ties that remain there, after running activities, which were added first.
          others.sort(Comparator.comparing(TenantAgendaDto::getStartDate)
              .thenComparing(TenantAgendaDto::getEndDate)
          );
          result.addAll(others);
        }
      }

      if (!result.isEmpty()) {
        // Running activities built by convertTenantAgendaToDto get no end date from this code.
        // nullsFirst places entries with a null end date before others with the same start date,
        // and the title (ignoring case) breaks any remaining ties.
        result.sort(Comparator.comparing(TenantAgendaDto::getStartDate)
            .thenComparing(TenantAgendaDto::getEndDate, Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparing(TenantAgendaDto::getTitle, String.CASE_INSENSITIVE_ORDER)
        );
      }
      return new TenantAgendaStatisticResponse().setList(result);
    } catch (Throwable t) {
      throw new TenantAgendaManagementException(t);
    }
  }

  /**
   * Returns an empty list when the collected data or its list is null. Otherwise it produces one
   * DTO per entry in the same order, copying each field and converting the enum-like fields to
   * their API types through DtoHelperService.convertTo.
   */
  private List<TenantAgendaCollectInfoDto> convertToTenantAgendaCollectInfoDto(TenantAgendaCollectedData collectedData) {
    if (collectedData == null || collectedData.getTenantAgendaCollectList() == null) {
      return Collections.emptyList();
    }
    final List<TenantAgendaCollectInfo> tenantAgendaCollectInfoList = collectedData.getTenantAgendaCollectList();
    List<TenantAgendaCollectInfoDto> results = new ArrayList<>();
    for (TenantAgendaCollectInfo dto : tenantAgendaCollectInfoList) {
      TenantAgendaCollectInfoDto collectDto = new TenantAgendaCollectInfoDto();
      collectDto
          .setVid(dto.getVid())
          .setType(DtoHelperService.convertTo(TenantAgendaCollectInfoDto.TYPE.class, dto.getType()))
          .setName(dto.getName())
          .setCreatedTime(dto.getCreatedTime())
          .setRunning(dto.getRunning())
          .setAutoCreatedTime(dto.getAutoCreatedTime())
          .setAutoTimezoneStr(dto.getAutoTimezoneStr())
          .setSchUuid(dto.getSchUuid())
          .setSchSilent(dto.getSchSilent())
          .setSchCalculateFromNow(dto.getSchCalculateFromNow())
          .setSchRunNow(dto.getSchRunNow())
          .setSchRunOnce(dto.getSchRunOnce())
          .setSchRepoMaintenanceType(DtoHelperService.convertTo(
              TenantAgendaCollectInfoDto.SCHEDULE_REPO_MAINTENANCE_TYPE.class, dto.getSchRepoMaintenanceType()))
          .setSchName(dto.getSchName())
          .setSchReferenceTime(dto.getSchReferenceTime())
          .setSchEffectiveDate(dto.getSchEffectiveDate())
          .setSchType(DtoHelperService.convertTo(ApiConstants.ScheduleType.class, dto.getSchType()))
          .setSchStartTime(dto.getSchStartTime())
          .setSchEndTime(dto.getSchEndTime())
          .setSchEveryType(DtoHelperService.convertTo(ApiConstants.EveryType.class, dto.getSchEveryType()))
          .setSchTimezone(dto.getSchTimezone())
          .setSchEvery(dto.getSchEvery())
          .setSchTriggerItem(dto.getSchTriggerItem())
          .setSchTriggerItemSchedule(dto.getSchTriggerItemSchedule())
          .setSchTriggerRunType(DtoHelperService.convertTo(ApiConstants.TriggerRunType.class, dto.getSchTriggerRunType()))
          .setSchTriggerEvents(DtoHelperService.convertTo(ApiConstants.TriggerEvent.class, dto.getSchTriggerEvents()))
          .setSchMonthlyEveryType(DtoHelperService.convertTo(ApiConstants.MonthlyEveryType.class, dto.getSchMonthlyEveryType()))
          .setSchDayOfWeek(dto.getSchDayOfWeek())
          .setSchDayOfMonth(dto.getSchDayOfMonth())
          .setSchMonth(dto.getSchMonth())
          .setJobId(dto.getJobId())
          .setJobType(DtoHelperService.convertTo(ApiConstants.JOB_TYPE.class, dto.getJobType()))
          .setJobSchId(dto.getJobSchId())
          .setJobSchEnabled(dto.getJobSchEnabled())
          .setJobSchRetentionType(DtoHelperService.convertTo(ApiConstants.ScheduleRetentionType.class, dto.getJobSchRetentionType()))
          .setOn(dto.getOn())
          .setJobSchNextTriggeredRun(dto.getJobSchNextTriggeredRun())
          .setJobSchNextTriggeredRunType(
              DtoHelperService.convertTo(TenantAgendaCollectInfoDto.JOB_RUN_TYPE.class, dto.getJobSchNextTriggeredRunType())
          )
          .setJobSchNextRun(dto.getJobSchNextRun())
          .setJobSchPreviousNextRun(dto.getJobSchPreviousNextRun())
          .setJobSchPosition(dto.getJobSchPosition())
          .setJobSchCustomKeepSavepointCount(dto.getJobSchCustomKeepSavepointCount())
          .setJobSchCustomKeepSavepointType(
              DtoHelperService.convertTo(ApiConstants.CUSTOM_KEEP_SAVEPOINT_TYPE.class, dto.getJobSchCustomKeepSavepointType()))
          .setJobSchKeepImmutableSavepointCount(dto.getJobSchKeepImmutableSavepointCount())
          .setJobSchEstimatedMillis(dto.getJobSchEstimatedMillis())
          .setJobSchJobEnabledForProcessing(dto.getJobSchJobEnabledForProcessing())
          .setIdItemExecution(dto.getIdItemExecution())
          .setFinishedExecutionType(dto.getFinishedExecutionType())
          .setFinishedExecutionTargetVid(dto.getFinishedExecutionTargetVid())
          .setFinishedExecutionTargetSubVid(dto.getFinishedExecutionTargetSubVid())
          .setFinishedExecutionTitle(dto.getFinishedExecutionTitle())
          .setFinishedExecutionState(dto.getFinishedExecutionState())
          .setFinishedExecutionStarted(dto.getFinishedExecutionStarted())
          .setFinishedExecutionEnd(dto.getFinishedExecutionEnd())
          .setLastUpdated(dto.getLastUpdated());
      results.add(collectDto);
    }
    return results;
  }

  /**
   * Expects collectedData and its deletable list to be non-null; this method has no null check of
   * its own. Each entry keeps only the identifiers needed to address a deletable item: vid, job
   * schedule id, type, repo maintenance type and item execution id.
   */
  private List<TenantAgendaDeletableDto> convertToTenantAgendaShortDto(TenantAgendaCollectedData collectedData) {
    final List<TenantAgendaDeletableInfo> info = collectedData.getTenantAgendaDeletableInfoList();
    List<TenantAgendaDeletableDto> results = new ArrayList<>();
    // The empty list created above is replaced by the stream's collected list.
    results = info.stream()
        .map(shortDto ->
            new TenantAgendaDeletableDto()
                .setVid(shortDto.getVid())
                .setJobSchId(shortDto.getJobSchId())
                .setType(DtoHelperService.convertTo(TenantAgendaDeletableDto.TYPE.class, shortDto.getType()))
                .setRepoMaintenanceType(DtoHelperService.convertTo(
                    TenantAgendaDeletableDto.SCHEDULE_REPO_MAINTENANCE_TYPE.class, shortDto.getRepoMaintenanceType()))
                .setIdItemExecution(shortDto.getIdItemExecution())).collect(Collectors.toList());
    return results;
  }

  /**
   * Returns an immutable empty list for null or empty input. Otherwise it returns a new list in
   * input order. Callers only pass the result to addAll.
   */
  private Collection<? extends TenantAgendaDto> toDtoList(List<TenantCalendarEvent> list) {
    if (list != null && !list.isEmpty()) {
      final List<TenantAgendaDto> result = new ArrayList<>(list.size());
      for (TenantCalendarEvent calendarEvent : list) {
        result.add(toDto(calendarEvent));
      }
      return result;
    } else {
      return Collections.emptyList();
    }
  }

  /**
   * Requires the event to carry a non-null tenant, whose id, name and uuid are copied next to the
   * event's own time span and end-date flag.
   */
  private TenantAgendaDto toDto(TenantCalendarEvent calendarEvent) {
    Tenant tenant = calendarEvent.getTenant();
    return new TenantAgendaDto()
        .setId(calendarEvent.getId())
        .setTitle(calendarEvent.getTitle())
        .setStartDate(calendarEvent.getStartDate())
        .setEndDate(calendarEvent.getEndDate())
        .setHasActualEndDate(calendarEvent.getHasActualEndDate())
        .setTenantId(tenant.getId())
        .setTenantName(tenant.getName())
        .setTenantUuid(tenant.getUuid());
  }

  /**
   * A running activity's start date is its created time, and no end date is set, which affects the
   * nullsFirst ordering in the statistic sort.
   */
  private TenantAgendaDto convertTenantAgendaToDto(TenantAgenda tenantAgenda) {
    Tenant tenant = gr.reattach(tenantAgenda.getTenant());
    return new TenantAgendaDto()
        .setId(tenantAgenda.getId())
        .setStartDate(tenantAgenda.getCreatedTime())
        .setRunning(tenantAgenda.getRunning())
        .setTitle(tenantAgenda.getName())
        .setTenantId(tenant.getId())
        .setTenantName(tenant.getName())
        .setTenantUuid(tenant.getUuid());
  }
}
