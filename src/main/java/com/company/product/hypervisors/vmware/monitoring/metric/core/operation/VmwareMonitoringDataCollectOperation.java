/*
 * Scheduled TaskClosure that runs one whole collection pass. execute first reads, in one read
 * transaction, all monitored ESX host containers grouped by discovery item. collect then handles
 * each discovery item: it opens a vSphere session, hands the hosts to
 * VmwareMonitoringHostDataCollectionOperation and saves the returned points in a write transaction
 * of its own. Last, every data point type is aggregated. One start time, truncated to the minute,
 * is shared by the collection and the aggregation of a run.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.operation;

import com.company.product.hypervisors.shared.vmware.util.CloseableServiceInstance;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.monitoring.metric.core.call.VmwareDataCollectionRequest;
import com.company.product.hypervisors.vmware.monitoring.metric.core.dao.MonitoringCollectedDataDao;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringContainer;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.mo.PerformanceManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The periodic metric collection: for each discovery item with monitored hosts it opens one
 * vSphere session and stores the points of the last minutes, then aggregates the points into the
 * coarser data point types.
 */
@Component
public class VmwareMonitoringDataCollectOperation implements TaskClosure {

    /**
     * The minutes between two runs, the span each run collects.
     */
    public static final int FREQUENCY_MINUTES = 5;

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private VmwareMonitoringHostDataCollectionOperation vmwareMonitoringHostDataCollectionOperation;

    @Autowired
    private MonitoringCollectedDataDao monitoringCollectedDataDao;

    @Override
    public void execute(BeanFactory factory) throws Exception {
        // The setting is read on every run, defaulting to false. When true, the run returns before
        // collecting or aggregating anything.
        if (settingsService.getBooleanValue("system.monitoring.service.disable", false)) {
            return;
        }
        // For example, 10:07:42.315 becomes 10:07:00.000, so every point and aggregation of the
        // run uses the same whole minute.
        DateTime startTime = DatetimeUtils.getCurrentDatetime().withSecondOfMinute(0).withMillisOfSecond(0);

        Map<Long, List<String>> hostVidsByDiscoveryItem = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                // A LinkedHashMap keeps the discovery items in the order they first appear among
                // the hosts.
                Map<Long, List<String>> map = new LinkedHashMap<>();
                List<MonitoringContainer> hosts = gr.getMultipleByAttribute(MonitoringContainer.class, null,
                        "sourceType", VmwareConstants.TYPE.VMWARE_ESX.getValue(), "isMonitored", true);
                for (MonitoringContainer host : hosts) {
                    Long diId = host.getDiscoveryItemId();
                    if (diId == null) {
                        // Fallback when the container lacks a discovery item id. A host whose
                        // EsxHost or discovery item cannot be found is skipped below.
                        EsxHost esxHost = gr.get(EsxHost.class, InventoryTypeService.getIdFromVid(host.getSourceVid()));
                        diId = esxHost != null && esxHost.getDiscoveryItem() != null ? esxHost.getDiscoveryItem().getId() : null;
                    }
                    if (diId != null) {
                        map.computeIfAbsent(diId, key -> new ArrayList<>()).add(host.getSourceVid());
                    }
                }
                return (T) map;
            }
        });

        for (Map.Entry<Long, List<String>> entry : hostVidsByDiscoveryItem.entrySet()) {
            // A failure in one discovery item is sent to the alerter and the loop goes on to the
            // rest. Catching Throwable covers Errors as well.
            try {
                collect(entry.getKey(), entry.getValue(), startTime);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }

        // Runs even if every collect failed. values() goes from ONE_HOUR to ONE_YEAR, so finer
        // types are handled first.
        for (MonitoringCollectedData.DATA_POINT_TYPE type : MonitoringCollectedData.DATA_POINT_TYPE.values()) {
            monitoringCollectedDataDao.aggregate(type, startTime);
        }
    }

    private void collect(Long discoveryItemId, List<String> hostVids, DateTime startTime) throws Exception {
        final VmwareDiscoveryItem di = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                return (T) gr.get(VmwareDiscoveryItem.class, discoveryItemId);
            }
        });
        // The discovery item may have been removed since the hosts were read; it is then skipped.
        if (di == null) {
            return;
        }
        final TransporterHost proxyTransporter = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) VmwareUtils.getProxyTransporter(gr, di);
            }
        });
        // try-with-resources closes the session even when collection or saving throws. The
        // exception then reaches the catch in execute.
        try (CloseableServiceInstance si = VmwareUtils.createServiceInstance(di, proxyTransporter)) {
            PerformanceManager perfMgr = si.getPerformanceManager();
            // The counter map is rebuilt for each session because the ids come from this server.
            VmwareDataCollectionRequest request = new VmwareDataCollectionRequest()
                    .setDiscoveryItem(di)
                    .setSi(si)
                    .setPerfMgr(perfMgr)
                    .setCountersIdMap(AbstractVmwareMonitoringDataCollectionOperation.buildCountersIdMap(perfMgr))
                    .setSourceVids(hostVids)
                    .setStartTime(startTime)
                    .setFrequency(FREQUENCY_MINUTES);
            List<MonitoringCollectedData> datas = vmwareMonitoringHostDataCollectionOperation.collect(request);
            // Saving only non-empty results avoids opening a write transaction for nothing.
            if (!datas.isEmpty()) {
                gr.write(() -> gr.save(datas));
            }
        }
    }
}
