/*
 * Holds the mutable state of one recovery session: its identity, target, savepoint, locks, running
 * operations, OLR sessions opened under paths, and a cache of list results. Most fields are
 * volatile, so a value written on one thread is seen by later reads on another. LOCK is handed out
 * for callers that must change several fields as one step, but nothing in this class synchronizes
 * on it. The self type T lets every setter return the concrete subclass through me(). Path lookups
 * pick, among the registered session paths, the longest one that contains the given path at a
 * separator boundary.
 */
package com.company.product.services.flr.core.model;

import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.OlrUtils;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.utils.DatetimeUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public abstract class AbstractSessionContext<T extends AbstractSessionContext<T, S>, S extends Session> {

    /**
     * No transition order is enforced: setState stores any value, and a new context has a null
     * state, not INITIAL, until it is first set.
     */
    public enum RECOVERY_SESSION_STATE  {
        INITIAL,
        OPENING,
        ACTIVE,
        CLOSED
    }

    /**
     * Final and created once per instance, so every caller locking on getLOCK() uses the same
     * monitor for this session.
     */
    protected final Object LOCK = new Object();

    protected String uuid;

    protected String userSessionId;

    protected DateTime startDate;

    protected volatile RECOVERY_SESSION_STATE state;

    protected volatile CommonConstants.HvType hvType;

    protected volatile ResourceConstants.TYPE targetType;

    /**
     * Primitive, so an unset target reads as 0 rather than null.
     */
    protected volatile long targetId;

    /**
     * Written together with spUuid, and only through setSavepointInfo. These are two separate
     * volatile writes, so a reader holding no shared lock can see one updated before the other.
     */
    private volatile long spId;

    private volatile String spUuid;

    /**
     * Session locks
     */
    protected volatile LockContainer locks;

    /**
     * Transporter load request id (mount request in transporter)
     */
    private volatile Long transporterLoadRequestId;

    protected volatile FilesystemObjectNameResolver resolver;

    /**
     * A plain HashMap. volatile covers only replacing the whole map through setOperations, not
     * puts or removes inside it, and getOperations hands out this live map.
     */
    private volatile Map<String, ItemRecoveryOperation> operations = new HashMap<>(10);

    private volatile boolean closePending;

    // Indicates for application types with OLR support if session was logically opened
    private volatile boolean olrSupport;

    private volatile FlrConstants.APP_TYPE applicationType;

    private volatile Boolean appScan;
    // Transporter acting as proxy for plugin items recovery
    private String proxyTransporterVid;
    // Original drive ids that items are recovered from
    private List<String> originalDriveUuids;

    private volatile S session;

    /**
     * Keyed by the path each session covers. There is no setter, so this one map lives as long as
     * the context and is changed in place through getOlrSessions().
     */
    private Map<String, OlrSessionInfo> olrSessions = new HashMap<>(3);

    private volatile String lastDownloadOperationId;

    private BackupEncryptionInfo backupEncryptionInfo;

    private AgentSessionContext agentSessionContext;

    // Access-ordered cache keeping the 10 most recently used list results
    private volatile Map<String, FlrSessionListResult> listResultCache = new LinkedHashMap<String, FlrSessionListResult>(10, 0.75f, true) {
        // LinkedHashMap calls this after each put. Because the map uses access order, every get
        // moves its entry to the end. The entry dropped once the size exceeds
        // FlrConstants.CACHE_MAX_ENTRIES is therefore the least recently used one. Since even get
        // reorders the map, concurrent use needs outside locking.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, FlrSessionListResult> eldest) {
            return this.size() > FlrConstants.CACHE_MAX_ENTRIES;
        }
    };

    public AbstractSessionContext() {
        startDate = DatetimeUtils.getCurrentDatetime();
    }

    /**
     * Subclasses return this, typed as T, so the base setters can return the concrete type.
     */
    protected abstract T me();

    public Object getLOCK() {
        return LOCK;
    }

    public String getUuid() {
        return uuid;
    }

    public T setUuid(String uuid) {
        this.uuid = uuid;
        return me();
    }

    public String getUserSessionId() {
        return userSessionId;
    }

    public T setUserSessionId(String userSessionId) {
        this.userSessionId = userSessionId;
        return me();
    }

    public RECOVERY_SESSION_STATE getState() {
        return state;
    }

    public T setState(RECOVERY_SESSION_STATE state) {
        this.state = state;
        return me();
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public T setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return me();
    }

    public ResourceConstants.TYPE getTargetType() {
        return targetType;
    }

    public T setTargetType(ResourceConstants.TYPE targetType) {
        this.targetType = targetType;
        return me();
    }

    public long getTargetId() {
        return targetId;
    }

    public T setTargetId(long targetId) {
        this.targetId = targetId;
        return me();
    }

    public long getSpId() {
        return spId;
    }

    public String getSpUuid() {
        return spUuid;
    }

    public T setSavepointInfo(long spId, String spUuid) {
        this.spId = spId;
        this.spUuid = spUuid;
        return me();
    }

    public LockContainer getLocks() {
        return locks;
    }

    public T setLocks(LockContainer locks) {
        this.locks = locks;
        return me();
    }

    public Long getTransporterLoadRequestId() {
        return transporterLoadRequestId;
    }

    public T setTransporterLoadRequestId(Long transporterLoadRequestId) {
        this.transporterLoadRequestId = transporterLoadRequestId;
        return me();
    }

    public FilesystemObjectNameResolver getResolver() {
        return resolver;
    }

    public T setResolver(FilesystemObjectNameResolver resolver) {
        this.resolver = resolver;
        return me();
    }

    public Map<String, ItemRecoveryOperation> getOperations() {
        return operations;
    }

    public T setOperations(Map<String, ItemRecoveryOperation> operations) {
        this.operations = operations;
        return me();
    }

    public boolean isClosePending() {
        return closePending;
    }

    public T setClosePending(boolean closePending) {
        this.closePending = closePending;
        return me();
    }

    public boolean isOlrSupport() {
        return olrSupport;
    }

    public T setOlrSupport(boolean olrSupport) {
        this.olrSupport = olrSupport;
        return me();
    }

    public FlrConstants.APP_TYPE getApplicationType() {
        return applicationType;
    }

    public T setApplicationType(FlrConstants.APP_TYPE applicationType) {
        this.applicationType = applicationType;
        return me();
    }

    public Boolean getAppScan() {
        return appScan;
    }

    public T setAppScan(Boolean appScan) {
        this.appScan = appScan;
        return me();
    }

    public String getProxyTransporterVid() {
        return proxyTransporterVid;
    }

    public T setProxyTransporterVid(String proxyTransporterVid) {
        this.proxyTransporterVid = proxyTransporterVid;
        return me();
    }

    public List<String> getOriginalDriveUuids() {
        return originalDriveUuids;
    }

    public T setOriginalDriveUuids(List<String> originalDriveUuids) {
        this.originalDriveUuids = originalDriveUuids;
        return me();
    }

    public AgentSessionContext getAgentSessionContext() {
        return agentSessionContext;
    }

    public T setAgentSessionContext(AgentSessionContext agentSessionContext) {
        this.agentSessionContext = agentSessionContext;
        return me();
    }

    public S getSession() {
        return session;
    }

    public T setSession(S session) {
        this.session = session;
        return me();
    }

    public Map<String, OlrSessionInfo> getOlrSessions() {
        return olrSessions;
    }

    public Map<String, FlrSessionListResult> getListResultCache() {
        return listResultCache;
    }

    public String getLastDownloadOperationId() {
        return lastDownloadOperationId;
    }

    public T setLastDownloadOperationId(String lastDownloadOperationId) {
        this.lastDownloadOperationId = lastDownloadOperationId;
        return me();
    }

    /**
     * Falls back to the current time only if a subclass has cleared startDate, and in that case
     * gives a new value on each call.
     */
    public DateTime getStartDate() {
        return startDate == null ? DateTime.now() : startDate;
    }

    /**
     * Returns the session with the longest path that contains pathToCheck, ending at a path
     * separator, or null if none matches. A null path throws. Note that "/ab" does not match the
     * key "/a".
     */
    public OlrSessionInfo getOlrSessionInfo(String pathToCheck) {
        return getLongestOlrSession(pathToCheck, false);
    }

    /**
     * Checks that path is a prefix of pathToCheck ending at a separator. Path "/a" with "/a/b"
     * gives true, since the next char is '/'. Path "/a" with "/ab" gives false, since the next
     * char is 'b'. Path "/a/" with "/a/b" gives true, since path ends in '/'. An equal string or
     * an empty path always gives true.
     */
    private static boolean isPathUnder(String pathToCheck, String path) {
        if (!pathToCheck.startsWith(path)) {
            return false;
        }
        if (pathToCheck.length() == path.length() || path.isEmpty()) {
            return true;
        }
        char last = path.charAt(path.length() - 1);
        char next = pathToCheck.charAt(path.length());
        return last == '/' || last == '\\' || next == '/' || next == '\\';
    }
    /**
     * Skips a key equal to pathToCheck, so for a session root it returns the enclosing session
     * instead. Example: with keys "/a" and "/a/b", path "/a/b" gives the "/a" session; with only
     * "/a/b" registered it gives null.
     */
    public OlrSessionInfo getOlrSessionIgnoreRootPath(String pathToCheck) {
        return getLongestOlrSession(pathToCheck, true);
    }

    /**
     * Scans every key once and keeps the longest match. Two matching keys of equal length would be
     * the same prefix, so the result is unique and HashMap order does not affect it.
     */
    private OlrSessionInfo getLongestOlrSession(String pathToCheck, boolean ignoreRootPath) {
        String bestPath = null;
        for (String path : getOlrSessions().keySet()) {
            if (ignoreRootPath && pathToCheck.equals(path)) continue;
            if (isPathUnder(pathToCheck, path) && (bestPath == null || path.length() > bestPath.length())) {
                bestPath = path;
            }
        }
        return bestPath == null ? null : getOlrSessions().get(bestPath);
    }

    public BackupEncryptionInfo getBackupEncryptionInfo() {
        return backupEncryptionInfo;
    }

    public T setBackupEncryptionInfo(BackupEncryptionInfo backupEncryptionInfo) {
        this.backupEncryptionInfo = backupEncryptionInfo;
        return me();
    }

    /**
     * Returns true as soon as OlrUtils reports any stored operation as prolongable, and false when
     * there are no operations.
     */
    public boolean isProlongableOperationInProgress() {
        for (ItemRecoveryOperation operation : getOperations().values()) {
            if (OlrUtils.isProlongableOperationInProgress(operation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the lookups above, every matching key counts here, not just the longest. Exactly one
     * session or exactly one path returns true at once. Otherwise paths matching no key are
     * ignored, and a second distinct matching key returns false. Keys "/a" and "/b" with paths
     * "/a/x" and "/c" give true. Keys "/a" and "/a/b" with paths "/a/b/c" and "/a/y" give false,
     * because "/a/b/c" matches both keys.
     */
    public boolean doPathsBelongToSingleSession(List<String> paths) {
        if (this.getOlrSessions().size() == 1 || paths.size() == 1) {
            return true;
        }
        String matchedSessionPath = null;
        for (String path : paths) {
            for (String sessionPath : this.getOlrSessions().keySet()) {
                if (isPathUnder(path, sessionPath)) {
                    if (matchedSessionPath == null) {
                        matchedSessionPath = sessionPath;
                    } else {
                        if (!matchedSessionPath.equals(sessionPath)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

}
