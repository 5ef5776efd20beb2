/*
 * Mutable state of one agent-based recovery session: target identity and connection details,
 * transporter hosts, the operating system of each side, snapshot settings, behaviour flags, and
 * per-session lookups of databases and instances. It extends AbstractFlrSessionContext with itself
 * as the type parameter, and me() returns this as the self-reference that generic base asks for.
 * Nearly every setter returns this for chaining; setCifsCredentials returns void. The map,
 * instance table and path list are created in the constructor and never replaced, so the add and
 * lookup methods can rely on them being non-null.
 */
package com.company.product.services.rts.rts.core.model;

import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.model.AbstractFlrSessionContext;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class AgentSessionContext extends AbstractFlrSessionContext<AgentSessionContext> {
    private String vid;
    private String transporterVid;
    private TransporterHost transporterHost;
    private TransporterHost proxyTransporterHost;
    private String ipAddress;
    private Integer port;
    private CredentialDto credential;
    private HostInfo hostInfo;
    private TransporterHost transporterHostProxyInfo;
    private String instance;
    /**
     * Keyed by path. addDatabaseInfo overwrites an earlier entry for the same path, and a lookup
     * by a path never added returns null.
     */
    private Map<String, DatabaseInfo> databaseInfoMap;
    private VirtualMountSessionContext virtualMountSessionContext;
    private ReportObjectCreatedRequest agentVolatileObject;
    private ReportObjectCreatedRequest mountedTargetsVolatileObject;
    /**
     * Volatile so a thread polling isRunningScript sees a change made by another thread without
     * extra locking.
     */
    private volatile boolean runningScript;
    private boolean isWindows;
    private boolean isProxyTransporterWindows;
    private boolean isSourceWindows;
    /**
     * Maps an instance name to its recorded bitness; is32BitInstance reads it with the current
     * instance name.
     */
    private Map<String, INSTANCE_TYPE> instances;
    /**
     * Stays null until setConnectionType is called; no default is chosen here.
     */
    private CONNECTION_TYPE connectionType;
    private FlrConstants.APP_TYPE applicationType;
    /**
     * Kept as a list, so adding the same path twice stores it twice. Both the exact check and the
     * prefix check below scan it in insertion order.
     */
    private List<String> databaseList;
    private String snapshotId;
    /**
     * Boxed, but the constructor and both setters keep createSnapshot and revertSnapshot non-null.
     * That is why the unboxing in isCreateSnapshot and isRevertSnapshot can't throw.
     */
    private Boolean createSnapshot;
    private Boolean revertSnapshot;
    private boolean snapshotPowerOn;
    private CredentialDto cifsCredentials;

    public enum INSTANCE_TYPE {
        X64, X86
    }

    public enum CONNECTION_TYPE {
        VM, IP, TRANSPORTER
    }

    /**
     * Defaults for a new context: cleanup on failure off, prerequisite checks on, the Linux agent
     * install attempt off, the service check off, isNew on, and mounting to the proxy transporter
     * off.
     */
    private boolean runCleanupOnFailures = false;
    private boolean checkPrerequisites = true;
    private boolean tryInstallAgentLinux = false;
    private boolean checkService;
    private boolean isNew = true;
    private boolean mountToProxyTransporter = false;


    public AgentSessionContext() {
        // Leaves the inherited uuid null; callers that need an id use the other constructor.
        this(null);
    }

    public AgentSessionContext(String uuid) {
        super();
        this.uuid = uuid;
        // Collections are created once here and never reassigned, so the add and lookup methods
        // below never see a null map or list.
        this.databaseInfoMap = new HashMap<>();
        this.instances = new HashMap<>();
        this.createSnapshot = false;
        this.revertSnapshot = false;
        this.databaseList = new ArrayList<>();
    }

    @Override
    protected AgentSessionContext me() {
        return this;
    }

    public String getVid() {
        return vid;
    }

    public AgentSessionContext setVid(String vid) {
        this.vid = vid;
        return this;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public AgentSessionContext setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public AgentSessionContext setPort(Integer port) {
        this.port = port;
        return this;
    }

    public CredentialDto getCredential() {
        return credential;
    }

    public AgentSessionContext setCredential(CredentialDto credential) {
        this.credential = credential;
        return this;
    }

    public HostInfo getHostInfo() {
        return hostInfo;
    }

    public AgentSessionContext setHostInfo(HostInfo hostInfo) {
        this.hostInfo = hostInfo;
        return this;
    }

    public VirtualMountSessionContext getVirtualMountSessionContext() {
        return virtualMountSessionContext;
    }

    public AgentSessionContext setVirtualMountSessionContext(VirtualMountSessionContext virtualMountSessionContext) {
        this.virtualMountSessionContext = virtualMountSessionContext;
        return this;
    }

    public String getInstance() {
        return instance;
    }

    public AgentSessionContext setInstance(String instance) {
        this.instance = instance;
        return this;
    }

    public void addDatabaseInfo(final String path, final DatabaseInfo info) {
        databaseInfoMap.put(path, info);
    }

    public DatabaseInfo getDatabaseInfo(final String path) {
        return databaseInfoMap.get(path);
    }

    /**
     * Compares get() against null, so a path explicitly mapped to a null DatabaseInfo counts as
     * absent.
     */
    public boolean hasDatabaseInfo(final String path) {
        return databaseInfoMap.get(path) != null;
    }

    /**
     * Gives the same answer as the base class's prolongable-operation check; recovery has no
     * separate flag here.
     */
    public boolean isRecoveryInProgress() {
        return isProlongableOperationInProgress();
    }

    public ReportObjectCreatedRequest getAgentVolatileObject() {
        return agentVolatileObject;
    }

    public AgentSessionContext setAgentVolatileObject(ReportObjectCreatedRequest agentVolatileObject) {
        this.agentVolatileObject = agentVolatileObject;
        return this;
    }

    public ReportObjectCreatedRequest getMountedTargetsVolatileObject() {
        return mountedTargetsVolatileObject;
    }

    public AgentSessionContext setMountedTargetsVolatileObject(ReportObjectCreatedRequest mountedTargetsVolatileObject) {
        this.mountedTargetsVolatileObject = mountedTargetsVolatileObject;
        return this;
    }

    public boolean isRunningScript() {
        return runningScript;
    }

    public AgentSessionContext setRunningScript(boolean runningScript) {
        this.runningScript = runningScript;
        return this;
    }

    public boolean isWindows() {
        return isWindows;
    }

    public AgentSessionContext setWindows(boolean isWindows) {
        this.isWindows = isWindows;
        return this;
    }

    public boolean isProxyTransporterWindows() {
        return isProxyTransporterWindows;
    }

    public AgentSessionContext setProxyTransporterWindows(boolean proxyTransporterWindows) {
        isProxyTransporterWindows = proxyTransporterWindows;
        return this;
    }

    public boolean isSourceWindows() {
        return isSourceWindows;
    }

    public AgentSessionContext setSourceWindows(boolean sourceWindows) {
        isSourceWindows = sourceWindows;
        return this;
    }

    public String getTransporterVid() {
        return transporterVid;
    }

    public AgentSessionContext setTransporterVid(String transporterVid) {
        this.transporterVid = transporterVid;
        return this;
    }

    public TransporterHost getTransporterHost() {
        return transporterHost;
    }

    public AgentSessionContext setTransporterHost(TransporterHost transporterHost) {
        this.transporterHost = transporterHost;
        return this;
    }

    /**
     * True only when the current instance was registered as X86. After addInstance("SQL1", X86)
     * and setInstance("SQL1"), it returns true. An X64 entry, an unregistered name or an unset
     * instance all give false, because a missing key yields null.
     */
    public boolean is32BitInstance() {
        return INSTANCE_TYPE.X86 == instances.get(instance);
    }

    /**
     * A later call for the same name replaces the earlier type.
     */
    public void addInstance(String instance, INSTANCE_TYPE type) {
        this.instances.put(instance, type);
    }

    @Override
    public FlrConstants.APP_TYPE getApplicationType() {
        return applicationType;
    }

    @Override
    public AgentSessionContext setApplicationType(FlrConstants.APP_TYPE applicationType) {
        this.applicationType = applicationType;
        return this;
    }

    public CONNECTION_TYPE getConnectionType() {
        return connectionType;
    }

    public AgentSessionContext setConnectionType(CONNECTION_TYPE connectionType) {
        this.connectionType = connectionType;
        return this;
    }

    public String getSnapshotId() {
        return snapshotId;
    }

    public AgentSessionContext setSnapshotId(String snapshotId) {
        this.snapshotId = snapshotId;
        return this;
    }

    public boolean isCreateSnapshot() {
        return createSnapshot;
    }

    /**
     * Null is turned into false before storing, which keeps the primitive return of
     * isCreateSnapshot from unboxing a null.
     */
    public AgentSessionContext setCreateSnapshot(Boolean createSnapshot) {
        if (Objects.isNull(createSnapshot)) {
            createSnapshot = false;
        }
        this.createSnapshot = createSnapshot;
        return this;
    }

    /**
     * Revert counts only when three things hold: snapshot creation is on, revert is on, and a
     * snapshot id is present. For example, setRevertSnapshot(true) with createSnapshot still false
     * returns false. So does a context with both flags on before setSnapshotId is called.
     */
    public Boolean isRevertSnapshot() {
        return createSnapshot && revertSnapshot && snapshotId != null;
    }

    public AgentSessionContext setRevertSnapshot(Boolean revertSnapshot) {
        // Applies the same null-to-false rule as setCreateSnapshot.
        if (Objects.isNull(revertSnapshot)) {
            revertSnapshot = false;
        }
        this.revertSnapshot = revertSnapshot;
        return this;
    }

    /**
     * Boxes a primitive field, so it never returns null.
     */
    public Boolean isSnapshotPowerOn() {
        return this.snapshotPowerOn;
    }

    public AgentSessionContext setSnapshotPowerOn(boolean snapshotPowerOn) {
        this.snapshotPowerOn = snapshotPowerOn;
        return this;
    }

    /**
     * Looks for an exact string match among the stored paths.
     */
    public boolean isDatabaseInList(final String databasePath) {
        return databaseList.contains(databasePath);
    }

    public void addDatabasePath(final String databasePath) {
        databaseList.add(databasePath);
    }

    /**
     * Uses a prefix match, unlike isDatabaseInList: with "/data/db1" stored, "/data/db1/log/a.ldf"
     * returns true. An empty list returns false for any path, and a null path throws
     * NullPointerException once the list holds an entry.
     */
    public boolean isPathInList(final String path) {
        for (String database : databaseList) {
            if (path.startsWith(database)) {
                return true;
            }
        }
        return false;
    }

    public CredentialDto getCifsCredentials() {
        return cifsCredentials;
    }

    /**
     * Returns void, unlike the other setters, so it can't sit inside a chained call.
     */
    public void setCifsCredentials(CredentialDto cifsCredentials) {
        this.cifsCredentials = cifsCredentials;
    }

    public boolean isRunCleanupOnFailures() {
        return runCleanupOnFailures;
    }

    public AgentSessionContext setRunCleanupOnFailures(boolean runCleanupOnFailures) {
        this.runCleanupOnFailures = runCleanupOnFailures;
        return this;
    }

    public boolean isCheckPrerequisites() {
        return checkPrerequisites;
    }

    public AgentSessionContext setCheckPrerequisites(boolean checkPrerequisites) {
        this.checkPrerequisites = checkPrerequisites;
        return this;
    }

    public boolean isTryInstallAgentLinux() {
        return tryInstallAgentLinux;
    }

    public AgentSessionContext setTryInstallAgentLinux(boolean tryInstallAgentLinux) {
        this.tryInstallAgentLinux = tryInstallAgentLinux;
        return this;
    }

    public boolean isCheckService() {
        return checkService;
    }

    public AgentSessionContext setCheckService(boolean checkService) {
        this.checkService = checkService;
        return this;
    }

    public TransporterHost getProxyTransporterHost() {
        return proxyTransporterHost;
    }

    public AgentSessionContext setProxyTransporterHost(TransporterHost proxyTransporterHost) {
        this.proxyTransporterHost = proxyTransporterHost;
        return this;
    }

    public boolean isNew() {
        return isNew;
    }

    /**
     * Sets or clears the flag that starts true for every newly built context.
     */
    public AgentSessionContext setNew(boolean aNew) {
        isNew = aNew;
        return this;
    }

    public boolean isMountToProxyTransporter() {
        return mountToProxyTransporter;
    }

    public AgentSessionContext setMountToProxyTransporter(boolean mountToProxyTransporter) {
        this.mountToProxyTransporter = mountToProxyTransporter;
        return this;
    }

    public TransporterHost getTransporterHostProxyInfo() {
        return transporterHostProxyInfo;
    }

    public AgentSessionContext setTransporterHostProxyInfo(TransporterHost transporterHostProxyInfo) {
        this.transporterHostProxyInfo = transporterHostProxyInfo;
        return this;
    }

}
