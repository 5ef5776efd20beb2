/*
 * Runs file-level item recovery sessions by handing open, list, search, forward, download, export
 * and close requests to dedicated operation beans. Each session's context lives in the ephemeral
 * data store under the "ITEM_RECOVERY_SERVICE" namespace and is looked up by session uuid. Reads
 * and changes of a context's operation map happen under that context's LOCK. Session open and
 * close events keep a map from each user session to its recovery session ids. OS file paths are
 * turned into disk/partition paths by running lsblk or blkid on the session's transporter host
 * through a transporter service that is built once per tenant.
 */
package com.company.product.services.flr.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.call.OlrOpenRequest;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.api.services.recovery.ItemRecoveryManagementException;
import com.company.product.api.services.recovery.call.FileSystemInfoRequest;
import com.company.product.api.services.recovery.call.FileSystemRequest;
import com.company.product.api.services.recovery.dto.FlrSessionStateDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.integration.recovery.service.ActivityRecoveryServiceException;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.FlrUtils;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.call.ItemDownloadRequest;
import com.company.product.services.flr.core.call.ItemExportRequest;
import com.company.product.services.flr.core.call.ItemForwardRequest;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.call.OpenRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.events.FlrSessionClosedEvent;
import com.company.product.services.flr.core.events.FlrSessionOpenedEvent;
import com.company.product.services.flr.core.integration.RecoveryIntegration;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OperationStatus;
import com.company.product.services.flr.core.operations.FileExportOperation;
import com.company.product.services.flr.core.operations.FlrCollectExtendedInfoOperation;
import com.company.product.services.flr.core.operations.FlrCollectListResultOperation;
import com.company.product.services.flr.core.operations.FlrDownloadOperation;
import com.company.product.services.flr.core.operations.FlrForwardOperation;
import com.company.product.services.flr.core.operations.FlrListOperation;
import com.company.product.services.flr.core.operations.FlrSearchOperation;
import com.company.product.services.flr.core.operations.FlrSessionCloseOperation;
import com.company.product.services.flr.core.operations.FlrSessionOpenOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.rts.util.SessionInfo;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.ui.api.filter.TypedDataFilter;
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
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Implements TenantLifecycleAware so the tenant lifecycle can register storage and listeners at
 * startup and tear down every session when a tenant is disabled.
 */
@Service
public class ItemRecoveryService implements TenantLifecycleAware {

    /**
     * Main logger for this service. It is also where this instance registers its listeners, and it
     * is passed to the plugin log service.
     */
    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter alerter;

    /**
     * Used only as the second logger handed to the plugin log service when the per-tenant
     * transporter service is built.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    /**
     * Holds every session context under the "ITEM_RECOVERY_SERVICE" namespace, keyed by session
     * uuid. Each lookup in this class uses that namespace, and tenantDisable removes the whole
     * namespace.
     */
    @Autowired
    private EphemeralDataService ephemeralDataService;

    @Autowired
    private StorageFolderService storageFolderService;

    /**
     * The operation beans below do the real work. Most public methods here just call one bean's
     * run method and return whatever it returns.
     */
    @Autowired
    private FlrSearchOperation flrSearchOperation;

    @Autowired
    private FlrCollectExtendedInfoOperation flrCollectExtendedInfoOperation;

    @Autowired
    private FlrListOperation flrListOperation;

    @Autowired
    private FlrCollectListResultOperation flrCollectListResultOperation;

    @Autowired
    private FlrForwardOperation flrForwardOperation;

    @Autowired
    private FlrDownloadOperation flrDownloadOperation;

    @Autowired
    private FlrSessionCloseOperation flrSessionCloseOperation;

    @Autowired
    private FlrSessionOpenOperation flrSessionOpenOperation;

    @Autowired
    private FileExportOperation fileExportOperation;

    /**
     * Used in listByAppAndGetNewPaths to pick the RecoveryIntegration registered for an
     * application type, which supplies the database extensions and the list filter.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private GenericResolver gr;

    /**
     * Used only by the per-tenant initializer to create the universal plugin instance whose
     * transporter service runs shell commands.
     */
    @Autowired
    private PluginService pluginService;

    /**
     * Used only for federated repositories, to find the repository that actually holds the backup
     * object at the session's savepoint.
     */
    @Autowired
    private BackupRepositoryService backupRepositoryService;

    // <userSessionId, List<FlrSessionId>>
    private final Map<String, List<String>> userSessionFlrSessionsMap = Collections.synchronizedMap(
            new HashMap<>());

    /**
     * Group 1 captures everything after the first "transporter/" in a mount point. For example,
     * "/transporter/m-lvthn-c" yields "m-lvthn-c", which becomes the short mount point value.
     */
    private static final String PATTERN_GET_MOUNT_POINT = "transporter\\/(.*)";
    /**
     * Prints name, type, uuid and mount point with no header, and grep keeps only disk, part and
     * lvm rows. It is run through /bin/sh -c so the pipe works, and getMountPointMap reads the
     * last two whitespace-separated columns of each row.
     */
    private static final String GET_DISK_INFO_COMMAND = "sudo lsblk -oNAME,TYPE,UUID,MOUNTPOINT --noheadings | grep 'disk\\|part\\|lvm'";
    // sudo blkid  -s PARTUUID
    // For example: /dev/vda1: PARTLABEL="cloudimg-bootfs" PARTUUID="87726e57-8a6b-4c05-bf05-82c9ba3d6713"
    private static final String GET_DEVICE_INFO_COMMAND = "sudo blkid -s PARTUUID";
    /**
     * As a Java literal this is the text \\?\Volume{ . A drive uuid that starts with it sends the
     * whole Linux conversion batch down the device-partition-uuid route.
     */
    private static final String WINDOWS_VOLUME_PATH_PREFIX = "\\\\?\\Volume{";

    // transporter service of the universal plugin, created once per tenant
    private final TenantLocal<TransporterService> pluginTransporterService = new TenantLocal<TransporterService>() {

        // Runs lazily the first time get() is called for a tenant. It builds a plugin log service
        // from both loggers, creates a universal plugin instance, and keeps only its transporter
        // service for later command execution.
        @Override
        protected TransporterService initialValue() {
            try {
                PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
                UniversalPlugin plugin = (UniversalPlugin) pluginService.createPluginInstance(
                        PluginConstants.PLUGIN_TYPE.UNIVERSAL,
                        pluginLogService);
                return plugin.getTransporterService();
            } catch (PluginServiceException e) {
                // initialValue cannot throw checked exceptions, so plugin creation failures
                // surface as an unchecked exception from get(). In the path conversion code, the
                // outer Throwable catch turns that into ItemRecoveryManagementException.
                throw new RuntimeException("Fatal error: cannot setup plugin transporter service for the tenant", e);
            }
        }
    };

    /**
     * Acts only when the master tenant starts up. It registers the "flr-data" storage folder and
     * adds this instance's listeners to the logger. Enabling any other tenant, or enabling outside
     * startup, does nothing here.
     */
    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        if (request.isStartup() && request.isMasterTenant()) {
            storageFolderService.register("flr-data", true, false);
            alerter.addListenersForInstance(this);
        }
    }

    /**
     * Runs as the disabled tenant's id so the close and removal act on that tenant's data. The
     * namespace is removed only after closeAllSessions, so anything the close reads from the store
     * is still there while it runs.
     */
    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        new RunAsClosure() {

            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                // close all open session on tenant disable action
                flrSessionOpenOperation.closeAllSessions();
                ephemeralDataService.removeAll("ITEM_RECOVERY_SERVICE");
                // The closure's return value is not used, so it returns null.
                return null;
            }
        }.runAs(request.getTid());
    }

    /**
     * Ignores events that lack either id. The explicit block locks the synchronized map itself,
     * the same monitor its own methods use, so get-or-create, the contains check and the add
     * happen as one step. The per-user ArrayLists are guarded only by this monitor. A repeated
     * open event for the same recovery session adds nothing.
     */
    @EventListener
    private void onFlrSessionOpened(FlrSessionOpenedEvent event) {
        if (event.getUserSessionId() == null || event.getFlrSessionId() == null) {
            return;
        }
        synchronized (userSessionFlrSessionsMap) {
            List<String> flrSessions = userSessionFlrSessionsMap.computeIfAbsent(event.getUserSessionId(), k -> new ArrayList<>());
            if(!flrSessions.contains(event.getFlrSessionId())) {
                flrSessions.add(event.getFlrSessionId());
            }
        }
    }

    /**
     * Removes the recovery session id from its user's list, under the same map monitor as the open
     * handler. When the list becomes empty the key is dropped. For example, a user session holding
     * ["a"] that closes "a" leaves no entry at all, so hasActiveRecoverySessions then returns
     * false.
     */
    @EventListener
    private void onFlrSessionClosed(FlrSessionClosedEvent event) {
        if (event.getUserSessionId() == null || event.getFlrSessionId() == null) {
            return;
        }
        synchronized (userSessionFlrSessionsMap) {
            List<String> flrSessions = userSessionFlrSessionsMap.get(event.getUserSessionId());
            // A close for a user session with no recorded recovery sessions has nothing to remove.
            if (flrSessions == null)
                return;

            flrSessions.remove(event.getFlrSessionId());
            if (flrSessions.size() == 0) {
                userSessionFlrSessionsMap.remove(event.getUserSessionId());
            }
        }
    }

    /**
     * open a recovery session
     *
     * @param request - open session request
     *
     * @return open session response
     */
    public OpenResponse createSession(OpenRequest request) throws ItemRecoveryServiceException {
        return flrSessionOpenOperation.run(request);
    }

    /**
     * return actual information about session state
     *
     * @param sessionUuid - session id
     *
     * @return null if session is not found, or current FlrSessionState-object
     */
    public FlrSessionStateDto getState(String sessionUuid) throws ItemRecoveryManagementException {
        // The context lookup happens first, so an unknown session returns null before any resolver
        // work is done. A resolver failure is rethrown as the management exception type this
        // method declares.
        AbstractSessionContext context = (AbstractSessionContext)ephemeralDataService.get(
                "ITEM_RECOVERY_SERVICE",
                sessionUuid);
        if (context == null) {
            return null;
        }
        FilesystemObjectNameResolver filesystemObjectNameResolver;
        try {
            filesystemObjectNameResolver = getNameResolver(sessionUuid);
        } catch (ItemRecoveryServiceException e) {
            throw new ItemRecoveryManagementException(e);
        }
        // The DTO is built by FlrUtils from the store and the session's name resolver, not from
        // the context fetched above.
        return FlrUtils.getState(
                sessionUuid,
                ephemeralDataService,
                filesystemObjectNameResolver);
    }

    /**
     * return collected list result
     *
     * @param uuid - session id
     * @param operationId - list operation id
     *
     * @return collected list result
     */
    public FlrSessionListResult getListResult(String uuid, String operationId) throws ItemRecoveryServiceException {
        // Takes the id returned by list() and asks the collect operation for that list operation's
        // result.
        return flrCollectListResultOperation.run(uuid, operationId);
    }

    /**
     * start list operation and return operation id
     *
     * @param request - list path request object
     *
     * @return operation id
     */
    public String list(ListPathRequest request) throws ItemRecoveryServiceException {
        // Only starts the listing. The returned operation id is the handle for getListResult,
        // getOperationState and removeOperation.
        return flrListOperation.run(request);
    }

    /**
     * stop and remove found operation from current session state. session open operations are not removed.
     *
     * @param operationId - operation id
     * @param uuid - session id
     *
     * @return true if operation was removed else return false
     */
    public boolean removeOperation(String uuid, String operationId) throws ItemRecoveryServiceException {

        // Null ids return false without touching the store. An unknown session throws, and every
        // failure, including that one, is caught below and wrapped again in
        // ItemRecoveryServiceException.
        try {
            if (operationId == null || uuid == null) {
                return false;
            }
            // The cast requires a FlrSessionContext. Any other context type fails the cast, and
            // the catch below wraps that failure.
            FlrSessionContext context =
                    (FlrSessionContext)ephemeralDataService.get("ITEM_RECOVERY_SERVICE", uuid);
            if (context == null) {
                throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.session.state"));
            }

            return doRemove(context, operationId);
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }

    /**
     * return operation state
     *
     * @param operationId - operation id
     * @param uuid        - session uuid
     *
     * @return found operation state. null if operation was not found
     */
    public OperationStatus getOperationState(String uuid, String operationId) throws ItemRecoveryServiceException {

        // Null ids give null. The operation is read and wrapped in a new OperationStatus while the
        // session lock is held, so the status is built while no other locked code changes the
        // operation map.
        try {
            if (operationId == null || uuid == null) {
                return null;
            }

            AbstractSessionContext context = (AbstractSessionContext)ephemeralDataService.get(
                    "ITEM_RECOVERY_SERVICE",
                    uuid);
            if (context == null) {
                throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.session.state"));
            }
            synchronized (context.getLOCK()) {
                ItemRecoveryOperation op = (ItemRecoveryOperation) context.getOperations().get(operationId);
                return (op == null ? null : new OperationStatus(op));
            }
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }

    /**
     * return operation's result
     *
     * @param operationId - operation id
     * @param uuid        - session uuid
     *
     * @return found operation result
     */
    public Result getOperationResult(String uuid, String operationId) throws ItemRecoveryServiceException {

        // Null ids give null. An unknown session throws inside the try, and the catch wraps it.
        // The result is read under the session lock.
        try {
            if (operationId == null || uuid == null) {
                return null;
            }

            FlrSessionContext context = (FlrSessionContext)ephemeralDataService.get(
                    "ITEM_RECOVERY_SERVICE",
                    uuid);
            if (context == null) {
                throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.session.state"));
            }
            synchronized (context.getLOCK()) {
                ItemRecoveryOperation op = context.getOperations().get(operationId);
                return op.getResult();
            }
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }

    /**
     * Hands the path to the extended-info operation for this session and returns the string that
     * operation produces.
     */
    public String getExtendedInfo(String uuid, String path) throws ItemRecoveryServiceException {
        return flrCollectExtendedInfoOperation.run(uuid, path);
    }

    /**
     * Hands the path and filter to the search operation for this session and returns the string
     * that operation produces.
     */
    public String search(String uuid, String path, TypedDataFilter filter) throws ItemRecoveryServiceException {
        return flrSearchOperation.run(uuid, path, filter);
    }

    public String forward(ItemForwardRequest request) throws ItemRecoveryServiceException {
        return flrForwardOperation.run(request);
    }

    // returns null if success,
    // Error message otherwise
    public String checkPaths(String sessionUuid, List<String> paths) {
        // Reports problems as a localized message instead of throwing. An unknown session and
        // paths that the context says span more than one session each give a message.
        FlrSessionContext context =
                (FlrSessionContext)ephemeralDataService.get("ITEM_RECOVERY_SERVICE", sessionUuid);
        if (context == null) {
            return Lang.get("services.flr.error.no.session.state");
        }

        if (!context.doPathsBelongToSingleSession(paths)) {
            return Lang.get("the items belong to different databases");
        }

        return null;
    }

    public void download(ItemDownloadRequest request) throws ItemRecoveryServiceException {
        flrDownloadOperation.run(request);
    }

    public void closeSession(CloseRequest request) throws ItemRecoveryServiceException {
        flrSessionCloseOperation.run(request);
    }

    /**
     * Every failure, including the missing-session case, is wrapped in
     * ItemRecoveryServiceException. The resolver returned belongs to the stored context.
     */
    public FilesystemObjectNameResolver getNameResolver(String uuid) throws ItemRecoveryServiceException {

        try {
            AbstractSessionContext context = (AbstractSessionContext)ephemeralDataService.get(
                    "ITEM_RECOVERY_SERVICE",
                    uuid);
            if (Objects.isNull(context)) {
                throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.session.state"));
            }
            return context.getResolver();
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }

    /**
     * Stays accurate because onFlrSessionClosed drops empty lists. An id never seen, or one whose
     * sessions have all closed, gives false.
     */
    public boolean hasActiveRecoverySessions(String userSessionId) {
        if (userSessionFlrSessionsMap.containsKey(userSessionId)) {
            List<String> activeRecoverySessions = userSessionFlrSessionsMap.get(userSessionId);
            return activeRecoverySessions != null && activeRecoverySessions.size() > 0;
        }
        return false;
    }

    /**
     * Open operations, those whose request is an OlrOpenRequest or FlrOpenRequest, are never
     * removed, so the session's own open entry stays. Other operations get their stop flag set
     * before they leave the map. This keeps code that still holds the request able to see the stop
     * flag. Removal uses the operation's own id as the key.
     */
    private boolean doRemove(FlrSessionContext context, String operationId) {
        synchronized (context.getLOCK()) {
            ItemRecoveryOperation op = context.getOperations().get(operationId);
            if (op == null || op.getRequest() instanceof OlrOpenRequest || op.getRequest() instanceof FlrOpenRequest) {
                return false;
            }
            if (op.getRequest() != null) {
                op.getRequest().setStop(true);
            }
            context.getOperations().remove(op.getId());
            return true;
        }
    }

    /**
     * Only sets the stop flag. Unlike removeOperation, the operation stays in the map and its
     * state can still be queried. An unknown operation id is silently ignored.
     */
    public void stopOperation(String sessionUuid, String operationUuid, String reason)
            throws ItemRecoveryServiceException {
        AbstractSessionContext context = (AbstractSessionContext)ephemeralDataService.get(
                "ITEM_RECOVERY_SERVICE",
                sessionUuid);
        if (context == null) {
            throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.session.state"));
        }
        synchronized (context.getLOCK()) {
            ItemRecoveryOperation op = (ItemRecoveryOperation) context.getOperations().get(operationUuid);
            if (op != null) {
                op.getRequest().setStop(true);
            }
        }
    }

    /**
     * Gives false when the session is missing, when the operation is missing, or when the
     * operation is in any state other than STARTED.
     */
    public boolean isStartedOperation(String sessionUuid, String operationUuid) {
        AbstractSessionContext context = (AbstractSessionContext)ephemeralDataService.get(
                "ITEM_RECOVERY_SERVICE",
                sessionUuid);
        if (context == null) {
            return false;
        }
        synchronized (context.getLOCK()) {
            ItemRecoveryOperation op = (ItemRecoveryOperation) context.getOperations().get(operationUuid);
            return op != null && op.getState() == ItemRecoveryOperation.STATE.STARTED;
        }
    }

    /**
     * Finds the integration registered for the application type. Its extensions locate the
     * application database path inside the first path. When appScan is set, the two leading path
     * segments of all paths are swapped for those of the first APP_ROOT listing entry. Then an
     * APP_CONTENTS listing is started for the database path. The original list is returned when no
     * rewrite took place.
     */
    public List<String> listByAppAndGetNewPaths(String sessionUuid, boolean appScan, FlrConstants.APP_TYPE appType, List<String> paths)
            throws ActivityServiceException {

        RecoveryIntegration recoveryIntegration = integrationLocatorService
                .getIntegrations(RecoveryIntegration.class).get(appType);

        List<String> newPaths = new ArrayList<>();
        String operationId = null;
        try {
            String appPath = null;
            List<String> extensions = recoveryIntegration.getSupportedAppDbExtensions();
            // The first matching extension wins. For example, with extension "mdf" and first path
            // "/V/SQL/master.mdf/t1", the split leaves "/V/SQL/master" and appending ".mdf" gives
            // "/V/SQL/master.mdf".
            for (String extension : extensions) {
                String splitStr = "."+extension;
                if (paths.get(0).contains(splitStr)) {
                    appPath = paths.get(0).split(splitStr)[0] + "."+extension;
                    break;
                }
            }

            if (appScan) {
                //if it is necessary get mounted path from a folder. For example :"/Volume{3541098b-e321-11e6-80d6-806e6f6e6963}/SQL/master.mdf" to "/disk_1/part_2/SQL/SQL/master.mdf"
                try {
                    // Lists the session root in APP_ROOT mode, starting at 0, with the shared
                    // maximum object count as the limit.
                    ListPathRequest request = new ListPathRequest()
                            .setUuid(sessionUuid)
                            .setPath("/")
                            .setListMode(FlrConstants.LIST_MODE.APP_ROOT)
                            .setListFilter(FlrConstants.LIST_FILTER.NORMAL)
                            .setStart(0)
                            .setLimit(CommonConstants.FLR_MAX_RETURNED_OBJECT_COUNT_LIMIT);

                    operationId = list(request);
                    FlrSessionListResult result = getListResult(sessionUuid, operationId);
                    RestorableItem[] restorableItems = result.getObjects();
                    // If the root listing is empty, newPaths stays empty and the caller gets its
                    // original paths back.
                    if (restorableItems.length > 0) {
                        FlrFile flrFile = (FlrFile) restorableItems[0];
                        String[] newPathSplit = flrFile.getPath().split("/");
                        String[] oldPathSplit = appPath.split("/");
                        // Splitting a path that starts with "/" puts an empty string at index 0,
                        // so indexes 1 and 2 are the first two segments. For example,
                        // "/disk_1/part_2/SQL" gives the prefix "disk_1/part_2", and
                        // "/V/SQL/master.mdf" gives "V/SQL", so appPath becomes
                        // "/disk_1/part_2/master.mdf".
                        String newPathPrefix = newPathSplit[1] + "/" + newPathSplit[2];
                        String oldPathPrefix = oldPathSplit[1] + "/" + oldPathSplit[2];
                        // Both prefixes are quoted so replaceFirst matches and inserts them as
                        // literal text.
                        appPath = appPath.replaceFirst(Pattern.quote(oldPathPrefix), Matcher.quoteReplacement(newPathPrefix));
                        paths.forEach(s -> newPaths.add(s.replaceFirst(Pattern.quote(oldPathPrefix), Matcher.quoteReplacement(newPathPrefix))));
                    }
                } catch (Throwable t) {
                    throw new ActivityRecoveryServiceException(t);
                } finally {
                    // The temporary list operation is removed from the session whether or not the
                    // scan succeeded. A removal failure is only logged, so it cannot replace the
                    // scan's own result or exception.
                    if (operationId != null) {
                        try {
                            removeOperation(sessionUuid, operationId);
                        } catch (Throwable t) {
                            alerter.error(t);
                        }
                    }
                }
            }

            // Converts appPath through the session's name resolver, falling back to "/" when the
            // conversion is null or empty. It then starts a listing of the application contents
            // with the filter the integration supplies.
            try {
                FilesystemObjectNameResolver resolver = getNameResolver(sessionUuid);
                String appPathConvert = RtsUtils.convertPath(appPath, resolver, false);
                appPath = (appPathConvert == null || appPathConvert.isEmpty()) ? "/" : appPathConvert;

                ListPathRequest request = new ListPathRequest()
                        .setUuid(sessionUuid)
                        .setPath(appPath)
                        .setListMode(FlrConstants.LIST_MODE.APP_CONTENTS)
                        .setListFilter(recoveryIntegration.getListFilterByApp())
                        .setStart(0)
                        .setLimit(CommonConstants.FLR_MAX_RETURNED_OBJECT_COUNT_LIMIT);

                operationId = list(request);
            } catch (Throwable t) {
                throw new ActivityRecoveryServiceException(t);
            } finally {
                // This operation is also removed once it has been started, and a removal failure
                // is again only logged.
                if (operationId != null) {
                    try {
                        removeOperation(sessionUuid, operationId);
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure from either phase, including the ActivityRecoveryServiceException thrown
            // above, reaches the caller wrapped in ActivityServiceException.
            throw new ActivityServiceException(t);
        }

        return newPaths.isEmpty() ? paths : newPaths;
    }

    /**
     * Requires a non-null request, at least one file system info entry, and a non-empty session
     * uuid. The resolver is cast to its implementation for the partition lookup methods. A session
     * with no transporter host gives an empty list. Otherwise the host's runtime OS picks the
     * Windows or Linux conversion.
     */
    public List<String> convertOsPathToPartitionPath(String sessionUuid, FileSystemRequest fsRequest) throws ItemRecoveryManagementException {
        ValidationUtils.assertNotNull(fsRequest, "common.error.empty.value", "fsRequest");
        ValidationUtils.assertNotEmpty(fsRequest.getFileSystemInfoRequests(), "common.error.empty.value", "fsRequest.fileSystemInfoRequests");
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        List<String> fullPaths = new ArrayList<>();
        try {
            FilesystemObjectNameResolverImpl resolver = (FilesystemObjectNameResolverImpl) getNameResolver(sessionUuid);
            TransporterHost transporterHost = getTransporterHost(sessionUuid);
            if (transporterHost != null) {
                FileSystemInfoRequest[] fsInfoRequests = fsRequest.getFileSystemInfoRequests();
                if (transporterHost.getRuntimeInfo().isWindows()) {
                    fullPaths = convertOsPathToPartitionPathForWindows(fsInfoRequests, resolver);
                } else {
                    fullPaths = convertOsPathToPartitionPathForLinux(fsInfoRequests, resolver, transporterHost);
                }
            }
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
        return fullPaths;
    }

    /**
     * Entries without a drive uuid, or whose uuid the resolver cannot map, are skipped, so the
     * output can be shorter than the input and positions need not match. For example, "SQL\\a.mdf"
     * on a drive mapped to "disk_1/part_2" becomes "disk_1/part_2/SQL/a.mdf".
     */
    private List<String> convertOsPathToPartitionPathForWindows(FileSystemInfoRequest[] fsInfoRequests,
                                                                FilesystemObjectNameResolverImpl resolver) {
        List<String> fullPaths = new ArrayList<>();
        for (FileSystemInfoRequest request : fsInfoRequests) {
            String pathExcludeDriveLetter = request.getPathExcludeDriveLetter();
            String driveUuid = request.getDriveUuid();
            if (driveUuid != null) {
                alerter.l7info("services.flr.convert.os.path.before", pathExcludeDriveLetter);
                // The regex "\\\\" matches a single backslash, so every Windows separator becomes
                // "/".
                pathExcludeDriveLetter = pathExcludeDriveLetter.replaceAll("\\\\", "/");
                String rootPath = resolver.getDiskPartNameByVolumePath(driveUuid);
                if (rootPath != null) {
                    rootPath += "/" + pathExcludeDriveLetter;
                    fullPaths.add(rootPath);
                    alerter.l7info("services.flr.convert.os.path.after", rootPath);
                }
            }
        }

        return fullPaths;
    }

    private List<String> convertOsPathToPartitionPathForLinux(FileSystemInfoRequest[] fsInfoRequests,
                                                              FilesystemObjectNameResolverImpl resolver,
                                                              TransporterHost transporterHost)
            throws GenericException {
        List<String> fullPaths = new ArrayList<>();

        // A single entry with a Windows volume path sends the whole batch down the device route.
        // No entry is handled by the mount point route in that case.
        if (hasWindowsVolumePath(fsInfoRequests)) {
            // windows volume paths are resolved through the device partition uuids
            return convertWindowsPathToPartitionPathForLinux(fsInfoRequests, resolver, transporterHost);
        }

        // The lsblk output is read once for the whole batch, mapping each partition uuid to its
        // short mount point.
        Map<String, String> mountPointMap = getMountPointMap(transporterHost);
        for (FileSystemInfoRequest request : fsInfoRequests) {
            String pathExcludeDriveLetter = request.getPathExcludeDriveLetter();
            String driveUuid = request.getDriveUuid();

            if (driveUuid != null) {
                alerter.l7info("services.flr.convert.os.path.before", pathExcludeDriveLetter);
                pathExcludeDriveLetter = pathExcludeDriveLetter.replaceAll("\\\\", "/");
                String rootPath = resolver.getDiskPartNameByMountPath(mountPointMap.get(driveUuid));
                if (rootPath != null) {
                    // Unlike the Windows branches, no "/" is inserted here, so any separator
                    // between the partition name and the path has to come from the request's own
                    // path.
                    rootPath += pathExcludeDriveLetter;
                    fullPaths.add(rootPath);
                    alerter.l7info("services.flr.convert.os.path.after", rootPath);
                }
            }
        }

        return fullPaths;
    }

    /**
     * True as soon as any entry's drive uuid starts with the Windows volume prefix. Entries
     * without a drive uuid never match.
     */
    private boolean hasWindowsVolumePath(FileSystemInfoRequest[] fsInfoRequests) {
        return Arrays.stream(fsInfoRequests).anyMatch(fsInfoRequest ->
                fsInfoRequest.getDriveUuid() != null
                        && fsInfoRequest.getDriveUuid().startsWith(WINDOWS_VOLUME_PATH_PREFIX));
    }

    /**
     * For each entry, the resolver turns the volume path into a patched value. The blkid map is
     * then searched for the device whose partition uuid equals that value, and the device's
     * disk/partition name is joined to the path with "/". Entries that fail at any of these steps
     * are skipped.
     */
    private List<String> convertWindowsPathToPartitionPathForLinux(FileSystemInfoRequest[] fsInfoRequests,
                                                                   FilesystemObjectNameResolverImpl resolver,
                                                                   TransporterHost transporterHost)
            throws GenericException {
        List<String> fullPaths = new ArrayList<>();
        Map<String, String> deviceMap = getDeviceMap(transporterHost);
        for (FileSystemInfoRequest request : fsInfoRequests) {
            String pathExcludeDriveLetter = request.getPathExcludeDriveLetter();
            String driveUuid = request.getDriveUuid();

            if (driveUuid != null) {
                alerter.l7info("services.flr.convert.os.path.before", pathExcludeDriveLetter);
                pathExcludeDriveLetter = pathExcludeDriveLetter.replaceAll("\\\\", "/");
                String patchedVolumePath = resolver.getPatchedVolumePathByVolumePath(driveUuid);
                if (patchedVolumePath != null) {
                    // This is a reverse lookup over a HashMap, so if two devices carried the same
                    // value, which one is returned depends on iteration order.
                    String device = deviceMap.entrySet().stream()
                            .filter(e -> e.getValue().equals(patchedVolumePath))
                            .map(Map.Entry::getKey)
                            .findFirst()
                            .orElse(null);
                    if (device != null) {
                        String rootPath = resolver.getDiskPartNameByDevicePath(device);
                        if (rootPath != null) {
                            rootPath = rootPath + "/" + pathExcludeDriveLetter;
                            fullPaths.add(rootPath);
                            alerter.l7info("services.flr.convert.os.path.after", rootPath);
                        }
                    }
                }
            }
        }

        return fullPaths;
    }

    /**
     * Runs blkid through /bin/sh -c on the transporter and maps each device path to the value
     * inside the quotes. A response that is not ok leaves the map empty, so no entry on this route
     * resolves.
     */
    private Map<String, String> getDeviceMap(TransporterHost transporterHost) throws GenericException {
        Map<String, String> result = new HashMap<>();
        ByteArrayOutputStream scriptOutput = new ByteArrayOutputStream();
        // /dev/vdb: PARTUUID="2e55a4f1-ad1e-4e1a-8022-1adb7bc1d125"
        // /dev/md127: UUID="TVWXZ2-Ag5C-SqHq-D1JK-wnap-Mj4Q-pqipup" TYPE="LVM2_member"
        ExecuteCommandRequest executeCommandRequest = new ExecuteCommandRequest(
                PluginDtoHelperService.toPluginType(transporterHost),
                null,
                null,
                "/bin/sh",
                new String[]{"-c", GET_DEVICE_INFO_COMMAND},
                scriptOutput,
                null,
                ExecuteCommandRequest.TARGET.TRANSPORTER);

        ExecuteCommandResponse response = pluginTransporterService.get().executeCommand(executeCommandRequest);
        if (response.isOk()) {
            String log = scriptOutput.toString();
            alerter.info(log);
            String[] lineArr = log.split("\r\n|\n");
            for (String line : lineArr) {
                if (StringUtils.isEmpty(line)) continue;
                // A line such as /dev/vda1: PARTUUID="u" splits into "/dev/vda1" and PARTUUID="u".
                // The second-to-last field is the device and the last field holds the quoted
                // value.
                String[] infos = line.trim().split(":");
                int length = infos.length;
                if (length > 1) {
                    String uuid = infos[length - 1];
                    String device = infos[length - 2];
                    // Only fields that start with "/" are accepted as device names.
                    if (device.startsWith("/") && uuid != null) {
                        // Keeps the text between the first and last double quote, so PARTUUID="u"
                        // is stored as u.
                        uuid = uuid.substring(uuid.indexOf("\"") + 1, uuid.lastIndexOf("\""));
                        result.put(device, uuid);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Runs lsblk through /bin/sh -c on the transporter and maps each uuid column to its short
     * mount point. The map stays empty when the command fails.
     */
    private Map<String,String> getMountPointMap(TransporterHost transporterHost) throws GenericException{
        Map<String, String> result = new HashMap<>();
        ByteArrayOutputStream scriptOutput = new ByteArrayOutputStream();
            //sdb1 part bec247d4-cd72-4672-a7dd-9916645323da /cygdrive/d
            //sdb disk  /cygdrive/c
            //sda2 part /c
            //sda disk
            //sda1 part

            //sda2 part b7ea0ea3-5cac-41f2-9a92-35b357c3ff37 /transporter/76f9660d256e4bc6a29054a506271c67-lvthn-c
            //sda1 part a2b4cd25-86ce-4cf1-aaa5-68d0e41aebc2
            //sda disk a2b4cd25-86ce-4cf1-aaa5-68d0e41aebc2
        ExecuteCommandRequest executeCommandRequest = new ExecuteCommandRequest(
                PluginDtoHelperService.toPluginType(transporterHost),
                null,
                null,
                "/bin/sh",
                new String[]{"-c", GET_DISK_INFO_COMMAND},
                scriptOutput,
                null,
                ExecuteCommandRequest.TARGET.TRANSPORTER);

        ExecuteCommandResponse response = pluginTransporterService.get().executeCommand(executeCommandRequest);
        if (response.isOk()) {
            String log = scriptOutput.toString();
            alerter.info(log);
            String[] lineArr = log.split("\r\n|\n");
            for (String line : lineArr) {
                if (StringUtils.isEmpty(line)) continue;
                String[] infos = line.trim().split("\\s+");
                int length = infos.length;
                // Rows with fewer than three fields, such as "sda disk" or "sda1 part", have no
                // mount point and are skipped.
                if (length > 2) {
                    String mountPoint = infos[length - 1];
                    String uuid = infos[length - 2];
                    // The last field is taken as the mount point and the one before it as the
                    // uuid. In "sdb disk /cygdrive/c" the uuid column would be "disk", but the
                    // mount point lacks "transporter/", so the pattern rejects the row.
                    if (mountPoint.startsWith("/")) {
                        //calculate short mount point
                        //for example:
                        // /transporter/76f9660d256e4bc6a29054a506271c67-lvthn-c - 76f9660d256e4bc6a29054a506271c67-lvthn-c
                        Pattern pattern = Pattern.compile(PATTERN_GET_MOUNT_POINT);
                        Matcher matcher = pattern.matcher(mountPoint);
                        // Only mount points containing "transporter/" enter the map. For example,
                        // "sda2 part u /transporter/m" stores u mapped to m.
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

        return result;
    }

    /**
     * Reads the context with getAndProlong rather than get. A proxy transporter recorded on the
     * session takes precedence. Otherwise the host comes from the repository of the session's
     * target backup object, and a federated repository is first resolved to the actual repository
     * for the session's savepoint. An unknown session yields null, and a missing target object
     * throws.
     */
    private TransporterHost getTransporterHost(String sessionUuid)
            throws ItemRecoveryServiceException, BackupObjectServiceException {
        TransporterHost transporterHost = null;
        FlrSessionContext sessionContext = (FlrSessionContext) ephemeralDataService
                .getAndProlong("ITEM_RECOVERY_SERVICE", sessionUuid);

        if (sessionContext != null) {

            String proxyTransporterVid = sessionContext.getProxyTransporterVid();
            if (proxyTransporterVid != null) {
                transporterHost = InventoryUtils.get(gr, proxyTransporterVid);
            } else {
                BackupObject backupObject = gr.get(BackupObject.class, sessionContext.getTargetId());
                if (Objects.isNull(backupObject)) {
                    throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.target.object"));
                }
                BackupRepository backupRepository = gr.reattach(backupObject.getRepository());
                if (backupRepository.isFederatedRepository()) {
                    Savepoint sp = gr.get(Savepoint.class, sessionContext.getSpId());
                    backupRepository = backupRepositoryService.getActualBackupRepository(backupObject, sp);
                }
                transporterHost = backupRepository.getTransporterHost();
            }
        }

        return transporterHost;
    }

    /**
     * The context is looked up but not checked. When the session is unknown, null is passed on to
     * the export operation unchanged.
     */
    public void export(ItemExportRequest request) throws ItemRecoveryServiceException {
        FlrSessionContext context =
                (FlrSessionContext) ephemeralDataService.get("ITEM_RECOVERY_SERVICE",
                        request.getSessionUuid());
        fileExportOperation.run(context, request);
    }

    /**
     * Lists only the current user's contexts from the store, and only those of type
     * FlrSessionContext. Each entry gets its age as whole seconds since the session's start date.
     * For example, a session started 90 seconds ago reports 90.
     */
    public List<SessionInfo> listSessions() {
        List<SessionInfo> sessionInfoList = new ArrayList<>();

        List<Object> contexts = ephemeralDataService.getAllForUser("ITEM_RECOVERY_SERVICE",
                BasicAccountInfo.create().getUserId());
        DateTime now = DatetimeUtils.getCurrentDatetime();
        for (Object context : contexts) {
            if (context instanceof FlrSessionContext) {
                sessionInfoList.add(new SessionInfo(((FlrSessionContext)context).getUuid(),
                        SessionInfo.TYPE.FLR, ((FlrSessionContext)context).getSpUuid(),
                        Seconds.secondsBetween(((FlrSessionContext)context).getStartDate(),
                                now).getSeconds(), null));
            }
        }

        return sessionInfoList;
    }
}
