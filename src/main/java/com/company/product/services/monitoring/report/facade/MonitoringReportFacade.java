/*
 * Serves monitoring report operations to remote API callers: report groups, reports, summaries,
 * settings, exported report files, line-chart data and the dates a date picker may offer. Every
 * public method carries a @Secured permission and follows the same steps. It checks the required
 * inputs, converts API enums to service-side enums through DtoHelperService.convertTo, builds a
 * request object with chained setters and hands it to MonitoringReportService. Failures inside the
 * try blocks are rethrown as MonitoringReportManagementException, or as
 * MonitoringManagementException for valid-date collection. The settings service is read only to
 * switch off valid-date collection, and export files are deleted once their transfer completes.
 */
package com.company.product.services.monitoring.report.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.monitoring.common.dto.CollectValidDatesRequestDto;
import com.company.product.api.services.monitoring.common.dto.MonitoringLineChartDto;
import com.company.product.api.services.monitoring.metric.MonitoringManagementException;
import com.company.product.api.services.monitoring.metric.dto.CollectChartDataRequestDto;
import com.company.product.api.services.monitoring.report.MonitoringReportManagement;
import com.company.product.api.services.monitoring.report.MonitoringReportManagementException;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportDatastoreDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportDeleteGroupDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportGroupDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportGroupRequestDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportPdfRequestDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportRenameRequestDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportRequestDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportSettingDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportSummaryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.dto.FileResponse;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.monitoring.metric.core.call.CollectReportChartDataRequest;
import com.company.product.services.monitoring.metric.core.call.MonitoringLineChartResponse;
import com.company.product.services.monitoring.report.core.MonitoringReportService;
import com.company.product.services.monitoring.report.core.call.CollectValidDatesRequest;
import com.company.product.services.monitoring.report.core.call.CreateMonitoringReportRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringCheckExistedReportRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportDatastoreResponse;
import com.company.product.services.monitoring.report.core.call.MonitoringReportDeleteGroupRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportMoveToGroupRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportRenameRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportsResponse;
import com.company.product.services.monitoring.report.core.call.SaveMonitoringReportGroupRequest;
import com.company.product.services.monitoring.report.core.call.SaveMonitoringReportRequest;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.call.CreateReportResponse;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.EnumUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(value = MonitoringReportManagement.class)
public class MonitoringReportFacade implements MonitoringReportManagement {

    /**
     * Core service that every public operation delegates to; this class keeps no state of its own
     * apart from these two injected beans.
     */
    @Autowired
    private MonitoringReportService monitoringReportService;
    /**
     * Injected by the bean name "SettingsService"; it is used only by collectDatePickerValidDates,
     * to read the monitoring disable flag.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_EDIT__MONITORING_REPORT")
    public void saveGroup(MonitoringReportGroupDto dto) throws MonitoringReportManagementException {
        // This check runs before the try, so a null DTO fails with whatever ValidationUtils throws
        // instead of being wrapped in MonitoringReportManagementException.
        ValidationUtils.assertNotNull(dto, "common.error.empty.value", "dto");
        try {
            SaveMonitoringReportGroupRequest request = new SaveMonitoringReportGroupRequest()
                .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, dto.getHvType()))
                .setVid(dto.getVid())
                .setName(dto.getName());
            // The request is flagged async before dispatch; among the requests built in this
            // class, only this one sets the flag.
            request.setAsync(true);
            monitoringReportService.saveGroup(request);
        } catch (Exception e) {
            throw new MonitoringReportManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_EDIT__MONITORING_REPORT")
    public void deleteGroup(MonitoringReportDeleteGroupDto requestDto) throws MonitoringReportManagementException {
        // Only the group vid is required; the delete-reports flag and hypervisor type are passed
        // through as given. The check sits outside the try, so its failure is not wrapped.
        ValidationUtils.assertNotNull(requestDto.getVid(), "common.error.empty.value", "groupVid");
        try {
            // The delete request carries the vid, the flag that comes from the DTO's
            // isDeleteReport, and the hypervisor type converted to CommonConstants.HvType.
            MonitoringReportDeleteGroupRequest request = new MonitoringReportDeleteGroupRequest()
                .setVid(requestDto.getVid())
                .setIsDeleteReport(requestDto.getIsDeleteReport())
                .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, requestDto.getHvType()));
            monitoringReportService.deleteGroup(request);
        } catch (Exception e) {
            throw new MonitoringReportManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_MONITORING_REPORT")
    public MonitoringReportGroupDto getGroup(String vid, ApiConstants.HvType hvType) throws MonitoringReportManagementException {
        try {
            // Here the null check sits inside the try, so a missing vid comes back wrapped in
            // MonitoringReportManagementException, unlike in saveGroup and deleteGroup.
            ValidationUtils.assertNotNull(vid, "common.error.empty.value", "groupVid");
            return monitoringReportService.getGroup(vid, DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
        } catch (Exception e) {
            throw new MonitoringReportManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_EDIT__MONITORING_REPORT")
    @PreAuthorize("@MonitoringReportSecurityCheckService.canSave(#dto)")
    public void save(MonitoringReportDto dto) throws MonitoringReportManagementException {
        ValidationUtils.assertNotNull(dto, "common.error.empty.value", "dto");
        try {
            // The request copies every DTO field. Only the hypervisor type, report type and date
            // type are converted to service enums; objects, containers, excluded vid, mail
            // settings, group, dates and schedule pass through unchanged.
            SaveMonitoringReportRequest request = new SaveMonitoringReportRequest()
                .setVid(dto.getVid())
                .setName(dto.getName())
                .setDescription(dto.getDescription())
                .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, dto.getHvType()))
                .setType(DtoHelperService.convertTo(MonitoringReport.REPORT_TYPE.class, dto.getType()))
                .setObjects(dto.getObjects())
                .setContainers(dto.getContainers())
                .setExcludedVid(dto.getExcludedVid())
                .setIsSentMail(dto.getIsSentMail())
                .setEmailAddress(dto.getEmailAddress())
                .setGroupId(dto.getGroupId())
                .setDateType(DtoHelperService.convertTo(MonitoringReport.REPORT_DATE_TYPE.class, dto.getDateType()))
                .setFromDate(dto.getFromDate())
                .setToDate(dto.getToDate())
                .setSchedule(dto.getSchedule());

            monitoringReportService.save(request);
        } catch (Exception e) {
            throw new MonitoringReportManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_EDIT__MONITORING_REPORT")
    public void delete(String[] vids, ApiConstants.HvType hvType) throws MonitoringReportManagementException {
        try {
            // Neither the vid array nor the hypervisor type is checked here, so null or empty
            // input is left for the service to handle. Any failure is wrapped.
            monitoringReportService.deleteMonitoringReports(vids, DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
        } catch (Exception e) {
            throw new MonitoringReportManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_MONITORING_REPORT")
    public MonitoringReportDto get(String vid, ApiConstants.HvType hvType)
            throws MonitoringReportManagementException {
        try {
            // A null vid is rejected inside the try and wrapped; hvType is converted without a
            // null check.
            ValidationUtils.assertNotNull(vid, "common.error.empty.value", "reportVid");
            return monitoringReportService.getMonitoringReport(vid, DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
        } catch (Exception e) {
            throw new MonitoringReportManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_MONITORING_REPORT")
    public ListResponse<MonitoringReportDto> list(MonitoringReportRequestDto requestDto)
            throws MonitoringReportManagementException {
        try {
            // The list request carries the filter, the total-count flag, the search-by-filter flag
            // and the converted hypervisor type; the service response supplies both the page of
            // items and the total.
            MonitoringReportRequest request = new MonitoringReportRequest()
                .setFilter(requestDto.getFilter())
                .setLoadTotalCount(requestDto.isLoadTotalCount())
                .setSearchByFilter(requestDto.isSearchByFilter())
                .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, requestDto.getHvType()));
            MonitoringReportsResponse response = monitoringReportService.listMonitoringReports(request);

            // The items and total from the service response go straight into the ListResponse.
            return new ListResponse<>(response.getItems(), response.getTotal());
        } catch (Exception e) {
            throw new MonitoringReportManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_EDIT__MONITORING_REPORT")
    public void moveToGroup(MonitoringReportGroupRequestDto requestDto) throws MonitoringReportManagementException {
        // Only the report vid is required; a null group vid is passed on to the service as given.
        ValidationUtils.assertNotNull(requestDto.getVid(), "common.error.empty.value", "reportVid");
        try {
            MonitoringReportMoveToGroupRequest request = new MonitoringReportMoveToGroupRequest()
                .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, requestDto.getHvType()))
                .setVid(requestDto.getVid())
                .setGroupVid(requestDto.getGroupVid());
            monitoringReportService.moveToGroup(request);
        } catch (Exception e) {
            throw new MonitoringReportManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_EDIT__MONITORING_REPORT")
    public void rename(MonitoringReportRenameRequestDto requestDto) throws MonitoringReportManagementException {
        // All three of vid, hypervisor type and name must be non-null. These checks run before the
        // try, so their failures propagate unwrapped.
        ValidationUtils.assertNotNull(requestDto.getVid(), "common.error.empty.value", "reportVid");
        ValidationUtils.assertNotNull(requestDto.getHvType(), "common.error.empty.value", "hvType");
        ValidationUtils.assertNotNull(requestDto.getName(), "common.error.empty.value", "reportName");
        try {
            MonitoringReportRenameRequest request = new MonitoringReportRenameRequest()
                .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, requestDto.getHvType()))
                .setVid(requestDto.getVid())
                .setName(requestDto.getName());
            monitoringReportService.rename(request);
        } catch (Exception e) {
            throw new MonitoringReportManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_MONITORING_REPORT")
    public MonitoringReportSummaryDto getReportSummary(String vid, ApiConstants.HvType hvType) throws MonitoringReportManagementException {
        // Both arguments are required here, unlike get and getGroup, which accept a null hvType.
        ValidationUtils.assertNotNull(vid, "common.error.empty.value", "reportVid");
        ValidationUtils.assertNotNull(hvType, "common.error.empty.value", "hvType");
        try {
            return monitoringReportService.getReportSummary(vid, DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
        } catch (Exception e) {
            throw new MonitoringReportManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_MONITORING_REPORT")
    public MonitoringReportSettingDto getReportSetting(String vid, ApiConstants.HvType hvType) throws MonitoringReportManagementException {
        // Same argument checks as getReportSummary, made before the try.
        ValidationUtils.assertNotNull(vid, "common.error.empty.value", "reportVid");
        ValidationUtils.assertNotNull(hvType, "common.error.empty.value", "hvType");
        try {
            return monitoringReportService.getReportSetting(vid, DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
        } catch (Exception e) {
            throw new MonitoringReportManagementException(e);
        }
    }

    @RemotingApiMethod(killFile = true, isMasterTenantAllowed = true)
    @Secured("PERMISSION_ACCESS_MONITORING_REPORT")
    public File createReport(MonitoringReportPdfRequestDto requestDto) throws MonitoringReportManagementException {
        try {
            // A missing export type defaults to PDF. Otherwise the API enum is mapped by its
            // constant name through EnumUtils.getEnum, which returns null when OUTPUT_TYPE has no
            // constant of that name.
            ReportingConstants.OUTPUT_TYPE outputType = requestDto.getExportType() == null ? ReportingConstants.OUTPUT_TYPE.PDF :
                EnumUtils.getEnum(ReportingConstants.OUTPUT_TYPE.class, requestDto.getExportType().name());
            // The client offset is taken in milliseconds. For example, 19800000 gives a fixed zone
            // of +05:30, and null falls back to the server's current offset.
            DateTimeZone clientZone = generateDateTimeZone(requestDto.getClientTimeOffsetToUtc());
            // The request carries the report vid, client zone, output type and hypervisor type,
            // plus three filter/from/to triples. Each filter is converted to
            // MONITORING_DATE_FILTER, and the dates are copied as given.
            CreateMonitoringReportRequest request = new CreateMonitoringReportRequest()
                .setReportVid(requestDto.getVid())
                .setClientZone(clientZone)
                .setOutputType(outputType)
                .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, requestDto.getHvType()))
                .setFilter1(DtoHelperService.convertTo(VmwareMntConstants.MONITORING_DATE_FILTER.class, requestDto.getFilter1()))
                .setFromDate1(requestDto.getFromDate1())
                .setToDate1(requestDto.getToDate1())
                .setFilter2(DtoHelperService.convertTo(VmwareMntConstants.MONITORING_DATE_FILTER.class, requestDto.getFilter2()))
                .setFromDate2(requestDto.getFromDate2())
                .setToDate2(requestDto.getToDate2())
                .setFilter3(DtoHelperService.convertTo(VmwareMntConstants.MONITORING_DATE_FILTER.class, requestDto.getFilter3()))
                .setFromDate3(requestDto.getFromDate3())
                .setToDate3(requestDto.getToDate3());
            // The generated report keeps a map of files keyed by output type; the file for the
            // requested type is the one returned.
            CreateReportResponse response = monitoringReportService.createReport(request);
            GeneratedReport report = response.getReport();
            File outputFile = report.getTargetFiles().get(outputType);
            // The HTML rendering is removed before the response is returned, so only the requested
            // output remains on disk.
            deleteHtmlFile(report);

            // The anonymous FileResponse cleans up after the transfer: complete() deletes the
            // output file unless the transfer layer reports it was already deleted.
            return new FileResponse(outputFile) {
                @Override
                public void complete(boolean success, boolean wasDeleted) {
                    if (!wasDeleted) {
                        // deleteQuietly swallows errors, so a failed cleanup never surfaces to the
                        // caller.
                        FileUtils.deleteQuietly(outputFile);
                    }
                }
            };
        } catch (Exception e) {
            throw new MonitoringReportManagementException(e);
        }
    }

    /**
     * commons-io deleteQuietly accepts a null file, so this works even when the report map has no
     * HTML entry.
     */
    private void deleteHtmlFile(GeneratedReport report) {
        File file = report.getTargetFiles().get(ReportingConstants.OUTPUT_TYPE.HTML);
        FileUtils.deleteQuietly(file);
    }

    private DateTimeZone generateDateTimeZone(@N Integer clientTimeOffsetToUtc) {
        // Joda's getOffset with a null instant means the current moment, so the fallback offset
        // reflects daylight-saving time as it is now, not at the report dates.
        clientTimeOffsetToUtc = clientTimeOffsetToUtc == null
            ? DatetimeUtils.getCurrentDatetime().getZone().getOffset(null)
            : clientTimeOffsetToUtc;
        // forOffsetMillis builds a fixed-offset zone, so the client's zone never shifts for
        // daylight-saving time across the report range.
        return DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_MONITORING_REPORT")
    public MonitoringLineChartDto getLineChartData(CollectChartDataRequestDto request) throws MonitoringReportManagementException {
        try {
            // The DTO is converted to a CollectReportChartDataRequest first. The four response
            // parts (values, value1s, date times and the not-enough-data flag) are then copied
            // into the returned chart DTO.
            MonitoringLineChartResponse response = monitoringReportService.getLineChartData(convertToCollectChartDataRequest(request));
            return new MonitoringLineChartDto()
                .setValues(response.getValues())
                .setValue1s(response.getValue1s())
                .setDateTimes(response.getDateTimes())
                .setNotEnoughData(response.isNotEnoughData());
        } catch (Exception e) {
            throw new MonitoringReportManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_MONITORING_REPORT")
    public ListResponse<MonitoringReportDatastoreDto> getMonitoringReportDatastores(MonitoringReportRequestDto requestDto) throws
        MonitoringReportManagementException {
        try {
            // The request is built as in list, plus the report vid, which scopes the datastore
            // rows to one report.
            MonitoringReportRequest request = new MonitoringReportRequest()
                .setFilter(requestDto.getFilter())
                .setLoadTotalCount(requestDto.isLoadTotalCount())
                .setSearchByFilter(requestDto.isSearchByFilter())
                .setReportVid(requestDto.getReportVid())
                .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, requestDto.getHvType()));
            MonitoringReportDatastoreResponse response = monitoringReportService.getMonitoringDatastores(request);

            // The datastore items and total are wrapped the same way as in list.
            return new ListResponse<>(response.getItems(), response.getTotal());
        } catch (Exception e) {
            throw new MonitoringReportManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_MONITORING_REPORT")
    public List<MonitoringReportDto> getExist(String[] sourceVids, ApiConstants.HvType hvType) throws MonitoringReportManagementException {
        try {
            // The source vids go to the service as given, with only the hypervisor type converted;
            // the service returns the matching existing reports.
            MonitoringCheckExistedReportRequest request = new MonitoringCheckExistedReportRequest().setSourceVids(sourceVids).setHvType(
                DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
            return monitoringReportService.getExistReports(request);
        } catch (Exception e) {
            throw new MonitoringReportManagementException(e);
        }
    }

    /**
     * Builds the core chart request. Counter type, date filter and hypervisor type are converted
     * to service enums; vid and the from/to dates are copied unchanged.
     */
    private CollectReportChartDataRequest convertToCollectChartDataRequest(CollectChartDataRequestDto request) {
        return new CollectReportChartDataRequest()
            .setVid(request.getVid())
            .setCounterType(DtoHelperService.convertTo(MonitoringCollectedData.COUNTER_TYPE.class, request.getCounterType()))
            .setFilter(DtoHelperService.convertTo(VmwareMntConstants.MONITORING_DATE_FILTER.class, request.getFilter()))
            .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, request.getHvType()))
            .setFromDate(request.getFromDate())
            .setToDate(request.getToDate());
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_MONITORING_REPORT")
    @Licensed(property = LicensingConstants.PROPERTY.MONITORING_CAN_CREATE, value = true)
    public List<DateTime> collectDatePickerValidDates(final CollectValidDatesRequestDto requestDto) throws
        MonitoringManagementException {
        try {
            // When the "system.monitoring.service.disable" setting is true, an empty list is
            // returned before validation, so even a request with no dates succeeds. If the setting
            // is unset, the default of false lets collection proceed.
            if (settingsService.getBooleanValue("system.monitoring.service.disable", false)) {
                return Collections.emptyList();
            }
            // Both date bounds are required. Because these checks sit inside a try that catches
            // Throwable, their failures, and even Errors, reach the caller as
            // MonitoringManagementException.
            ValidationUtils.assertNotNull(requestDto.getFromDate(), "common.error.empty.value", "startDate");
            ValidationUtils.assertNotNull(requestDto.getToDate(), "common.error.empty.value", "finishDate");
            return monitoringReportService.collectDatePickerValidDates(convertToCollectValidDatesRequest(requestDto));
        } catch (Throwable t) {
            throw new MonitoringManagementException(t);
        }
    }

    /**
     * The counter type is converted to CollectValidDatesRequest's own COUNTER_TYPE, not to the
     * MonitoringCollectedData.COUNTER_TYPE used for chart data. The vid and dates are copied
     * unchanged.
     */
    private CollectValidDatesRequest convertToCollectValidDatesRequest(final CollectValidDatesRequestDto request) {
        return new CollectValidDatesRequest()
            .setVid(request.getVid())
            .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, request.getHvType()))
            .setCounterType(DtoHelperService.convertTo(CollectValidDatesRequest.COUNTER_TYPE.class, request.getCounterType()))
            .setFromDate(request.getFromDate())
            .setToDate(request.getToDate());
    }
}
