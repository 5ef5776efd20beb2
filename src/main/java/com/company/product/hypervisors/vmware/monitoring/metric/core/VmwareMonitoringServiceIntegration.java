package com.company.product.hypervisors.vmware.monitoring.metric.core;

import com.company.product.api.services.job.management.dto.PolicyRuleGroupDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringContainerDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringSummaryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.monitoring.metric.core.dao.MonitoringCollectedDataDao;
import com.company.product.hypervisors.vmware.monitoring.metric.core.dao.VmwareMonitoringDao;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData.DATA_POINT_TYPE;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringContainer;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringExcludedVid;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringMetricSummary;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringObject;
import com.company.product.hypervisors.vmware.monitoring.metric.core.operation.VmwareMonitoringDataCollectOperation;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.PolicyService;
import com.company.product.services.job.management.core.call.CollectObjectByPolicyRequest;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;
import com.company.product.services.monitoring.metric.core.call.CollectChartDataRequest;
import com.company.product.services.monitoring.metric.core.call.CollectDonutChartDataRequest;
import com.company.product.services.monitoring.metric.core.call.CollectHorizontalBarChartDataRequest;
import com.company.product.services.monitoring.metric.core.call.CollectValidDatesRequest;
import com.company.product.services.monitoring.metric.core.call.FirstTimeDataRequest;
import com.company.product.services.monitoring.metric.core.call.GetMonitoringResponse;
import com.company.product.services.monitoring.metric.core.call.HorizontalBarChartResponse;
import com.company.product.services.monitoring.metric.core.call.MonitoringDonutChartResponse;
import com.company.product.services.monitoring.metric.core.call.MonitoringLineChartResponse;
import com.company.product.services.monitoring.metric.core.call.RadialBarChartResponse;
import com.company.product.services.monitoring.metric.core.call.SaveMonitoringRequest;
import com.company.product.services.monitoring.metric.core.integration.MonitoringServiceIntegration;
import com.company.product.services.monitoring.metric.core.integration.MonitoringServiceIntegrationException;
import com.company.product.services.monitoring.metric.core.model.MonitoringCollectedDataDto;
import com.company.product.services.monitoring.metric.core.operation.MonitoringOperationManageService;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The VMware metric monitoring: which hosts, VMs and datastores are monitored, the periodic
 * collection of their counters and the charts drawn from the collected points. Every method of
 * the integration wraps any failure in MonitoringServiceIntegrationException.
 */
@Service("vmwareMonitoringServiceIntegration")
public class VmwareMonitoringServiceIntegration implements MonitoringServiceIntegration {

    /**
     * The setting that holds by how many items monitoring exceeds the license, empty when it does
     * not.
     */
    public static final String EXCEED_ITEM_SETTING = SettingsConstants.SYSTEM_MONITORING_EXCEED_ITEM_COUNT;

    /**
     * How long the points of each data point type are kept, in days, in the order of the type.
     */
    private static final int[] RETENTION_DAYS = {1, 7, 366, 366, 5 * 366};

    /**
     * The aggregation of the month and year charts, both drawn from ONE_WEEK points.
     */
    private static final int AGGREGATE_NUMBER_MONTH = 4;
    private static final int AGGREGATE_NUMBER_YEAR = 48;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private VmwareMonitoringDao vmwareMonitoringDao;

    @Autowired
    private MonitoringCollectedDataDao monitoringCollectedDataDao;

    @Autowired
    private MonitoringOperationManageService monitoringOperationManageService;

    @Autowired
    private VmwareMonitoringDataCollectOperation vmwareMonitoringDataCollectOperation;

    @Autowired
    private PolicyService policyService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Override
    public void startMonitoring() throws MonitoringServiceIntegrationException {
        try {
            monitoringOperationManageService.start(vmwareMonitoringDataCollectOperation);
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * Aggregates what is due, then deletes the points older than their type keeps them.
     */
    @Override
    public void cleanupData() throws MonitoringServiceIntegrationException {
        try {
            DateTime now = DatetimeUtils.getCurrentDatetime();
            for (DATA_POINT_TYPE type : DATA_POINT_TYPE.values()) {
                monitoringCollectedDataDao.aggregate(type, now);
            }
            for (DATA_POINT_TYPE type : DATA_POINT_TYPE.values()) {
                monitoringCollectedDataDao.deleteOlderThan(type, now.minusDays(RETENTION_DAYS[type.ordinal()]));
            }
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    @Transactional(rollbackFor = Throwable.class)
    public void deleteAllMonitoredItems() throws MonitoringServiceIntegrationException {
        try {
            gr.remove(gr.getAll(MonitoringObject.class));
            gr.remove(gr.getAll(MonitoringContainer.class));
            gr.remove(gr.getAll(MonitoringExcludedVid.class));
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    public void processExceedMonitoringItem(String tenantUuid, Integer totalExceed) throws MonitoringServiceIntegrationException {
        try {
            settingsService.setValueSilent(EXCEED_ITEM_SETTING, totalExceed == null ? "" : totalExceed.toString());
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * Replaces what is monitored: the given hosts (containers, by host id) are monitored, the given
     * VMs and datastores are monitored objects, and a given policy rule group selects further VMs.
     */
    @Override
    @Transactional(rollbackFor = Throwable.class)
    public void saveMonitoring(SaveMonitoringRequest request) throws MonitoringServiceIntegrationException {
        try {
            List<MonitoringObject> oldObjects = gr.getAll(MonitoringObject.class);
            PolicyRuleGroup oldGroup = getMonitoringPolicyRuleGroup();
            gr.remove(oldObjects);
            gr.remove(gr.getAll(MonitoringContainer.class));
            gr.remove(gr.getAll(MonitoringExcludedVid.class));

            int position = 0;
            for (MonitoringContainerDto dto : nullToEmpty(request.getContainers())) {
                EsxHost host = gr.get(EsxHost.class, dto.getId());
                if (host == null) {
                    continue;
                }
                gr.save(new MonitoringContainer()
                        .setSourceId(host.getId())
                        .setSourceVid(InventoryTypeService.toVid(host))
                        .setSourceType(VmwareConstants.TYPE.VMWARE_ESX.getValue())
                        .setPosition(position++)
                        .setDiscoveryItemId(host.getDiscoveryItem() != null ? host.getDiscoveryItem().getId() : null)
                        .setMonitored(true)
                        .setExcludeChildren(false));
            }

            position = 0;
            for (String vid : nullToEmpty(request.getObjects())) {
                MonitoringObject object = toMonitoringObject(vid, position++);
                if (object != null) {
                    gr.save(object);
                }
            }

            for (String vid : nullToEmpty(request.getExcludedVid())) {
                gr.save(new MonitoringExcludedVid().setExcludedVid(vid));
            }

            PolicyRuleGroupDto groupDto = request.getPolicyRuleGroup();
            if (groupDto != null) {
                PolicyRuleGroup group = oldGroup != null
                        ? DtoHelperService.updatePolicyRuleGroup(oldGroup, groupDto)
                        : DtoHelperService.createPolicyRuleGroup(groupDto);
                gr.save(group.setMonitoring(true).setHvType(CommonConstants.HvType.VMWARE));
                String[] vids = policyService.collectObjectByPolicy(new CollectObjectByPolicyRequest()
                        .setPolicyRuleGroup(group)
                        .setHvType(CommonConstants.HvType.VMWARE)
                        .setMonitoring(true));
                for (String vid : nullToEmpty(vids)) {
                    MonitoringObject object = toMonitoringObject(vid, 0);
                    if (object != null) {
                        gr.save(object.setPolicyRuleGroup(group).setMonitored(false));
                    }
                }
            } else if (oldGroup != null) {
                gr.remove(oldGroup);
            }
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public GetMonitoringResponse getMonitoring() throws MonitoringServiceIntegrationException {
        try {
            List<Long> hostIds = getMonitoredExsHostIds();
            List<MonitoringObject> objects = gr.getAll(MonitoringObject.class);
            PolicyRuleGroup group = getMonitoringPolicyRuleGroup();
            return new GetMonitoringResponse()
                    .setContainers(vmwareMonitoringDao.getMonitoringHostInfos(hostIds).toArray(new MonitoringContainerDto[0]))
                    .setObjects(objects.stream().filter(item -> item.getPolicyRuleGroup() == null)
                            .map(MonitoringObject::getSourceVid).toArray(String[]::new))
                    .setPolicyRuleGroup(group != null ? DtoHelperService.createPolicyRuleGroupDto(gr.reattach(group)) : null)
                    .setExcludedVid(gr.getAll(MonitoringExcludedVid.class).stream()
                            .map(MonitoringExcludedVid::getExcludedVid).toArray(String[]::new))
                    .setHvType(CommonConstants.HvType.VMWARE);
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * The latest collected value of the item's counter.
     */
    @Override
    public RadialBarChartResponse getRadialBarChartData(CollectChartDataRequest request) throws MonitoringServiceIntegrationException {
        try {
            MonitoringCollectedDataDto last = monitoringCollectedDataDao.getLastCollectedData(request.getVid(),
                    DATA_POINT_TYPE.ONE_HOUR, request.getCounterType(), DatetimeUtils.getCurrentDatetime());
            RadialBarChartResponse response = new RadialBarChartResponse();
            if (last == null || last.getValue() == null) {
                return response.setAvailable(false);
            }
            double value = Math.round(last.getValue() * 100.0) / 100.0;
            return response.setValue(value)
                    .setDescription(String.valueOf(value))
                    .setDescription1(last.getCollectedDate().toString())
                    .setAvailable(true);
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * The points of the item's counter for the filter's period: the last hour, day, week, month
     * or year up to now, or the request's own dates for CUSTOM.
     */
    @Override
    public MonitoringLineChartResponse getLineChartData(CollectChartDataRequest request) throws MonitoringServiceIntegrationException {
        try {
            DateTime toDate = request.getToDate() != null ? request.getToDate() : DatetimeUtils.getCurrentDatetime();
            DateTime fromDate = request.getFromDate();
            DATA_POINT_TYPE dataPointType;
            int aggregateNumber = 1;
            VmwareMntConstants.MONITORING_DATE_FILTER filter = request.getFilter() != null
                    ? request.getFilter() : VmwareMntConstants.MONITORING_DATE_FILTER.HOUR;
            switch (filter) {
                case HOUR:
                    fromDate = fromDate != null ? fromDate : toDate.minusHours(1);
                    dataPointType = DATA_POINT_TYPE.ONE_HOUR;
                    break;
                case DAY:
                    fromDate = fromDate != null ? fromDate : toDate.minusDays(1);
                    dataPointType = DATA_POINT_TYPE.ONE_DAY;
                    break;
                case WEEK:
                    fromDate = fromDate != null ? fromDate : toDate.minusWeeks(1);
                    dataPointType = DATA_POINT_TYPE.ONE_WEEK;
                    break;
                case MONTH:
                    fromDate = fromDate != null ? fromDate : toDate.minusMonths(1);
                    dataPointType = DATA_POINT_TYPE.ONE_WEEK;
                    aggregateNumber = AGGREGATE_NUMBER_MONTH;
                    break;
                case YEAR:
                    fromDate = fromDate != null ? fromDate : toDate.minusYears(1);
                    dataPointType = DATA_POINT_TYPE.ONE_WEEK;
                    aggregateNumber = AGGREGATE_NUMBER_YEAR;
                    break;
                default:
                    fromDate = fromDate != null ? fromDate : toDate.minusDays(1);
                    int days = Days.daysBetween(fromDate, toDate.plusDays(1)).getDays();
                    if (days > 30) {
                        dataPointType = DATA_POINT_TYPE.ONE_WEEK;
                        aggregateNumber = AGGREGATE_NUMBER_YEAR;
                    } else if (days > 7) {
                        dataPointType = DATA_POINT_TYPE.ONE_WEEK;
                        aggregateNumber = AGGREGATE_NUMBER_MONTH;
                    } else if (days > 1) {
                        dataPointType = DATA_POINT_TYPE.ONE_WEEK;
                    } else {
                        dataPointType = DATA_POINT_TYPE.ONE_DAY;
                    }
                    break;
            }
            return monitoringCollectedDataDao.getMonitoringReportCollectedDatas(Collections.singletonList(request.getVid()),
                    fromDate, toDate, dataPointType, request.getCounterType(), aggregateNumber);
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    public List<DateTime> collectValidDates(CollectValidDatesRequest request) throws MonitoringServiceIntegrationException {
        try {
            return monitoringCollectedDataDao.getValidDates(Collections.singletonList(request.getVid()),
                    request.getFromDate(), request.getToDate(), request.getCounterType().ordinal());
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public boolean isExistedMonitoredItem() throws MonitoringServiceIntegrationException {
        try {
            return gr.getInstanceCount(MonitoringContainer.class) > 0 || gr.getInstanceCount(MonitoringObject.class) > 0;
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public List<String> getMonitoredContainerVids() throws MonitoringServiceIntegrationException {
        try {
            return gr.getAll(MonitoringContainer.class).stream().map(MonitoringContainer::getSourceVid)
                    .collect(Collectors.toList());
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    public DateTime getFirstDateTimeCollectedData(FirstTimeDataRequest request) throws MonitoringServiceIntegrationException {
        try {
            return monitoringCollectedDataDao.getFirstCollectedDate(request.getVid(), request.getCounterType());
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * The sums over the discovery items of the summary kind whose ordinal is the item type.
     */
    @Override
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public MonitoringDonutChartResponse getInfraDonutChartData(CollectDonutChartDataRequest request) throws MonitoringServiceIntegrationException {
        try {
            long[] sums = sumSummaries(request.getItemType());
            return new MonitoringDonutChartResponse().setValue(sums[0]).setValue1(sums[1]).setValue2(sums[2]);
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public HorizontalBarChartResponse getInfraHorizontalBarChartData(CollectHorizontalBarChartDataRequest request) throws MonitoringServiceIntegrationException {
        try {
            long[] sums = sumSummaries(request.getItemType());
            return new HorizontalBarChartResponse().setValue(sums[0]).setValue1(sums[1]);
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    public MonitoringSummaryDto getMonitoringSummary() throws MonitoringServiceIntegrationException {
        try {
            return new MonitoringSummaryDto();
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * The monitored hosts and the monitored VMs and datastores.
     */
    @Override
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public int getMonitoringItemCount() throws MonitoringServiceIntegrationException {
        try {
            return gr.getInstanceCount(MonitoringContainer.class, null, "isMonitored", true)
                    + gr.getInstanceCount(MonitoringObject.class, null, "isTemplate", false);
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    @Override
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public boolean isMonitoringItem(String vid) throws MonitoringServiceIntegrationException {
        try {
            return gr.exists(MonitoringObject.class, "sourceVid", vid) || gr.exists(MonitoringContainer.class, "sourceVid", vid);
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * The ids of the monitored ESX hosts.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public List<Long> getMonitoredExsHostIds() throws MonitoringServiceIntegrationException {
        try {
            return gr.getMultipleByAttribute(MonitoringContainer.class, null,
                    "sourceType", VmwareConstants.TYPE.VMWARE_ESX.getValue(), "isMonitored", true)
                    .stream().map(MonitoringContainer::getSourceId).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * The monitored objects of the source type (a VmwareConstants.TYPE value), all when null.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public List<MonitoringObject> getMonitoredObjects(@N String sourceType) throws MonitoringServiceIntegrationException {
        try {
            return sourceType == null ? gr.getAll(MonitoringObject.class)
                    : gr.getMultipleByAttribute(MonitoringObject.class, null, "sourceType", sourceType);
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * The vids of the monitored VMs, templates left out.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public List<String> getMonitoredObjectVids() throws MonitoringServiceIntegrationException {
        try {
            return gr.getMultipleByAttribute(MonitoringObject.class, null,
                    "sourceType", VmwareConstants.TYPE.VM.getValue(), "isTemplate", false)
                    .stream().map(MonitoringObject::getSourceVid).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * The items monitoring takes license units for: the monitored ESX hosts and the VMs. The list
     * may be added to.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public List<String> getLicensedItemVids() throws MonitoringServiceIntegrationException {
        try {
            List<String> vids = gr.getMultipleByAttribute(MonitoringContainer.class, null,
                    "sourceType", VmwareConstants.TYPE.VMWARE_ESX.getValue(), "isMonitored", true)
                    .stream().map(MonitoringContainer::getSourceVid).collect(Collectors.toCollection(ArrayList::new));
            vids.addAll(getMonitoredObjectVids());
            return vids;
        } catch (Throwable t) {
            throw new MonitoringServiceIntegrationException(t);
        }
    }

    /**
     * The policy rule group of the VMware monitoring, marked as such when it is saved; null when there is none.
     */
    private PolicyRuleGroup getMonitoringPolicyRuleGroup() {
        return gr.getSingleByAttribute(PolicyRuleGroup.class, null,
                new Object[]{"isMonitoring", true, "hvType", CommonConstants.HvType.VMWARE});
    }

    private MonitoringObject toMonitoringObject(String vid, int position) {
        Object item = InventoryUtils.get(gr, vid);
        String type;
        Long discoveryItemId = null;
        boolean template = false;
        if (item instanceof com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine) {
            com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine vm =
                    (com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine) item;
            type = VmwareConstants.TYPE.VM.getValue();
            discoveryItemId = vm.getDiscoveryItem() != null ? vm.getDiscoveryItem().getId() : null;
            template = vm.isVmTemplate();
        } else if (item instanceof com.company.product.hypervisors.vmware.discovery.core.model.Datastore) {
            com.company.product.hypervisors.vmware.discovery.core.model.Datastore ds =
                    (com.company.product.hypervisors.vmware.discovery.core.model.Datastore) item;
            type = VmwareConstants.TYPE.VMWARE_DATASTORE.getValue();
            VmwareDiscoveryItem di = ds.getDiscoveryItem();
            discoveryItemId = di != null ? di.getId() : null;
        } else {
            return null;
        }
        return new MonitoringObject()
                .setSourceId(InventoryTypeService.getIdFromVid(vid))
                .setSourceVid(vid)
                .setSourceType(type)
                .setPosition(position)
                .setDiscoveryItemId(discoveryItemId)
                .setMonitored(true)
                .setTemplate(template);
    }

    private long[] sumSummaries(Integer itemType) {
        long[] sums = new long[3];
        if (itemType == null || itemType < 0 || itemType >= MonitoringMetricSummary.REPORT_TYPE.values().length) {
            return sums;
        }
        List<MonitoringMetricSummary> summaries = gr.getMultipleByAttribute(MonitoringMetricSummary.class, null,
                "type", MonitoringMetricSummary.REPORT_TYPE.values()[itemType]);
        for (MonitoringMetricSummary summary : summaries) {
            sums[0] += summary.getValue() != null ? summary.getValue() : 0;
            sums[1] += summary.getValue1() != null ? summary.getValue1() : 0;
            sums[2] += summary.getValue2() != null ? summary.getValue2() : 0;
        }
        return sums;
    }

    private static <T> List<T> nullToEmpty(T[] array) {
        return array == null ? Collections.emptyList() : Arrays.asList(array);
    }
}
