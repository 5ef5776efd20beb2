/*
 * Manages item-level recovery sessions (agent sessions, virtual mount sessions and disk mount
 * sessions) whose context objects live in the ephemeral data store under the
 * "ITEM_RECOVERY_SERVICE" key, looked up by session uuid. Many public methods hand their request
 * to an injected operation bean and wrap any failure in a recovery exception. Other methods read a
 * stored context under its LOCK to report state, drop operations or page list results. Agent
 * session open and close events keep a map from user session id to agent session ids. Path
 * conversion maps OS paths to partition paths, using lsblk or blkid output fetched through the
 * Linux agent for non-Windows sources.
 */
package com.company.product.services.rts.rts.core;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenRequest;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.RtsItemRecoveryException;
import com.company.product.api.services.recovery.call.FileRecoveryRequest;
import com.company.product.api.services.recovery.call.FileSystemInfoRequest;
import com.company.product.api.services.recovery.call.FileSystemRequest;
import com.company.product.api.services.recovery.call.MountDisksRequestDto;
import com.company.product.api.services.recovery.call.PrepareDisksResponse;
import com.company.product.api.services.recovery.call.SqlRecoveryRequest;
import com.company.product.api.services.recovery.dto.FlrCreateResultDto;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.agent.requests.AgentExecuteCommandRequest;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryResolverService;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.call.ProlongResponse;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OperationStatus;
import com.company.product.services.flr.core.operations.DetectSourceVmIpAddressOperation;
import com.company.product.services.flr.core.operations.DetectSourceVmOperation;
import com.company.product.services.flr.core.operations.DetectTransporterHostOperation;
import com.company.product.services.flr.facade.ItemDtoFactory;
import com.company.product.services.hypervisor.interfaces.HostMountCredential;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.rts.exchange.core.ExchangeService;
import com.company.product.services.rts.mssql.core.SqlRecoveryService;
import com.company.product.services.rts.mssql.core.operations.SqlRecoveryOperation;
import com.company.product.services.rts.rts.core.call.CreateAgentRequest;
import com.company.product.services.rts.rts.core.call.CreateAgentResponse;
import com.company.product.services.rts.rts.core.call.ScanServerDiskMountResponse;
import com.company.product.services.rts.rts.core.call.VirtualMountRequest;
import com.company.product.services.rts.rts.core.events.AgentSessionClosedEvent;
import com.company.product.services.rts.rts.core.events.AgentSessionOpenedEvent;
import com.company.product.services.rts.rts.core.events.VirtualMountSessionClosedEvent;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.DatabaseInfo;
import com.company.product.services.rts.rts.core.model.DiskMountSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.core.operations.AgentSessionCloseOperation;
import com.company.product.services.rts.rts.core.operations.AgentSessionOpenOperation;
import com.company.product.services.rts.rts.core.operations.DiskMountListResultOperation;
import com.company.product.services.rts.rts.core.operations.DiskMountRecoveryOperation;
import com.company.product.services.rts.rts.core.operations.DiskMountSessionCloseOperation;
import com.company.product.services.rts.rts.core.operations.DiskMountSessionOpenOperation;
import com.company.product.services.rts.rts.core.operations.FileRecoveryOperation;
import com.company.product.services.rts.rts.core.operations.ListFileSystemOperation;
import com.company.product.services.rts.rts.core.operations.ListFileSystemResultOperation;
import com.company.product.services.rts.rts.core.operations.VirtualMountListOperation;
import com.company.product.services.rts.rts.core.operations.VirtualMountListResultOperation;
import com.company.product.services.rts.rts.core.operations.VirtualMountSearchOperation;
import com.company.product.services.rts.rts.core.operations.VirtualMountSessionCloseOperation;
import com.company.product.services.rts.rts.core.operations.VirtualMountSessionOpenOperation;
import com.company.product.services.rts.rts.facade.RtsItemRecoveryFacadeListType;
import com.company.product.services.rts.util.SessionInfo;
import com.company.product.services.rts.util.TargetInfo;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.ephemeral.EphemeralCallback;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.ui.api.filter.TypedDataFilter;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.ValidationUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring singleton that implements tenant lifecycle hooks: it registers storage and event
 * listeners when the master tenant starts, and it closes sessions and clears stored contexts when
 * a tenant is disabled.
 */
@Service
public class RtsItemRecoveryService implements TenantLifecycleAware {

    /**
     * Used for localized l7info logging, for publishing the virtual-mount-closed event, and as the
     * registry that receives this bean's event listeners in tenantEnable.
     */
    @Autowired
    @Qualifier("AlerterFlr")
    protected Alerter alerter;

    /**
     * Holds every session context this class reads, keyed by the "ITEM_RECOVERY_SERVICE" source
     * plus the session uuid; getAndProlong also extends an entry's lifetime.
     */
    @Autowired
    private EphemeralDataService ephemeralDataService;

    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    private AgentSessionOpenOperation agentSessionOpenOperation;

    @Autowired
    private AgentSessionCloseOperation agentSessionCloseOperation;

    @Autowired
    private VirtualMountSessionOpenOperation virtualMountSessionOpenOperation;

    @Autowired
    private VirtualMountSessionCloseOperation virtualMountSessionCloseOperation;

    @Autowired
    private DiskMountSessionOpenOperation diskMountSessionOpenOperation;

    @Autowired
    private DiskMountSessionCloseOperation diskMountSessionCloseOperation;

    @Autowired
    private DiskMountRecoveryOperation diskMountRecoveryOperation;

    @Autowired
    private VirtualMountListOperation virtualMountListOperation;

    @Autowired
    private VirtualMountListResultOperation virtualMountListResultOperation;

    @Autowired
    private DiskMountListResultOperation diskMountListResultOperation;

    @Autowired
    private SqlRecoveryOperation sqlRecoveryOperation;

    @Autowired
    private FileRecoveryOperation fileRecoveryOperation;

    @Autowired
    private VirtualMountSearchOperation virtualMountSearchOperation;

    @Autowired
    private DetectSourceVmOperation detectSourceVmOperation;

    @Autowired
    private DetectSourceVmIpAddressOperation detectSourceVmIpAddressOperation;

    /**
     * Despite its field name, this is the bean that detectTransporterHost delegates to.
     */
    @Autowired
    private DetectTransporterHostOperation detectBackupRepositoryOperation;

    @Autowired
    private SqlRecoveryService sqlRecoveryService;

    @Autowired
    private ExchangeService exchangeService;

    @Autowired
    private ListFileSystemOperation listFileSystemOperation;

    @Autowired
    private ListFileSystemResultOperation listFileSystemResultOperation;

    /**
     * Builds the DTO for each listed item in wrapListResult; the getter below exposes the same
     * instance.
     */
    @Autowired
    private ItemDtoFactory itemDtoFactory;

    @Autowired
    private ItemRecoveryResolverService itemRecoveryResolverService;

    @Autowired
    protected TransporterService transporterService;

    @Autowired
    private GenericResolver gr;
    
    /**
     * Runs the lsblk and blkid commands on Linux source hosts during path conversion.
     */
    @Autowired
    @Qualifier("LinuxAgentService")
    private AgentService linuxAgentService;

    /**
     * Written only by the two event listeners below; the synchronized map alone cannot make their
     * get-then-modify sequences atomic, so both also lock on the map itself. A user entry is
     * removed as soon as its list becomes empty.
     */
    private final Map<String /* userSessionId */, List<String>/* agentSessionIds */> userSessionAgentSessionsMap =
            Collections.synchronizedMap(new HashMap<>());

    /**
     * Delay in milliseconds before createHostVirtualMountSession checks again on a host session
     * that another call is still building.
     */
    private static final int HOST_VIRTUAL_MOUNT_SESSION_INIT_WAIT_TIME = 10000;

    /**
     * Captures everything after the first "agent/" in a mount point, e.g. "/mnt/agent/s1/p1"
     * yields "s1/p1".
     */
    private static final String PATTERN_GET_MOUNT_POINT = "agent\\/(.*)";
    /**
     * Prints name, type, UUID and mount point without headers, and the grep keeps only disk,
     * partition and LVM rows; the parser reads the mount point from the last column and the UUID
     * from the one before it.
     */
    private static final String GET_DISK_INFO_COMMAND = "lsblk -oNAME,TYPE,UUID,MOUNTPOINT --noheadings | grep 'disk\\|part\\|lvm'";
    /**
     * Restricts blkid output to the PARTUUID tag, so each line has the form device, colon,
     * PARTUUID="value".
     */
    private static final String GET_DEVICE_INFO_COMMAND = "blkid -s PARTUUID";
    /**
     * As a Java literal this resolves to the text \\?\Volume{, which starts a Windows volume GUID
     * path.
     */
    private static final String WINDOWS_VOLUME_PATH_PREFIX = "\\\\?\\Volume{";

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Runs only once, at startup of the master tenant, so the folder registration and listener
        // registration are not repeated for each tenant.
        if (request.isStartup() && request.isMasterTenant()) {
            storageFolderService.register("flr-data", true, false);
            // Attaches this instance's @EventListener methods to the alerter, so the
            // session-tracking handlers below receive agent session events.
            alerter.addListenersForInstance(this);
        }
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        // Runs in the disabled tenant's context, so the close and remove calls act on that
        // tenant's sessions and stored contexts.
        new RunAsClosure() {
            @Override
            public <T> T execute() {
                // Agent sessions are closed before the stored contexts are dropped, so the close
                // operation can still find them.
                agentSessionOpenOperation.closeAllSessions();
                ephemeralDataService.removeAll("ITEM_RECOVERY_SERVICE");
                return null;
            }
        }.runAs(request.getTid());
    }

    @EventListener
    private void onAgentSessionOpened(AgentSessionOpenedEvent event) {
        // An event lacking either id cannot be tied to a user, so it is ignored.
        if (event.getUserSessionId() == null || event.getAgentSessionId() == null) {
            return;
        }
        synchronized (userSessionAgentSessionsMap) {
            List<String> agentSessions = userSessionAgentSessionsMap.computeIfAbsent(
                    event.getUserSessionId(), k -> new ArrayList<>());
            // A repeated open event for the same agent session does not add a second copy.
            if (!agentSessions.contains(event.getAgentSessionId())) {
                agentSessions.add(event.getAgentSessionId());
            }
        }
    }

    @EventListener
    private void onAgentSessionClosed(AgentSessionClosedEvent event) {
        // Mirrors the open handler: an event lacking either id is ignored.
        if (event.getUserSessionId() == null || event.getAgentSessionId() == null) {
            return;
        }
        synchronized (userSessionAgentSessionsMap) {
            List<String> agentSessions = userSessionAgentSessionsMap.get(event.getUserSessionId());
            // Close events for a user with no tracked sessions, or for ids never recorded, have no
            // effect.
            if (agentSessions == null) {
                return;
            }
            agentSessions.remove(event.getAgentSessionId());
            // Dropping the emptied list keeps the map from growing with users who no longer have
            // agent sessions.
            if (agentSessions.size() == 0) {
                userSessionAgentSessionsMap.remove(event.getUserSessionId());
            }
        }
    }

    /**
     * Hands the request to the agent open operation; createHostVirtualMountSession also calls this
     * to start its agent.
     */
    public CreateAgentResponse createAgentSession(CreateAgentRequest request)
            throws RtsItemRecoveryServiceException {
        return agentSessionOpenOperation.run(request);
    }

    public void closeAgentSession(CloseRequest request) throws RtsItemRecoveryServiceException {
        agentSessionCloseOperation.run(request);
    }

    /**
     * A virtual mount is created on top of an existing agent session, whose context must already
     * be stored under sessionUuid.
     */
    public OpenResponse createVirtualMountSession(String sessionUuid, VirtualMountRequest request)
            throws RtsItemRecoveryServiceException {
        // get agent session info
        AgentSessionContext context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", sessionUuid);
        // A missing context means the agent session expired, was closed or never existed; the
        // localized error names the uuid.
        if (context == null) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.session.state", sessionUuid));
        }
        return virtualMountSessionOpenOperation.createVirtualMountSession(context, request);
    }

    public void closeVirtualMountSession(CloseRequest request) throws RtsItemRecoveryServiceException {
        virtualMountSessionCloseOperation.closeVirtualMountSession(request);
    }

    public OpenResponse createDiskMountSession(VirtualMountRequest request) throws RtsItemRecoveryException {
        return diskMountSessionOpenOperation.run(request);
    }

    public void closeDiskMountSession(CloseRequest request) throws RtsItemRecoveryException {
        diskMountSessionCloseOperation.closeSession(request);
    }

    /**
     * Every Throwable, including runtime errors, reaches the caller as an RtsItemRecoveryException
     * with the original as its cause.
     */
    public ScanServerDiskMountResponse mountDisks(MountDisksRequestDto request) throws RtsItemRecoveryException {
        try {
            return diskMountRecoveryOperation.run(request);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    /**
     * Reading the state also extends the session's lifetime, so polling this method keeps a
     * session alive.
     */
    public ProlongResponse getStateAndProlong(String uuid) throws RtsItemRecoveryServiceException {
        try {
            //get current state and prolong session
            AbstractSessionContext context = ephemeralDataService.getAndProlong("ITEM_RECOVERY_SERVICE", uuid);
            //session is finished or removed
            if (context == null) {
                // A false response tells the caller that the session is gone, instead of raising
                // an error.
                return new ProlongResponse(false);
            }
            ProlongResponse response;
            // The state is read under the context lock so it is consistent with any operation
            // currently updating the context.
            synchronized (context.getLOCK()) {
                response = new ProlongResponse(true, context.getState(), null, false, null);
            }
            return response;
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * Both this method and getListResult go through the same virtual mount list-result operation.
     */
    public FlrSessionListResult getVirtualMountListResult(String uuid, String operationId) throws RtsItemRecoveryServiceException {
        return virtualMountListResultOperation.run(uuid, operationId);
    }

    public FlrSessionListResult getListResult(String uuid, String operationId) throws RtsItemRecoveryServiceException {
        return virtualMountListResultOperation.run(uuid, operationId);
    }

    /**
     * Reads the result of a disk mount operation from the disk-mount list-result operation.
     */
    public PrepareDisksResponse getDiskMountResult(String uuid, String operationId) throws RtsItemRecoveryServiceException {
        return diskMountListResultOperation.run(uuid, operationId);
    }

    public String virtualMountList(ListPathRequest request, RtsItemRecoveryFacadeListType rtsItemRecoveryFacadeListType) throws RtsItemRecoveryServiceException {
        return virtualMountListOperation.run(request, rtsItemRecoveryFacadeListType);
    }

    /**
     * Starts a file system listing; getListFilesystemResult reads the result using the session
     * uuid and an operation id.
     */
    public String listFileSystem(ListPathRequest request) throws RtsItemRecoveryServiceException {
        return listFileSystemOperation.run(request);
    }

    public FlrSessionListResult getListFilesystemResult(String uuid, String operationId) throws RtsItemRecoveryServiceException {
        return listFileSystemResultOperation.run(uuid, operationId);
    }

    public String search(String uuid, String path, TypedDataFilter filter) throws RtsItemRecoveryServiceException {
        return virtualMountSearchOperation.run(uuid, path, filter);
    }

    /**
     * The not-found exception thrown inside the try is caught by the catch block and wrapped
     * again, so callers receive an RtsItemRecoveryServiceException whose cause carries the
     * localized message.
     */
    public FilesystemObjectNameResolver getNameResolver(String uuid) throws RtsItemRecoveryServiceException {
        try {
            VirtualMountSessionContext context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", uuid);
            if (context == null) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.session.state", uuid));
            }
            return context.getResolver();
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * Missing ids yield null, not an error; a missing session is an error; an unknown operation id
     * yields null.
     */
    @SuppressWarnings("unchecked")
    public OperationStatus getOperationState(String uuid, String operationId) throws RtsItemRecoveryServiceException {
        try {
            if (operationId == null || uuid == null) {
                return null;
            }
            AbstractSessionContext<?, ?> context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", uuid);
            if (context == null) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.session.state", uuid));
            }
            // The status snapshot is built while holding the lock, so it cannot see an operation
            // that doRemove is in the middle of removing.
            synchronized (context.getLOCK()) {
                ItemRecoveryOperation op = context.getOperations().get(operationId);
                return op == null ? null : new OperationStatus(op);
            }
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    public String recover(SqlRecoveryRequest request) throws RtsItemRecoveryServiceException {
        return sqlRecoveryOperation.run(request);
    }

    public String recover(FileRecoveryRequest request) throws RtsItemRecoveryServiceException {
        return fileRecoveryOperation.run(request);
    }

    /**
     * Chooses the database source from the agent session's application type: Exchange and SQL
     * Server are supported, while Active Directory and any other type throw
     * FeatureNotSupportedException. The list is cast to List<T> without checking its elements, so
     * T must match what the chosen service returns.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> listDatabases(AgentSessionContext context, String instance, Class<T> clazz) throws RtsItemRecoveryServiceException {
        switch (context.getApplicationType()) {
        case EXCHANGE:
            return (List<T>) exchangeService.getDatabases(context);
        case MS_SQL:
            return (List<T>) sqlRecoveryService.listDatabases(context, instance);
        case MS_AD:
        default:
            throw new FeatureNotSupportedException("Not supported database type " + context.getApplicationType());
        }
    }

    /**
     * Wraps any failure of the source-VM lookup for the savepoint in
     * RtsItemRecoveryServiceException.
     */
    public VirtualMachine detectSourceVm(Long savepointId) throws RtsItemRecoveryServiceException {
        try {
            return detectSourceVmOperation.run(savepointId);
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * Same wrapping as detectSourceVm, for the IP address lookup by vid.
     */
    public String detectSourceVmIpAddress(String vid) throws RtsItemRecoveryServiceException {
        try {
            return detectSourceVmIpAddressOperation.run(vid);
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    public TransporterHost detectTransporterHost(Long savepointId) throws RtsItemRecoveryServiceException {
        try {
            return detectBackupRepositoryOperation.run(savepointId);
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * Returns null both when the session is missing and when no database info is recorded for the
     * path. Other failures during the lookup are wrapped in RtsItemRecoveryServiceException.
     */
    public String getDbName(String uuid, String path) throws RtsItemRecoveryServiceException {
        try {
            VirtualMountSessionContext context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", uuid);
            if (context == null) {
                return null;
            }
            DatabaseInfo dbInfo = context.getAgentSessionContext().getDatabaseInfo(path);
            if (dbInfo == null) {
                return null;
            }
            return dbInfo.getName();
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * Unlike getOperationState, missing ids yield false; a missing session context still raises a
     * wrapped error.
     */
    public boolean removeOperation(String uuid, String operationId) throws RtsItemRecoveryServiceException {
        try {
            if (operationId == null || uuid == null) {
                return false;
            }
            VirtualMountSessionContext context = getSessionContext(uuid);
            if (context == null) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.session.state", uuid));
            }
            return doRemove(context, operationId);
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * Returns false for an unknown operation id and for the operation that opened the virtual
     * mount, so that operation stays in the context. Other operations are flagged to stop and then
     * removed from the map.
     */
    private boolean doRemove(VirtualMountSessionContext context, String operationId) {
        synchronized (context.getLOCK()) {
            ItemRecoveryOperation op = context.getOperations().get(operationId);
            if (op == null || op.getRequest() instanceof VirtualMountOpenRequest) {
                return false;
            }
            // The stop flag is set before removal, so work that still holds the request can see it
            // and end even though the operation is no longer listed.
            if (op.getRequest() != null) {
                //set stop flag
                op.getRequest().setStop(true);
            }
            //remove operation from memory
            context.getOperations().remove(op.getId());
            return true;
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getSessionContext(String sessionUuid) {
        // Shortcut that uses the item-recovery source; T is inferred at the call site, so a wrong
        // type fails with a ClassCastException there.
        return (T) getSessionContext("ITEM_RECOVERY_SERVICE", sessionUuid);
    }

    @SuppressWarnings("unchecked")
    public <T> T getSessionContext(String source, String sessionUuid) {
        return (T) ephemeralDataService.get(source, sessionUuid);
    }

    /**
     * Builds one page of list results in one of three ways. For OLR results, the items form a
     * window that starts at result.getStart() within result.getTotal() items, so the page is
     * sliced by position. Otherwise it walks all items, applies the container filter, counts every
     * match and keeps the matches from start onward up to limit. An empty list, or a start at or
     * past the raw item count, gives an empty page.
     */
    public FlrListDto<RecoverableItemDto> wrapListResult(FlrSessionListResult result, int start, int limit,
            FlrConstants.LIST_FILTER listFilter, boolean addFullPath,
            FilesystemObjectNameResolver resolver, String dbName) {
        RestorableItem[] objects = result.getObjects();
        int totalAvailable = 0;
        // A null object array is treated as an empty list.
        int listSize = objects != null ? objects.length : 0;
        int extractionStart = Math.max(start, 0);
        // A negative limit becomes 1, and any other limit is capped at
        // FLR_MAX_RETURNED_OBJECT_COUNT_LIMIT; a limit of 0 stays 0 and returns no items.
        int extractionLimit = limit < 0 ? 1 : Math.min(limit, CommonConstants.FLR_MAX_RETURNED_OBJECT_COUNT_LIMIT);
        //form and return result
        List<RecoverableItemDto> nodes;
        if (result.isOlrResult()) {
            nodes = new ArrayList<>(Math.min(listSize, extractionLimit));
            // For OLR the total comes from the result itself, not from counting the returned
            // items.
            totalAvailable = result.getTotal();
            //now we must decide which subset of items we must return
            //in order to calculate starting position we must get real OLR start position
            extractionStart -= result.getStart() == null ? 0 : result.getStart();
            // After this step extractionLimit is an end index. With index 20, limit 20 and 50
            // items, the end becomes 40 (items 20..39). With limit 40, 20+40 exceeds 50, so the
            // end becomes 50.
            if (extractionStart + extractionLimit > listSize) {
                extractionLimit = listSize;
            } else {
                extractionLimit += extractionStart;
            }
            // Items for which the factory returns null are skipped, so the page can hold fewer
            // items than the slice.
            for (int i = extractionStart; i < extractionLimit; i++) {
                RestorableItem object = objects[i];
                RecoverableItemDto node = itemDtoFactory.create(object, resolver,
                        listFilter == FlrConstants.LIST_FILTER.CONTAINERS_ONLY, addFullPath, dbName);
                if (node != null) {
                    nodes.add(node);
                }
            }
        } else if (listSize > 0 && start < listSize) {
            // Counts items taken into this page; totalAvailable counts every item that passes the
            // filter, including items before start.
            int extracted = 0;
            //we have data which must be filtered
            nodes = new ArrayList<>(Math.min(listSize, extractionLimit));
            for (int i = 0; i < listSize; i++) {
                //we will return subset from source objects depending on start/filter params
                RestorableItem object = objects[i];
                // Null entries in the array are skipped and are not counted in totalAvailable.
                if (object != null) {
                    // Whether an item counts as a container depends on whether the result supports
                    // OLR.
                    boolean isContainer = itemRecoveryResolverService.isContainer(result.isOlrSupport(), object);
                    boolean canExtract;
                    // NORMAL accepts every item, and the other two filters keep only containers or
                    // only non-containers.
                    switch (listFilter) {
                    case NORMAL:
                        canExtract = true;
                        break;
                    case CONTAINERS_ONLY:
                        canExtract = isContainer;
                        break;
                    case NON_CONTAINERS_ONLY:
                        canExtract = !isContainer;
                        break;
                    default:
                        throw new FeatureNotSupportedException("filter type is not supported: " + listFilter);
                    }
                    // Objects C0 F C1 C2 C3 C4 with CONTAINERS_ONLY, start 2 and limit 3 give C2,
                    // C3 and C4 with totalAvailable 5. A match is taken when the count of matches
                    // before it is at least start. A null DTO still uses up one slot of the limit.
                    if (canExtract) {
                        //extract this object
                        if (totalAvailable >= extractionStart && extracted < extractionLimit) {
                            RecoverableItemDto node = itemDtoFactory
                                    .create(object, resolver, listFilter == FlrConstants.LIST_FILTER.CONTAINERS_ONLY,
                                            addFullPath, dbName);
                            if (node != null) {
                                nodes.add(node);
                            }
                            //increase extracted count
                            extracted++;
                        }
                        //increase total available objects count
                        totalAvailable++;
                    }
                }
            }
        } else {
            // This covers a list with no items, and a start at or beyond the raw item count even
            // before filtering.
            nodes = Collections.emptyList();
            totalAvailable = 0;
        }
        // The result status is carried over, converted to the API enum.
        ApiConstants.RECOVERY_LIST_RESULT status = DtoHelperService.convertTo(ApiConstants.RECOVERY_LIST_RESULT.class, result.getResult());
        return new FlrListDto<>(nodes, totalAvailable, false, status);
    }

    public ItemDtoFactory getItemDtoFactory() {
        return itemDtoFactory;
    }

    public ItemRecoveryResolverService getItemRecoveryResolverService() {
        return itemRecoveryResolverService;
    }

    /**
     * Returns the partition paths in the mounted view that match the requested OS paths. The
     * Windows or Linux conversion is chosen from the agent session that backs the virtual mount. A
     * missing context or agent context gives an empty list.
     */
    public List<String> convertOsPathToPartitionPath(String sessionUuid, FileSystemRequest fsRequest) throws RtsItemRecoveryException {
        List<String> fullPaths = new ArrayList<>();
        try {
            // getNameResolver throws for a missing session, so execution goes on only if a context
            // was stored under this uuid.
            FilesystemObjectNameResolverImpl resolver = (FilesystemObjectNameResolverImpl)getNameResolver(sessionUuid);
            // Fetching the context again also extends the session's lifetime.
            VirtualMountSessionContext virtualMountSessionContext =
                    ephemeralDataService.getAndProlong("ITEM_RECOVERY_SERVICE", sessionUuid);
            AgentSessionContext context = virtualMountSessionContext != null ? virtualMountSessionContext.getAgentSessionContext() : null;
            if (context != null) {
                FileSystemInfoRequest[] fsInfoRequests = fsRequest.getFileSystemInfoRequests();
                fullPaths = context.isWindows() ?
                        convertOsPathToPartitionPathForWindows(fsInfoRequests, resolver) :
                            convertOsPathToPartitionPathForLinux(fsInfoRequests, resolver, context.getHostInfo());
            }
            return fullPaths;
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    private List<String> convertOsPathToPartitionPathForWindows(
            FileSystemInfoRequest[] fsInfoRequests, FilesystemObjectNameResolverImpl resolver) {
        List<String> fullPaths = new ArrayList<>();
        // The result holds only the requests that resolved, so its positions do not line up with
        // the input array.
        for (FileSystemInfoRequest request : fsInfoRequests) {
            String pathExcludeDriveLetter = request.getPathExcludeDriveLetter();
            String driveUuid = request.getDriveUuid();
            if (driveUuid != null) {
                alerter.l7info("services.rts.convert.os.path.before", pathExcludeDriveLetter);
                // The regex "\\\\" matches a single backslash, so "Users\a" becomes "Users/a".
                pathExcludeDriveLetter = pathExcludeDriveLetter.replaceAll("\\\\", "/");
                // Maps the request's volume identifier to the partition name that the resolver
                // recorded; unknown volumes are skipped.
                String rootPath = resolver.getDiskPartNameByVolumePath(driveUuid);
                if (rootPath != null) {
                    // Partition root and relative path are joined with "/", e.g. root "p1" and
                    // "Users/a" give "p1/Users/a".
                    rootPath = rootPath + "/" + pathExcludeDriveLetter;
                    fullPaths.add(rootPath);
                    alerter.l7info("services.rts.convert.os.path.after", rootPath);
                }
            }
        }
        return fullPaths;
    }

    private boolean hasWindowsVolumePath(FileSystemInfoRequest[] fsInfoRequests) {
        // One request with a Windows volume GUID path sends the whole batch to the
        // Windows-on-Linux conversion.
        return Arrays.stream(fsInfoRequests).anyMatch(fsInfoRequest -> fsInfoRequest.getDriveUuid() != null
                && fsInfoRequest.getDriveUuid().startsWith(WINDOWS_VOLUME_PATH_PREFIX));
    }

    private List<String> convertOsPathToPartitionPathForLinux(FileSystemInfoRequest[] fsInfoRequests,
            FilesystemObjectNameResolverImpl resolver, HostInfo hostInfo) throws AgentServiceException {
        List<String> fullPaths = new ArrayList<>();
        // When any request carries a Windows volume path, the Linux host runs blkid instead of the
        // lsblk lookup below.
        if (hasWindowsVolumePath(fsInfoRequests)) {
            return convertWindowsPathToPartitionPathForLinux(fsInfoRequests, resolver, hostInfo);
        }
        // Runs lsblk on the source host once per call and maps each filesystem UUID to its mount
        // point after "agent/".
        Map<String /*UUID*/, String /* MOUNT POINT */> mountPointMap = getMountPointMap(hostInfo);
        for (FileSystemInfoRequest request : fsInfoRequests) {
            String pathExcludeDriveLetter = request.getPathExcludeDriveLetter();
            String driveUuid = request.getDriveUuid();
            if (driveUuid != null) {
                alerter.l7info("services.rts.convert.os.path.before", pathExcludeDriveLetter);
                // A UUID missing from the lsblk map passes null to the resolver; any unresolved
                // request is left out of the result.
                String rootPath = resolver.getDiskPartNameByMountPath(mountPointMap.get(driveUuid));
                if (rootPath != null) {
                    // Unlike the Windows conversions, no "/" is inserted between the partition
                    // root and the path.
                    rootPath = rootPath + pathExcludeDriveLetter;
                    fullPaths.add(rootPath);
                    alerter.l7info("services.rts.convert.os.path.after", rootPath);
                }
            }
        }
        return fullPaths;
    }

    private List<String> convertWindowsPathToPartitionPathForLinux(
            FileSystemInfoRequest[] fsInfoRequests, FilesystemObjectNameResolverImpl resolver, HostInfo hostInfo) throws AgentServiceException {
        List<String> fullPaths = new ArrayList<>();
        // Runs blkid on the host once per call and maps each device path to its PARTUUID.
        Map<String /* device */, String /* PARTUUID */> deviceMap = getDeviceMap(hostInfo);
        for (FileSystemInfoRequest request : fsInfoRequests) {
            String pathExcludeDriveLetter = request.getPathExcludeDriveLetter();
            String driveUuid = request.getDriveUuid();
            if (driveUuid != null) {
                alerter.l7info("services.rts.convert.os.path.before", pathExcludeDriveLetter);
                pathExcludeDriveLetter = pathExcludeDriveLetter.replaceAll("\\\\", "/");
                // The resolver turns the Windows volume path into a value that is compared with
                // PARTUUID values below.
                String patchedVolume = resolver.getPatchedVolumePathByVolumePath(driveUuid);
                if (patchedVolume != null) {
                    // Reverse lookup by value: the first device whose PARTUUID matches is used,
                    // and if several match, the HashMap's iteration order decides which one.
                    String devicePath = deviceMap.entrySet().stream()
                            .filter(e -> e.getValue().equals(patchedVolume))
                            .map(Map.Entry::getKey)
                            .findFirst()
                            .orElse(null);
                    if (devicePath != null) {
                        // The resolver then maps that device path to its partition name in the
                        // mounted view.
                        String rootPath = resolver.getDiskPartNameByDevicePath(devicePath);
                        if (rootPath != null) {
                            rootPath = rootPath + "/" + pathExcludeDriveLetter;
                            fullPaths.add(rootPath);
                            alerter.l7info("services.rts.convert.os.path.after", rootPath);
                        }
                    }
                }
            }
        }
        return fullPaths;
    }

    private Map<String /* device */, String /* PARTUUID */> getDeviceMap(HostInfo hostInfo) throws AgentServiceException {
        Map<String, String> result = new HashMap<>();
        // The agent writes the command output into this in-memory stream, which is parsed after
        // the call returns.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        AgentExecuteCommandRequest executeCommandRequest = new AgentExecuteCommandRequest()
                       .setHostInfo(hostInfo)
                       .setScriptPath(GET_DEVICE_INFO_COMMAND)
                       .setOutputStream(stream);
        ExecuteCommandResponse response = linuxAgentService.runCommand(executeCommandRequest);
        // A failed command response gives an empty map, so no request resolves and the conversion
        // returns an empty list.
        if (response.isOk()) {
            // Splits on CRLF or LF, so output from either line ending is parsed the same way.
            String[] lineArr = stream.toString().split("\r\n|\n");
            for (String line : lineArr) {
                if (!StringUtils.isEmpty(line)) {
                    // /dev/sda1: UUID="b207316c-1a1c-4981-b3b3-0c00884f2732" TYPE="ext2" PARTUUID="5b0b7141-01"
                    String[] infos = line.trim().split(":");
                    int length = infos.length;
                    if (length > 1) {
                        // The last two pieces are used, so extra text earlier on the line does not
                        // shift the fields.
                        String uuid = infos[length - 1];
                        String device = infos[length - 2];
                        if (device.startsWith("/") && uuid != null) {
                            // Keeps the text between the first and last double quote of the tag,
                            // which drops the PARTUUID= prefix and the quotes.
                            uuid = uuid.substring(uuid.indexOf("\"") + 1, uuid.lastIndexOf("\""));
                            result.put(device, uuid);
                        }
                    }
                }
            }
        }
        return result;
    }

    private Map<String /*UUID*/, String /* MOUNT POINT */> getMountPointMap(HostInfo hostInfo) throws AgentServiceException {
        Map<String, String> result = new HashMap<>();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        AgentExecuteCommandRequest executeCommandRequest = new AgentExecuteCommandRequest()
                .setHostInfo(hostInfo)
                .setScriptPath(GET_DISK_INFO_COMMAND)
                .setOutputStream(stream);
        // A failed command response gives an empty map, so every Linux request resolves to
        // nothing.
        ExecuteCommandResponse response = linuxAgentService.runCommand(executeCommandRequest);
        if (response.isOk()) {
            String[] lineArr = stream.toString().split("\r\n|\n");
            for (String line : lineArr) {
                if (!StringUtils.isEmpty(line)) {
                    // Columns are split on runs of whitespace. The last two columns are used, so
                    // the format of the name column does not affect the parse.
                    String[] infos = line.trim().split("\\s+");
                    int length = infos.length;
                    // Rows with too few columns are skipped; these include rows with an empty
                    // mount point and UUID, since empty columns add no pieces.
                    if (length > 2) {
                        String mountPoint = infos[length - 1];
                        String uuid = infos[length - 2];
                        // A row with no mount point ends in its UUID, which does not start with
                        // "/", so that row is skipped here.
                        if (mountPoint.startsWith("/")) {
                            Pattern pattern = Pattern.compile(PATTERN_GET_MOUNT_POINT);
                            Matcher matcher = pattern.matcher(mountPoint);
                            // Example: "sdb1 part 1234-ab /mnt/agent/s1/p1" gives the entry
                            // 1234-ab to s1/p1; mount points without "agent/" are skipped.
                            if (matcher.find()) {
                                String shortMountPoint = matcher.group(1);
                                if (uuid != null && shortMountPoint != null) {
                                    result.put(uuid, shortMountPoint);
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    public List<SessionInfo> listSessions() throws Exception {
        List<SessionInfo> sessionInfoList = new ArrayList<>();
        // Lists only contexts that belong to the current user, and computes each session's age in
        // whole seconds up to one shared "now".
        List<Object> contexts = ephemeralDataService.getAllForUser("ITEM_RECOVERY_SERVICE",
                BasicAccountInfo.create().getUserId());
        DateTime now = DatetimeUtils.getCurrentDatetime();
        for (Object context : contexts) {
            // The one-element array lets the lambda passed to gr.read set a value that the loop
            // reads afterwards.
            TargetInfo[] targetInfo = new TargetInfo[] { null };
            SessionInfo.TYPE type = null;
            if (context instanceof AgentSessionContext) {
                type = SessionInfo.TYPE.AGENT;
                AbstractSessionContext<?, ?> finalContext = (AbstractSessionContext<?, ?>) context;
                // Only agent sessions get target details; disk mount and virtual mount sessions
                // are reported with a null target.
                gr.read(() -> {
                    String address = null;
                    String vid = ((AgentSessionContext) finalContext).getVid();
                    String name;
                    // With a valid vid the VM's name and first IP are used, and the localized
                    // "n/a" name is used if the VM is no longer in inventory. Otherwise the
                    // session's IP address serves as both name and address.
                    if (ValidationUtils.isValidVid(vid)) {
                        VirtualMachine target = (VirtualMachine) InventoryUtils.get(gr, vid);
                        if (target == null) {
                            name = Lang.get("common.na");
                        } else {
                            name = target.getName();
                            address = CommonUtils.getFirstOrNull(target.getIpAddresses());
                        }
                    } else {
                        // the ip address serves as the name
                        name = address = ((AgentSessionContext)finalContext).getIpAddress();
                    }
                    targetInfo[0] = new TargetInfo(vid, name, address);
                });
            } else if (context instanceof DiskMountSessionContext) {
                type = SessionInfo.TYPE.DISK_MOUNT;
            } else if (context instanceof VirtualMountSessionContext) {
                type = SessionInfo.TYPE.VIRTUAL_MOUNT;
            }
            // Context objects of any other type are left out of the list.
            if (type != null) {
                String uuid = ((AbstractSessionContext<?, ?>) context).getUuid();
                String spUuid = ((AbstractSessionContext<?, ?>) context).getSpUuid();
                // The age is the number of whole seconds from the context's start date to now.
                SessionInfo sessionInfo = new SessionInfo(uuid, type, spUuid,
                        Seconds.secondsBetween(((AbstractSessionContext<?, ?>) context).getStartDate(), now).getSeconds(),
                        targetInfo[0]);
                sessionInfoList.add(sessionInfo);
            }
        }
        return sessionInfoList;
    }

    public FlrCreateResultDto createHostVirtualMountSession(String hostVid) throws RtsItemRecoveryServiceException {
        // The uuid depends only on the tenant and the host vid, so each tenant has at most one
        // host virtual mount session per host, and repeated calls reuse it.
        String uuid = MultitenancyInfoService.getTenantIdentifier() + "_" + hostVid;
        String agentSessionUuid = null;
        try {
            VirtualMountSessionContext virtualMountSessionContext = ephemeralDataService
                    .getAndProlong("ITEM_RECOVERY_SERVICE", uuid);
            if (virtualMountSessionContext != null) {
                // INITIAL means another call is still building the session, so this call waits
                // instead of building a second one.
                if (AbstractSessionContext.RECOVERY_SESSION_STATE.INITIAL.equals(virtualMountSessionContext.getState())) {
                    alerter.l7info("services.rts.host.virtual.mount.session.init.wait");
                    Thread.sleep(HOST_VIRTUAL_MOUNT_SESSION_INIT_WAIT_TIME);
                    // Checks again every 10 seconds until the state leaves INITIAL or the entry
                    // disappears; if the builder fails, its reclaim removes the entry, and this
                    // call then builds a new session.
                    return createHostVirtualMountSession(hostVid);
                }
                // Reusing a session also extends its agent session, so the agent is not expired
                // while the mount is still in use.
                ephemeralDataService.getAndProlong("ITEM_RECOVERY_SERVICE", virtualMountSessionContext
                        .getAgentSessionContext().getUuid());
                // A reused session is returned with no operation id, because no new operation was
                // started.
                return new FlrCreateResultDto(uuid, null);
            }
            CreateAgentRequest createAgentRequest = new CreateAgentRequest();
            // The resolver starts with seven empty maps; this class itself adds no entries to
            // them.
            virtualMountSessionContext = new VirtualMountSessionContext(uuid)
                    .setState(AbstractSessionContext.RECOVERY_SESSION_STATE.INITIAL)
                    .setResolver(new com.company.product.services.flr.core.FilesystemObjectNameResolverImpl(
                            new HashMap<>(), new HashMap<>(),
                            new HashMap<>(),
                            new HashMap<>(), new HashMap<>(),
                            new HashMap<>(), new HashMap<>()));
            // Stores a placeholder that is always prolonged while in INITIAL state, so concurrent
            // callers see it and it is not expired while the agent starts.
            ephemeralDataService.store("ITEM_RECOVERY_SERVICE", uuid,
                    virtualMountSessionContext, 10, new EphemeralCallback() {
                        @Override
                        public boolean shouldProlong(Object object) {
                            return true;
                        }

                        @Override
                        public void onAfterRemove(Object object) {
                            //do nothing
                        }
                    });
            // The host's mount credential, first address and connection port come from inventory;
            // a host vid not in inventory fails here and the catch reclaims the placeholder.
            gr.read(() -> {
                VirtualHost host = (VirtualHost) InventoryUtils.getExisting(gr, hostVid);
                HostMountCredential credential = host.getHostMountCredential();

                CredentialDto credentialDto = new CredentialDto().setType(DtoHelperService.convertTo(
                        ApiConstants.CREDENTIAL_TYPE.class, credential.getType())).setUsername(credential.getUsername())
                        .setPassword(credential.getPassword());

                // The request skips the service check and marks the source as Windows; the user
                // session id lets the open event link this agent session to the caller.
                createAgentRequest.setCredential(credentialDto)
                        .setIpAddress(host.getAddresses()[0])
                        .setPort(host.getConnectionPort())
                        .setHostVid(hostVid)
                        .setUserSessionId(AuthenticationInfoService.getUserSessionId())
                        .setCheckService(false)
                        .setIsSourceWindows(true);
            });
            // Once the agent session exists, its uuid is recorded so the catch block can reclaim
            // it if a later step fails.
            CreateAgentResponse response = createAgentSession(createAgentRequest);
            agentSessionUuid = response.getSessionUuid();
            AgentSessionContext agentSessionContext = (AgentSessionContext)ephemeralDataService
                    .get("ITEM_RECOVERY_SERVICE", response.getSessionUuid());
            // Adds one operation and sets the state to ACTIVE in the same chain, so waiting
            // callers stop waiting once the session is ACTIVE.
            ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
            (virtualMountSessionContext
                    .setAgentSessionContext(agentSessionContext)
                    .setState(AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE))
                    .getOperations().put(operation.getId(), operation);
            final VirtualMountSessionContext finalVirtualMountSessionContext = virtualMountSessionContext;
            // The same key is stored again with the real callbacks in place of the placeholder's
            // always-prolong rule.
            ephemeralDataService.store("ITEM_RECOVERY_SERVICE", uuid,
                    virtualMountSessionContext, 10, new EphemeralCallback() {
                        @Override
                        public boolean shouldProlong(Object object) {
                            // The session is prolonged only while its agent session is running a
                            // script; otherwise it may expire.
                            synchronized (finalVirtualMountSessionContext.getLOCK()) {
                                return agentSessionContext.isRunningScript();
                            }
                        }

                        @Override
                        public void onAfterRemove(Object object) {
                            // When the entry is removed, an open mount is closed and a closed
                            // event is published with the user session and session uuid.
                            VirtualMountSessionContext context = (VirtualMountSessionContext) object;
                            if (context.getVirtualMountSession() != null) {
                                context.getVirtualMountSession().close();
                                alerter.eventInfo(EventConstants.SOURCE.RTS, new VirtualMountSessionClosedEvent(
                                        context.getUserSessionId(), context.getUuid()));
                            }
                        }
                    });
            return new FlrCreateResultDto(uuid, operation.getId());
        } catch (Throwable t) {
            // Both entries are reclaimed; agentSessionUuid is still null if the failure happened
            // before the agent session was created.
            ephemeralDataService.reclaim("ITEM_RECOVERY_SERVICE", uuid);
            ephemeralDataService.reclaim("ITEM_RECOVERY_SERVICE", agentSessionUuid);
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * Extends both the virtual mount session and the agent session behind it, so neither expires
     * while the mount is in use.
     */
    public void prolongVirtualMountSession(String sessionUuid) {
        alerter.l7info("services.rts.virtual.mount.session.prolong", sessionUuid);
        VirtualMountSessionContext virtualMountSessionContext = ephemeralDataService
                .getAndProlong("ITEM_RECOVERY_SERVICE", sessionUuid);
        // If the virtual mount session is gone or has no agent context, only the lookup above is
        // performed.
        if (virtualMountSessionContext != null && virtualMountSessionContext.getAgentSessionContext() != null) {
            ephemeralDataService.getAndProlong("ITEM_RECOVERY_SERVICE", virtualMountSessionContext
                    .getAgentSessionContext().getUuid());
        }
    }
}
