/*
 * Creates, edits and rolls back TransporterHost records, registers VM agents found on powered-on
 * virtual machines, and uploads, runs and deletes scripts through such agents. add, addVmAgent and
 * update each copy request fields onto a TransporterHost, clear its alert, save it through gr and
 * log a created or modified message. For an existing host they hold an exclusive edit lock that is
 * released in finally. scanAgent reads a VM's IP addresses, pings each until an agent answers,
 * passes the ping result to addVmAgent and reports the outcome through maps the caller supplies.
 * The script methods act on a file by the bare name that uploadScriptViaVmAgent sends, so upload
 * comes before execute and remove.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.services.transporter.PingTransporterResponseDto;
import com.company.product.api.services.transporter.ScanAgentResponseDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.hypervisor.interfaces.ProxyTransporterAware;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.i18n.core.TimezoneManagementService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.rts.file.recovery.FileRecoveryService;
import com.company.product.services.rts.rts.core.upload.UploadResource;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.call.PingTransporterRequest;
import com.company.product.services.transporter.core.call.PingTransporterResponse;
import com.company.product.services.transporter.core.call.UpdateTransporterRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.ValidationUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Time;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Management of a transporter requires locks heavily. Think twice before <b>unlock</b> make sure no
 * other operations will access it.
 */
@Component
public class ManageTransporterOperation extends AbstractManageTransporterOperation {
    /**
     * Used only by the script methods to upload files to an agent and run commands on it.
     */
    @Autowired
    private FileRecoveryService fileRecoveryService;

    @Autowired
    private SystemFormatsResolver systemFormatsResolver;

    @Autowired
    private TimezoneManagementService timezoneManagementService;

    /**
     * Built once, when the class loads, from a localized message. It is the owner of the edit lock
     * taken by add, addVmAgent and update, while rollback builds its own owner.
     */
    private static final LockOwner LOCK_OWNER = toLockOwner(Lang.get("services.transporter.lock.create"));
    /**
     * Description given to agents registered by scanAgent, used both in the add request and in the
     * returned DTO.
     */
    private static final String VM_AGENT_TEXT = "VM agent";
    /**
     * Static, so one monitor is shared by every instance in the JVM. addVmAgent holds it from the
     * uuid and host lookup until the save, so two concurrent registrations of the same agent
     * cannot both find no host and each create one.
     */
    private static final Object LOCK_AVOID_DUPLICATE_UUID = new Object();


    /***
     * Add transporter to the system
     *
     * @param request {@code AddTransporterRequest }
     * @return {@code EditTransporterResponse}
     * @throws TransporterServiceException
     */
    public EditTransporterResponse add(AddTransporterRequest request) throws TransporterServiceException {
        // Stays null for a new host, which has not been saved yet and so is not locked; finally
        // hands it to unlock in either case.
        LockResult lock = null;
        try {
            // An id that ValidationUtils.isValidId rejects means create; a valid id means edit of
            // the stored host.
            boolean isNew = !ValidationUtils.isValidId(request.getId());
            if (isNew) {
                // The check runs only for creation, before any object is built or saved.
                assertCanAdd();
            }
            // For an edit the host is fetched by id; when none is found, assertNotNull fails with
            // common.no.item and the catch wraps that failure.
            TransporterHost th = isNew ? new TransporterHost() : gr.get(TransporterHost.class, request.getId());
            ValidationUtils.assertNotNull(th, "common.no.item");
            lock = !isNew ? lockObjectOnlyExclusively(th, LOCK_OWNER,
                    LockingConstants.LOCK_REASON.EDIT_TRANSPORTER) : null;
            // The request date is turned into the end of that day. A request time of 14:30:05 is
            // stored as 23:59:59.999 on the same day, while 14:30:05 itself is kept as the start
            // time next to the request's timezone. Both values are null when the request carries
            // no date.
            DateTime disableDebugLoggingDate = request.getDisableDebugLoggingDate();
            // Each of these fields is overwritten from the request, null included, so the caller
            // must send the whole host and not only the fields that changed.
            th.setName(request.getName())
                    .setDescription(request.getDescription())
                    .setHost(request.getHost())
                    .setPort(request.getPort())
                    .setPublicIp(request.getPublicIp())
                    .setPublicPort(request.getPublicPort())
                    .setDataPortRangeStart(request.getDataPortRangeStart())
                    .setDataPortRangeEnd(request.getDataPortRangeEnd())
                    .setLoadFactor(request.getLoadFactor())
                    .setAdditionalLoadFactor(request.getAdditionalLoadFactor())
                    .setIsProxyTransporter(request.isProxyTransporter())
                    .setLoggingLevel(request.getLoggingLevel())
                    .setDisableDebugLoggingDate(disableDebugLoggingDate != null ? disableDebugLoggingDate
                            .withTime(23, 59, 59, 999) : null)
                    .setDisableDebugLoggingDateStartTime(disableDebugLoggingDate == null ? null : new Time(
                            disableDebugLoggingDate.getHourOfDay(),
                            disableDebugLoggingDate.getMinuteOfHour(),
                            disableDebugLoggingDate.getSecondOfMinute()))
                    .setDisableDebugLoggingDateTimezone(request.getDisableDebugLoggingDateTimezone())
                    .setDirectConnectStatus(request.getDirectConnectStatus())
                    .setDirectConnectType(request.getDirectConnectType())
                    .setInternalIp(request.getInternalIp())
                    .setInternalPort(request.getInternalPort());

            if (isNew) {
                // A new host starts in the state that StateInfo gives after initial creation, with
                // fresh runtime info that holds the key and password.
                StateInfo si = StateInfo.createAfterInitialCreationState();
                RuntimeInfo ri = new RuntimeInfo();
                ri.setKey(request.getPreSharedKey());
                ri.setPassword(request.getMasterPassword());
                // Type defaults to GENERIC when the request gives none. The address-monitoring
                // flag copies the request's local flag rather than a setting of its own.
                th.setType(request.getType() == null ? TransporterHost.TYPE.GENERIC : request.getType())
                        .setStateInfo(si).setRuntimeInfo(ri)
                        .setLocal(request.getLocal())
                        .setMonitorAddressChanges(request.getLocal())
                        .setPreventModification(request.getPreventModification())
                        .setFirewalled(request.getFirewalled())
                        .setAdded(DatetimeUtils.getCurrentDatetime());
                // Direct-connect fields are applied here only when a type is given. They repeat
                // the setters above and also store the agent uuid.
                if (Objects.nonNull(request.getDirectConnectType())) {
                    th.setDirectConnectType(request.getDirectConnectType());
                    th.setDirectConnectStatus(request.getDirectConnectStatus());
                    ri.setUuid(request.getUuid());
                    // For an active direct connection, the capability flags come from the request,
                    // both supports are marked true and the version is taken from the running
                    // product. The data port range is reset to the defaults, replacing the range
                    // copied from the request.
                    if (th.isActiveDirectConnect()) {
                        ProductVersion productVersion = VersionService.getProductVersion();
                        th.setAllowVmwarevSphereCapability(request.getAllowVmwarevSphereCapability());
                        th.setAllowRepositoryManagementCapability(request.getAllowRepositoryManagementCapability());
                        th.getRuntimeInfo().setRepositoryManagementSupport(true);
                        th.getRuntimeInfo().setVmwarevSphereSupport(true);
                        th.getRuntimeInfo().setVersion(productVersion.getVersion());
                        th.setDataPortRangeStart(CommonConstants.DEFAULT_TRANSPORTER_RANGE_START);
                        th.setDataPortRangeEnd(CommonConstants.DEFAULT_TRANSPORTER_RANGE_END);
                    }
                }
            } else {
                // For an edit, the key and password are set to whatever the request holds, null
                // included.
                th.getRuntimeInfo().setKey(request.getPreSharedKey());
                th.getRuntimeInfo().setPassword(request.getMasterPassword());
            }
            th.setUpdated(DatetimeUtils.getCurrentDatetime());
            // Any alert on the host is cleared on every save.
            th.getStateInfo().setAlert(null);
            // Edits are applied before the save. update, by contrast, can leave them pending.
            th.applyEditChanges();
            // The instance returned by save replaces th, so the log line and the response both use
            // the saved host.
            th = gr.save(th);
            alerter.l7info(Options.prefixedBy(th), isNew ? "services.transporter.created"
                    : "services.transporter.modified", th.getName(), th.toString());
            return new EditTransporterResponse(th);
        } catch (Throwable t) {
            // Any failure is wrapped, including the common.no.item assertion; finally still
            // releases the lock.
            throw new TransporterServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /***
     * Add vm agent
     *
     * @param request {@code AddTransporterRequest }
     * @return {@code EditTransporterResponse}
     * @throws TransporterServiceException
     */
    public EditTransporterResponse addVmAgent(AddTransporterRequest request,
                                              PingTransporterResponse pingTransporterResponse)
            throws TransporterServiceException {
        // pingTransporterResponse is the result of pinging the agent. A new host takes its uuid,
        // version and OS from it, and an existing host takes the OS from it only when none is
        // stored.
        LockResult lock = null;
        try {
            TransporterHost th;
            synchronized (LOCK_AVOID_DUPLICATE_UUID) {
                // Lookup order: first the runtime info carrying the request uuid and then the host
                // that owns it. When no such runtime info exists, the lookup falls back to a host
                // with the same address.
                RuntimeInfo runtimeInfo = gr.getByUuid(RuntimeInfo.class, request.getUuid());
                th = (runtimeInfo == null)
                        ? gr.getSingleByAttribute(TransporterHost.class, null, "host", request.getHost())
                        : gr.getSingleByAttribute(TransporterHost.class, null, "runtimeInfo", runtimeInfo);
                // The uuid already belongs to a host at another address, for example an agent
                // stored at host A while the request says host B. The call then returns
                // ID_ALREADY_EXISTED with no host, saves nothing, and leaves with lock still null.
                if (runtimeInfo != null && th != null && !th.getHost().equals(request.getHost())) {
                    return new EditTransporterResponse(null,
                            PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.ID_ALREADY_EXISTED);
                }
                // Neither the uuid nor the address matched, so a new host is created once
                // assertCanAdd has run.
                boolean isNew = th == null;
                if (isNew) {
                    assertCanAdd();
                    th = new TransporterHost();
                }
                ValidationUtils.assertNotNull(th, "common.no.item");
                lock = !isNew ? lockObjectOnlyExclusively(th, LOCK_OWNER,
                        LockingConstants.LOCK_REASON.EDIT_TRANSPORTER) : null;
                DateTime disableDebugLoggingDate = request.getDisableDebugLoggingDate();
                // Unlike add, this leaves the public address, direct-connect and internal fields
                // untouched, and it records the VM id the agent runs on.
                th.setName(request.getName())
                        .setDescription(request.getDescription())
                        .setHost(request.getHost())
                        .setPort(request.getPort())
                        .setDataPortRangeStart(request.getDataPortRangeStart())
                        .setDataPortRangeEnd(request.getDataPortRangeEnd())
                        .setLoadFactor(request.getLoadFactor())
                        .setAdditionalLoadFactor(request.getAdditionalLoadFactor())
                        .setIsProxyTransporter(request.isProxyTransporter())
                        .setLoggingLevel(request.getLoggingLevel())
                        .setDisableDebugLoggingDate(disableDebugLoggingDate != null ? disableDebugLoggingDate
                                .withTime(23, 59, 59, 999) : null)
                        .setDisableDebugLoggingDateStartTime(disableDebugLoggingDate == null ? null : new Time(
                                disableDebugLoggingDate.getHourOfDay(),
                                disableDebugLoggingDate.getMinuteOfHour(),
                                disableDebugLoggingDate.getSecondOfMinute()))
                        .setDisableDebugLoggingDateTimezone(request.getDisableDebugLoggingDateTimezone())
                        .setVmVid(request.getVmVid());
                // A null credential id keeps the stored one.
                if (request.getCredentialVid() != null) {
                    th.setCredentialVid(request.getCredentialVid());
                }
                if (isNew) {
                    // A new agent's runtime info is filled from the ping response.
                    RuntimeInfo ri = new RuntimeInfo()
                            .setUuid(pingTransporterResponse.getUuid())
                            .setVersion(pingTransporterResponse.getVersion())
                            .setOs(pingTransporterResponse.getOs());
                    // A new agent is marked OK, with progress 100 and no pending change or status.
                    StateInfo si = new StateInfo()
                            .setChangeStatus(StateInfo.CHANGE_STATUS.NONE)
                            .setStatus(StateInfo.STATUS.NONE)
                            .setState(Stateful.STATE.OK)
                            .setProgress(100)
                            .setWasAutoPoweredOff(false);
                    ri.setKey(request.getPreSharedKey());
                    ri.setPassword(request.getMasterPassword());
                    // The certificate status and fingerprint are recorded only when the request
                    // marks the certificate as accepted.
                    if (request.getCertificate() != null
                            && request.getCertificate() == AddTransporterRequest.CERTIFICATE_STATUS.ACCEPTED) {
                        ri.setCertificate(RuntimeInfo.CERTIFICATE_STATUS.ACCEPTED).
                                setFingerprint(request.getFingerprint());
                    }
                    // Type is forced to VMAGENT regardless of the request.
                    th.setType(TransporterHost.TYPE.VMAGENT)
                            .setStateInfo(si).setRuntimeInfo(ri)
                            .setLocal(request.getLocal())
                            .setMonitorAddressChanges(request.getLocal())
                            .setPreventModification(request.getPreventModification())
                            .setFirewalled(request.getFirewalled())
                            .setAdded(DatetimeUtils.getCurrentDatetime());
                } else {
                    // For an existing agent, the key, password and fingerprint change only when a
                    // key is supplied, so a repeated scan without a key keeps them.
                    if (StringUtils.isNotEmpty(request.getPreSharedKey())) {
                        th.getRuntimeInfo().setKey(request.getPreSharedKey()).setPassword(request.getMasterPassword())
                                .setFingerprint(request.getFingerprint());
                    }
                    if (th.getRuntimeInfo().getOs() == null && pingTransporterResponse.getOs() != null) {
                        th.getRuntimeInfo().setOs(pingTransporterResponse.getOs());
                    }
                    // An existing agent is reset to the same OK state as a new one, which drops
                    // any pending change status.
                    th.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE)
                            .setStatus(StateInfo.STATUS.NONE)
                            .setState(Stateful.STATE.OK)
                            .setProgress(100)
                            .setWasAutoPoweredOff(false);
                }
                th.setUpdated(DatetimeUtils.getCurrentDatetime());
                th.getStateInfo().setAlert(null);
                th.applyEditChanges();
                th = gr.save(th);
                alerter.l7info(Options.prefixedBy(th), isNew ? "services.transporter.created"
                        : "services.transporter.modified", th.getName(), th.toString());
            }
            // Returned after the synchronized block has released its monitor; the edit lock is
            // released in finally.
            return new EditTransporterResponse(th);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /***
     * update transporter
     *
     * @param request {@code UpdateTransporterRequest }
     * @return {@code EditTransporterResponse}
     * @throws TransporterServiceException
     */

    public EditTransporterResponse update(UpdateTransporterRequest request) throws TransporterServiceException {
        LockResult lock = null;
        try {
            // Only existing hosts are updated; an unknown id fails with common.no.item.
            TransporterHost th = gr.get(TransporterHost.class, request.getId());
            ValidationUtils.assertNotNull(th, "common.no.item");
            // shouldSkipEditLock decides whether the edit lock is taken. When it returns true,
            // lock stays null.
            lock = shouldSkipEditLock(th)
                    ? null
                    : lockObjectOnlyExclusively(th, LOCK_OWNER, LockingConstants.LOCK_REASON.EDIT_TRANSPORTER);
            // These flags are computed before the setters below overwrite the load factors, and a
            // null request value counts as unchanged. A stored value of 4 with a request of 6
            // gives true; a request of null gives false.
            boolean maxLoadFactorHasChanged = request.getLoadFactor() != null &&
                    !request.getLoadFactor().equals(th.getLoadFactor());
            boolean additionalLoadFactorHasChanged = request.getAdditionalLoadFactor() != null &&
                    !request.getAdditionalLoadFactor().equals(th.getAdditionalLoadFactor());
            boolean loadFactorHasChanged = maxLoadFactorHasChanged || additionalLoadFactorHasChanged;
            // An empty name keeps the stored name. The two capability flags likewise change only
            // when they are sent.
            if (!StringUtils.isEmpty(request.getName())) {
                th.setName(request.getName());
            }
            if (request.getAllowRepositoryManagementCapability() != null) {
                th.setAllowRepositoryManagementCapability(request.getAllowRepositoryManagementCapability());
            }
            if (request.getAllowVmwarevSphereCapability() != null) {
                th.setAllowVmwarevSphereCapability(request.getAllowVmwarevSphereCapability());
            }
            // Credentials are touched only when the request carries a master password; a null
            // master password leaves the key, password, fingerprint and uuid as they are.
            if (request.getMasterPassword() != null) {
                RuntimeInfo runtimeInfo = th.getRuntimeInfo();
                String requestMasterPassword = request.getMasterPassword();
                boolean noKey = StringUtils.isEmpty(request.getPreSharedKey());

                // Any password other than the $FAKE_PASSWORD$ marker is treated as a real value.
                // The key, password and fingerprint are all replaced, and an empty key or password
                // is stored as null.
                if (!"$FAKE_PASSWORD$".equals(requestMasterPassword)) {
                    runtimeInfo.setKey(noKey ? null : request.getPreSharedKey());
                    runtimeInfo.setPassword(
                            StringUtils.isEmpty(requestMasterPassword) ? null : requestMasterPassword);
                    runtimeInfo.setFingerprint(request.getFingerprint());
                } else {
                    // With the marker, the stored password is kept. The stored key is kept when
                    // the request has none and replaced otherwise: stored k1 with an empty request
                    // key gives k1, while a request key of k2 gives k2.
                    String key;
                    if (noKey && runtimeInfo.getKey() != null) {
                        key = runtimeInfo.getKey();
                    } else {
                        key = noKey ? null : request.getPreSharedKey();
                    }

                    runtimeInfo.setKey(key);

                    runtimeInfo.setFingerprint(request.getFingerprint());
                }
                // VM agents get their certificate marked accepted whenever their credentials are
                // edited.
                if (th.getType() != null &&
                        th.getType().equals(TransporterHost.TYPE.VMAGENT)) {
                    runtimeInfo.setCertificate(RuntimeInfo.CERTIFICATE_STATUS.ACCEPTED);
                }
                // The uuid is replaced from the request, null included, but only inside this
                // credentials branch.
                runtimeInfo.setUuid(request.getUuid());
            }
            DateTime disableDebugLoggingDate = request.getDisableDebugLoggingDate();
            // Apart from the name, the capability flags and the monitoring flag, these fields take
            // the request values as they are, null included.
            th.setDescription(request.getDescription())
                    .setHost(request.getHost())
                    .setPort(request.getPort())
                    .setPublicIp(request.getPublicIp())
                    .setPublicPort(request.getPublicPort())
                    .setDataPortRangeStart(request.getDataPortRangeStart())
                    .setDataPortRangeEnd(request.getDataPortRangeEnd())
                    .setLoadFactor(request.getLoadFactor())
                    .setAdditionalLoadFactor(request.getAdditionalLoadFactor())
                    .setLoggingLevel(request.getLoggingLevel())
                    .setDisableDebugLoggingDate(disableDebugLoggingDate != null ? disableDebugLoggingDate
                            .withTime(23, 59, 59, 999) : null)
                    .setDisableDebugLoggingDateStartTime(disableDebugLoggingDate != null ? new Time(
                            disableDebugLoggingDate.getHourOfDay(),
                            disableDebugLoggingDate.getMinuteOfHour(),
                            disableDebugLoggingDate.getSecondOfMinute()) : null)
                    .setDisableDebugLoggingDateTimezone(request.getDisableDebugLoggingDateTimezone())
                    .setUpdated(DatetimeUtils.getCurrentDatetime())
                    .setIsProxyTransporter(request.isProxyTransporter())
                    .setCredentialVid(request.getCredentialVid());
            // Address-change monitoring can only be switched for local hosts; for any other host
            // the request value is ignored.
            if (request.getMonitorAddressChanges() != null && th.getLocal()) {
                th.setMonitorAddressChanges(request.getMonitorAddressChanges());
            }
            th.getStateInfo().setAlert(null);
            // if any critical change is requested, we apply them later
            if (!th.areCriticalChanges() && !request.isChangeCertificate()) {
                th.applyEditChanges();
            } else {
                th.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING)
                        .setState(Stateful.STATE.OK);
            }
            th = gr.save(th);
            alerter.l7info(Options.prefixedBy(th), "services.transporter.modified", th.getName(),
                    th.toString());
            // Load handling runs only after the save and only when no change is pending, so a
            // deferred edit does not trigger it. Raising the load factor from 4 to 6 with no
            // critical change calls handleTransporterLoadChanged; the same raise together with a
            // critical change does not.
            if (loadFactorHasChanged && !th.getStateInfo().getChangeStatus().hasChanges()) {
                transporterService.handleTransporterLoadChanged();
            }
            return new EditTransporterResponse(th);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Rollbacks critical changes applied to the transporter
     *
     * @param th
     * @throws TransporterServiceException
     */

    public void rollback(TransporterHost th) throws TransporterServiceException {
        LockResult lock = null;
        try {
            // The host passed in is reattached first, and the reattached instance is used from
            // here on.
            th = gr.reattach(th);
            // When no change is pending there is nothing to undo, and the method returns without
            // taking a lock.
            if (!th.getStateInfo().getChangeStatus().hasChanges()) {
                return;
            }
            // A lock owner for rollback is built on each call, unlike the shared edit owner.
            lock = lockObjectOnlyExclusively(th, toLockOwner(Lang.get("services.transporter.lock.rollback")),
                    LockingConstants.LOCK_REASON.ROLLBACK);
            transporterHostService.rollback(th);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }


    /**
     * Scan agent on VM
     *
     * @param request {@code DiscoverTransporterRequest}
     * @throws TransporterServiceException
     */

    public void scanAgent(DiscoverTransporterRequest request,

                          Map<String, TransporterService.VM_AGENT_STATE> scanningVmStateMap,
                          Map<String, ScanAgentResponseDto> scanningVmErrorMap,
                          Map<String, Integer> countVmAgentFinishByJobIdMap
    ) throws TransporterServiceException {
        // The caller's maps report progress: the VM id is marked RUNNING at once and FINISHED in
        // finally, even when an exception is thrown. On every normal return the outcome, success
        // included, is written to scanningVmErrorMap.
        LockResult lock = null;
        String vid = request.getVid();
        scanningVmStateMap.put(vid, TransporterService.VM_AGENT_STATE.RUNNING);
        try {
            // A VM that is not powered on is reported as NO_INSTALLED_VM_AGENT without any ping.
            VirtualMachine sourceVm = InventoryUtils.getExisting(gr, vid);
            PingTransporterResponseDto pingTransporterResponseDto = new PingTransporterResponseDto();
            if (sourceVm.getPowerState() == VmSummaryProvider.POWER_STATE.ON) {
                // The addresses are read inside a readAndReturn closure that reattaches the VM and
                // initializes its address collection before returning it.
                List<String> ipAddresses = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        VirtualMachine vm = gr.reattach(sourceVm);
                        gr.initialize(vm.getIpAddresses());
                        return (T) vm.getIpAddresses();
                    }
                });
                // With no address no agent can be reached, so NO_INSTALLED_VM_AGENT is reported
                // and the method returns.
                if (ipAddresses.isEmpty()) {
                    pingTransporterResponseDto.setAvailable(false)
                            .setError(PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.NO_INSTALLED_VM_AGENT.toString());
                    scanningVmErrorMap.put(vid, new ScanAgentResponseDto().setPingTransporterResponseDto(pingTransporterResponseDto));
                    return;
                }
                // Starts as the first address and is replaced by whichever address answers.
                String availableIp = ipAddresses.get(0);
                RuntimeInfo ri = new RuntimeInfo();
                // A host object that is never saved, with the default agent port, port range and
                // load factor, serves only as the ping target.
                TransporterHost transporterHost = new TransporterHost()
                        .setName(sourceVm.getName())
                        .setType(TransporterHost.TYPE.VMAGENT)
                        .setHost(availableIp)
                        .setPort(CommonConstants.DEFAULT_AGENT_PORT)
                        .setDataPortRangeStart(CommonConstants.DEFAULT_TRANSPORTER_RANGE_START)
                        .setDataPortRangeEnd(CommonConstants.DEFAULT_TRANSPORTER_RANGE_END)
                        .setLoadFactor(CommonConstants.DEFAULT_LOAD_FACTOR)
                        .setLoggingLevel(DtoHelperService.convertTo(TransporterHost.LOGGING_LEVEL.class, TransporterHostDto.LOGGING_LEVEL.AUTO))
                        .setRuntimeInfo(ri);
                TransporterHost proxyTransporterHost = null;
                // VMs that can name a proxy transporter get their pings sent with it; for any
                // other VM the proxy stays null.
                if (sourceVm instanceof ProxyTransporterAware) {
                    proxyTransporterHost = ((ProxyTransporterAware) sourceVm).getProxyTransporterFromVm(gr);
                }
                PingTransporterRequest pingTransporterRequest = new PingTransporterRequest();
                pingTransporterRequest.setTransporterHost(transporterHost);
                pingTransporterRequest.setProxyTransporterHost(proxyTransporterHost);
                PingTransporterResponse pingTransporterResponse = null;
                // Addresses are tried in order, and the first that answers with no error or only
                // OUT_OF_DATE wins. For addresses a, b and c, where a fails and b answers
                // OUT_OF_DATE, availableIp becomes b and c is never pinged. The list is not empty
                // here, so the response is set by the time the loop ends.
                for (String ipAddress : ipAddresses) {
                    transporterHost.setHost(ipAddress);
                    pingTransporterResponse = transporterService.ping(pingTransporterRequest);
                    if (pingTransporterResponse.getError() == null || pingTransporterResponse.getError() == PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.OUT_OF_DATE) {
                        availableIp = ipAddress;
                        break;
                    }
                }
                // When every address failed, the error of the last response and the last address
                // tried are reported.
                if (pingTransporterResponse.getError() != null && pingTransporterResponse.getError() != PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.OUT_OF_DATE) {
                    pingTransporterResponseDto.setAvailable(false)
                            .setError(pingTransporterResponse.getError().toString())
                            .setHost(transporterHost.getHost());
                    scanningVmErrorMap.put(vid, new ScanAgentResponseDto().setPingTransporterResponseDto(pingTransporterResponseDto));
                    return;
                }

                AddTransporterRequest addTransporterRequest = new AddTransporterRequest()
                        .setName(sourceVm.getName())
                        .setDescription(VM_AGENT_TEXT)
                        .setHost(availableIp)
                        .setUuid(pingTransporterResponse.getUuid())
                        .setPort(CommonConstants.DEFAULT_AGENT_PORT)
                        .setDataPortRangeStart(CommonConstants.DEFAULT_TRANSPORTER_RANGE_START)
                        .setDataPortRangeEnd(CommonConstants.DEFAULT_TRANSPORTER_RANGE_END)
                        .setLoadFactor(CommonConstants.DEFAULT_LOAD_FACTOR)
                        .setLoggingLevel(DtoHelperService.convertTo(TransporterHost.LOGGING_LEVEL.class, TransporterHostDto.LOGGING_LEVEL.AUTO))
                        .setAdditionalLoadFactor(0)
                        .setFirewalled(false)
                        .setPreventModification(false)
                        .setMonitorAddressChanges(false)
                        .setFirewalled(false)
                        .setLocal(false)
                        .setVmVid(vid);

                // The ping response is passed along so that a new host takes the agent's uuid,
                // version and OS.
                EditTransporterResponse editTransporterResponse =
                        addVmAgent(addTransporterRequest, pingTransporterResponse);

                // In the code shown, addVmAgent returns an error only as ID_ALREADY_EXISTED, when
                // the agent uuid belongs to a host at another address.
                if (editTransporterResponse.getError() != null) {
                    pingTransporterResponseDto.setAvailable(false)
                            .setError(editTransporterResponse.getError().toString())
                            .setHost(transporterHost.getHost());
                    scanningVmErrorMap.put(vid, new ScanAgentResponseDto().setPingTransporterResponseDto(pingTransporterResponseDto));
                    return;
                }
                // Success is also written to scanningVmErrorMap, as an available VMAGENT DTO that
                // carries the saved id and the ping's fingerprint, version and uuid.
                pingTransporterResponseDto = new PingTransporterResponseDto()
                        .setId(editTransporterResponse.getTransporterHost().getId())
                        .setName(sourceVm.getName())
                        .setDescription(VM_AGENT_TEXT)
                        .setHost(availableIp)
                        .setPort(CommonConstants.DEFAULT_AGENT_PORT)
                        .setDataPortRangeStart(CommonConstants.DEFAULT_TRANSPORTER_RANGE_START)
                        .setDataPortRangeEnd(CommonConstants.DEFAULT_TRANSPORTER_RANGE_END)
                        .setLoadFactor(CommonConstants.DEFAULT_LOAD_FACTOR)
                        .setLoggingLevel(DtoHelperService.convertTo(PingTransporterResponseDto.LOGGING_LEVEL.class, TransporterHostDto.LOGGING_LEVEL.AUTO))
                        .setAdditionalLoadFactor(0)
                        .setPreventModification(false)
                        .setProxyTransporter(false)
                        .setLocal(false)
                        .setFingerprint(pingTransporterResponse.getFingerprint())
                        .setVersionNumber(pingTransporterResponse.getVersion())
                        .setUuid(pingTransporterResponse.getUuid())
                        .setAvailable(true)
                        .setType(PingTransporterResponseDto.TYPE.VMAGENT);
                scanningVmErrorMap.put(vid, new ScanAgentResponseDto().setPingTransporterResponseDto(pingTransporterResponseDto));
                return;
            } else {
                // Powered-off branch: the error is set, but available is left unset on the DTO.
                pingTransporterResponseDto.setError(
                        PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.NO_INSTALLED_VM_AGENT.toString());
                scanningVmErrorMap.put(vid, new ScanAgentResponseDto().setPingTransporterResponseDto(pingTransporterResponseDto));
                return;
            }
        } catch (Exception t) {
            throw new TransporterServiceException(t);
        } finally {
            scanningVmStateMap.put(vid, TransporterService.VM_AGENT_STATE.FINISHED);
            // The job's finished count is incremented only if the caller already put the job uuid
            // in the map; computeIfPresent leaves an absent key absent.
            countVmAgentFinishByJobIdMap.computeIfPresent(request.getJobUuid(), (k, v) -> v + 1);
            lockService.unlock(lock);
        }
    }

    public void uploadScriptViaVmAgent(TransporterHost th, UploadResource script)
            throws TransporterServiceException {
        // isWindows holds for any host that isLinuxTransporter reports as non-Linux. Here it only
        // picks the folder name shown in the log message.
        boolean isWindows = !th.isLinuxTransporter();
        String username = null;
        String password = null;
        // A password-type credential whose username and password are both null.
        Credential credential = new Credential().setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                .setUsername(username)
                .setPassword(password);
        String fullPath = script.getResourcePath();
        String scriptName = script.getName();
        // try-with-resources closes the resource stream after the upload or on failure.
        try (InputStream inputStream = StreamUtils.getResourceAsStream(fullPath)) {
            String folder = isWindows ? "vmagent" : "agent";
            alerter.l7info("services.rts.file.script.upload", fullPath, folder + "/" + scriptName);
            // The size is read before the upload consumes the stream and logged afterwards.
            // available() counts the bytes readable without blocking, which can differ from the
            // full resource size.
            int size = inputStream.available();
            fileRecoveryService.uploadFileViaAgent(th, credential, inputStream, scriptName, null);
            alerter.l7info("services.rts.file.script.upload.data", fullPath, size);
        } catch (IOException | GenericException e) {
            throw new TransporterServiceException(e);
        }
    }

    public String executeScriptViaVmAgent(TransporterHost th, UploadResource script)
            throws TransporterServiceException {
        // The script is run by the bare name that upload sent. Its output is collected in memory
        // and returned as a string.
        boolean isWindows = !th.isLinuxTransporter();
        String username = null;
        String password = null;
        String scriptName = script.getName();
        try {
            alerter.l7info("services.rts.file.script.processing1", script.toString());
            if (isWindows) {
                try (OutputStream dumpStream = new ByteArrayOutputStream();) {
                    // On Windows, cmd.exe /C runs the script, and its captured output is returned.
                    String[] args = new String[]{"/C", scriptName};
                    ExecuteCommandResponse executeCommandResponse = fileRecoveryService.executeCommand(null, th, username, password,
                            "cmd.exe", args, dumpStream);
                    alerter.l7info("services.rts.file.script.finish", scriptName, executeCommandResponse.toString());
                    return dumpStream.toString();
                }
            } else {
                try (OutputStream dumpStream = new ByteArrayOutputStream();) {
                    alerter.l7info("services.transporter.grant.permission.for", script.toString());
                    // On other systems the script is first made executable with chmod 755 through
                    // /bin/sh -c, using the overload that also takes the script name; the output
                    // of that step is discarded.
                    String[] args = new String[]{"-c", "chmod 755 " + scriptName};
                    fileRecoveryService.executeCommand(th, username, password, "/bin/sh", args, dumpStream, scriptName);
                }
                try (OutputStream dumpStream = new ByteArrayOutputStream();) {
                    // /bin/sh then runs the script into a fresh buffer, so only the script's own
                    // output is returned.
                    String[] args = new String[]{scriptName};
                    ExecuteCommandResponse executeCommandResponse = fileRecoveryService.executeCommand(null, th, username, password,
                            "/bin/sh", args, dumpStream);
                    alerter.l7info("services.rts.file.script.finish", scriptName, executeCommandResponse.toString());
                    return dumpStream.toString();
                }
            }
        } catch (IOException | GenericException e) {
            throw new TransporterServiceException(e);
        }
    }

    public void removeScriptViaVmAgent(TransporterHost th, UploadResource script)
            throws TransporterServiceException {
        // Deletes the script by name, with del under cmd.exe on Windows or rm under /bin/sh
        // elsewhere, discarding the output. Only IOException is wrapped here.
        String scriptName = script.getName();
        boolean isWindows = !th.isLinuxTransporter();
        try {
            if (isWindows) {
                try (OutputStream dumpStream = new ByteArrayOutputStream();) {
                    String command = "del ".concat(scriptName);
                    String[] args = new String[]{"/C", command};
                    fileRecoveryService.executeCommand(th, null, null, "cmd.exe", args, dumpStream, scriptName);
                }
            } else {
                try (OutputStream dumpStream = new ByteArrayOutputStream();) {
                    String command = "rm ".concat(scriptName);
                    String[] args = new String[]{"-c", command};
                    fileRecoveryService.executeCommand(th, null, null, "/bin/sh", args, dumpStream, scriptName);
                }
            }
        } catch (IOException e) {
            throw new TransporterServiceException(e);
        }
    }
}
