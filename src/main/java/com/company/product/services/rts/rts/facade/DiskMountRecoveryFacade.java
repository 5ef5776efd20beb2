/*
 * Exposes disk-mount recovery over the remoting API and delegates the session work to
 * RtsItemRecoveryService. Every method requires the PERMISSION_RUN_DISK_MOUNT permission and
 * validates its arguments first. createSession returns a session UUID and an operation id, which
 * the polling methods getState, getOperationStatus and getPrepareDiskResult take as arguments;
 * closeSession takes the session UUID. Apart from mountDisks, each method wraps any failure from
 * the service in RtsItemRecoveryException. mountDisks instead queues a background task and returns
 * at once, reporting failures only through the alerter.
 */
package com.company.product.services.rts.rts.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.itemrestore.call.RecoveryRequest;
import com.company.product.api.services.recovery.DiskMountRecoveryManagement;
import com.company.product.api.services.recovery.RtsItemRecoveryException;
import com.company.product.api.services.recovery.call.CreateRequestDto;
import com.company.product.api.services.recovery.call.MountDisksRequestDto;
import com.company.product.api.services.recovery.call.PrepareDisksResponse;
import com.company.product.api.services.recovery.dto.OpenSessionResultDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.SessionStateDto;
import com.company.product.api.services.scanserver.dto.MalwareDetectionDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.call.ProlongResponse;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OperationStatus;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryService;
import com.company.product.services.rts.rts.core.call.VirtualMountRequest;
import com.company.product.services.scanserver.core.ScanServerService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.ValidationUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction (DiskMountRecoveryManagement.class)
public class DiskMountRecoveryFacade implements DiskMountRecoveryManagement {

    // Does all session, mount and status work; the facade only validates input and converts
    // between API and internal types.
    @Autowired
    private RtsItemRecoveryService rtsItemRecoveryService;

    // Used only to report failures from the background task queued by mountDisks, since those
    // cannot reach the caller.
    @Autowired
    @Qualifier ("AlerterFlr")
    private Alerter alerter;

    @Autowired
    private ScanServerService scanServerService;

    // Used only by mountDisks to run the optional scan and the mount off the caller's thread.
    @Autowired
    protected TaskExecutorService taskExecutorService;


    @RemotingApiMethod
    @Secured ("PERMISSION_RUN_DISK_MOUNT")
    public OpenSessionResultDto createSession(CreateRequestDto request) throws RtsItemRecoveryException {

        // The request is null-checked before its getters are called; hvType and type must be
        // present, and both ids must pass assertValidId.
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotNull(request.getHvType(), "common.error.empty.value", "request.hvType");
        ValidationUtils.assertNotNull(request.getType(), "common.error.empty.value", "request.type");
        ValidationUtils.assertValidId(request.getId(), "common.error.valid.id", "request.id");
        ValidationUtils.assertValidId(request.getSpId(), "common.error.valid.id", "request.spId");

        // The type is converted to build an inventory vid. Only backup or VM sources are accepted.
        // The FeatureNotSupportedException is thrown outside the try block, so it reaches the
        // caller unwrapped.
        ResourceConstants.TYPE targetType = DtoHelperService.convertTo(ResourceConstants.TYPE.class, request.getType());
        String targetVid = InventoryTypeService.toVid(targetType, request.getId());
        if (!(InventoryTypeService.isBackup(targetVid) || InventoryTypeService.isVm (targetVid))) {
            throw new FeatureNotSupportedException("unsupported source type " + targetVid);
        }

        try {
            // Requests synchronous creation so the response can be read right away. The user
            // session id comes from the current authentication context, not from the request.
            VirtualMountRequest call = new VirtualMountRequest()
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, request.getHvType()))
                    .setUserSessionId(AuthenticationInfoService.getUserSessionId())
                    .setType(DtoHelperService.convertTo(ResourceConstants.TYPE.class, request.getType()))
                    .setId(request.getId())
                    .setSpId(request.getSpId())
                    .setSpEncryptionPasswordId(request.getSpEncryptionPasswordId())
                    .setAsync(false);

            OpenResponse response = this.rtsItemRecoveryService.createDiskMountSession(call);
            return new OpenSessionResultDto(response.getSessionUuid(), response.getOperationId());
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }


    @RemotingApiMethod
    @Secured ("PERMISSION_RUN_DISK_MOUNT")
    public void closeSession(String sessionUuid) throws RtsItemRecoveryException {

        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");

        try {
            // Unlike createSession, the close is flagged as asynchronous.
            CloseRequest request = new CloseRequest()
                    .setSessionUuid(sessionUuid)
                    .setAsync(true);
            this.rtsItemRecoveryService.closeDiskMountSession(request);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }


    @RemotingApiMethod
    @Secured ("PERMISSION_RUN_DISK_MOUNT")
    public void mountDisks(MountDisksRequestDto request) {

        // These checks run on the caller's thread, so empty sessions or an empty disk selection
        // fail the call before anything is queued.
        ValidationUtils.assertNotEmpty(request.getAgentSession(), "common.error.empty.value", "agentSession");
        ValidationUtils.assertNotEmpty(request.getDiskMountSession(), "common.error.empty.value", "diskMountSession");
        ValidationUtils.assertNotEmpty(request.getSelectedDisks(), "common.error.empty.value", "selectedDisks");

        // Queues the work under a localized task name and the current account and returns without
        // waiting, so the caller gets no result or error from the mount.
        this.taskExecutorService.queue (Lang.get ("services.rts.recovery.task"), BasicAccountInfo.create(),
                tf -> {
                    try {
                        MalwareDetectionDto detectionDto = request.getMalwareDetectionDto();
                        // A disk scan runs only when malware detection settings are present, and
                        // it runs before the mount in the same task.
                        if (detectionDto != null) {
                            // scan disk if needed
                            ItemRecoveryOperation operation = new ItemRecoveryOperation(false).setRequest (new RecoveryRequest());
                            // The scan gets a new ItemRecoveryOperation carrying an empty
                            // RecoveryRequest.
                            scanServerService.scanDisks(request, operation);
                        }

                        this.rtsItemRecoveryService.mountDisks(request);
                    } catch (Throwable t) {
                        // Any failure is sent to the alerter and swallowed. If the scan throws,
                        // the mount on the next step is skipped.
                        alerter.error (t);
                    }
                });

    }


    @RemotingApiMethod (disableBuffering = true)
    @Secured ("PERMISSION_RUN_DISK_MOUNT")
    public SessionStateDto getState(String sessionUuid) throws RtsItemRecoveryException {

        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");

        try {
            // A session that no longer exists gives null rather than an exception, so pollers must
            // handle a null state.
            ProlongResponse response = this.rtsItemRecoveryService.getStateAndProlong (sessionUuid);
            if (!response.isExists ()) {
                return null;
            }
            // The internal state is converted to the API's RECOVERY_SESSION_STATE enum.
            return new SessionStateDto(DtoHelperService.convertTo(ApiConstants.RECOVERY_SESSION_STATE.class, response.getState ()));
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }


    @RemotingApiMethod
    @Secured ("PERMISSION_RUN_DISK_MOUNT")
    public OperationStatusDto getOperationStatus(String sessionUuid, String operationId) throws RtsItemRecoveryException {

        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        ValidationUtils.assertNotEmpty(operationId, "common.error.empty.value", "operationId");

        try {
            OperationStatus status = this.rtsItemRecoveryService.getOperationState(sessionUuid, operationId);
            // An unknown operation gives null, not an error.
            if (status == null) {
                return null;
            }
            // Copies the id, reason, progress and found fields unchanged; only the state is
            // converted to the API enum.
            return new OperationStatusDto()
                    .setId(status.getOperationId())
                    .setState(DtoHelperService.convertTo(ApiConstants.RECOVERY_OPERATION_STATE.class, status.getState()))
                    .setReason(status.getReason())
                    .setProgress(status.getProgress())
                    .setFound(status.getFound());
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }


    @RemotingApiMethod
    @Secured ("PERMISSION_RUN_DISK_MOUNT")
    public PrepareDisksResponse getPrepareDiskResult (String sessionUuid, String operationId) throws RtsItemRecoveryException {

        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        ValidationUtils.assertNotEmpty(operationId, "common.error.empty.value", "operationId");

        try {
            // The service's PrepareDisksResponse is returned as is, with no conversion.
            return this.rtsItemRecoveryService.getDiskMountResult(sessionUuid, operationId);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }
}
