package com.company.product.services.hypervisor.interfaces;

import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Virtual machine
 */
public interface VirtualMachine extends VmSummaryProvider, SourceItem, HasSavepoints, VmTemplateAware {
    /**
     * Attribute names kept as plain strings, so callers can look up these VM properties by name.
     */
    String TAGS_ATTRIBUTE = "tags";
    String SIZE_ATTRIBUTE = "size";
    String MEMORY_SIZE_ATTRIBUTE = "memorySize";
    String CORE_COUNT_ATTRIBUTE = "coreCount";
    String POWER_STATE_ATTRIBUTE = "powerState";
    String IP_ADDRESS_ATTRIBUTE = "ipAddress";
    String IS_REPLICA_ATTRIBUTE = "isReplica";
    String IS_REALTIME_REPLICATION_REPLICA_ATTRIBUTE = "isRealtimeReplicationReplica";
    String REPLICATION_STATE_ATTRIBUTE = "replicationState";

    VirtualHost getHost();

    /**
     * Returns null unless an implementer overrides it, so callers must handle a VM with no
     * cluster.
     */
    default VirtualCluster getCluster() {
        return null;
    }

    List<? extends VmVirtualDisk> getVirtualDisks();

    List<? extends Volume> getVirtualVolumes();

    List<? extends VmVirtualNic> getVirtualNics();

    /**
     * Set membership follows LicensedUnitIdentifier.equals. Two identifiers with the same hvType,
     * type and identifier count once, whatever their vids or descriptions.
     */
    Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers();

    String getPluginIdentifier();

    List<String> getIpAddresses();

    DateTime getUpdated();

    DateTime getAdded();

    enum OS_TYPE {
        WINDOWS, LINUX, UNKNOWN
    }

    OS_TYPE getOsType();

    /**
     * @return true if VM runs Windows platform
     */
    boolean isWindowsPlatform();

    /**
     * UNKNOWN is used when the state is neither NORMAL nor FAILOVER.
     */
    enum REPLICATION_STATE {
        /**
         * Copies are viewable (sandbox is off)
         */
        NORMAL,
        /**
         * Copies are hidden (failover is in progress)
         */
        FAILOVER,
        /**
         * Replication state is unknown
         */
        UNKNOWN
    }

    /**
     * The state can be changed through setReplicationState, so two reads may differ.
     */
    REPLICATION_STATE getReplicationState();

    /**
     * Set replication state
     * @param replicationState vm replication state
     */
    void setReplicationState(REPLICATION_STATE replicationState);

    /**
     * @return true when VM exists as replica copy
     */
    boolean isReplica();

    /**
     * @return true when VM is powered on
     */
    boolean isPoweredOn();

    /**
     * @return true if vmware CBT supported/enabled.
     */
    Boolean getCbtEnabled();

    /**
     * @return true if hypervisor supports Change Block Tracking
     */
    boolean supportsCbt();

    /**
     * @return true if vm is a part of microsoft/vmware windows cluster
     */
    default boolean isClustered() {
        // VMs are treated as not clustered unless an implementer overrides this.
        return false;
    }
}
