/*
 * Runs as a task. Unless monitoring is switched off in settings, it loads the enabled alert
 * templates, collects the latest values of the counters named by each template's active rules, and
 * passes those values to the rule processing. Collection is grouped by discovery item, because
 * each item needs its own vSphere session, possibly through a proxy transporter. VM templates go
 * to the VM collector, and host templates go to collectHosts here. Every template in one pass
 * shares the same start date as its collected date. A failure in one template or one discovery
 * item is reported through the alerter and does not stop the others.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.operation;

import com.company.product.hypervisors.shared.vmware.util.CloseableServiceInstance;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.monitoring.alert.core.call.VmwareAlertTemplateDataCollectionRequest;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertContainer;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertObject;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertRule;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplate;
import com.company.product.hypervisors.vmware.monitoring.alert.core.operation.collect.VmwareAlertTemplateVmDataCollectionOperation;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants.METRIC;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants.METRIC_TYPE;
import com.company.product.hypervisors.vmware.monitoring.util.common.VmwareMonitoringUtils;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.monitoring.alert.core.operation.collect.dto.AlertTemplateCollectedDataDto;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfEntityMetricCSV;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricSeriesCSV;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedObject;
import com.vmware.vim25.mo.PerformanceManager;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.util.PropertyCollectorUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The periodic check of the alert templates: for each enabled template it collects the counters
 * of its rules for the hosts or VMs it checks, one vSphere session per discovery item, and hands
 * the values to the rule check.
 */
@Component
public class VmwareAlertTemplateDataCollectOperation implements TaskClosure {

    /**
     * Host counters whose value is given per datastore, as comma-separated values.
     */
    private static final Set<METRIC> PER_DATASTORE_METRICS = EnumSet.of(
            METRIC.HOST_DATASTORE_MAXIMUM_READ_LATENCY,
            METRIC.HOST_DATASTORE_MAXIMUM_WRITE_LATENCY,
            METRIC.HOST_DATASTORE_READ_RATE,
            METRIC.HOST_DATASTORE_WRITE_RATE);

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private VmwareAlertTemplateVmDataCollectionOperation vmwareAlertTemplateVmDataCollectionOperation;

    @Autowired
    private VmwareAlertTemplateProcessRuleOperation vmwareAlertTemplateProcessRuleOperation;

    @Override
    public void execute(BeanFactory factory) throws Exception {
        // The setting defaults to false when absent, so collection runs unless the setting is
        // true.
        if (settingsService.getBooleanValue("system.monitoring.service.disable", false)) {
            return;
        }
        // Taken once per pass, so all collected data carries the same date even when collection
        // takes a while.
        final DateTime startDate = DatetimeUtils.getCurrentDatetime();
        // Templates are loaded in their own read transaction. The work on each template is done
        // outside it.
        List<AlertTemplate> templates = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                return (T) gr.getMultipleByAttribute(AlertTemplate.class, null, "enabled", true);
            }
        });
        // Errors are reported per template, so one failing template does not stop the rest. Rule
        // processing is skipped when nothing was collected.
        for (AlertTemplate template : templates) {
            try {
                List<AlertTemplateCollectedDataDto> dtos = collect(template, startDate);
                if (!dtos.isEmpty()) {
                    vmwareAlertTemplateProcessRuleOperation.process(dtos);
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Works in two phases. First, one read transaction gathers the counters and the target items
     * grouped by discovery item. Then one session is opened per discovery item. It returns an
     * empty list for types other than HOST and VM, when no active rule names a counter, or when no
     * target resolves.
     */
    private List<AlertTemplateCollectedDataDto> collect(AlertTemplate template, DateTime startDate) throws Exception {
        final Long alertId = template.getId();
        final VmwareAlertTemplateDataCollectionRequest.ALERT_TYPE type;
        switch (template.getType()) {
            case HOST:
                type = VmwareAlertTemplateDataCollectionRequest.ALERT_TYPE.HOST;
                break;
            case VM:
                type = VmwareAlertTemplateDataCollectionRequest.ALERT_TYPE.VM;
                break;
            default:
                // datastore templates have no rule check
                return new ArrayList<>();
        }

        // the counters of the active rules, and the items to check by discovery item
        final List<METRIC> metrics = new ArrayList<>();
        // Maps discovery item id to (morId to vid), in the order the rows come back. For example,
        // two hosts on discovery item 7 give {7: {hostA-mor: hostA-vid, hostB-mor: hostB-vid}}. A
        // morId seen twice keeps the vid of the last row.
        final Map<Long, Map<String, String>> morIdVidByDi = new LinkedHashMap<>();
        gr.read(() -> {
            // Rules are matched on the alert relation and the active flag. metrics stays
            // de-duplicated in first-seen order, so rules on counters A, A, B give [A, B].
            for (AlertRule rule : gr.getMultipleByAttribute(AlertRule.class, null, "alert", template, "active", true)) {
                if (rule.getCounterType() != null && !metrics.contains(rule.getCounterType())) {
                    metrics.add(rule.getCounterType());
                }
            }
            if (type == VmwareAlertTemplateDataCollectionRequest.ALERT_TYPE.HOST) {
                // Only monitored containers of ESX type are checked as hosts. Hosts missing from
                // the inventory, or without a discovery item, are skipped without notice.
                for (AlertContainer container : gr.getMultipleByAttribute(AlertContainer.class, null, "alertId", alertId,
                        "isMonitored", true, "sourceType", VmwareConstants.TYPE.VMWARE_ESX)) {
                    EsxHost host = gr.get(EsxHost.class, container.getSourceId());
                    if (host != null && host.getDiscoveryItem() != null) {
                        morIdVidByDi.computeIfAbsent(host.getDiscoveryItem().getId(), key -> new LinkedHashMap<>())
                                .put(host.getMorId(), container.getSourceVid());
                    }
                }
            } else {
                // VM objects flagged as templates are left out. As with hosts, VMs that are
                // missing or have no discovery item are skipped.
                for (AlertObject object : gr.getMultipleByAttribute(AlertObject.class, null, "alertId", alertId,
                        "sourceType", VmwareConstants.TYPE.VM, "isTemplate", false)) {
                    VirtualMachine vm = gr.get(VirtualMachine.class, object.getSourceId());
                    if (vm != null && vm.getDiscoveryItem() != null) {
                        morIdVidByDi.computeIfAbsent(vm.getDiscoveryItem().getId(), key -> new LinkedHashMap<>())
                                .put(vm.getMorId(), object.getSourceVid());
                    }
                }
            }
        });

        List<AlertTemplateCollectedDataDto> dtos = new ArrayList<>();
        // Checked after the read, so a template without active counters opens no sessions.
        if (metrics.isEmpty()) {
            return dtos;
        }
        for (Map.Entry<Long, Map<String, String>> entry : morIdVidByDi.entrySet()) {
            // Each discovery item is handled on its own: a failed login or query is reported, and
            // the loop moves on to the next item.
            try {
                VmwareDiscoveryItem di = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        return (T) gr.get(VmwareDiscoveryItem.class, entry.getKey());
                    }
                });
                // Resolved in its own read transaction, then passed with the discovery item to
                // createServiceInstance.
                TransporterHost proxyTransporter = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        return (T) VmwareUtils.getProxyTransporter(gr, di);
                    }
                });
                // try-with-resources closes the session after this discovery item is collected,
                // including when collection fails.
                try (CloseableServiceInstance si = VmwareUtils.createServiceInstance(di, proxyTransporter)) {
                    VmwareAlertTemplateDataCollectionRequest request = new VmwareAlertTemplateDataCollectionRequest(alertId, type, metrics)
                            .setSi(si)
                            .setStartDate(startDate);
                    // morIdList keeps the insertion order of morIdVidByDi. collectHosts relies on
                    // that order to pair property results with hosts.
                    request.getMorIdList().addAll(entry.getValue().keySet());
                    request.getMapMorIdVid().putAll(entry.getValue());
                    // Any type reaching here other than VM is HOST.
                    dtos.addAll(type == VmwareAlertTemplateDataCollectionRequest.ALERT_TYPE.VM
                            ? vmwareAlertTemplateVmDataCollectionOperation.collect(request)
                            : collectHosts(request));
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
        return dtos;
    }

    /**
     * The latest sample of each performance counter and the value of each property of the hosts.
     * A per-datastore counter gives the values of all datastores, separated by commas.
     */
    private List<AlertTemplateCollectedDataDto> collectHosts(VmwareAlertTemplateDataCollectionRequest request) throws Exception {
        ServiceInstance si = request.getSi();
        // One empty data map per host vid is created up front, so hosts that report nothing can be
        // dropped at the end.
        Map<String, Map<String, String>> mappingByVid = new LinkedHashMap<>();
        for (String morId : request.getMorIdList()) {
            mappingByVid.put(request.getMapMorIdVid().get(morId), new HashMap<>());
        }

        List<METRIC> perfMetrics = new ArrayList<>();
        List<METRIC> propertyMetrics = new ArrayList<>();
        // Counters are split by source: performance-manager counters are queried as samples, and
        // all others are read as HostSystem properties.
        for (METRIC metric : request.getCounterTypes()) {
            if (METRIC_TYPE.PERFORMANCE_MANAGER.equals(metric.getMetricType())) {
                perfMetrics.add(metric);
            } else {
                propertyMetrics.add(metric);
            }
        }

        if (!perfMetrics.isEmpty()) {
            PerformanceManager perfMgr = si.getPerformanceManager();
            // countersIdMap is keyed by counter name. A metric whose name is missing from it never
            // matches a series below.
            HashMap<String, Integer> countersIdMap = VmwareMonitoringUtils.buildCountersIdMap(perfMgr);
            List<PerfMetricId> perfMetricIds = VmwareMonitoringUtils.getPerfMetricIds(countersIdMap, perfMetrics);
            // With no metric ids the server is not queried, and the null result is then looped as
            // an empty array.
            PerfEntityMetricBase[] results = perfMetricIds.isEmpty() ? null
                    : perfMgr.queryPerf(VmwareMonitoringUtils.buildPerfQuerySpecs(perfMetricIds, 20, request.getMorIdList(), VmwareConstants.EXTERNAL_HOST));
            for (PerfEntityMetricBase result : results != null ? results : new PerfEntityMetricBase[0]) {
                // Each result is mapped back to a host through its entity morId, then the vid.
                // Entities not requested, non-CSV results and results without values are skipped.
                Map<String, String> mapping = mappingByVid.get(request.getMapMorIdVid().get(result.getEntity().getVal()));
                if (mapping == null || !(result instanceof PerfEntityMetricCSV) || ((PerfEntityMetricCSV) result).getValue() == null) {
                    continue;
                }
                for (PerfMetricSeriesCSV csv : ((PerfEntityMetricCSV) result).getValue()) {
                    // Empty series and the exact value "-1" are treated as having no data.
                    if (csv.getValue() == null || csv.getValue().isEmpty() || "-1".equals(csv.getValue())) {
                        continue;
                    }
                    // Only the last sample is kept, so "12,15,9" gives 9.
                    String[] samples = csv.getValue().split(",");
                    String latest = samples[samples.length - 1];
                    // A series without an instance is the host-wide value, and a series with an
                    // instance belongs to one sub-item.
                    boolean wholeHost = csv.getId().getInstance() == null || csv.getId().getInstance().isEmpty();
                    for (METRIC metric : perfMetrics) {
                        Integer counterId = countersIdMap.get(metric.getMetricName());
                        // counterId is an Integer, and the series id is an int, so != unboxes it.
                        // The null check must come first, or a missing name would throw on
                        // unboxing.
                        if (counterId == null || csv.getId().getCounterId() != counterId) {
                            continue;
                        }
                        // Per-datastore counters collect the latest value of every instance,
                        // joined with commas in result order, so 4 then 7 gives "4,7". Their
                        // host-wide series is ignored. All other counters take only the host-wide
                        // series.
                        if (PER_DATASTORE_METRICS.contains(metric)) {
                            if (!wholeHost) {
                                mapping.merge(metric.name(), latest, (a, b) -> a + "," + b);
                            }
                        } else if (wholeHost) {
                            mapping.put(metric.name(), latest);
                        }
                    }
                }
            }
        }

        if (!propertyMetrics.isEmpty()) {
            List<ManagedObject> hosts = new ArrayList<>();
            for (String morId : request.getMorIdList()) {
                // Host objects are built in morIdList order, and their properties are fetched in
                // one call.
                hosts.add(VmwareUtils.createHostSystem(morId, si));
            }
            // distinct() keeps each property name only once in the request.
            String[] names = propertyMetrics.stream().map(METRIC::getMetricName).distinct().toArray(String[]::new);
            Hashtable[] properties = PropertyCollectorUtil.retrieveProperties(hosts.toArray(new ManagedObject[0]),
                    HostSystem.class.getSimpleName(), names);
            // Property tables are paired with hosts by index, which relies on retrieveProperties
            // returning one table per host in input order. The loop stops at the shorter of the
            // two lengths.
            for (int i = 0; i < properties.length && i < request.getMorIdList().size(); i++) {
                Map<String, String> mapping = mappingByVid.get(request.getMapMorIdVid().get(request.getMorIdList().get(i)));
                for (METRIC metric : propertyMetrics) {
                    Object value = properties[i].get(metric.getMetricName());
                    // A null property leaves the key absent, instead of storing the text "null".
                    if (value != null) {
                        mapping.put(metric.name(), value.toString());
                    }
                }
            }
        }

        List<AlertTemplateCollectedDataDto> dtos = new ArrayList<>();
        // Hosts without any value produce no DTO, so rule processing only sees hosts that reported
        // something.
        for (Map.Entry<String, Map<String, String>> entry : mappingByVid.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                dtos.add(new AlertTemplateCollectedDataDto()
                        .setAlertId(request.getAlertTemplateId())
                        .setSourceVid(entry.getKey())
                        .setDataMapping(entry.getValue())
                        .setCollectedDate(request.getStartDate()));
            }
        }
        return dtos;
    }
}
