package com.company.product.hypervisors.vmware.monitoring.report.core;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringDatastoreCapacitySummaryDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringHostPerformanceSummaryDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringInfrastructureOverviewSummaryDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringProtectionReportSummaryDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringVmPerformanceSummaryDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportContainerDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportGroupDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportObjectDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportScheduleDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportSettingDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportSummaryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.dao.MonitoringCollectedDataDao;
import com.company.product.hypervisors.vmware.monitoring.metric.core.dao.VmwareMonitoringDao;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData.COUNTER_TYPE;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData.DATA_POINT_TYPE;
import com.company.product.hypervisors.vmware.monitoring.report.core.dao.MonitoringReportDao;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport.REPORT_TYPE;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportContainer;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportExcludedVid;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportGroup;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportObject;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportScheduleProperties;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportSummary;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportSummary.DS_VALUE_TYPE;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportSummary.INFRAS_VALUE_TYPE;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportSummary.PROTECTION_VALUE_TYPE;
import com.company.product.hypervisors.vmware.monitoring.report.core.operation.VmwareMonitoringCsvDataCollectorOperation;
import com.company.product.hypervisors.vmware.monitoring.report.core.operation.VmwareMonitoringEmailReportOperation;
import com.company.product.hypervisors.vmware.monitoring.report.core.operation.VmwareMonitoringPdfHtmlDataCollectorOperation;
import com.company.product.hypervisors.vmware.monitoring.report.core.operation.VmwareMonitoringReportDataCollectOperation;
import com.company.product.hypervisors.vmware.monitoring.report.core.operation.VmwareMonitoringReportDataSaveOperation;
import com.company.product.hypervisors.vmware.monitoring.report.core.operation.VmwareMonitoringReportScheduleOperation;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.metric.core.call.MonitoringLineChartResponse;
import com.company.product.services.monitoring.metric.core.filter.MonitoringReportFilter;
import com.company.product.services.monitoring.report.core.call.CollectValidDatesRequest;
import com.company.product.services.monitoring.report.core.call.CreateMonitoringReportRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringCheckExistedReportRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportDatastoreResponse;
import com.company.product.services.monitoring.report.core.call.MonitoringReportDeleteGroupRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportHostAllocationResponse;
import com.company.product.services.monitoring.report.core.call.MonitoringReportMoveToGroupRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportRenameRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportVCenterServerResponse;
import com.company.product.services.monitoring.report.core.call.MonitoringReportsResponse;
import com.company.product.services.monitoring.report.core.call.SaveMonitoringReportGroupRequest;
import com.company.product.services.monitoring.report.core.call.SaveMonitoringReportRequest;
import com.company.product.services.monitoring.report.core.events.MonitoringReportDeletedEvent;
import com.company.product.services.monitoring.report.core.filter.MonitoringReportDatastoreFilter;
import com.company.product.services.monitoring.report.core.filter.MonitoringReportInfrastructureHostFilter;
import com.company.product.services.monitoring.report.core.filter.MonitoringReportProtectionHostFilter;
import com.company.product.services.monitoring.report.core.filter.MonitoringReportVCenterServerFilter;
import com.company.product.services.monitoring.report.core.integration.MonitoringReportServiceIntegration;
import com.company.product.services.monitoring.report.core.integration.MonitoringReportServiceIntegrationException;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.call.CreateReportResponse;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service, so it is injected wherever a MonitoringReportServiceIntegration
 * is needed; all of its collaborators are field-injected below.
 */
@Service
public class VmwareMonitoringReportServiceIntegration implements MonitoringReportServiceIntegration {

    /**
     * Resolver used for every direct entity lookup, save, removal, existence check and count in
     * this class, and for the read and write closures that group several calls together.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * The qualifier picks the monitoring alerter from several Alerter beans; in this class it is
     * used only to publish the deletion event in deleteMonitoringReports.
     */
    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    /**
     * Receives the whole SaveMonitoringReportRequest in save; persisting the report and its
     * children happens there, not here.
     */
    @Autowired
    private VmwareMonitoringReportDataSaveOperation vmwareMonitoringReportDataSaveOperation;

    /**
     * Used by createReport when the requested output type is PDF.
     */
    @Autowired
    private VmwareMonitoringPdfHtmlDataCollectorOperation vmwareMonitoringPdfHtmlDataCollectorOperation;

    /**
     * Used by createReport for every output type other than PDF.
     */
    @Autowired
    private VmwareMonitoringCsvDataCollectorOperation vmwareMonitoringCsvDataCollectorOperation;

    /**
     * Target of collectData, which passes it the numeric report id unchanged.
     */
    @Autowired
    private VmwareMonitoringReportDataCollectOperation vmwareMonitoringReportDataCollectOperation;

    /**
     * Supplies the paged, filtered table queries, the container and object vid lookups, and the
     * removal of derived report data by report id.
     */
    @Autowired
    private MonitoringReportDao monitoringReportDao;

    /**
     * Source of chart series, data point counts, valid dates and the averaged summary values
     * behind the host and VM summaries.
     */
    @Autowired
    private MonitoringCollectedDataDao monitoringCollectedDataDao;

    /**
     * Used only by getReportSourceNames to turn host and VM ids into display names.
     */
    @Autowired
    private VmwareMonitoringDao vmwareMonitoringDao;

    /**
     * Used when deleting reports to take each stored schedule out of the scheduler before its
     * properties row is removed.
     */
    @Autowired
    private VmwareMonitoringReportScheduleOperation vmwareMonitoringReportScheduleOperation;

    /**
     * Target of sendMailCreatedReport.
     */
    @Autowired
    private VmwareMonitoringEmailReportOperation vmwareMonitoringEmailReportOperation;

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveGroup(SaveMonitoringReportGroupRequest request) throws MonitoringReportServiceIntegrationException {
        // Empty names are filtered here before any write, so neither addNewGroup nor editGroup has
        // to check the name again.
        try {
            // The timestamp is read once, so a new group gets the same value for added and
            // updated.
            DateTime dateTime = DatetimeUtils.getCurrentDatetime();
            // An empty name is a silent no-op: nothing is saved and no exception reaches the
            // caller.
            if (request.getName().isEmpty()) {
                return;
            }

            // A null vid means the group does not exist yet; any other vid is treated as an edit
            // of an existing group.
            if (request.getVid() == null) {
                addNewGroup(request, dateTime);
            } else {
                editGroup(request, dateTime);
            }
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    private void addNewGroup(SaveMonitoringReportGroupRequest request, DateTime date) throws Exception {
        // Building and saving the group inside the gr.write callback keeps the save within the
        // resolver's write scope; checked exceptions from write propagate to saveGroup and are
        // wrapped there.
        gr.write(() -> {
            MonitoringReportGroup group = new MonitoringReportGroup()
                    .setName(request.getName())
                    .setAdded(date)
                    .setUpdated(date);
            gr.save(group);
        });
    }

    private void editGroup(SaveMonitoringReportGroupRequest request, DateTime date) throws Exception {
        gr.write(() -> {
            // Lookup and save both run inside the same write callback; if the vid resolves to
            // nothing, the edit is skipped without error.
            MonitoringReportGroup group = (MonitoringReportGroup) InventoryUtils.get(gr, request.getVid());
            if (group != null) {
                group.setName(request.getName())
                        .setUpdated(date);
                gr.save(group);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save(SaveMonitoringReportRequest request) throws MonitoringReportServiceIntegrationException {
        try {
            // Only wraps the delegated operation's failures; no validation of the request happens
            // at this level.
            vmwareMonitoringReportDataSaveOperation.run(request);
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MonitoringReportDto getMonitoringReport(String vid) throws MonitoringReportServiceIntegrationException {
        try {
            // An unknown vid returns null rather than throwing, so callers must handle a missing
            // report.
            MonitoringReport mr = (MonitoringReport) InventoryUtils.get(gr, vid);
            if (mr == null) {
                return null;
            }

            // Internal enum values for type and date type are mapped to their API enums through
            // DtoHelperService; the hypervisor type is always set to VMware.
            MonitoringReportDto dto = new MonitoringReportDto()
                    .setVid(vid)
                    .setName(mr.getName())
                    .setDescription(mr.getDescription())
                    .setHvType(ApiConstants.HvType.VMWARE)
                    .setType(DtoHelperService.convertTo(ApiConstants.MONITORING_REPORT_TYPE.class, mr.getType()))
                    .setEmailAddress(mr.getEmailAddress())
                    .setGroupId(mr.getGroupId())
                    .setFromDate(mr.getFromDate())
                    .setToDate(mr.getToDate())
                    .setAdded(mr.getAdded())
                    .setUpdated(mr.getUpdated())
                    .setIsSentMail(mr.getIsSentMail())
                    .setDateType(DtoHelperService.convertTo(ApiConstants.MONITORING_REPORT_DATE_TYPE.class, mr.getDateType()));

            //set containers
            List<MonitoringReportContainer> containers = gr.getMultipleByAttribute(MonitoringReportContainer.class,
                    null,
                    new Object[] {"reportId", mr.getId()})
                    .stream()
                    .sorted(Comparator.comparing(MonitoringReportContainer::getPosition))
                    .collect(Collectors.toList());

            // Containers were sorted by position above and the converter keeps list order, so the
            // DTO array order is the position order.
            dto.setContainers(toReportContainerDtoArray(vid, containers));

            //set report objects
            List<MonitoringReportObject> objects = gr.getMultipleByAttribute(MonitoringReportObject.class,
                    null,
                    new Object[] {"reportId", mr.getId()})
                    .stream()
                    .sorted(Comparator.comparing(MonitoringReportObject::getPosition))
                    .collect(Collectors.toList());

            // Objects are sorted by position the same way before conversion, so the DTO array is
            // in position order.
            dto.setObjects(toReportObjectDtoArray(vid, objects));

            // Excluded vids are read without sorting, so their order in the DTO follows whatever
            // order the resolver returns.
            List<MonitoringReportExcludedVid> alertExcludedVids = gr.getMultipleByAttribute(MonitoringReportExcludedVid.class,
                    null,
                    new Object[] {"reportId", mr.getId()});

            // Only the excluded vid strings are copied; the link rows themselves are not exposed.
            dto.setExcludedVid(alertExcludedVids.stream().map(MonitoringReportExcludedVid::getExcludedVid).toArray(String[]::new));

            //set schedule information
            MonitoringReportScheduleProperties schedule = gr.getSingleByAttribute(MonitoringReportScheduleProperties.class,
                    null,
                    new Object[] {"reportId", mr.getId()});

            // A report without schedule properties leaves the DTO's schedule unset instead of
            // filling it with defaults.
            if (schedule != null) {
                dto.setSchedule(convertToScheduleDto(schedule));
            }

            return dto;
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteMonitoringReports(String[] vids) throws MonitoringReportServiceIntegrationException {
        try {
            // Vids that match no report are simply absent from mrs; the loop and the final remove
            // then only touch reports that were found.
            List<MonitoringReport> mrs = InventoryUtils.get(gr, Arrays.asList(vids));
            // The id list is derived from every requested vid, found or not, and drives the bulk
            // child-row removals and the deletion event.
            List<Long> idList = Arrays.stream(vids)
                    .map(item -> InventoryTypeService.getIdFromVid(item))
                    .collect(Collectors.toList());

            // Schedules are taken out of the scheduler while the schedule properties still exist,
            // because removeFromScheduler receives the stored properties row that is removed a few
            // steps later.
            for (MonitoringReport mr : mrs) {
                MonitoringReportScheduleProperties scp = gr.getSingleByAttribute(MonitoringReportScheduleProperties.class,
                        null,
                        new Object[] {"reportId", mr.getId()});

                if (scp != null) {
                    vmwareMonitoringReportScheduleOperation.removeFromScheduler(mr, scp);
                }
            }

            // Child rows are removed by the whole id list before the reports themselves, so no
            // object, container, exclusion or schedule row is left pointing at a deleted report.
            gr.removeByAttribute(MonitoringReportObject.class,
                    null,
                    new Object[] {"reportId", idList});

            gr.removeByAttribute(MonitoringReportContainer.class,
                    null,
                    new Object[] {"reportId", idList});

            gr.removeByAttribute(MonitoringReportExcludedVid.class,
                    null,
                    new Object[] {"reportId", idList});

            gr.removeByAttribute(MonitoringReportScheduleProperties.class,
                    null,
                    new Object[] {"reportId", idList});

            // The reports are removed only after all their dependent rows are gone.
            gr.remove(mrs);

            // The event carries the same id list used for removal and is raised only after every
            // removal has succeeded, because any earlier failure jumps to the catch block.
            alerter.eventInfo(EventConstants.SOURCE.MONITORING, new MonitoringReportDeletedEvent(idList, CommonConstants.HvType.VMWARE));
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MonitoringReportsResponse listMonitoringReports(MonitoringReportRequest request) throws MonitoringReportServiceIntegrationException {
        try {
            // Request criteria are converted into a MonitoringReportFilter that the DAO uses for
            // filtering, paging and the total count.
            Filter filter = FilterUtils.convertCriteria(MonitoringReportFilter.class, request.getFilter());
            ListResult lResult = monitoringReportDao.getMonitoringReportsByCriteria(filter);
            return new MonitoringReportsResponse(lResult.getList(), lResult.getTotalCount());
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void moveToGroup(MonitoringReportMoveToGroupRequest request) throws MonitoringReportServiceIntegrationException {
        try {
            // The report is loaded first; the group vid then decides whether it is attached to a
            // group or detached.
            MonitoringReport monitoringReport = (MonitoringReport) InventoryUtils.get(gr, request.getVid());
            if (request.getGroupVid() != null) {
                MonitoringReportGroup group = (MonitoringReportGroup) InventoryUtils.get(gr, request.getGroupVid());
                // A group vid that resolves to nothing leaves the report's current group id
                // unchanged, yet the report is still saved below.
                if (group != null) monitoringReport.setGroupId(group.getId());
            } else {
                // A null group vid moves the report out of any group.
                monitoringReport.setGroupId(null);
            }

            gr.save(monitoringReport);
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteGroup(MonitoringReportDeleteGroupRequest request) throws MonitoringReportServiceIntegrationException {
        try {
            // An unknown group vid makes the whole call a no-op.
            MonitoringReportGroup group = (MonitoringReportGroup) InventoryUtils.get(gr, request.getVid());

            if (group != null) {
                List<MonitoringReport> reports = gr.getMultipleByAttribute(MonitoringReport.class,
                        null,
                        new Object[] {"groupId", group.getId()});

                // A group with no reports skips straight to removing the group.
                if (!reports.isEmpty()) {
                    // The request decides whether the group's reports are deleted with it or kept
                    // and detached from it.
                    if (request.getIsDeleteReport()) {
                        String[] reportVids = reports.stream()
                                .map(item -> InventoryTypeService.toVid(item))
                                .toArray(String[]::new);

                        // Deletion reuses deleteMonitoringReports, so schedules, child rows and
                        // the deletion event are handled exactly as for a direct delete; a failure
                        // there is wrapped once more by the catch below.
                        deleteMonitoringReports(reportVids);
                    } else {
                        // Kept reports have their group id cleared and are saved in one call so
                        // that none of them still refers to the removed group.
                        for (MonitoringReport report : reports) {
                            report.setGroupId(null);
                        }

                        gr.save(reports);
                    }
                }

                // The group row is removed last, after its reports were either deleted or
                // detached.
                gr.remove(group);
            }
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MonitoringReportGroupDto getGroup(String vid) throws MonitoringReportServiceIntegrationException {
        try {
            // An unknown vid returns null instead of throwing.
            MonitoringReportGroup group = (MonitoringReportGroup) InventoryUtils.get(gr, vid);
            if (group == null) {
                return null;
            }

            return new MonitoringReportGroupDto()
                    .setVid(vid)
                    .setName(group.getName())
                    .setAdded(group.getAdded())
                    .setUpdated(group.getUpdated())
                    .setHvType(ApiConstants.HvType.VMWARE);
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rename(MonitoringReportRenameRequest request) throws MonitoringReportServiceIntegrationException {
        try {
            // A rename of an unknown report is skipped without error.
            MonitoringReport report = (MonitoringReport) InventoryUtils.get(gr, request.getVid());

            if (report != null) {
                // The update timestamp comes from new DateTime() here, not from DatetimeUtils as
                // in the group methods.
                report.setName(request.getName()).setUpdated(new DateTime());
                gr.save(report);
            }
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends MonitoringReportSummaryDto> T getReportSummary(String vid) throws MonitoringReportServiceIntegrationException {
        try {
            // A missing report returns null before any summary lookup.
            MonitoringReport report = (MonitoringReport) InventoryUtils.get(gr, vid);

            if (report == null) {
                return null;
            }

            // The infrastructure, protection and datastore summaries read a stored summary row and
            // return null when none exists; host and VM summaries are computed from collected data
            // on each call.
            MonitoringReportSummaryDto dto = null;
            switch (report.getType()) {
                case INFRASTRUCTURE:
                    dto = getReportInfrastructureSummary(report);
                    break;
                case PROTECTION:
                    dto = getReportProtectionSummary(report);
                    break;
                case HOST:
                    dto = getReportHostSummary(report);
                    break;
                case VM:
                    dto = getReportVmSummary(report);
                    break;
                case DATASTORE:
                    dto = getReportDatastoreSummary(report);
                    break;
                // Any report type outside the five handled cases fails with
                // FeatureNotSupportedException, which the catch below wraps.
                default:
                    throw new FeatureNotSupportedException("Feature not supported");
            }

            // The cast is unchecked, so the caller's expected subtype must match the report type;
            // a mismatch surfaces as a ClassCastException where the caller assigns the result.
            return (T) dto;
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MonitoringReportSettingDto getReportSetting(String vid, DateTimeZone clientZone) throws MonitoringReportServiceIntegrationException {
        try {
            // A missing report returns null.
            MonitoringReport report = (MonitoringReport) InventoryUtils.get(gr, vid);

            if (report == null) {
                return null;
            }

            // The range text stays empty when no client zone is given, so callers that pass null
            // get no formatted period.
            String dateRangeFormat = "";
            if (clientZone != null) {
                // The last-7 and last-30 date types get fixed localized titles; any other date
                // type formats the stored from and to dates in the client zone, joined by " - ".
                if (MonitoringReport.REPORT_DATE_TYPE.LAST_7_DAYS.equals(report.getDateType())) {
                    dateRangeFormat = Lang.get("monitoring.report.time.last7.title");
                } else if (MonitoringReport.REPORT_DATE_TYPE.LAST_30_DAYS.equals(report.getDateType())) {
                    dateRangeFormat = Lang.get("monitoring.report.time.last30.title");
                } else {
                    dateRangeFormat = RenderingUtils.prettyDate(report.getFromDate().withZone(clientZone), LocaleUtils.getLongDateFormat())
                        + " - "
                        + RenderingUtils.prettyDate(report.getToDate().withZone(clientZone), LocaleUtils.getLongDateFormat());
                }
            }

            // Other report types leave the type title empty rather than failing; the source name
            // lookup below is stricter.
            String typeTitle = "";
            switch (report.getType()) {
                case INFRASTRUCTURE:
                    typeTitle = Lang.get("monitoring.report.infrastructure.overview");
                    break;
                case PROTECTION:
                    typeTitle = Lang.get("monitoring.report.protection.report");
                    break;
                case HOST:
                    typeTitle = Lang.get("monitoring.report.host.performance.report");
                    break;
                case VM:
                    typeTitle = Lang.get("monitoring.report.vm.performance.report");
                    break;
                case DATASTORE:
                    typeTitle = Lang.get("monitoring.report.datastore.report");
                    break;
                default:
                    break;
            }

            // getReportSourceNames is called while the DTO is built and throws
            // FeatureNotSupportedException for a type outside the five cases, which the catch then
            // wraps.
            return new MonitoringReportSettingDto()
                    .setType(DtoHelperService.convertTo(ApiConstants.MONITORING_REPORT_TYPE.class, report.getType()))
                    .setTypeTitle(typeTitle)
                    .setDescription(report.getDescription())
                    .setSourceNames(getReportSourceNames(report))
                    .setAdded(report.getAdded())
                    .setDateType(DtoHelperService.convertTo(ApiConstants.MONITORING_REPORT_DATE_TYPE.class, report.getDateType()))
                    .setFromDate(report.getFromDate())
                    .setToDate(report.getToDate())
                    .setReportTimeFormat(dateRangeFormat);
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MonitoringReportVCenterServerResponse getMonitoringReportVCenterServers(MonitoringReportRequest request) throws MonitoringReportServiceIntegrationException {
        try {
            // Criteria become a vCenter server filter; the report vid is reduced to its numeric id
            // because the DAO query is keyed by report id.
            Filter filter = FilterUtils.convertCriteria(MonitoringReportVCenterServerFilter.class, request.getFilter());

            ListResult lResult = monitoringReportDao.getReportVCenterServersByCriteria(InventoryTypeService.getIdFromVid(request.getReportVid()), filter);
            return new MonitoringReportVCenterServerResponse(lResult.getList(), lResult.getTotalCount());
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MonitoringReportHostAllocationResponse getMonitoringReportInfrastructureHosts(MonitoringReportRequest request) throws MonitoringReportServiceIntegrationException {
        try {
            // Works like the vCenter query, with an infrastructure host filter and the report id
            // taken from the report vid.
            Filter filter = FilterUtils.convertCriteria(MonitoringReportInfrastructureHostFilter.class, request.getFilter());

            ListResult lResult = monitoringReportDao.getReportInfrastructureHostsByCriteria(InventoryTypeService.getIdFromVid(request.getReportVid()), filter);
            return new MonitoringReportHostAllocationResponse(lResult.getList(), lResult.getTotalCount());
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void collectData(Long reportId) throws MonitoringReportServiceIntegrationException {
        try {
            // The numeric report id is passed through unchanged; collection logic is in the
            // operation bean.
            vmwareMonitoringReportDataCollectOperation.collect(reportId);
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CreateReportResponse createReport(CreateMonitoringReportRequest request) throws MonitoringReportServiceIntegrationException {
        try {
            // Only an output type equal to PDF goes to the PDF/HTML collector; any other value,
            // including null, goes to the CSV collector because the equals call on the constant
            // returns false.
            return ReportingConstants.OUTPUT_TYPE.PDF.equals(request.getOutputType()) ?
                    vmwareMonitoringPdfHtmlDataCollectorOperation.create(request) :
                    vmwareMonitoringCsvDataCollectorOperation.create(request);
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * Converts each container into a DTO with its derived vid and the given report vid; the result
     * is an empty array for an empty list.
     */
    private MonitoringReportContainerDto[] toReportContainerDtoArray(String reportVid, List<MonitoringReportContainer> containers) {
        List<MonitoringReportContainerDto> list = new ArrayList<>();
        MonitoringReportContainerDto dto = null;

        // Iteration follows list order, so the caller's position sort carries into the array.
        for (MonitoringReportContainer container : containers) {
            dto = new MonitoringReportContainerDto()
                    .setVid(InventoryTypeService.toVid(container))
                    .setReportVid(reportVid)
                    .setSourceVid(container.getSourceVid())
                    .setPosition(container.getPosition())
                    .setIsMonitored(container.getMonitored())
                    .setAdded(container.getAdded());

            list.add(dto);
        }

        // Sizing the target array to the list length lets toArray fill it directly instead of
        // allocating a new one.
        return list.toArray(new MonitoringReportContainerDto[list.size()]);
    }

    /**
     * Converts each object into a DTO in list order; an empty list gives an empty array.
     */
    private MonitoringReportObjectDto[] toReportObjectDtoArray(String reportVid, List<MonitoringReportObject> objects) {
        List<MonitoringReportObjectDto> list = new ArrayList<>();
        MonitoringReportObjectDto dto = null;

        for (MonitoringReportObject object : objects) {
            // The parent container's source vid is null when the object has no source parent.
            dto = new MonitoringReportObjectDto()
                    .setVid(InventoryTypeService.toVid(object))
                    .setReportVid(reportVid)
                    .setSourceVid(object.getSourceVid())
                    .setPosition(object.getPosition())
                    .setAdded(object.getAdded())
                    .setParentContainerSourceVid(object.getSourceParent() != null ? object.getSourceParent().getSourceVid() : null);

            list.add(dto);
        }

        return list.toArray(new MonitoringReportObjectDto[list.size()]);
    }

    /**
     * Copies the schedule fields one to one, mapping the stored schedule type to the API
     * ScheduleType enum.
     */
    private MonitoringReportScheduleDto convertToScheduleDto(MonitoringReportScheduleProperties schedule) {
        MonitoringReportScheduleDto dto = new MonitoringReportScheduleDto();

        dto.setEnabled(schedule.getEnabled())
                .setType(DtoHelperService.convertTo(ApiConstants.ScheduleType.class, schedule.getType()))
                .setEvery(schedule.getEvery())
                .setStartTime(schedule.getStartTime())
                .setEndTime(schedule.getEndTime())
                .setTimezone(schedule.getTimezone())
                .setTimezoneOffsetMs(schedule.getTimezoneOffsetMs())
                .setOn(schedule.getOn());

        return dto;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MonitoringReportHostAllocationResponse getMonitoringProtectionReportHosts(MonitoringReportRequest request) throws MonitoringReportServiceIntegrationException {
        try {
            // The report id is derived from the vid and used both to select the report's objects
            // and to scope the DAO query.
            Long reportId = InventoryTypeService.getIdFromVid(request.getReportVid());
            // Template objects are excluded, so only non-template sources are passed on to the
            // protection host query.
            List<MonitoringReportObject> ros = gr.getMultipleByAttribute(MonitoringReportObject.class,
                    null,
                    new Object[] {"reportId", reportId, "isTemplate", false});

            List<String> sourceVids = ros.stream()
                    .map(item -> item.getSourceVid())
                    .collect(Collectors.toList());

            Filter filter = FilterUtils.convertCriteria(MonitoringReportProtectionHostFilter.class, request.getFilter());
            // The source vid list goes to the DAO together with the filter, which handles paging
            // and the total count.
            ListResult lResult = monitoringReportDao.getReportProtectionHostsByCriteria(reportId, sourceVids, filter);

            return new MonitoringReportHostAllocationResponse(lResult.getList(), lResult.getTotalCount());
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MonitoringLineChartResponse getMonitoringLineChartDto(String vid,
                                                         DateTime fromDate,
                                                         DateTime toDate,
                                                         MonitoringCollectedData.DATA_POINT_TYPE dataPointType,
                                                         MonitoringCollectedData.COUNTER_TYPE counterType) throws MonitoringReportServiceIntegrationException {
        try {
            // The report's type decides where the source vids for the chart come from.
            MonitoringReport mr = (MonitoringReport) InventoryUtils.get(gr, vid);

            List<String> vids = new ArrayList<>();

            // Host reports draw on monitored containers only; VM and datastore reports draw on
            // every object of the report, templates included.
            switch (mr.getType()) {
                case HOST:
                    List<MonitoringReportContainer> containers = gr.getMultipleByAttribute(MonitoringReportContainer.class,
                            null,
                            new Object[] {"reportId", mr.getId(), "isMonitored", true});

                    vids = containers.stream().map(item -> item.getSourceVid())
                            .collect(Collectors.toList());
                    break;
                case VM:
                case DATASTORE:
                    List<MonitoringReportObject> mObjects = gr.getMultipleByAttribute(MonitoringReportObject.class,
                            null,
                            new Object[] {"reportId", mr.getId()});

                    vids = mObjects.stream().map(item -> item.getSourceVid())
                            .collect(Collectors.toList());
                    break;
                // Other types, such as infrastructure and protection, have no chart series and
                // fail with FeatureNotSupportedException.
                default:
                    throw new FeatureNotSupportedException("unsupported report type: " + mr.getType());
            }

            // With no sources, an empty response is returned without querying collected data.
            return vids.isEmpty() ?
                    new MonitoringLineChartResponse() :
                    monitoringCollectedDataDao.getMonitoringReportCollectedDatas(vids, fromDate, toDate, dataPointType, counterType);
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MonitoringLineChartResponse getMonitoringLineChartDto(String vid,
                                                         DateTime fromDate,
                                                         DateTime toDate,
                                                         MonitoringCollectedData.DATA_POINT_TYPE dataPointType,
                                                         MonitoringCollectedData.COUNTER_TYPE counterType,
                                                         int aggregateNumber) throws MonitoringReportServiceIntegrationException {
        try {
            // Same source selection as the overload above; the only difference is that
            // aggregateNumber is passed on to the DAO.
            MonitoringReport mr = (MonitoringReport) InventoryUtils.get(gr, vid);

            List<String> vids = new ArrayList<>();

            switch (mr.getType()) {
                case HOST:
                    List<MonitoringReportContainer> containers = gr.getMultipleByAttribute(MonitoringReportContainer.class,
                            null,
                            new Object[] {"reportId", mr.getId(), "isMonitored", true});

                    vids = containers.stream().map(item -> item.getSourceVid())
                            .collect(Collectors.toList());
                    break;
                case VM:
                case DATASTORE:
                    List<MonitoringReportObject> mObjects = gr.getMultipleByAttribute(MonitoringReportObject.class,
                            null,
                            new Object[] {"reportId", mr.getId()});

                    vids = mObjects.stream().map(item -> item.getSourceVid())
                            .collect(Collectors.toList());
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported report type: " + mr.getType());
            }

            // An empty source list again returns an empty response without touching the DAO.
            return vids.isEmpty() ?
                    new MonitoringLineChartResponse() :
                    monitoringCollectedDataDao.getMonitoringReportCollectedDatas(vids, fromDate, toDate, dataPointType, counterType, aggregateNumber);
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMonitoringCollectedDataCount(String vid,
                                            DateTime fromDate,
                                            DateTime toDate,
                                            MonitoringCollectedData.DATA_POINT_TYPE dataPointType,
                                            MonitoringCollectedData.COUNTER_TYPE counterType) throws MonitoringReportServiceIntegrationException {
        try {
            // Source selection matches the chart methods: monitored containers for host reports,
            // all objects for VM and datastore reports.
            MonitoringReport mr = (MonitoringReport) InventoryUtils.get(gr, vid);

            List<String> vids = new ArrayList<>();

            switch (mr.getType()) {
                case HOST:
                    List<MonitoringReportContainer> containers = gr.getMultipleByAttribute(MonitoringReportContainer.class,
                            null,
                            new Object[] {"reportId", mr.getId(), "isMonitored", true});

                    vids = containers.stream().map(item -> item.getSourceVid())
                            .collect(Collectors.toList());
                    break;
                case VM:
                case DATASTORE:
                    List<MonitoringReportObject> mObjects = gr.getMultipleByAttribute(MonitoringReportObject.class,
                            null,
                            new Object[] {"reportId", mr.getId()});

                    vids = mObjects.stream().map(item -> item.getSourceVid())
                            .collect(Collectors.toList());
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported report type: " + mr.getType());
            }

            // Unlike the chart methods, there is no empty-list shortcut here; the DAO is called
            // even when vids is empty.
            return monitoringCollectedDataDao.getMonitoringReportCollectedDataCount(vids, fromDate, toDate, dataPointType, counterType);
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteReportData(List<Long> idList) throws MonitoringReportServiceIntegrationException {
        try {
            // Only data derived from the reports is removed here: summaries, vCenter rows,
            // infrastructure and protection hosts, and datastore capacity; the report entities and
            // their child rows are left in place.
            monitoringReportDao.deleteReportSummaries(idList);
            monitoringReportDao.deleteInfrastructureVCenters(idList);
            monitoringReportDao.deleteReportInfrastructureHosts(idList);
            monitoringReportDao.deleteReportProtectionHosts(idList);
            monitoringReportDao.deleteReportDatastoreCapacity(idList);
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MonitoringReportDatastoreResponse getMonitoringDatastores(MonitoringReportRequest request) throws MonitoringReportServiceIntegrationException {
        try {
            // The vid is split into a pair whose second element is the numeric report id the DAO
            // query needs.
            Pair<String, Long> pair = InventoryTypeService.fromVid(request.getReportVid());
            Filter filter = FilterUtils.convertCriteria(MonitoringReportDatastoreFilter.class, request.getFilter());
            ListResult lResult = monitoringReportDao.getReportDatastoresByCriteria(pair.getTwo(), filter);
            return new MonitoringReportDatastoreResponse(lResult.getList(), lResult.getTotalCount());
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getMonitoringReportItemVids() throws MonitoringReportServiceIntegrationException {
        try {
            // Both DAO reads run inside one read closure; the result concatenates container vids
            // followed by object vids, without removing duplicates.
            return (List<String>) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    List<String> vids = new ArrayList<>();
                    vids.addAll(monitoringReportDao.getMonitoringReportContainerVids(null));
                    vids.addAll(monitoringReportDao.getMonitoringReportObjectVids(null));
                    // The unchecked cast to T only satisfies the closure's generic signature;
                    // readAndReturn's result is cast back to a string list outside.
                    return (T)vids;
                }
            });
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer getMonitoringReportCount() throws MonitoringReportServiceIntegrationException {
        try {
            // Counts every stored MonitoringReport, across all groups and types.
            return gr.getInstanceCount(MonitoringReport.class);
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendMailCreatedReport(Long reportId) throws MonitoringReportServiceIntegrationException {
        try {
            // The report id is passed through unchanged to the email operation.
            vmwareMonitoringEmailReportOperation.run(reportId);
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<MonitoringReportDto> getExistReports(MonitoringCheckExistedReportRequest request)
            throws MonitoringReportServiceIntegrationException {
        try {
            List<MonitoringReportDto> reportDtos = new ArrayList<>();

            // Report types are passed as enum ordinals, so only VM and HOST reports are matched
            // and reordering REPORT_TYPE would change which stored types this query selects.
            List<Integer> reportTypes = new ArrayList<>();
            reportTypes.add(REPORT_TYPE.VM.ordinal());
            reportTypes.add(REPORT_TYPE.HOST.ordinal());

            // The DAO returns the ids of VM or host reports that reference any of the requested
            // source vids.
            List<Long> reportIds = monitoringReportDao.getExistReports(request.getSourceVids(), reportTypes);

            // An empty id list skips the entity load and returns an empty list.
            if (!reportIds.isEmpty()) {
                List<MonitoringReport> reports = gr.get(MonitoringReport.class, reportIds);

                // Only vid and name are filled in, enough to identify the existing reports but not
                // a full report DTO.
                for (MonitoringReport report : reports) {
                    reportDtos.add(new MonitoringReportDto()
                            .setVid(InventoryTypeService.toVid(report))
                            .setName(report.getName()));
                }
            }

            return reportDtos;
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<DateTime> collectValidDates(CollectValidDatesRequest request) throws MonitoringReportServiceIntegrationException {
        try {
            // The report type decides which sources have valid dates.
            MonitoringReport report = (MonitoringReport) InventoryUtils.get(gr, request.getVid());

            List<String> resourceVids = new ArrayList<>();

            // Host reports use monitored containers only.
            if (REPORT_TYPE.HOST.equals(report.getType())) {
                List<MonitoringReportContainer> containers = gr.getMultipleByAttribute(MonitoringReportContainer.class,
                        null,
                        new Object[] {"reportId", report.getId(), "isMonitored", true});

                resourceVids = containers.stream().map(item -> item.getSourceVid())
                        .collect(Collectors.toList());
            } else if (REPORT_TYPE.VM.equals(report.getType())) {
                // VM reports use non-template objects only, unlike the VM chart queries, which
                // include templates.
                List<MonitoringReportObject> objs = gr.getMultipleByAttribute(MonitoringReportObject.class,
                        null,
                        new Object[] {"reportId", report.getId(), "isTemplate", false});

                resourceVids = objs.stream().map(item -> item.getSourceVid())
                        .collect(Collectors.toList());
            } else {
                // Reports other than host and VM return null instead of an empty list.
                return null;
            }

            // The counter type is passed as its ordinal, so the DAO sees the enum position, not
            // its name.
            return monitoringCollectedDataDao.getValidDates(resourceVids, request.getFromDate(), request.getToDate(), request.getCounterType().ordinal());
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReportItem(String vid) throws MonitoringReportServiceIntegrationException {
        try {
            // The object table is checked first; the container check runs only when no object
            // references the vid.
            return gr.exists(MonitoringReportObject.class,
                    new Object[] {"sourceVid", vid}) ||
                    gr.exists(MonitoringReportContainer.class,
                            new Object[] {"sourceVid", vid});
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * Builds the infrastructure summary from the stored summary row; null means no summary has
     * been stored for this report.
     */
    private MonitoringInfrastructureOverviewSummaryDto getReportInfrastructureSummary(MonitoringReport report) {
        MonitoringReportSummary summary = gr.getSingleByAttribute(MonitoringReportSummary.class,
                null,
                new Object[] {"reportId", report.getId()});

        if (summary == null) {
            return null;
        }

        // Each count is read from its infrastructure value type and truncated to an int.
        return new MonitoringInfrastructureOverviewSummaryDto()
                .setCountVCenters(summary.getInfrastructureValue(INFRAS_VALUE_TYPE.VC_COUNT).intValue())
                .setCountDataCenters(summary.getInfrastructureValue(INFRAS_VALUE_TYPE.DC_COUNT).intValue())
                .setCountClusters(summary.getInfrastructureValue(INFRAS_VALUE_TYPE.CLUSTER_COUNT).intValue())
                .setCountHosts(summary.getInfrastructureValue(INFRAS_VALUE_TYPE.HOST_COUNT).intValue())
                .setCountVms(summary.getInfrastructureValue(INFRAS_VALUE_TYPE.VM_COUNT).intValue());
    }

    /**
     * A missing summary row gives null; within a present row, any absent protection value becomes
     * 0.
     */
    private MonitoringProtectionReportSummaryDto getReportProtectionSummary(MonitoringReport report) {
        MonitoringReportSummary summary = gr.getSingleByAttribute(MonitoringReportSummary.class,
                null,
                new Object[] {"reportId", report.getId()});

        if (summary == null) {
            return null;
        }

        // Each value is read twice, once for the null check and once for the conversion, and is
        // truncated to an int.
        MonitoringProtectionReportSummaryDto dto = new MonitoringProtectionReportSummaryDto()
                .setCountUsedLicenses(summary.getProtectionValue(PROTECTION_VALUE_TYPE.USED_LICENSES) != null ?
                                summary.getProtectionValue(PROTECTION_VALUE_TYPE.USED_LICENSES).intValue() : 0)
                .setCountAvailableLicenses(summary.getProtectionValue(PROTECTION_VALUE_TYPE.AVAILABLE_LICENSES) != null ?
                        summary.getProtectionValue(PROTECTION_VALUE_TYPE.AVAILABLE_LICENSES).intValue() : 0)
                .setCountProtectedVms(summary.getProtectionValue(PROTECTION_VALUE_TYPE.PROTECTED_VMS) != null ?
                        summary.getProtectionValue(PROTECTION_VALUE_TYPE.PROTECTED_VMS).intValue() : 0)
                .setCountUnprotectedVms(summary.getProtectionValue(PROTECTION_VALUE_TYPE.UNPROTECTED_VMS) != null ?
                        summary.getProtectionValue(PROTECTION_VALUE_TYPE.UNPROTECTED_VMS).intValue() : 0);

        if (summary.getProtectionValue(PROTECTION_VALUE_TYPE.IS_WORKLOAD_LICENSE) != null &&
                summary.getProtectionValue(PROTECTION_VALUE_TYPE.IS_WORKLOAD_LICENSE).doubleValue() == 1.0) {
            dto.setWorkloadLicense(false);
        } else {
            dto.setWorkloadLicense(true);
        }

        return dto;
    }

    /**
     * Host performance is averaged over the report's monitored containers for the report's stored
     * date range.
     */
    private MonitoringHostPerformanceSummaryDto getReportHostSummary(MonitoringReport report) {
        List<String> vids = new ArrayList<>();

        List<MonitoringReportContainer> containers = gr.getMultipleByAttribute(MonitoringReportContainer.class,
                null,
                new Object[] {"reportId", report.getId(), "isMonitored", true});

        vids = containers.stream().map(item -> item.getSourceVid())
                .collect(Collectors.toList());

        DateTime fromDate = report.getFromDate();
        DateTime toDate = report.getToDate();
        // The data point type is picked from the length of that range, and the lookup below may
        // fall back to finer types.
        DATA_POINT_TYPE dataPointType = getDataPointType(fromDate, toDate);

        // A null result means no data was found at any data point type; it is passed on to the DTO
        // as null.
        Double cpuUsageMhzAvg = getMonitoringReportSummary(vids, fromDate, toDate, dataPointType, COUNTER_TYPE.CPU_USAGEMHZ_AVERAGE);

        if (cpuUsageMhzAvg != null) {
            // Rounds to two decimals: 37.456 becomes 3745.6, which rounds to 3746, and 3746 /
            // 100.0 gives 37.46.
            cpuUsageMhzAvg = Math.round(cpuUsageMhzAvg*100.0)/100.0;
        }

        Double memUsageAvg = getMonitoringReportSummary(vids, fromDate, toDate, dataPointType, COUNTER_TYPE.MEMORY_USAGE_AVERAGE);

        if (memUsageAvg != null) {
            memUsageAvg = Math.round(memUsageAvg*100.0)/100.0;
        }

        return new MonitoringHostPerformanceSummaryDto()
                .setCpuUsage(cpuUsageMhzAvg)
                .setMemoryUsage(memUsageAvg);
    }

    /**
     * VM performance is averaged over all of the report's objects, templates included, for the
     * report's stored range.
     */
    private MonitoringVmPerformanceSummaryDto getReportVmSummary(MonitoringReport report) {
        List<String> vids = new ArrayList<>();

        List<MonitoringReportObject> objects = gr.getMultipleByAttribute(MonitoringReportObject.class,
                null,
                new Object[] {"reportId", report.getId()});

        vids = objects.stream().map(item -> item.getSourceVid())
                .collect(Collectors.toList());

        DateTime fromDate = report.getFromDate();
        DateTime toDate = report.getToDate();
        // The data point type is chosen from the range length exactly as for host summaries.
        DATA_POINT_TYPE dataPointType = getDataPointType(fromDate, toDate);

        // CPU uses the same counter as the host summary; each average is rounded to two decimals
        // only when it is not null.
        Double cpuUsageAvg = getMonitoringReportSummary(vids, fromDate, toDate, dataPointType, COUNTER_TYPE.CPU_USAGEMHZ_AVERAGE);

        if (cpuUsageAvg != null) {
            cpuUsageAvg = Math.round(cpuUsageAvg*100.0)/100.0;
        }

        Double memUsageAvg = getMonitoringReportSummary(vids, fromDate, toDate, dataPointType, COUNTER_TYPE.MEMORY_USAGE_AVERAGE);

        if (memUsageAvg != null) {
            memUsageAvg = Math.round(memUsageAvg*100.0)/100.0;
        }

        // The disk average exists only in the VM summary and is rounded like CPU and memory.
        Double diskUsageAvg = getMonitoringReportSummary(vids, fromDate, toDate, dataPointType, COUNTER_TYPE.DISK_USAGE_AVERAGE);

        if (diskUsageAvg != null) {
            diskUsageAvg = Math.round(diskUsageAvg*100.0)/100.0;
        }

        return new MonitoringVmPerformanceSummaryDto()
                .setCpuUsage(cpuUsageAvg)
                .setMemoryUsage(memUsageAvg)
                .setDiskUsage(diskUsageAvg);
    }

    /**
     * A missing summary row gives null; within a present row, absent datastore values become 0, or
     * 0L for the capacity.
     */
    private MonitoringDatastoreCapacitySummaryDto getReportDatastoreSummary(MonitoringReport report) {
        MonitoringReportSummary summary = gr.getSingleByAttribute(MonitoringReportSummary.class,
                null,
                new Object[] {"reportId", report.getId()});

        if (summary == null) {
            return null;
        }

        // Capacity is kept as a long, while the datastore and VM counts are truncated to ints.
        return new MonitoringDatastoreCapacitySummaryDto()
                .setCountDatastores(summary.getDsCapacityValue(DS_VALUE_TYPE.DS_COUNT) != null ?
                        summary.getDsCapacityValue(DS_VALUE_TYPE.DS_COUNT).intValue() : 0)
                .setCapacity(summary.getDsCapacityValue(DS_VALUE_TYPE.DS_CAPACITY) != null ?
                        summary.getDsCapacityValue(DS_VALUE_TYPE.DS_CAPACITY).longValue() : 0L)
                .setCountVms(summary.getDsCapacityValue(DS_VALUE_TYPE.DS_VM_COUNT) != null ?
                        summary.getDsCapacityValue(DS_VALUE_TYPE.DS_VM_COUNT).intValue() : 0);
    }

    /**
     * Maps the length of a range to a data point granularity; it never returns ONE_HOUR.
     */
    private DATA_POINT_TYPE getDataPointType(DateTime fromDate, DateTime toDate) {
        // Only whole days count, so 1st 10:00 to 8th 09:00 is 6 days; a range that ends before it
        // starts gives a negative count.
        int betweenDays = Days.daysBetween(fromDate, toDate).getDays();
        DATA_POINT_TYPE dataPointType;
        // 2 to 7 days give ONE_WEEK, 8 to 30 give ONE_MONTH and 31 or more give ONE_YEAR.
        if (betweenDays > 1 && betweenDays <= 7) {
            dataPointType = DATA_POINT_TYPE.ONE_WEEK;
        } else if (betweenDays > 7 && betweenDays <= 30) {
            dataPointType = DATA_POINT_TYPE.ONE_MONTH;
        } else if (betweenDays > 30) {
            dataPointType = DATA_POINT_TYPE.ONE_YEAR;
        } else {
            // 0 or 1 day, and any negative count, fall to ONE_DAY.
            dataPointType = DATA_POINT_TYPE.ONE_DAY;
        }

        return dataPointType;
    }

    /**
     * Returns display names of the report's sources; infrastructure, protection and datastore
     * reports get an empty list.
     */
    private List<String> getReportSourceNames(MonitoringReport report) {
        List<String> rNames = new ArrayList<>();
        List<String> sVids = new ArrayList<>();
        List<Long> sIds = new ArrayList<>();
        Long reportId = report.getId();

        // Unknown types fail with FeatureNotSupportedException, which is stricter than the title
        // lookup in getReportSetting.
        switch (report.getType()) {
            case INFRASTRUCTURE:
            case PROTECTION:
            case DATASTORE:
                break;
            case HOST:
                // Host reports name their container sources; the vids are reduced to numeric ids
                // before the host name query.
                sVids.addAll(monitoringReportDao.getMonitoringReportContainerVids(reportId));
                sIds = sVids.stream()
                        .map(i -> InventoryTypeService.getIdFromVid(i))
                        .collect(Collectors.toList());

                rNames = vmwareMonitoringDao.getHostNames(sIds);
                break;
            case VM:
                // VM reports name their object sources, converted to ids the same way before the
                // VM name query.
                sVids.addAll(monitoringReportDao.getMonitoringReportObjectVids(reportId));
                sIds = sVids.stream()
                        .map(i -> InventoryTypeService.getIdFromVid(i))
                        .collect(Collectors.toList());

                rNames = vmwareMonitoringDao.getVmNames(sIds);
                break;
            default:
                throw new FeatureNotSupportedException("Feature not supported");
        }

        return rNames;
    }

    // Falls through to finer data point types until a summary value is found.
    private Double getMonitoringReportSummary(List<String> vids,
                                              DateTime fromDate,
                                              DateTime toDate,
                                              DATA_POINT_TYPE dataPointType,
                                              COUNTER_TYPE counterType) {

        // Result stays null only if every data point type that was tried returned null.
        Double result = null;
        // Starting from ONE_WEEK, for example, the week, day and hour series are tried in that
        // order, and the first non-null value wins.
        switch (dataPointType) {
            case ONE_YEAR:
                result = monitoringCollectedDataDao.getMonitoringReportSummary(vids, fromDate, toDate, DATA_POINT_TYPE.ONE_YEAR, counterType);

                if (result != null)
                    break;
            case ONE_MONTH:
                result = monitoringCollectedDataDao.getMonitoringReportSummary(vids, fromDate, toDate, DATA_POINT_TYPE.ONE_MONTH, counterType);

                if (result != null)
                    break;
            case ONE_WEEK:
                result = monitoringCollectedDataDao.getMonitoringReportSummary(vids, fromDate, toDate, DATA_POINT_TYPE.ONE_WEEK, counterType);

                if (result != null)
                    break;
            case ONE_DAY:
                result = monitoringCollectedDataDao.getMonitoringReportSummary(vids, fromDate, toDate, DATA_POINT_TYPE.ONE_DAY, counterType);

                if (result != null)
                    break;
            // Because getDataPointType never returns ONE_HOUR, this case is reached only by
            // falling through from a coarser type that found nothing.
            case ONE_HOUR:
                result = monitoringCollectedDataDao.getMonitoringReportSummary(vids, fromDate, toDate, DATA_POINT_TYPE.ONE_HOUR, counterType);
                break;
            // Only reachable for a data point type outside the five listed ones.
            default:
                throw new FeatureNotSupportedException("Feature not supported datapoint type:" + dataPointType);
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getLicensedItemVids() throws MonitoringReportServiceIntegrationException {
        try {
            // Both queries run inside one read closure, and their vids are combined into a single
            // list without removing duplicates.
            return (List<String>) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // Only monitored containers whose source type is an ESX host are counted,
                    // across all reports.
                    List<MonitoringReportContainer> reportContainers = gr.getMultipleByAttribute(MonitoringReportContainer.class, null,
                            new Object[]{"sourceType", VmwareConstants.TYPE.VMWARE_ESX, "isMonitored", true});

                    List<String> vids = new ArrayList<>();
                    for (MonitoringReportContainer reportContainer : reportContainers) {
                        vids.add(reportContainer.getSourceVid());
                    }

                    // All non-template objects are added, from every report.
                    List<MonitoringReportObject> reportObjects = gr.getMultipleByAttribute(MonitoringReportObject.class, null,
                            new Object[]{"isTemplate", false});

                    for (MonitoringReportObject reportObject : reportObjects) {
                        vids.add(reportObject.getSourceVid());
                    }

                    // The unchecked cast only satisfies the closure's generic signature; the list
                    // is cast back to a string list outside.
                    return (T)vids;
                }
            });
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }
}
