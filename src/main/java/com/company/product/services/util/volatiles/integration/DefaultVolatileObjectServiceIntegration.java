/*
 * Cleans up volatile objects by turning each object's stored type name into an enum constant and
 * running the matching cleanup routine. Backup objects and savepoints are looked up by numeric id
 * and removed synchronously through the backup service; uncommitted savepoints, unreleased
 * backups, mounted targets and pending transporter requests are rebuilt from the object's JSON
 * data and passed to a newly created universal plugin instance; agents are cleaned up through the
 * Windows or Linux agent service. Most failures surface as VolatileObjectServiceException, while
 * mounted-target failures are only logged. Parent matching and plugin service lookup are not
 * supported here.
 */
package com.company.product.services.util.volatiles.integration;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.call.DestroyBackupSavepointsRequest;
import com.company.product.api.plugin.features.repository.call.ReleaseBackupRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.call.SavepointDestroyInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.misc.EndpointInfo;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.agent.volatiles.AgentVolatileObjectInfo;
import com.company.product.services.agent.volatiles.MountedTargetsVolatileObjectInfo;
import com.company.product.services.agent.volatiles.PendingTransporterRequestVolatileObjectInfo;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.RemoveBackupObjectRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.TransporterHostServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;
import com.nakivo.nbr.controller.backup.virtualmount.VirtualMountSessionImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * As a Spring service bean, its autowired fields are injected by the container, so it must be
 * obtained from the context rather than constructed directly.
 */
@Service
public class DefaultVolatileObjectServiceIntegration extends AbstractVolatileObjectServiceIntegration {

    /**
     * Constant names must equal the objectType strings stored on volatile objects, because remove
     * resolves them with valueOf; renaming a constant makes stored objects of that type
     * unresolvable.
     */
    public enum OBJECT_TYPE {
        BACKUP_OBJECT, AGENT, MOUNTED_TARGETS, PENDING_TRANSPORTER_REQUEST, UNCOMMITTED_SAVEPOINT, SAVEPOINT, UNRELEASE_SAVEPOINT,
    }

    @Autowired
    private BackupService backupService;

    /**
     * Two AgentService beans are told apart by qualifier; removeAgent picks one from the isWindows
     * flag in the object's data.
     */
    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;

    @Autowired
    @Qualifier("LinuxAgentService")
    private AgentService linuxAgentService;

    /**
     * Used for every plugin-backed cleanup to create a fresh universal plugin instance per call.
     */
    @Autowired
    protected PluginService pluginService;

    @Autowired
    private TransporterHostService transporterHostService;

    /**
     * Example: objectType "SAVEPOINT" with objectId "42" resolves to OBJECT_TYPE.SAVEPOINT and
     * calls removeSavepoint(name, 42L). Every enum constant has its own case, so the default
     * branch only matters if a constant is added without one.
     */
    @Override
    public void remove(RemoveIntegrationVolatileObjectRequest request) throws VolatileObjectServiceException {
        VolatileObject vo = request.getVolatileObject();
        String objectType = vo.getObjectType();
        // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name or
        // NullPointerException for null, before any cleanup starts and without being wrapped.
        OBJECT_TYPE type = OBJECT_TYPE.valueOf(objectType);
        switch (type) {
            case BACKUP_OBJECT: {
                // objectId is stored as a string; if it is not a decimal long, Long.valueOf throws
                // NumberFormatException, which propagates unwrapped.
                removeBackupObject(vo.getName(), Long.valueOf(vo.getObjectId()));
                break;
            }
            case UNCOMMITTED_SAVEPOINT: {
                removeUncommittedSavepoint(vo);
                break;
            }
            case SAVEPOINT: {
                removeSavepoint(vo.getName(), Long.valueOf(vo.getObjectId()));
                break;
            }
            case AGENT: {
                removeAgent(vo);
                break;
            }
            case MOUNTED_TARGETS: {
                removeMountedTargets(vo);
                break;
            }
            case PENDING_TRANSPORTER_REQUEST: {
                runPendingTransporterRequest(vo);
                break;
            }
            case UNRELEASE_SAVEPOINT: {
                releaseBackup(vo);
                break;
            }
            default: {
                throw new FeatureNotSupportedException();
            }
        }
    }

    /**
     * Always false, so no volatile object is matched to any parent by this integration.
     */
    @Override
    public boolean isParentOf(Identifiable parent, VolatileObject vo) {
        return false;
    }

    /**
     * If the backup object no longer exists, it only warns with the type and the volatile object's
     * name and returns without an exception; otherwise the backup service removes it with destroy
     * set.
     */
    private void removeBackupObject(String voName, Long boId) throws VolatileObjectServiceException {
        try {
            BackupObject bo = gr.get(BackupObject.class, boId);
            if (bo == null){
                alerter.l7warn("services.volatile.no.item", new Object[]{ResourceConstants.TYPE.BACKUP_OBJECT, voName});
                return;
            }
            RemoveBackupObjectRequest request = new RemoveBackupObjectRequest(BackupObject.REMOVE_ACTION.VOLATILE_OBJECT)
                    .setBo(bo)
                    .setDestroy(true);
            // Synchronous, so the removal finishes or fails before this method returns and any
            // BackupServiceException is wrapped here.
            request.setAsync(false);
            backupService.removeBackupObject(request);
        } catch (BackupServiceException e) {
            throw new VolatileObjectServiceException(e);
        }
    }

    /**
     * Removes a single savepoint, but only one whose check state is orphan or migrating-pending; a
     * missing owning backup object or any other state produces a warning and a normal return.
     */
    private void removeSavepoint(String voName, Long savepointId) throws VolatileObjectServiceException {
        try {
            Savepoint savepoint = gr.get(Savepoint.class, savepointId);
            // The owning backup object is looked up by the id returned from
            // getBackupObjectSavepointId on the savepoint.
            BackupObject bo = gr.get(BackupObject.class, savepoint.getBackupObjectSavepointId());
            if (bo == null) {
                alerter.l7warn("services.volatile.no.item", new Object[]{ResourceConstants.TYPE.BACKUP_OBJECT, voName});
                return;
            }
            // Example: a savepoint whose check state is neither orphan nor migrating-pending is
            // left in place, and the warning reports its name and current state.
            if (!(savepoint.getCheckState().isOrphanSavepoint() || savepoint.getCheckState().isMigratingPendingSavepoint())) {
                alerter.l7warn("services.volatile.savepoint.used",
                        new Object[]{voName, savepoint.getCheckState()});
                return;
            }
            // The backup service takes a list, so the one savepoint is wrapped in a single-element
            // list.
            List<Savepoint> removeSavepointList = new ArrayList<Savepoint>(1);
            removeSavepointList.add(savepoint);
            RemoveSavepointsRequest request = new RemoveSavepointsRequest(BackupObject.REMOVE_ACTION.VOLATILE_OBJECT)
                    .setBo(bo)
                    .setSpList(removeSavepointList);
            request.setAsync(false);
            backupService.removeBackupObjectSavepoints(request);
        } catch (BackupServiceException e) {
            throw new VolatileObjectServiceException(e);
        }
    }

    /**
     * Reads repository id, source type and backup and savepoint UUIDs from the object's JSON data
     * and asks a universal plugin to destroy that one savepoint, marked NEUTRAL. Null data means
     * nothing is done. Any throwable, including the exception raised for an unsuccessful response,
     * is caught and wrapped, so the caller sees the original problem as the cause.
     */
    private void removeUncommittedSavepoint(VolatileObject vo) throws VolatileObjectServiceException {
        try {
            UncommittedSavepointVolatileObjectInfo info = vo.getData() == null ? null
                    : gson.fromJson(vo.getData(), UncommittedSavepointVolatileObjectInfo.class);
            if (info == null) {
                return;
            }
            BackupRepository br = gr.get(BackupRepository.class, info.getStorageId());
            PluginBackupRepository pbr = PluginDtoHelperService.toPluginType(gr, br, false);
            AbstractPluginBackupObject.SOURCE_TYPE sourceType = DtoHelperService.convertTo(AbstractPluginBackupObject.SOURCE_TYPE.class, info.getBackupObjectSourceType());
            String boUuid = info.getBackupUuid();
            String savepointUuid = info.getSavepointUuid();

            // A new log service and plugin instance are built on each call, so no plugin state is
            // shared between removals.
            PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
            UniversalPlugin plugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, pluginLogService);
            SavepointDestroyInfo savepointDestroyInfo = new SavepointDestroyInfo(savepointUuid, RepositoryConstants.SAVEPOINT_STATE.NEUTRAL);
            // The destroy request names exactly one savepoint of the given backup.
            DestroyBackupSavepointsRequest destroyRequest = new DestroyBackupSavepointsRequest(pbr, null, null, boUuid, Collections.singletonList(savepointDestroyInfo));
            RepositoryResponse response = plugin.getBackupRepositoryService().destroyBackupSavepoints(destroyRequest, sourceType);
            // An unsuccessful response becomes an exception carrying the response's string form;
            // the catch below wraps it once more.
            if (!response.isSuccess()) {
                throw new VolatileObjectServiceException(String.valueOf(response));
            }
        } catch (Throwable e) {
            throw new VolatileObjectServiceException(e);
        }
    }

    /**
     * Same flow as removeUncommittedSavepoint, but asks the plugin's repository service to release
     * the backup and savepoint named by the stored UUIDs; null data is a no-op and every throwable
     * is wrapped.
     */
    private void releaseBackup(VolatileObject vo) throws VolatileObjectServiceException {
        try {
            ReleaseBackupVolatileObjectInfo info = vo.getData() == null ? null
                    : gson.fromJson(vo.getData(), ReleaseBackupVolatileObjectInfo.class);
            if (info == null) {
                return;
            }
            BackupRepository br = gr.get(BackupRepository.class, info.getStorageId());
            PluginBackupRepository pbr = PluginDtoHelperService.toPluginType(gr, br, false);
            String boUuid = info.getBackupUuid();
            String savepointUuid = info.getSavepointUuid();

            PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
            UniversalPlugin plugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, pluginLogService);
            ReleaseBackupRequest releaseBackupRequest = new ReleaseBackupRequest(pbr, null, null, boUuid, savepointUuid);
            // Logged before the call, so the attempt is recorded even when the release then fails.
            alerter.info(Lang.get("services.volatile.release.backup.start", new Object[]{boUuid, savepointUuid}));
            RepositoryResponse response = plugin.getBackupRepositoryService().releaseBackup(releaseBackupRequest);
            if (!response.isSuccess()) {
                throw new VolatileObjectServiceException(String.valueOf(response));
            }
        } catch (Throwable e) {
            throw new VolatileObjectServiceException(e);
        }
    }

    /**
     * Builds host connection details from the object's JSON data, optionally adds proxy
     * information, and runs the Windows or Linux agent cleanup. Only AgentServiceException is
     * wrapped; anything thrown before the try, such as while parsing the data or resolving the
     * proxy, propagates as is.
     */
    private void removeAgent(VolatileObject vo) throws VolatileObjectServiceException {
        AgentVolatileObjectInfo info = vo.getData() == null ? null
                : gson.fromJson(vo.getData(), AgentVolatileObjectInfo.class);
        if (info == null) {
            return;
        }

        TransporterHostProxyInfoDto hostProxyInfoDto = null;
        // The proxy is optional: with no proxy vid, or a vid whose transporter host is not found,
        // hostProxyInfoDto stays null and that null is passed on with the host info.
        if (vo.getProxyTransporterVid() != null) {
            TransporterHost proxyInfo = null;
            proxyInfo = gr.get(TransporterHost.class, InventoryTypeService.getIdFromVid(vo.getProxyTransporterVid()));
            hostProxyInfoDto = proxyInfo != null ? proxyInfo.toTransporterHostProxyInfoDto() : null;
        }

        // Host, username, password, fingerprint and key are taken directly from the stored data.
        HostInfo hostInfo = new HostInfo()
                .setHost(info.getHost())
                .setUsername(info.getUsername())
                .setPassword(info.getPassword())
                .setFingerprint(info.getFingerprint())
                .setKey(info.getKey());
        hostInfo.setTransporterHostProxyInfoDto(hostProxyInfoDto);
        try {
            if (info.isWindows()) {
                windowsAgentService.cleanup(hostInfo);
            } else {
                linuxAgentService.cleanup(hostInfo);
            }
        } catch (AgentServiceException e) {
            throw new VolatileObjectServiceException(e);
        }
    }

    /**
     * Recreates a virtual mount session for the stored repository, backup, savepoint and source,
     * sets the recorded portals and target state on it, then closes it. Null data means nothing is
     * done. Any throwable inside the try, including a failed cast or close, is only logged, so
     * remove returns normally for this type; a JSON parse failure happens before the try and still
     * propagates.
     */
    private void removeMountedTargets(VolatileObject vo) throws VolatileObjectServiceException {
        MountedTargetsVolatileObjectInfo info = vo.getData() == null ? null
                : gson.fromJson(vo.getData(), MountedTargetsVolatileObjectInfo.class);
        if (info == null) {
            return;
        }
        try {

            CreateRestoreFromBackupSessionRequest request = new CreateRestoreFromBackupSessionRequest(info.getRepository(),
                    info.getBackupUuid(),
                    info.getSavepointUuid(),
                    info.getSource().getInfo());
            PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
            UniversalPlugin plugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, pluginLogService);
            // The returned session is cast to VirtualMountSessionImpl so the setters below can be
            // called; a ClassCastException here is logged like any other failure.
            VirtualMountSessionImpl session = (VirtualMountSessionImpl) plugin.getBackupRepositoryService().createVirtualMountSession(request);
            // The recorded portals and target state are set on the new session before close() is
            // called on it.
            session.setPortal(info.getPortal());
            session.setPortals(info.getPortals());
            session.setTargetsMounted(info.getTargetsMounted());
            session.setTargetsPrepared(info.getTargetsPrepared());
            session.close();
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Finds the transporter host by the stored host and port and has a new universal plugin run
     * the stored request against it. A failed lookup is logged and, like a host that is not found,
     * makes the method return without an exception; failures after the host is found are wrapped.
     */
    private void runPendingTransporterRequest(VolatileObject vo) throws VolatileObjectServiceException {
        PendingTransporterRequestVolatileObjectInfo info = vo.getData() == null ? null
                : gson.fromJson(vo.getData(), PendingTransporterRequestVolatileObjectInfo.class);
        if (info == null) {
            return;
        }

        TransporterHost transporterHost = null;
        try {
            transporterHost = transporterHostService.getByHostAndPort(info.getTransporterHostInfo().getHost(),
                    info.getTransporterHostInfo().getPort());
        } catch (TransporterHostServiceException e) {
            alerter.error(e);
        }
        // Reached both when the lookup threw and when it returned null, so no request is run
        // without a host.
        if (transporterHost == null) {
            return;
        }
        try {
            TransporterHostInfo transporterHostInfo = PluginDtoHelperService.toPluginType(gr, transporterHost);
            PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
            UniversalPlugin plugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, pluginLogService);
            plugin.getTransporterService().runPendingTransporterRequest(transporterHostInfo, info.getRequest());

        } catch (Throwable t) {
            throw new VolatileObjectServiceException(t);
        }
    }

    /**
     * Always throws FeatureNotSupportedException; remove in this class never calls it and does its
     * cleanup directly.
     */
    @Override
    protected SupportsVolatileObjectProcessing getService(Plugin plugin) {
        throw new FeatureNotSupportedException();
    }

    /**
     * Returns null for every object; no endpoint information is built here.
     */
    @Override
    protected EndpointInfo constructEndpointInfo(VolatileObject vo, VolatileObjectInfo objectInfo) {
        return null;
    }
}
