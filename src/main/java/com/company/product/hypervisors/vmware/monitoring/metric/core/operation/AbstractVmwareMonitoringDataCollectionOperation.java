/*
 * Base for the collection operations. It holds the injected alerter, monitoring service and DAOs
 * for subclasses, plus helpers that build a vSphere performance query in three steps.
 * buildCountersIdMap maps counter names to the server's numeric ids, getPerfMetricIds turns the
 * wanted MONITORING_COUNTER_TYPE values into PerfMetricIds, and buildPerfQuerySpecs wraps them
 * into one PerfQuerySpec per managed object. buildCountersIdMap is static so the collect operation
 * can build the map once per session without an instance.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.operation;

import com.company.product.hypervisors.vmware.constants.VmwareConstants.MONITORING_COUNTER_TYPE;
import com.company.product.hypervisors.vmware.monitoring.metric.core.dao.MonitoringCollectedDataDao;
import com.company.product.hypervisors.vmware.monitoring.metric.core.dao.VmwareMonitoringDao;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.monitoring.metric.core.MonitoringService;
import com.company.product.services.util.logging.Alerter;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.mo.PerformanceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * What the metric collection operations share: the performance counter lookups and queries of the
 * vSphere performance manager, and the services and DAOs the collected data goes through.
 */
public abstract class AbstractVmwareMonitoringDataCollectionOperation {

    /**
     * Real-time statistics are sampled every 20 seconds: three samples a minute.
     */
    protected static final int SAMPLES_PER_MINUTE = 3;

    /**
     * The qualifier picks the monitoring alerter among several Alerter beans.
     */
    @Autowired
    @Qualifier("AlerterMonitoring")
    protected Alerter alerter;

    @Autowired
    protected MonitoringService monitoringService;

    @Autowired
    protected VmwareMonitoringDao vmwareMonitoringDao;

    @Autowired
    protected MonitoringCollectedDataDao monitoringCollectedDataDao;

    /**
     * The counter ids of the performance manager by the key group.name.ROLLUP, the form of the
     * MONITORING_COUNTER_TYPE values (for example "cpu.usage.AVERAGE").
     */
    public static HashMap<String, Integer> buildCountersIdMap(PerformanceManager perfMgr) {
        HashMap<String, Integer> countersIdMap = new HashMap<>();
        // Counter keys are assigned by each server, so the map is built from this server's own
        // list. A null list yields an empty map, and later lookups then find nothing.
        PerfCounterInfo[] counters = perfMgr.getPerfCounter();
        if (counters == null) {
            return countersIdMap;
        }
        for (PerfCounterInfo counter : counters) {
            // Upper-casing with Locale.ROOT turns "average" into "AVERAGE" whatever the default
            // locale. If two counters produce the same key, the later one's id wins.
            String key = counter.getGroupInfo().getKey() + "." + counter.getNameInfo().getKey() + "."
                    + counter.getRollupType().toString().toUpperCase(Locale.ROOT);
            countersIdMap.put(key, counter.getKey());
        }
        return countersIdMap;
    }

    /**
     * The metric ids, all instances, of the counters the map knows; the others are left out.
     */
    protected List<PerfMetricId> getPerfMetricIds(HashMap<String, Integer> countersIdMap, MONITORING_COUNTER_TYPE[] counterTypes) {
        List<PerfMetricId> perfMetricIds = new ArrayList<>();
        for (MONITORING_COUNTER_TYPE counterType : counterTypes) {
            Integer counterId = countersIdMap.get(counterType.getValue());
            // Counters the server lacks are dropped without notice. The result can therefore be
            // shorter than counterTypes, or empty, which gives specs with no metric ids.
            if (counterId != null) {
                PerfMetricId metricId = new PerfMetricId();
                metricId.setCounterId(counterId);
                // "*" asks the performance manager for every instance of the counter, not only the
                // aggregate.
                metricId.setInstance("*");
                perfMetricIds.add(metricId);
            }
        }
        return perfMetricIds;
    }

    /**
     * One CSV query per managed object for the samples of the last frequency minutes.
     */
    protected PerfQuerySpec[] buildPerfQuerySpecs(List<PerfMetricId> perfMetricIds, int intervalId, List<String> morIds,
                                                  String morType, int frequency) {
        // An empty morIds list gives an empty array.
        PerfQuerySpec[] specs = new PerfQuerySpec[morIds.size()];
        for (int i = 0; i < morIds.size(); i++) {
            PerfQuerySpec spec = new PerfQuerySpec();
            spec.setEntity(VmwareUtils.mor(morIds.get(i), morType));
            spec.setIntervalId(intervalId);
            spec.setFormat("csv");
            // For example, frequency 5 gives 5 * 3 = 15 samples, the last five minutes. A
            // frequency of 0 or less still asks for 3 samples.
            spec.setMaxSample(Math.max(1, frequency) * SAMPLES_PER_MINUTE);
            // Each spec gets its own copy of the metric id array.
            spec.setMetricId(perfMetricIds.toArray(new PerfMetricId[0]));
            specs[i] = spec;
        }
        return specs;
    }
}
