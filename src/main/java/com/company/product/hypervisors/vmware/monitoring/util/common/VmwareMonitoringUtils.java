/*
 * Builds the inputs for vSphere performance queries. buildCountersIdMap reads every counter from a
 * PerformanceManager and maps each counter's text key to its numeric id. getPerfMetricIds looks up
 * the requested metrics in that map and turns them into metric ids. buildPerfQuerySpecs then wraps
 * those ids into one query spec per managed object. The map must therefore be built first, and the
 * metric names must use the same dotted form it produces.
 */
package com.company.product.hypervisors.vmware.monitoring.util.common;

import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.mo.PerformanceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VmwareMonitoringUtils {

    public static List<PerfMetricId> getPerfMetricIds(HashMap<String,Integer> countersIdMaps, List<VmwareMntConstants.METRIC> counterTypes) {
        List<PerfMetricId> perfMetricIds = new ArrayList<PerfMetricId>();

        Integer counterId = null;
        for (VmwareMntConstants.METRIC counterType : counterTypes) {
            // A metric whose name is not in the map is skipped without error, so the result can be
            // shorter than counterTypes or empty.
            counterId = countersIdMaps.get(counterType.getMetricName());
            if (counterId != null) {
                PerfMetricId metricId = new PerfMetricId();
                metricId.setCounterId(counterId);
                // The "*" instance asks for every instance of the counter rather than only the
                // aggregate value.
                metricId.setInstance("*");

                perfMetricIds.add(metricId);
            }
        }

        return perfMetricIds;
    }

    public static PerfQuerySpec[] buildPerfQuerySpecs(List<PerfMetricId> perfMetricIds, int intervalId, List<String> morids, String morType) {
        // There is one spec per managed object id, stored at the same index as its id in morids.
        PerfQuerySpec[] perfQuerySpecs = new PerfQuerySpec[morids.size()];

        // Each query asks only for the single most recent sample.
        int numSample = 1;

        PerfQuerySpec querySpec = null;
        for(int i = 0; i< morids.size(); i++) {
            querySpec = new PerfQuerySpec();
            querySpec.setEntity(VmwareUtils.mor(morids.get(i),morType));
            querySpec.setIntervalId(intervalId);
            querySpec.setFormat("csv");
            querySpec.setMaxSample(numSample);
            // Every spec gets its own array, but all of them share the same PerfMetricId objects.
            querySpec.setMetricId(perfMetricIds.toArray(new PerfMetricId[perfMetricIds.size()]));

            perfQuerySpecs[i] = querySpec;
        }

        return perfQuerySpecs;
    }

    public static HashMap<String,Integer> buildCountersIdMap(PerformanceManager perfMgr) {
        HashMap<String,Integer> countersIdMap = null;

        PerfCounterInfo[] pcis = perfMgr.getPerfCounter();

        countersIdMap = new HashMap<String,Integer>();

        String fullCounterName = null;
        for(PerfCounterInfo perfCounter:pcis) {
            // The key joins the group key, the name key and the rollup type with dots, such as
            // "cpu" + "usage" + rollup. If two counters produce the same key, the later one
            // overwrites the earlier.
            fullCounterName = perfCounter.getGroupInfo().getKey()+"."+perfCounter.getNameInfo().getKey()+"."+perfCounter.getRollupType().toString();
            countersIdMap.put(fullCounterName, perfCounter.getKey());
        }

        return countersIdMap;
    }
}
