/*
 * Groups three enums in a holder that cannot be instantiated. Each METRIC constant pairs its
 * vSphere name with the METRIC_TYPE that says how that name is read. Several constants share a
 * name, so the constant, not the name, identifies a metric.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core;

/**
 * Constants of VMware monitoring: the metrics alert rules and reports read from vSphere, and the
 * date filters of the monitoring charts.
 */
public final class VmwareMntConstants {

    /**
     * Private so the holder is never instantiated.
     */
    private VmwareMntConstants() {
    }

    /**
     * Where a metric is read from: the performance manager's counters, or a property of the
     * managed object read through the property collector.
     */
    public enum METRIC_TYPE {
        /**
         * Performance counters are named group.name.rollup and properties by their path, and the
         * type says which of the two a metric name is.
         */
        PERFORMANCE_MANAGER,
        PROPERTY_COLLECTOR
    }

    /**
     * A metric and the vSphere name it is read under: for performance counters the key
     * group.name.rollup that VmwareMonitoringUtils.buildCountersIdMap builds, for properties the
     * property path.
     */
    public enum METRIC {
        // host performance counters
        HOST_AVERAGE_CPU_USAGE("cpu.usage.average", METRIC_TYPE.PERFORMANCE_MANAGER),
        HOST_AVERAGE_CPU_READY("cpu.ready.summation", METRIC_TYPE.PERFORMANCE_MANAGER),
        HOST_AVERAGE_MEMORY_USAGE("mem.usage.average", METRIC_TYPE.PERFORMANCE_MANAGER),
        HOST_AVERAGE_MEMORY_BALLOON("mem.vmmemctl.average", METRIC_TYPE.PERFORMANCE_MANAGER),
        HOST_AVERAGE_MEMORY_SWAP_USED("mem.swapused.average", METRIC_TYPE.PERFORMANCE_MANAGER),
        HOST_DATASTORE_MAXIMUM_READ_LATENCY("datastore.totalReadLatency.average", METRIC_TYPE.PERFORMANCE_MANAGER),
        HOST_DATASTORE_MAXIMUM_WRITE_LATENCY("datastore.totalWriteLatency.average", METRIC_TYPE.PERFORMANCE_MANAGER),
        HOST_DATASTORE_READ_RATE("datastore.read.average", METRIC_TYPE.PERFORMANCE_MANAGER),
        HOST_DATASTORE_WRITE_RATE("datastore.write.average", METRIC_TYPE.PERFORMANCE_MANAGER),
        HOST_DATASTORE_AVERAGE_HIGHEST_LATENCY("datastore.maxTotalLatency.latest", METRIC_TYPE.PERFORMANCE_MANAGER),
        HOST_NETWORK_TRANSMIT_RATE("net.transmitted.average", METRIC_TYPE.PERFORMANCE_MANAGER),
        // host properties
        HOST_STATE("runtime.connectionState", METRIC_TYPE.PROPERTY_COLLECTOR),
        // virtual machine performance counters
        VM_AVERAGE_CPU_USAGE("cpu.usage.average", METRIC_TYPE.PERFORMANCE_MANAGER),
        /**
         * Host and VM constants reuse the same counter names, so a lookup by metric name alone
         * cannot tell a host metric from a VM metric.
         */
        VM_AVERAGE_CPU_READY("cpu.ready.summation", METRIC_TYPE.PERFORMANCE_MANAGER),
        VM_AVERAGE_MEMORY_USAGE("mem.usage.average", METRIC_TYPE.PERFORMANCE_MANAGER),
        VM_AVERAGE_MEMORY_BALLOON("mem.vmmemctl.average", METRIC_TYPE.PERFORMANCE_MANAGER),
        VM_AVERAGE_MEMORY_SWAPPED("mem.swapped.average", METRIC_TYPE.PERFORMANCE_MANAGER),
        VM_DATASTORE_READ_RATE("datastore.read.average", METRIC_TYPE.PERFORMANCE_MANAGER),
        VM_DATASTORE_WRITE_RATE("datastore.write.average", METRIC_TYPE.PERFORMANCE_MANAGER),
        VM_NETWORK_TRANSMIT_RATE("net.transmitted.average", METRIC_TYPE.PERFORMANCE_MANAGER),
        // virtual machine properties
        VM_STATE("runtime.connectionState", METRIC_TYPE.PROPERTY_COLLECTOR),
        VM_GUEST_DISK_FREE_SPACE("guest.disk", METRIC_TYPE.PROPERTY_COLLECTOR),
        /**
         * VM_NUMBER_OF_SNAPSHOT and VM_LATEST_SNAPSHOT_AGE read the same property path; only the
         * constant tells the two values apart.
         */
        VM_NUMBER_OF_SNAPSHOT("snapshot.rootSnapshotList", METRIC_TYPE.PROPERTY_COLLECTOR),
        VM_LATEST_SNAPSHOT_AGE("snapshot.rootSnapshotList", METRIC_TYPE.PROPERTY_COLLECTOR),
        VM_LATEST_SNAPSHOT_SIZE("layoutEx.file", METRIC_TYPE.PROPERTY_COLLECTOR),
        VM_NUM_CPU("config.hardware.numCPU", METRIC_TYPE.PROPERTY_COLLECTOR),
        // datastore properties
        DS_CAPACITY("summary.capacity", METRIC_TYPE.PROPERTY_COLLECTOR),
        DS_INFO_FREESPACE("info.freeSpace", METRIC_TYPE.PROPERTY_COLLECTOR);

        /**
         * Both fields are fixed per constant when the enum is initialised and are exposed
         * read-only.
         */
        private final String metricName;
        private final METRIC_TYPE metricType;

        METRIC(String metricName, METRIC_TYPE metricType) {
            this.metricName = metricName;
            this.metricType = metricType;
        }

        public String getMetricName() {
            return metricName;
        }

        public METRIC_TYPE getMetricType() {
            return metricType;
        }
    }

    /**
     * The period a monitoring chart shows; CUSTOM takes the granularity from the length of the
     * chosen range.
     */
    public enum MONITORING_DATE_FILTER {
        /**
         * getLineChartData maps these filters as follows: HOUR to ONE_HOUR points, DAY to ONE_DAY,
         * WEEK to ONE_WEEK, and MONTH and YEAR to ONE_WEEK points aggregated by 4 and by 48. A
         * null filter is treated as HOUR.
         */
        HOUR,
        DAY,
        WEEK,
        MONTH,
        YEAR,
        /**
         * CUSTOM counts the days from the range start to one day past its end. It picks ONE_DAY
         * for one counted day, ONE_WEEK without aggregation up to 7, a factor of 4 up to 30, and
         * 48 beyond that.
         */
        CUSTOM
    }
}
