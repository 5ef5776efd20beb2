/*
 * Describes one alert-template data collection against a vSphere ServiceInstance: which object
 * kind, which metric counters, which managed object ids, how those ids map to vids, and a start
 * date.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.call;

import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class VmwareAlertTemplateDataCollectionRequest {
    private ServiceInstance si;
    private long alertTemplateId;
    private ALERT_TYPE type;
    private List<VmwareMntConstants.METRIC> counterTypes;
    private List<String> morIdList;
    private Map<String, String> mapMorIdVid;

    private DateTime startDate;

    public VmwareAlertTemplateDataCollectionRequest(long alertTemplateId, ALERT_TYPE type,
                                                    List<VmwareMntConstants.METRIC> counterTypes) {
        this.alertTemplateId = alertTemplateId;
        this.type = type;
        this.counterTypes = counterTypes;

        // The id list and the id-to-vid map start empty and mutable, so callers can fill them
        // after construction without null checks.
        this.morIdList = new ArrayList<>();
        this.mapMorIdVid = new HashMap<>();
    }

    /**
     * Kind of managed object the collection targets.
     */
    public enum ALERT_TYPE {
        HOST,
        VM,
        DATASTORE
    }
}
