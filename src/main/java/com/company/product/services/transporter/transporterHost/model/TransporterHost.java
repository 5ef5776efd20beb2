/*
 * JPA entity for the RemoteNodes table. Each row holds one transporter node's address, port
 * ranges, load limits and logging schedule, plus links to its state, runtime data, per-platform
 * deployment info, tenants and pool. Most editable settings come in pairs: a current value, which
 * the setters change, and a committed "Previous" value. applyEditChanges commits the current
 * values, rollbackEditChanges restores the committed ones, and areCriticalChanges or the
 * is*Changed checks compare the two sides. Derived checks such as isAccessible, isOutdated and
 * canBeUpgraded combine the node type, the linked StateInfo and RuntimeInfo, and
 * TransporterVersionService. cloneInstance and updateItem copy settings through update, which ends
 * by committing them.
 */
package com.company.product.services.transporter.transporterHost.model;

import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.hypervisors.hyperv.transporter.core.model.HypervDeploymentInfo;
import com.company.product.hypervisors.nutanix.transporter.core.model.NutanixDeploymentInfo;
import com.company.product.hypervisors.oraclerman.transporter.core.model.OracleRmanDeploymentInfo;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.hypervisors.proxmox.transporter.core.model.ProxmoxDeploymentInfo;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareIoFilterDaemonInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.hypervisor.interfaces.ProxyTransporterAware;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.transporter.core.TransporterVersionService;
import com.company.product.services.transporterPool.core.model.TransporterPool;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.NumberUtils;
import com.company.product.utils.OsUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Fields are read and written directly by the persistence provider because of field access.
 * Instances are held in the Hibernate second-level cache with a read-write strategy, so changes
 * must go through a session to stay consistent with cached copies.
 */
@Entity
@javax.persistence.Table(name = "RemoteNodes")
@Access(AccessType.FIELD)
@org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class TransporterHost implements Identifiable, Stateful, CanAssignToTenant {

    /**
     * Property names for building queries and criteria against this entity. CHANGE_STATUS_FIELD is
     * a path into the linked stateInfo, not a column of this table.
     */
    public static final String TYPE_FIELD = "type";
    public static final String DIRECT_CONNECT_TYPE_FIELD = "directConnectType";
    public static final String DIRECT_CONNECT_STATUS_FIELD = "directConnectStatus";
    public static final String HOST_FIELD = "host";
    public static final String CHANGE_STATUS_FIELD = "stateInfo.changeStatus";
    public static final String COLUMN_MASTER_TENANT_VID = "masterTenantVid";
    public static final String IS_PROXY_TRANSPORTER_FIELD = "isProxyTransporter";
    public static final String TRANSPORTER_POOL_FIELD = "transporterPool";
    public static final String VMWARE_DEPLOYMENT_INFO_FIELD = "vmwareDeploymentInfo";
    public static final String VMWARE_IO_FILTER_DAEMON_INFO_FIELD = "vmwareIoFilterDaemonInfo";
    public static final String HYPERV_DEPLOYMENT_INFO_FIELD = "hypervDeploymentInfo";
    public static final String PHYSICAL_DEPLOYMENT_INFO_FIELD = "physicalDeploymentInfo";
    public static final String ORACLE_RMAN_DEPLOYMENT_INFO_FIELD = "oracleRmanDeploymentInfo";
    public static final String PROXMOX_DEPLOYMENT_INFO_FIELD = "proxmoxDeploymentInfo";
    public static final String LOGGING_LEVEL_FIELD = "loggingLevel";
    public static final String DISABLE_DEBUG_LOGGING_FIELD = "disableDebugLoggingDate";

    public static final int NAME_MAX_LENGTH = 50;

    // remote node types, NB: the order is important !!!
    public enum TYPE {
        GENERIC, AWS, UNIVERSAL, VMWARE, PHYSICAL, NUTANIX, VMAGENT, VMWARE_IO_FILTER_DAEMON
    }

    /**
     * A null value means the node has no direct-connect type, and isActiveDirectConnect then
     * returns false.
     */
    public enum DIRECT_CONNECT_TYPE {
        PASSIVE, ACTIVE
    }

    public enum LOGGING_LEVEL {
        AUTO, DEBUG;
    }

    /**
     * Not persisted; it only selects the branch in getMaxLoad.
     */
    public enum LOAD_TYPE {
        GENERIC_TASK, DISK_MOUNT
    }

    /**
     * Stored by ordinal like the other enums. isAccepted and isFailed call equals on this value
     * directly, so they require it to be set.
     */
    public enum DIRECT_CONNECT_STATUS {
        PENDING, ACCEPTED, FAILED
    }

    /**
     * Assigned by the database on insert, so it stays null on new or cloned instances until they
     * are persisted.
     */
    @Id
    @GeneratedValue(strategy=GenerationType.IDENTITY)
    @javax.persistence.Column(name = "Id")
    private Long id;

    @Basic
    @javax.persistence.Column(name = "type", nullable = false)
    private TYPE type;

    @Basic
    @javax.persistence.Column(name = "directConnectType", nullable = true)
    private DIRECT_CONNECT_TYPE directConnectType;

    @Basic
    @javax.persistence.Column(name = "directConnectStatus", nullable = true)
    private DIRECT_CONNECT_STATUS directConnectStatus;

    /**
     * isUniversalTransporterOnSynologyDirector matches only Boolean.FALSE, so a null value is
     * treated like true there.
     */
    @Basic
    @javax.persistence.Column(name = "IsLocal", nullable = false)
    private Boolean local;

    /** custom name given by a user for easier identification */
    @Basic
    @javax.persistence.Column(name = "Name", nullable = false)
    private String name;

    /**
     * Committed copy of name. It is written only by applyEditChanges and read back by
     * rollbackEditChanges. The other *Previous fields below follow the same pattern.
     */
    @Basic
    @javax.persistence.Column(name = "NamePrevious", nullable = false)
    private String namePrevious;

    /** hostname (DNS) / IP address (v4) / IP address (v6) */
    @Basic
    @javax.persistence.Column(name = "Host", nullable = false)
    private String host;

    /**
     * setHostNoRollback writes this together with host, so that path never leaves a pending host
     * change.
     */
    @Basic
    @javax.persistence.Column(name = "HostPrevious", nullable = false)
    private String hostPrevious;

    @Basic
    @javax.persistence.Column(name = "Port", nullable = false)
    private Integer port;

    @Basic
    @javax.persistence.Column(name = "PortPrevious", nullable = false)
    private Integer portPrevious;

    @Basic
    @javax.persistence.Column(name = "PublicIp", nullable = true)
    private String publicIp;

    @Basic
    @javax.persistence.Column(name = "PublicIpPrevious", nullable = true)
    private String publicIpPrevious;

    @Basic
    @javax.persistence.Column(name = "PublicPort", nullable = true)
    private Integer publicPort;

    @Basic
    @javax.persistence.Column(name = "PublicPortPrevious", nullable = true)
    private Integer publicPortPrevious;

    @Basic
    @javax.persistence.Column(name = "DataPortRangeStart", nullable = false)
    private Integer dataPortRangeStart;

    @Basic
    @javax.persistence.Column(name = "DataPortRangeStartPrevious", nullable = false)
    private Integer dataPortRangeStartPrevious;

    @Basic
    @javax.persistence.Column(name = "DataPortRangeEnd", nullable = false)
    private Integer dataPortRangeEnd;

    @Basic
    @javax.persistence.Column(name = "DataPortRangeEndPrevious", nullable = false)
    private Integer dataPortRangeEndPrevious;

    /**
     * Base task limit returned by getMaxLoad for GENERIC_TASK. It is unboxed there, so it must not
     * be null when that method runs.
     */
    @Basic
    @javax.persistence.Column(name = "LoadFactor", nullable = false)
    private Integer loadFactor;

    @Basic
    @javax.persistence.Column(name = "LoadFactorPrevious", nullable = false)
    private Integer loadFactorPrevious;

    /**
     * Extra capacity that getMaxLoad adds only for high-priority generic tasks. Null adds nothing.
     */
    @Basic
    @javax.persistence.Column(name = "AdditionalLoadFactor", nullable = false)
    private Integer additionalLoadFactor;

    @Basic
    @javax.persistence.Column(name = "AdditionalLoadFactorPrevious", nullable = false)
    private Integer additionalLoadFactorPrevious;

    @Basic
    @javax.persistence.Column(name = "Description", nullable = false, columnDefinition = "VARCHAR(1024) NOT NULL DEFAULT ''")
    private String description;

    @Basic
    @javax.persistence.Column(name = "DescriptionPrevious", nullable = false, columnDefinition = "VARCHAR(1024) NOT NULL DEFAULT ''")
    private String descriptionPrevious;

    /**
     * cloneInstance always resets this to false on the copy.
     */
    @Basic
    @javax.persistence.Column(name = "PreventModification", nullable = false)
    private Boolean preventModification;

    @Basic
    @javax.persistence.Column(name = "Firewalled", nullable = false, columnDefinition = "BOOLEAN NOT NULL DEFAULT FALSE")
    private Boolean firewalled;

    @Basic
    @javax.persistence.Column(name = "MonitorAddressChanges", nullable = false, columnDefinition = "BOOLEAN NOT NULL DEFAULT FALSE")
    private Boolean monitorAddressChanges;

    @Basic
    @javax.persistence.Column(name = "LoggingLevel", nullable = false)
    private LOGGING_LEVEL loggingLevel;

    @Basic
    @javax.persistence.Column(name = "LoggingLevelPrevious", nullable = false)
    private LOGGING_LEVEL loggingLevelPrevious;

    /**
     * Converted by a custom Hibernate type rather than a standard column mapping.
     * getDisableDebugLoggingDateStartTime falls back to this value's time of day.
     */
    @Column(name = "DisableDebugLoggingDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime disableDebugLoggingDate;

    @Basic
    @javax.persistence.Column(name = "DisableDebugLoggingDateTimezone", nullable = true)
    private String disableDebugLoggingDateTimezone;

    /**
     * When null, the getter derives a value from disableDebugLoggingDate instead.
     */
    @Basic
    @javax.persistence.Column(name = "DisableDebugLoggingDateStartTime", nullable = true)
    private Time disableDebugLoggingDateStartTime;

    /**
     * Primitive, so setIsProxyTransporter unboxes its Boolean argument and a null argument throws
     * NullPointerException.
     */
    @Basic
    @javax.persistence.Column(name = "IsProxyTransporter", nullable = false)
    private boolean isProxyTransporter;

    @Basic
    @javax.persistence.Column(name = "IsProxyTransporterPrevious", nullable = false)
    private boolean isProxyTransporterPrevious;

    /**
     * Cascades all operations and loads eagerly. The column is non-null in the schema, but
     * getState and isAccessible still guard against a null reference, for example on a fresh
     * clone.
     */
    @OneToOne(cascade={CascadeType.ALL}, fetch = FetchType.EAGER)
    @javax.persistence.JoinColumn(name = "StateInfoId", nullable = false)
    private StateInfo stateInfo;

    /**
     * Optional. applyEditChanges, rollbackEditChanges and areCriticalChanges delegate to it when
     * it is present. The GENERIC branch of canBeUpgraded dereferences it without a check.
     */
    @OneToOne(cascade={CascadeType.ALL}, fetch = FetchType.EAGER)
    @javax.persistence.JoinColumn(name = "RuntimeInfoId", nullable = true)
    private RuntimeInfo runtimeInfo;

    @Column(name = "Added")
    @org.hibernate.annotations.Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @org.hibernate.annotations.Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Column(name = "Viewed")
    @org.hibernate.annotations.Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime viewed;

    /**
     * Platform deployment records, each cascaded and loaded eagerly. isFromDeployment tests
     * whether any of these seven is set. getProxyTransporterFromDeploymentInfo consults only the
     * physical, VMware, Hyper-V and Proxmox ones, in that order.
     */
    @OneToOne(cascade={CascadeType.ALL}, fetch = FetchType.EAGER)
    @javax.persistence.JoinColumn(name = "VmwareDeploymentInfoId", nullable = true)
    private VmwareDeploymentInfo vmwareDeploymentInfo;

    @OneToOne(cascade={CascadeType.ALL}, fetch = FetchType.EAGER)
    @javax.persistence.JoinColumn(name = "VmwareIoFilterDaemonInfoId", nullable = true)
    private VmwareIoFilterDaemonInfo vmwareIoFilterDaemonInfo;

    @OneToOne(cascade = {CascadeType.ALL}, fetch = FetchType.EAGER)
    @javax.persistence.JoinColumn(name = "HypervDeploymentInfoId", nullable = true)
    private HypervDeploymentInfo hypervDeploymentInfo;

    @OneToOne(cascade={CascadeType.ALL}, fetch = FetchType.EAGER)
    @javax.persistence.JoinColumn(name = "AwsDeploymentInfoId", nullable = true)
    private AwsDeploymentInfo awsDeploymentInfo;

    @OneToOne(cascade={CascadeType.ALL}, fetch = FetchType.EAGER)
    @javax.persistence.JoinColumn(name = "PhysicalDeploymentInfoId", nullable = true)
    private PhysicalDeploymentInfo physicalDeploymentInfo;

    @OneToOne(cascade={CascadeType.ALL}, fetch = FetchType.EAGER)
    @javax.persistence.JoinColumn(name = "NutanixDeploymentInfoId", nullable = true)
    private NutanixDeploymentInfo nutanixDeploymentInfo;

    @OneToOne(cascade={CascadeType.ALL}, fetch = FetchType.EAGER)
    @javax.persistence.JoinColumn(name = "OracleRmanDeploymentInfoId", nullable = true)
    private OracleRmanDeploymentInfo oracleRmanDeploymentInfo;

    @OneToOne(cascade={CascadeType.ALL}, fetch = FetchType.EAGER)
    @javax.persistence.JoinColumn(name = "ProxmoxDeploymentInfoId", nullable = true)
    private ProxmoxDeploymentInfo proxmoxDeploymentInfo;

    /**
     * Loaded lazily through the TenantToRemoteNode join table. update does not copy it, so clones
     * start without tenants.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @javax.persistence.JoinTable(
            name="TenantToRemoteNode",
            joinColumns = { @JoinColumn(name = "RemoteNodeId", referencedColumnName = "Id")},
            inverseJoinColumns = {@JoinColumn(name = "TenantId", referencedColumnName = "Id")}
    )
    private List<Tenant> tenants;

    @Basic
    @javax.persistence.Column(name = "MasterTenantVid")
    private String masterTenantVid;

    /**
     * Loaded lazily. belongsToPool reads only its id.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @javax.persistence.JoinColumn(name="TransporterPoolId")
    private TransporterPool transporterPool;

    /**
     * Consulted by getProxyTransporterFromDeploymentInfo only when none of the four checked
     * deployment records is set.
     */
    @Basic
    @javax.persistence.Column(name = "VmVid")
    private String vmVid;

    @Basic
    @javax.persistence.Column(name = "CredentialVid")
    private String credentialVid;

    /**
     * getSupportedHvTypes treats a null value as allowed. Only an explicit false removes VMWARE
     * from the list.
     */
    @Basic
    @javax.persistence.Column(name = "AllowVmwarevSphereCapability")
    private Boolean allowVmwarevSphereCapability;

    @Basic
    @javax.persistence.Column(name = "AllowRepositoryManagementCapability")
    private Boolean allowRepositoryManagementCapability;

    /**
     * Stored flag set through setIsOutOfDate. It is independent of isOutdated, which computes its
     * answer from version data and never reads this field.
     */
    @Basic
    @javax.persistence.Column(name = "IsOutOfDate", nullable = false)
    private boolean isOutOfDate;

    /**
     * Used instead of host for active direct connections when it is non-empty; see
     * getHostBaseOnActiveDirectConnect.
     */
    @Basic
    @javax.persistence.Column(name = "InternalIp", nullable = true)
    private String internalIp;

    @Basic
    @javax.persistence.Column(name = "InternalPort", nullable = true)
    private Integer internalPort;

    /**
     * Commits every pending edit by copying each current value into its *Previous twin. It then
     * tells the runtime and AWS deployment records to commit theirs, if those records exist.
     * Afterwards areCriticalChanges, isPortChanged and isDataPortChanged all return false until a
     * setter changes a value again.
     */
    public TransporterHost applyEditChanges() {
        namePrevious = name;
        descriptionPrevious = description;
        hostPrevious = host;
        portPrevious = port;
        publicIpPrevious = publicIp;
        publicPortPrevious = publicPort;
        dataPortRangeStartPrevious = dataPortRangeStart;
        dataPortRangeEndPrevious = dataPortRangeEnd;
        loadFactorPrevious = loadFactor;
        additionalLoadFactorPrevious = additionalLoadFactor;
        loggingLevelPrevious = loggingLevel;
        if (runtimeInfo != null) {
           runtimeInfo.applyEditChanges();
        }
        isProxyTransporterPrevious = isProxyTransporter;
        if (awsDeploymentInfo != null) {
            awsDeploymentInfo.applyEditChanges();
        }
        return this;
    }

    /**
     * Commits only the port, so isPortChanged becomes false while any other pending edits stay
     * open for a later apply or rollback.
     */
    public TransporterHost applyPortChange() {
        portPrevious = port;
        return this;
    }

    /**
     * Exact inverse of applyEditChanges. Every paired field goes back to its committed value,
     * including those on the runtime and AWS records. Settings without a *Previous twin, such as
     * firewalled or monitorAddressChanges, are left untouched.
     */
    public TransporterHost rollbackEditChanges() {
        name = namePrevious;
        description = descriptionPrevious;
        host = hostPrevious;
        port = portPrevious;
        publicIp = publicIpPrevious;
        publicPort = publicPortPrevious;
        dataPortRangeStart = dataPortRangeStartPrevious;
        dataPortRangeEnd = dataPortRangeEndPrevious;
        loadFactor = loadFactorPrevious;
        additionalLoadFactor = additionalLoadFactorPrevious;
        loggingLevel = loggingLevelPrevious;
        isProxyTransporter = isProxyTransporterPrevious;
        if (runtimeInfo != null) {
            runtimeInfo.rollbackEditChanges();
        }
        if (awsDeploymentInfo != null) {
            awsDeploymentInfo.rollbackEditChanges();
        }
        return this;
    }

    /**
     * Reports whether a pending edit touches connection-relevant settings: host, port, data ports,
     * logging level, proxy flag, or the critical parts of the runtime or AWS records. Name,
     * description, public address and load factors do not count. For example, loadFactor 4 to 8
     * alone gives false, while port 6000 to 6001 gives true. ObjectUtils.notEqual treats two nulls
     * as equal.
     */
    public boolean areCriticalChanges() {
        return ObjectUtils.notEqual(host, hostPrevious) ||
                ObjectUtils.notEqual(port, portPrevious) ||
                ObjectUtils.notEqual(dataPortRangeStart, dataPortRangeStartPrevious) ||
                ObjectUtils.notEqual(dataPortRangeEnd, dataPortRangeEndPrevious) ||
                ObjectUtils.notEqual(loggingLevel, loggingLevelPrevious) ||
                (runtimeInfo != null && runtimeInfo.areCriticalChanges()) ||
                ObjectUtils.notEqual(isProxyTransporter, isProxyTransporterPrevious) ||
                (awsDeploymentInfo != null && awsDeploymentInfo.areCriticalChanges());
    }

    public boolean isPortChanged() {
        return ObjectUtils.notEqual(port, portPrevious);
    }

    /**
     * True if either end of the data port range differs from its committed value.
     */
    public boolean isDataPortChanged() {
        return ObjectUtils.notEqual(dataPortRangeStart, dataPortRangeStartPrevious) ||
                ObjectUtils.notEqual(dataPortRangeEnd, dataPortRangeEndPrevious);
    }

    /**
     * Always checks the version, and also checks the build number except for VM agents, active
     * direct connections, and universal or generic nodes matching the NetGear-Windows or Synology
     * conditions below. The comparison itself is delegated to TransporterVersionService.
     */
    public boolean isOutdated() {
        boolean checkBuildNumberToo = !isVmAgent() && !isWindowsUniversalTransporterOnNetGearDirector() && !isUniversalTransporterOnSynologyDirector() && !isActiveDirectConnect();
        return TransporterVersionService.isOutdated(this, checkBuildNumberToo);
    }
    public boolean isTooNew() {
        return TransporterVersionService.isTooNew(this);
    }

    /**
     * VMWARE, UNIVERSAL, AWS, NUTANIX, PHYSICAL and VMAGENT always qualify. GENERIC qualifies only
     * if the runtime reports command execution support and is not FreeBSD. VMWARE_IO_FILTER_DAEMON
     * and a null type return false.
     */
    public boolean canBeUpgraded() {
        return TYPE.VMWARE.equals(type) || TYPE.UNIVERSAL.equals(type) || TYPE.AWS.equals(type) || TYPE.NUTANIX.equals(type) || TYPE.PHYSICAL.equals(type) ||
                TYPE.VMAGENT.equals(type) || (TYPE.GENERIC.equals(type) && runtimeInfo.isExecuteCommandSupport() && !runtimeInfo.isFreeBsd());
    }

    /**
     * The checks short-circuit in order. A missing stateInfo returns false before it is
     * dereferenced, and the version checks run only once the state is OK and no create is pending.
     */
    public boolean isAccessible() {
        return stateInfo != null &&
                stateInfo.getState().isOk() &&
                !stateInfo.getChangeStatus().createIsPending() &&
                !isOutdated() &&
                !isTooNew();
    }

    /**
     * Resolves host through DNS each time it is called, so it can block. Loopback and wildcard
     * addresses are dropped, which turns a resolution to only local addresses into an empty list.
     */
    public List<InetAddress> getIpAddresses() {
        List<InetAddress> resultAddresses = new ArrayList<>(2);

        try {
            InetAddress[] addresses = InetAddress.getAllByName(getHost());
            for (InetAddress address : addresses) {
                if (!address.isLoopbackAddress() && !address.isAnyLocalAddress()) {
                    resultAddresses.add(address);
                }
            }
        } catch (UnknownHostException e) {
            // ignore, return empty list - host cannot be resolved
        }

        return resultAddresses;
    }

    /**
     * For GENERIC_TASK with loadFactor 4 and additionalLoadFactor 2, the result is 6 for
     * high-priority work and 4 otherwise. DISK_MOUNT always allows 1 regardless of the factors.
     */
    public int getMaxLoad(LOAD_TYPE type, boolean highPriorityLoad) {
        int maxLoad = 0;

        switch (type) {
            case GENERIC_TASK:
                maxLoad = getLoadFactor();
                if (highPriorityLoad && getAdditionalLoadFactor() != null) {
                    maxLoad += getAdditionalLoadFactor();
                }
                break;
            case DISK_MOUNT:
                maxLoad = 1;
                break;
            // Reached only by a constant without a case above. A null type throws
            // NullPointerException at the switch, before this line.
            default:
                throw new FeatureNotSupportedException("unknown load type " + type);
        }

        return maxLoad;
    }

    public Integer getDataPortRangeStart() {
        return dataPortRangeStart;
    }

    public TransporterHost setDataPortRangeStart(Integer dataPortRangeStart) {
        this.dataPortRangeStart = dataPortRangeStart;
        return this;
    }

    public Integer getDataPortRangeStartPrevious() {
        return dataPortRangeStartPrevious;
    }

    public Integer getDataPortRangeEnd() {
        return dataPortRangeEnd;
    }

    public TransporterHost setDataPortRangeEnd(Integer dataPortRangeEnd) {
        this.dataPortRangeEnd = dataPortRangeEnd;
        return this;
    }

    public Integer getDataPortRangeEndPrevious() {
        return dataPortRangeEndPrevious;
    }

    public Boolean getMonitorAddressChanges() {
        return monitorAddressChanges;
    }

    public TransporterHost setMonitorAddressChanges(Boolean monitorAddressChanges) {
        this.monitorAddressChanges = monitorAddressChanges;
        return this;
    }

    public StateInfo getStateInfo() {
        return stateInfo;
    }

    /**
     * Falls back to INACCESSIBLE when there is no StateInfo, as on a freshly cloned instance.
     */
    @Override
    public STATE getState() {
        return (getStateInfo() == null) ? STATE.INACCESSIBLE : getStateInfo().getState();
    }

    public TransporterHost setStateInfo(StateInfo stateInfo) {
        this.stateInfo = stateInfo;
        return this;
    }

    public Boolean getLocal() {
        return local;
    }

    public TransporterHost setLocal(Boolean local) {
        this.local = local;
        return this;
    }

    @Override
    public Long getId() {
        return id;
    }

    public TransporterHost setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public TransporterHost setName(String name) {
        this.name = name;
        return this;
    }

    public Integer getLoadFactor() {
        return loadFactor;
    }

    public TransporterHost setLoadFactor(Integer loadFactor) {
        this.loadFactor = loadFactor;
        return this;
    }

    public Integer getAdditionalLoadFactor() {
        return additionalLoadFactor;
    }

    public TransporterHost setAdditionalLoadFactor(Integer additionalLoadFactor) {
        this.additionalLoadFactor = additionalLoadFactor;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public TransporterHost setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public TransporterHost setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public DateTime getViewed() {
        return viewed;
    }

    public TransporterHost setViewed(DateTime viewed) {
        this.viewed = viewed;
        return this;
    }

    public String getHost() {
        return host;
    }

    /**
     * Changes only the pending value. The difference from hostPrevious counts as a critical change
     * until it is applied or rolled back.
     */
    public TransporterHost setHost(String host) {
        this.host = host;
        return this;
    }

    /**
     * Sets both the current and the committed host, for address updates that should not appear as
     * a pending edit and must survive a rollback.
     */
    public TransporterHost setHostNoRollback(String host) {
        this.host = host;
        this.hostPrevious = host;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public TransporterHost setPort(Integer port) {
        this.port = port;
        return this;
    }

    public Integer getPortPrevious() {
        return portPrevious;
    }

    public String getPublicIp() {
        return publicIp;
    }

    public TransporterHost setPublicIp(String publicIp) {
        this.publicIp = publicIp;
        return this;
    }

    /**
     * Compares against the current values, not the committed ones. StringUtils.equals treats two
     * null addresses as equal, and both ports are passed through NumberUtils.toInt with 0 as the
     * default before comparing.
     */
    public boolean samePublicIpAndPort(String publicIp, Integer publicPort) {
        return StringUtils.equals(this.publicIp, publicIp) &&
                (NumberUtils.toInt(this.publicPort, 0) == NumberUtils.toInt(publicPort, 0));
    }

    public String getPublicIpPrevious() {
        return publicIpPrevious;
    }

    public TransporterHost setPublicIpPrevious(String publicIpPrevious) {
        this.publicIpPrevious = publicIpPrevious;
        return this;
    }

    public Integer getPublicPort() {
        return publicPort;
    }

    public TransporterHost setPublicPort(Integer publicPort) {
        this.publicPort = publicPort;
        return this;
    }

    public Integer getPublicPortPrevious() {
        return publicPortPrevious;
    }

    public TransporterHost setPublicPortPrevious(Integer publicPortPrevious) {
        this.publicPortPrevious = publicPortPrevious;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public TransporterHost setDescription(String description) {
        this.description = description;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public TransporterHost setType(TYPE type) {
        this.type = type;
        return this;
    }

    public TransporterHost.DIRECT_CONNECT_TYPE getDirectConnectType() {
        return directConnectType;
    }

    public TransporterHost setDirectConnectType(TransporterHost.DIRECT_CONNECT_TYPE directConnectType) {
        this.directConnectType = directConnectType;
        return this;
    }

    public DIRECT_CONNECT_STATUS getDirectConnectStatus() {
        return directConnectStatus;
    }

    public TransporterHost setDirectConnectStatus(DIRECT_CONNECT_STATUS directConnectStatus) {
        this.directConnectStatus = directConnectStatus;
        return this;
    }

    public Boolean getPreventModification() {
        return preventModification;
    }

    public TransporterHost setPreventModification(Boolean preventModification) {
        this.preventModification = preventModification;
        return this;
    }

    public RuntimeInfo getRuntimeInfo() {
        return runtimeInfo;
    }

    public TransporterHost setRuntimeInfo(RuntimeInfo runtimeInfo) {
        this.runtimeInfo = runtimeInfo;
        return this;
    }

    public Boolean getFirewalled() {
        return firewalled;
    }

    public TransporterHost setFirewalled(Boolean firewalled) {
        this.firewalled = firewalled;
        return this;
    }

    public LOGGING_LEVEL getLoggingLevel() {
        return loggingLevel;
    }

    public TransporterHost setLoggingLevel(LOGGING_LEVEL loggingLevel) {
        this.loggingLevel = loggingLevel;
        return this;
    }

    public LOGGING_LEVEL getLoggingLevelPrevious() {
        return loggingLevelPrevious;
    }

    public DateTime getDisableDebugLoggingDate() {
        return disableDebugLoggingDate;
    }

    public TransporterHost setDisableDebugLoggingDate(DateTime disableDebugLoggingDate) {
        this.disableDebugLoggingDate = disableDebugLoggingDate;
        return this;
    }

    public String getDisableDebugLoggingDateTimezone() {
        return disableDebugLoggingDateTimezone;
    }

    public TransporterHost setDisableDebugLoggingDateTimezone(String disableDebugLoggingDateTimezone) {
        this.disableDebugLoggingDateTimezone = disableDebugLoggingDateTimezone;
        return this;
    }

    /**
     * Uses the stored start time when present. Otherwise it builds one from the time of day of
     * disableDebugLoggingDate; for example, a date at 14:30:05 yields 14:30:05. It returns null
     * when neither is set. Because update copies through this getter, a clone stores the derived
     * time explicitly.
     */
    public Time getDisableDebugLoggingDateStartTime() {
        return !Objects.isNull(disableDebugLoggingDateStartTime) ? disableDebugLoggingDateStartTime :
                (!Objects.isNull(disableDebugLoggingDate) ? new Time(disableDebugLoggingDate.getHourOfDay(), disableDebugLoggingDate.getMinuteOfHour(), disableDebugLoggingDate.getSecondOfMinute()) : null);
    }

    public TransporterHost setDisableDebugLoggingDateStartTime(Time disableDebugLoggingDateStartTime) {
        this.disableDebugLoggingDateStartTime = disableDebugLoggingDateStartTime;
        return this;
    }

    public VmwareDeploymentInfo getVmwareDeploymentInfo() {
        return vmwareDeploymentInfo;
    }

    public TransporterHost setVmwareDeploymentInfo(VmwareDeploymentInfo vmwareDeploymentInfo) {
        this.vmwareDeploymentInfo = vmwareDeploymentInfo;
        return this;
    }

    public VmwareIoFilterDaemonInfo getVmwareIoFilterDaemonInfo() {
        return vmwareIoFilterDaemonInfo;
    }

    /**
     * Returns void, unlike the other setters, so it cannot be chained.
     */
    public void setVmwareIoFilterDaemonInfo(VmwareIoFilterDaemonInfo vmwareIoFilterDaemonInfo) {
        this.vmwareIoFilterDaemonInfo = vmwareIoFilterDaemonInfo;
    }

    public AwsDeploymentInfo getAwsDeploymentInfo() {
        return awsDeploymentInfo;
    }

    public TransporterHost setAwsDeploymentInfo(AwsDeploymentInfo deploymentInfo) {
        this.awsDeploymentInfo = deploymentInfo;
        return this;
    }

    public HypervDeploymentInfo getHypervDeploymentInfo() {
        return hypervDeploymentInfo;
    }

    public TransporterHost setHypervDeploymentInfo(HypervDeploymentInfo hypervDeploymentInfo) {
        this.hypervDeploymentInfo = hypervDeploymentInfo;
        return this;
    }

    public PhysicalDeploymentInfo getPhysicalDeploymentInfo() {
        return physicalDeploymentInfo;
    }

    public TransporterHost setPhysicalDeploymentInfo(PhysicalDeploymentInfo physicalDeploymentInfo) {
        this.physicalDeploymentInfo = physicalDeploymentInfo;
        return this;
    }

    public NutanixDeploymentInfo getNutanixDeploymentInfo() {
        return nutanixDeploymentInfo;
    }

    public TransporterHost setNutanixDeploymentInfo(NutanixDeploymentInfo nutanixDeploymentInfo) {
        this.nutanixDeploymentInfo = nutanixDeploymentInfo;
        return this;
    }

    public OracleRmanDeploymentInfo getOracleRmanDeploymentInfo() {
        return oracleRmanDeploymentInfo;
    }

    public TransporterHost setOracleRmanDeploymentInfo(OracleRmanDeploymentInfo oracleRmanDeploymentInfo) {
        this.oracleRmanDeploymentInfo = oracleRmanDeploymentInfo;
        return this;
    }

    public ProxmoxDeploymentInfo getProxmoxDeploymentInfo() {
        return proxmoxDeploymentInfo;
    }

    public TransporterHost setProxmoxDeploymentInfo(ProxmoxDeploymentInfo proxmoxDeploymentInfo) {
        this.proxmoxDeploymentInfo = proxmoxDeploymentInfo;
        return this;
    }

    public List<Tenant> getTenants() {
        return tenants;
    }

    public TransporterHost setTenants(List<Tenant> tenants) {
        this.tenants = tenants;
        return this;
    }

    public String getVmVid() {
        return vmVid;
    }

    public TransporterHost setVmVid(String vmVid) {
        this.vmVid = vmVid;
        return this;
    }

    public String getCredentialVid() {
        return credentialVid;
    }

    public TransporterHost setCredentialVid(String credentialVid) {
        this.credentialVid = credentialVid;
        return this;
    }

    public Boolean getAllowVmwarevSphereCapability() {
        return allowVmwarevSphereCapability;
    }

    public TransporterHost setAllowVmwarevSphereCapability(Boolean allowVmwarevSphereCapabilities) {
        this.allowVmwarevSphereCapability = allowVmwarevSphereCapabilities;
        return this;
    }

    public Boolean getAllowRepositoryManagementCapability() {
        return allowRepositoryManagementCapability;
    }

    public TransporterHost setAllowRepositoryManagementCapability(Boolean allowRepositoryManagementCapabilities) {
        this.allowRepositoryManagementCapability = allowRepositoryManagementCapabilities;
        return this;
    }

    public Boolean getIsOutOfDate() {
        return isOutOfDate;
    }

    /**
     * Unboxes into a primitive field, so a null argument throws NullPointerException.
     */
    public TransporterHost setIsOutOfDate(Boolean outOfDate) {
        isOutOfDate = outOfDate;
        return this;
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public TransporterHost setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    public TransporterPool getTransporterPool() {
        return transporterPool;
    }

    public TransporterHost setTransporterPool(TransporterPool transporterPool) {
        this.transporterPool = transporterPool;
        return this;
    }

    public String getInternalIp() {
        return internalIp;
    }

    /**
     * For an active direct connection with a non-empty internalIp, that address is used. In every
     * other case, including an empty internalIp, host is returned. Both proxy-info conversions
     * take their address from here.
     */
    public String getHostBaseOnActiveDirectConnect() {
        return (isActiveDirectConnect() && !StringUtils.isEmpty(internalIp)) ? internalIp : host;
    }

    public TransporterHost setInternalIp(String internalIp) {
        this.internalIp = internalIp;
        return this;
    }

    public Integer getInternalPort() {
        return internalPort;
    }

    public TransporterHost setInternalPort(Integer internalPort) {
        this.internalPort = internalPort;
        return this;
    }

    /**
     * The OS string is compared case-insensitively. A missing runtime record or OS value counts as
     * non-Linux.
     */
    public boolean isLinuxTransporter() {
        if (runtimeInfo != null && runtimeInfo.getOs() != null) {
            return runtimeInfo.getOs().equalsIgnoreCase("LINUX");
        }
        return false;    // empty value means non-Linux
    }

    public boolean isVmAgent() {
        return getType() == TYPE.VMAGENT;
    }

    /**
     * Requires a UNIVERSAL or GENERIC node whose runtime reports Windows, combined with the
     * argument-free OsUtils.isNetGear check. Used only to relax the build-number check in
     * isOutdated.
     */
    private boolean isWindowsUniversalTransporterOnNetGearDirector() {
        return (type == TYPE.UNIVERSAL || type == TYPE.GENERIC) && runtimeInfo != null && runtimeInfo.isWindows() && OsUtils.isNetGear();
    }

    /**
     * Requires local to be exactly FALSE, a UNIVERSAL or GENERIC type, a runtime record, and the
     * argument-free OsUtils.isSynology check.
     */
    private boolean isUniversalTransporterOnSynologyDirector() {
        return Boolean.FALSE.equals(local) && (type == TYPE.UNIVERSAL || type == TYPE.GENERIC) && runtimeInfo != null && OsUtils.isSynology();
    }

    /**
     * False when there is no pool, the pool has no id, or the given id is null.
     */
    public boolean belongsToPool(Long transporterPoolId) {
        return transporterPool != null && transporterPool.getId() != null &&
                transporterPool.getId().equals(transporterPoolId);
    }

    public Boolean getIsProxyTransporter() {
        return isProxyTransporter;
    }

    public TransporterHost setIsProxyTransporter(Boolean isProxyTransporter) {
        this.isProxyTransporter = isProxyTransporter;
        return this;
    }

    /**
     * Throws NullPointerException when directConnectStatus is null, as does isFailed below.
     */
    public boolean isAccepted() {
        return getDirectConnectStatus().equals(DIRECT_CONNECT_STATUS.ACCEPTED);
    }

    public boolean isFailed() {
        return getDirectConnectStatus().equals(DIRECT_CONNECT_STATUS.FAILED);
    }

    /**
     * Without runtime data there is nothing to offer, so it returns an immutable empty list.
     * Otherwise VMWARE is removed from the runtime's list only when allowVmwarevSphereCapability
     * is explicitly false.
     */
    public List<CommonConstants.HvType> getSupportedHvTypes() {
        if (runtimeInfo == null) {
            return Collections.emptyList();
        }

        List<CommonConstants.HvType> supportedHvTypes = runtimeInfo.getSupportedHvTypes();
        if (supportedHvTypes.contains(CommonConstants.HvType.VMWARE)) {
            boolean allowVmwarevSphereCapability = this.getAllowVmwarevSphereCapability() == null || this.getAllowVmwarevSphereCapability();
            if (!allowVmwarevSphereCapability) {
                supportedHvTypes.remove(CommonConstants.HvType.VMWARE);
            }
        }

        return supportedHvTypes;
    }

    /**
     * The copy gets the given tenant vid, the current time as added, and preventModification
     * false. update then copies the settings and commits them, so the copy has no pending edits.
     * Id, state, runtime, deployment records, tenants, pool, vmVid and credentialVid are not
     * copied.
     */
    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        TransporterHost transporterHost = new TransporterHost()
                .setMasterTenantVid(masterTenantVid)
                .setAdded(DatetimeUtils.getCurrentDatetime())
                .setPreventModification(false);

        transporterHost.update(this);

        return transporterHost;
    }

    /**
     * The argument must be a TransporterHost, or the cast throws ClassCastException. Because
     * update ends with applyEditChanges, any pending edits on this instance are overwritten and
     * committed, not left for rollback.
     */
    @Override
    public Identifiable updateItem(Identifiable newItem) {
        this.update((TransporterHost) newItem);

        return this;
    }

    /**
     * Copies scalar settings and stamps updated with the current time. Relations, identity, vmVid,
     * credentialVid and masterTenantVid are not touched.
     */
    private void update(final TransporterHost tr) {
        setAdditionalLoadFactor(tr.getAdditionalLoadFactor()).
                setDataPortRangeEnd(tr.getDataPortRangeEnd()).
                setDataPortRangeStart(tr.getDataPortRangeStart()).
                setDescription(tr.getDescription()).
                setFirewalled(tr.getFirewalled()).
                setHost(tr.getHost()).
                setLocal(tr.getLocal()).
                setLoadFactor(tr.getLoadFactor()).
                setLoggingLevel(tr.getLoggingLevel()).
                setDisableDebugLoggingDate(tr.getDisableDebugLoggingDate()).
                setDisableDebugLoggingDateStartTime(tr.getDisableDebugLoggingDateStartTime()).
                setDisableDebugLoggingDateTimezone(tr.getDisableDebugLoggingDateTimezone()).
                setMonitorAddressChanges(tr.getMonitorAddressChanges()).
                setName(tr.getName()).
                setPort(tr.getPort()).
                setType(tr.getType()).
                setAllowVmwarevSphereCapability(tr.getAllowVmwarevSphereCapability()).
                setAllowRepositoryManagementCapability(tr.getAllowRepositoryManagementCapability()).
                setViewed(tr.getViewed()).
                setIsProxyTransporter(tr.getIsProxyTransporter()).
                setIsOutOfDate(tr.getIsOutOfDate()).
                setUpdated(DatetimeUtils.getCurrentDatetime()).setDirectConnectType(tr.getDirectConnectType()).
                setDirectConnectStatus(tr.getDirectConnectStatus()).setInternalIp(tr.getInternalIp()).setInternalPort(tr.getInternalPort())
                .setPublicIp(tr.getPublicIp()).setPublicPort(tr.getPublicPort());

        // Committing last makes the copied values the new baseline, so they do not show up as
        // pending or critical changes.
        applyEditChanges();
    }

    /**
     * Only the first match counts: physical, VMware, Hyper-V or Proxmox deployment record, then
     * the inventory item named by vmVid, and finally this node itself if it is an active direct
     * connection. When vmVid is set but its item is not ProxyTransporterAware, the result is null
     * even for an active direct connection, because the later branch is never reached.
     */
    public TransporterHost getProxyTransporterFromDeploymentInfo(GenericResolver gr) throws Exception {
        TransporterHost transporterHostResult = null;
        if (Objects.nonNull(this.getPhysicalDeploymentInfo())) {
            transporterHostResult = this.getPhysicalDeploymentInfo().getProxyTransporterFromDeploymentInfo(gr);
        } else if(Objects.nonNull(this.getVmwareDeploymentInfo())) {
            transporterHostResult = this.getVmwareDeploymentInfo().getProxyTransporterFromDeploymentInfo(gr);
        } else if(Objects.nonNull(this.getHypervDeploymentInfo())) {
            transporterHostResult = this.getHypervDeploymentInfo().getProxyTransporterFromDeploymentInfo(gr);
        } else if(Objects.nonNull(this.getProxmoxDeploymentInfo())) {
            transporterHostResult = this.getProxmoxDeploymentInfo().getProxyTransporterFromDeploymentInfo(gr);
        } else if(Objects.nonNull(this.getVmVid())) {
            Identifiable sourceItem = InventoryUtils.getExisting(gr, this.getVmVid());
            if (sourceItem instanceof ProxyTransporterAware) {
                transporterHostResult = ((ProxyTransporterAware) sourceItem).getProxyTransporterFromVm(gr);
            }
        } else if(this.isActiveDirectConnect()) {
            transporterHostResult = this;
        }

        return transporterHostResult;
    }

    /**
     * Depends only on the proxy flag and on not being active. A proxy node with a null
     * directConnectType therefore counts as passive.
     */
    public boolean isPassiveDirectConnect() {
        return isProxyTransporter && !isActiveDirectConnect();
    }

    public boolean isActiveDirectConnect() {
        return directConnectType != null && TransporterHost.DIRECT_CONNECT_TYPE.ACTIVE.equals(directConnectType);
    }

    /**
     * True only for an active direct connection whose status is explicitly PENDING. A null status
     * gives false.
     */
    public boolean isPendingActiveDirectConnect() {
        return isActiveDirectConnect() && directConnectStatus != null && DIRECT_CONNECT_STATUS.PENDING.equals(directConnectStatus);
    }

    /**
     * vmwareIoFilterDaemonInfo is not counted as a deployment source here.
     */
    public boolean isFromDeployment() {
        return vmwareDeploymentInfo != null || hypervDeploymentInfo != null || awsDeploymentInfo != null ||
                physicalDeploymentInfo != null || nutanixDeploymentInfo != null || oracleRmanDeploymentInfo != null ||
                proxmoxDeploymentInfo != null;
    }

    /**
     * Returns null without runtime data, because the key, fingerprint and uuid all come from it.
     * The address follows getHostBaseOnActiveDirectConnect, while the port is always the main
     * port.
     */
    public TransporterHostProxyInfoDto toTransporterHostProxyInfoDto() {
        return this.getRuntimeInfo() != null
                ? new TransporterHostProxyInfoDto(this.getHostBaseOnActiveDirectConnect(),
                this.getPort(),
                this.getRuntimeInfo().getKeyInBytes(),
                this.getRuntimeInfo().getFingerprintInBytes(),
                this.getRuntimeInfo().getUuid(),
                this.isActiveDirectConnect(),
                this.getInternalPort())
                : null;
    }

    /**
     * Builds the same values as toTransporterHostProxyInfoDto, but into the plugin API model type.
     */
    public TransporterHostProxyInfo toTransporterHostProxyInfo() {
        return this.getRuntimeInfo() != null
                ? new TransporterHostProxyInfo(this.getHostBaseOnActiveDirectConnect(),
                this.getPort(),
                this.getRuntimeInfo().getKeyInBytes(),
                this.getRuntimeInfo().getFingerprintInBytes(),
                this.getRuntimeInfo().getUuid(),
                this.isActiveDirectConnect(), this.getInternalPort())
                : null;
    }

    /**
     * Omits description, state, runtime data, tenants and pool, and reports the direct-connect
     * mode as passive, active or none.
     */
    @Override
    public String toString() {
        return "TransporterHost{" +
                " id=" + id +
                ", type=" + type +
                ", local=" + local +
                ", name='" + name + '\'' +
                ", host='" + host + '\'' +
                ", port=" + port +
                ", publicIp='" + publicIp + '\'' +
                ", publicPort=" + publicPort +
                ", loadFactor=" + loadFactor +
                ", additionalLoadFactor=" + additionalLoadFactor +
                ", loggingLevel=" + loggingLevel +
                ", vmwareDeploymentInfo=" + vmwareDeploymentInfo +
                ", hypervDeploymentInfo=" + hypervDeploymentInfo +
                ", awsDeploymentInfo=" + awsDeploymentInfo +
                ", physicalDeploymentInfo=" + physicalDeploymentInfo +
                ", nutanixDeploymentInfo=" + nutanixDeploymentInfo +
                ", oracleRmanDeploymentInfo=" + oracleRmanDeploymentInfo +
                ", proxmoxDeploymentInfo=" + proxmoxDeploymentInfo +
                ", isDirectConnect=" + (this.isPassiveDirectConnect() ? "passive" : (this.isActiveDirectConnect() ? "active" : "none")) +
                ", internalIp=" + internalIp +
                ", internalPort=" + internalPort +
                ", isOutOfDate=" + isOutOfDate +
                '}';
    }

}
