/*
 * Fronts bare-metal recovery for callers: session lifecycle calls go to RecoverBmrOperation, image
 * preparation to PatchBmrImageOperation, ISO retrieval to GetBmrIsoOperation, and flash-drive,
 * connection, path and bootable-media work to CreateBootableMediaOperation. Most methods pass
 * their arguments straight through and return the operation's result or exception. The flash-drive
 * methods also log the script output collected during the call. Bootable-media creation alone is
 * asynchronous: it queues a task that holds an exclusive lock keyed by the target IP address while
 * the operation runs.
 */
package com.company.product.hypervisors.physical.bmr.core.services;

import com.company.product.api.hypervisors.physical.bmr.dto.CheckConnectionResponseDto;
import com.company.product.api.hypervisors.physical.bmr.dto.CheckPathResponseDto;
import com.company.product.api.hypervisors.physical.bmr.dto.CreateBootableMediaRequestDto;
import com.company.product.api.hypervisors.physical.bmr.dto.GetIsoRequestDto;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.hypervisors.physical.bmr.core.call.CreateRecoverySessionRequest;
import com.company.product.hypervisors.physical.bmr.core.call.CreateRecoverySessionResponse;
import com.company.product.hypervisors.physical.bmr.core.call.StartRecoverRequest;
import com.company.product.hypervisors.physical.bmr.core.model.RecoveryInfo;
import com.company.product.hypervisors.physical.bmr.core.operations.CreateBootableMediaOperation;
import com.company.product.hypervisors.physical.bmr.core.operations.GetBmrIsoOperation;
import com.company.product.hypervisors.physical.bmr.core.operations.PatchBmrImageOperation;
import com.company.product.hypervisors.physical.bmr.core.operations.RecoverBmrOperation;
import com.company.product.hypervisors.physical.bmr.core.services.exception.BareMetalRecoveryServiceException;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.task.TaskExecutorService;

import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Service used for Bare metal recovery operations.
 */
@Service
public class BareMetalRecoveryService {

    /**
     * Dump-channel alerter; init registers this instance's listeners on it once the bean is built.
     */
    @Autowired
    @Qualifier("AlerterDump")
    protected Alerter alerter;

    @Autowired
    private RecoverBmrOperation recoverBmrOperation;

    @Autowired
    private PatchBmrImageOperation patchBmrImageOperation;

    @Autowired
    private CreateBootableMediaOperation createBootableMediaOperation;

    @Autowired
    private GetBmrIsoOperation getIsoOperation;

    @Autowired
    protected AuthenticationService authenticationService;

    @Autowired
    protected OperationService operationService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    protected LockService lockService;

    /**
     * Runs after injection, so the alerter field is set when listeners are added for this
     * instance.
     */
    @PostConstruct
    private void init() {
        alerter.addListenersForInstance(this);
    }

    public CreateRecoverySessionResponse createRecoverySession(CreateRecoverySessionRequest request) throws BareMetalRecoveryServiceException {
        return recoverBmrOperation.createRecoverySession(request);
    }

    public RecoveryInfo checkRecoverySession(String sessionUuid) {
        return recoverBmrOperation.checkRecoverySession(sessionUuid);
    }

    public void recover(StartRecoverRequest recoverRequest) throws BareMetalRecoveryServiceException {
        recoverBmrOperation.recover(recoverRequest);
    }

    /**
     * Stopping and removal address a session by the same UUID that checkRecoverySession uses.
     */
    public void stop(String sessionUuid) {
        recoverBmrOperation.stop(sessionUuid);
    }

    /**
     * Stops every running recovery session whose source is the given repository; a
     * JobServiceException from the operation propagates to the caller.
     */
    public void stopAllRunningRecoverySessionsBySourceRepository(BackupRepository br, BackupService.REPO_ACTION action) throws JobServiceException {
        recoverBmrOperation.stopAllRunningRecoverySessionsBySourceRepository(br, action);
    }

    public void removeRecoverySession(String sessionUuid) {
        recoverBmrOperation.removeRecoverySession(sessionUuid);
    }

    public void prepareImage() throws Exception {
        patchBmrImageOperation.prepareImage();
    }

    /**
     * The operation writes script output into the caller's stream, which is logged only after the
     * call returns; an AgentServiceException skips the log.
     */
    public ExecuteCommandResponse getFlashDrives(ByteArrayOutputStream scriptOutput, HostInfo hostInfo) throws AgentServiceException {
        ExecuteCommandResponse response = createBootableMediaOperation.getFlashDrives(scriptOutput, hostInfo);
        alerter.info(Lang.get("physical.bmr.get.flash.drives", scriptOutput.toString()));
        return response;
    }

    /**
     * Lists the given path on the flash drive; the path and the collected output are logged
     * together after a successful call.
     */
    public ExecuteCommandResponse dirFlashDrive(ByteArrayOutputStream scriptOutput, HostInfo hostInfo, String path) throws AgentServiceException {
        ExecuteCommandResponse response = createBootableMediaOperation.dirFlashDrive(scriptOutput, hostInfo, path);
        alerter.info(Lang.get("physical.bmr.dir.flash.drive", path, scriptOutput.toString()));
        return response;
    }

    public CheckConnectionResponseDto checkConnection(String hostAddress, Credential credential) {
        return createBootableMediaOperation.checkConnection(hostAddress, credential);
    }

    public CheckPathResponseDto checkPath(Credential credential, String path) throws Exception {
        return createBootableMediaOperation.checkPath(credential, path);
    }

    /**
     * Returns the ISO file produced by the operation; any exception it raises propagates
     * unchanged.
     */
    public File getIso(GetIsoRequestDto getIsoRequestDto) throws Exception {
        return getIsoOperation.getIso(getIsoRequestDto);
    }

    /**
     * Returns once the task is queued; the work runs on the task executor under a basic account,
     * and its errors are logged there instead of reaching this caller.
     */
    public void createBootableMedia(CreateBootableMediaRequestDto createBootableMediaRequestDto, boolean activityRestart) throws Exception {
        // The task name nests the bootable-media title inside the generic BMR task label.
        String taskName = Lang.get("physical.bmr.task",
                Lang.get("physical.bmr.end.create.bootable.media.title"));

        taskExecutorService.queue(taskName,
                BasicAccountInfo.create(),
                factory -> {
                    // Stays null until the lock call returns, so the finally block hands null to
                    // unlock when locking itself throws.
                    LockResult lock = null;
                    try {
                        // Takes an exclusive lock on an identifier built from the target IP
                        // address, so the lock is per address; creation starts only after this
                        // call returns.
                        lock = createBootableMediaOperation.lockIdentifierExclusively(
                                createBootableMediaOperation.getCreateBootableLockIdentifier(createBootableMediaRequestDto.getIpAddress()),
                                createBootableMediaOperation.LOCK_CREATE_BOOTABLE_MEDIA_ACTION,
                                null,
                                null,
                                LockingConstants.LOCK_REASON.BMR_CREATE_BOOTABLE_MEDIA);
                        // Runs while the lock is held; a Throwable from locking or creation is
                        // logged and not rethrown.
                        createBootableMediaOperation.createBootableMedia(createBootableMediaRequestDto, activityRestart);
                    } catch (Throwable th) {
                        alerter.error(th);
                    } finally {
                        // Releases the lock whether creation succeeded or failed, and is also
                        // reached when locking never produced a result.
                        lockService.unlock(lock);
                    }
                    // The explicit return ends the lambda without a value.
                    return;
                });
    }
}
