/*
 * Holds the state of one metric collection round: the discovery item, the vSphere session with its
 * performance manager, the counter-id lookup, the vids of the items to collect and the time
 * window. The Lombok accessors are chained, so each setter returns the request and it can be
 * filled in one expression.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.vmware.vim25.mo.PerformanceManager;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * One round of metric collection of the monitored items of a discovery item, over one vSphere
 * session.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmwareDataCollectionRequest {

    private VmwareDiscoveryItem discoveryItem;

    /**
     * The vSphere session the round runs over.
     */
    private ServiceInstance si;

    /**
     * Performance manager of the session in si, which the ids in countersIdMap belong to.
     */
    private PerformanceManager perfMgr;

    /**
     * The counter ids of the performance manager by their group.name.ROLLUP key.
     */
    private HashMap<String, Integer> countersIdMap = new HashMap<>();

    /**
     * The vids of the items to collect.
     */
    private List<String> sourceVids = new ArrayList<>();

    /**
     * The time of the newest point to collect, at a whole minute.
     */
    private DateTime startTime;

    /**
     * How many minutes back the round collects.
     */
    private int frequency;
}
