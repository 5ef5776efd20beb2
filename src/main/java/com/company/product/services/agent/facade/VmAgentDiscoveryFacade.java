/*
 * Serves the remote VM agent operations: installer download, agent scans across VMs, connection
 * checks, agent registration and update, certificate rejection and lookups. Scan progress is not
 * kept here but in maps held by TransporterService: a state per VM, an error per VM, and a finish
 * counter per job id. scan seeds a job's counter and starts the scans,
 * countRunningOrFinishedState, getAlerts and isScanned read these maps, and
 * checkAndReleaseAllVmState removes the job's counter once it equals the number of VMs.
 * Connection, registration and update build a TransporterHost from the DTO and ping it first,
 * through the VM's proxy transporter when the VM provides one. Most failures reach the caller
 * wrapped in VmAgentDiscoveryException.
 */
package com.company.product.services.agent.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.agent.VmAgentDiscoveryException;
import com.company.product.api.services.agent.VmAgentDiscoveryManagement;
import com.company.product.api.services.transporter.CertificateDetailDto;
import com.company.product.api.services.transporter.PingTransporterResponseDto;
import com.company.product.api.services.transporter.ScanAgentResponseDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.hypervisor.interfaces.ProxyTransporterAware;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.discovery.TenantTransporterDiscoverService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.call.PingTransporterRequest;
import com.company.product.services.transporter.core.call.PingTransporterResponse;
import com.company.product.services.transporter.core.call.PingTransporterWithKeyRequest;
import com.company.product.services.transporter.core.call.UpdateTransporterRequest;
import com.company.product.services.transporter.core.operation.PingWithKeyResponse;
import com.company.product.services.transporter.facade.TransporterDtoHelperService;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.certificate.CertificateUtils;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service exposed through the remoting API as the implementation of
 * VmAgentDiscoveryManagement; it keeps no state of its own beyond the injected collaborators.
 */
@Service
@RemotingApiAction(VmAgentDiscoveryManagement.class)
public class VmAgentDiscoveryFacade implements VmAgentDiscoveryManagement {

    /**
     * Performs pings, scans, adds, updates and discovery, and holds the scan-state, scan-error and
     * per-job finish-counter maps that the scan methods read and write.
     */
    @Autowired
    private TransporterService transporterService;

    /**
     * Used only to find an already registered VM agent by its host address.
     */
    @Autowired
    private TransporterHostService transporterHostService;

    @Autowired
    private GenericResolver gr;

    /**
     * Converts TransporterHost entities into the DTOs returned by the lookup methods.
     */
    @Autowired
    private TransporterDtoHelperService transporterDtoHelperService;

    /**
     * Used by update only, to refresh local transporters on the master tenant when an update
     * reports no changes.
     */
    @Autowired
    private TenantTransporterDiscoverService tenantTransporterDiscoverService;

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Licensed(property = LicensingConstants.PROPERTY.JOB_USE_INSTALLED_VM_AGENT, value = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    @Override
    public File downloadVmAgentInstaller(boolean isWindowsOs) throws VmAgentDiscoveryException {
        // The flag picks the Windows or the non-Windows installer; any Throwable, Errors included,
        // is rewrapped so callers only see VmAgentDiscoveryException.
        try {
            return transporterService.getVmAgentInstaller(isWindowsOs);
        } catch (Throwable t) {
            throw new VmAgentDiscoveryException(t);
        }
    }

    /**
     * Counts the VMs whose VM Agent scan is running or finished
     *
     * @param vids - VM IDs to check
     * @return number of VMs in running or finished scan state
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Licensed(property = LicensingConstants.PROPERTY.JOB_USE_INSTALLED_VM_AGENT, value = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    @Override
    public int countRunningOrFinishedState(List<String> vids) throws VmAgentDiscoveryException {
        // A VM counts only if it is a key in the scanning state map and its state is RUNNING or
        // FINISHED. Example: vids [a, b, c] with a RUNNING, b FINISHED and c absent gives 2. The
        // map is read again for each check, so the result reflects the map at each lookup. An
        // empty list gives 0, and a duplicated id is counted once per occurrence. The long count
        // is cast to int.
        try {
            return (int) vids.stream()
                    .filter(vid -> transporterService.getScanningVMStateMap().containsKey(vid) &&
                            (TransporterService.VM_AGENT_STATE.RUNNING.equals(transporterService.getScanningVMStateMap().get(vid)) ||
                                    TransporterService.VM_AGENT_STATE.FINISHED.equals(transporterService.getScanningVMStateMap().get(vid)))
                    )
                    .count();
        } catch (Throwable t) {
            throw new VmAgentDiscoveryException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Licensed(property = LicensingConstants.PROPERTY.JOB_USE_INSTALLED_VM_AGENT, value = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    @Override
    public Map<String, ScanAgentResponseDto> getAlerts(List<String> vids) throws VmAgentDiscoveryException {
        try {
            // Only VMs whose state is FINISHED get a key. The value is that VM's entry in the
            // scanning error map, which is null when no error is recorded for it. Example: a
            // FINISHED with an error and b RUNNING gives {a: error}. A duplicated id writes the
            // same key twice with the same value.
            Map<String, ScanAgentResponseDto> alerts = new HashMap<String, ScanAgentResponseDto>();
            vids.stream()
                    .filter(vid -> transporterService.getScanningVMStateMap().containsKey(vid) &&
                            TransporterService.VM_AGENT_STATE.FINISHED.equals(transporterService.getScanningVMStateMap().get(vid)))
                    .forEach(vid -> {
                        ScanAgentResponseDto dto = alerts.put(vid, transporterService.getScanningVmErrorMap().get(vid));
                    });
            return alerts;
        } catch (Throwable t) {
            throw new VmAgentDiscoveryException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Licensed(property = LicensingConstants.PROPERTY.JOB_USE_INSTALLED_VM_AGENT, value = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    @Override
    public boolean checkAndReleaseAllVmState(List<String> vids, String jobUuid) throws VmAgentDiscoveryException {
        try {
            // A null job id returns false without touching the counter map.
            if (jobUuid == null) {
                return false;
            }
            // Returns true only when the job's finish counter equals the number of VMs passed in;
            // it then removes the counter, so isScanned reports false for that job from then on.
            // Example: 3 vids and a counter of 3 give true and a removal; a counter of 2 gives
            // false and keeps the counter. An unknown job counts as 0.
            if (vids.size() == transporterService.getCountVmAgentFinishByJobIdMap().getOrDefault(jobUuid, 0)){
                transporterService.removeRecordInCountVmAgentFinishByJobIdMap(jobUuid);
                return true;
            }
            return false;
        } catch (Throwable t) {
            throw new VmAgentDiscoveryException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Licensed(property = LicensingConstants.PROPERTY.JOB_USE_INSTALLED_VM_AGENT, value = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    @Override
    public boolean isScanned(String jobId) throws VmAgentDiscoveryException {
        try {
            // True from the moment scan records the job until checkAndReleaseAllVmState removes
            // it; the answer says nothing about how many VMs have finished.
            return transporterService.getCountVmAgentFinishByJobIdMap().containsKey(jobId);
        } catch (Throwable t) {
            throw new VmAgentDiscoveryException(t);
        }
    }

    /**
     * Updates the VM Agent transporter; if a VM is specified and it provides a proxy transporter,
     * that proxy is used for the ping and the discovery
     * @param dto
     * @return transporter id
     * @throws VmAgentDiscoveryException
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    @PreAuthorize("@TransporterFacadeSecurityCheckService.canSave(authentication, #dto)")
    @Override
    public Long update(TransporterHostDto dto) throws VmAgentDiscoveryException{
        try {
            // the master password is taken from the stored credential
            Credential credential = InventoryUtils.get(gr, dto.getCredentialVid());
            dto.setMasterPassword(credential.getPassword());
            // Stays null when no VM id is given or the VM does not provide a proxy transporter;
            // the ping and the discovery below then go to the host directly.
            TransporterHost proxyTransporterHost = null;
            String vmVid = dto.getVmVid();
            if (vmVid != null) {
                VirtualMachine sourceVM = (VirtualMachine) InventoryUtils.getExisting(gr, dto.getVmVid());
                try {
                    if (sourceVM instanceof ProxyTransporterAware && Objects.nonNull(sourceVM)) {
                        proxyTransporterHost = ((ProxyTransporterAware) sourceVM).getProxyTransporterFromVm(gr);
                    }
                }catch(Exception e){
                    // Failures while resolving the proxy are rewrapped here, and the outer catch
                    // wraps them once more.
                    throw new VmAgentDiscoveryException(e);
                }
            }
            // getTransporter throws for an unknown id, so no update request is built for a missing
            // host.
            TransporterHost transporterHost = getTransporter(dto.getId());
            boolean preventModification = transporterHost.getPreventModification();
            // Prevent-modification only blocks a change of host address; every other field in the
            // DTO is still applied.
            if (preventModification && !dto.getHost().equals(transporterHost.getHost())) {
                throw new VmAgentDiscoveryException(Lang.get("common.prevent.modification"));
            }
            UpdateTransporterRequest request = new UpdateTransporterRequest();
            // On a certificate change, a transient host built from the DTO values and the
            // credential password is pinged, through the proxy if one was found, to fetch the
            // agent's current fingerprint and uuid. They are copied into the request only if the
            // ping has no error and returns a fingerprint; otherwise the update proceeds without
            // them.
            if (dto.isChangeCertificate()) {
                PingTransporterRequest pingTransporterRequest = new PingTransporterRequest();
                RuntimeInfo ri = new RuntimeInfo().setPassword(dto.getMasterPassword());
                TransporterHost th = new TransporterHost()
                        .setId(dto.getId())
                        .setName(dto.getName())
                        .setHost(dto.getHost())
                        .setPort(dto.getPort())
                        .setDataPortRangeStart(dto.getDataPortRangeStart())
                        .setDataPortRangeEnd(dto.getDataPortRangeEnd())
                        .setLoadFactor(dto.getLoadFactor())
                        .setLoggingLevel(DtoHelperService.convertTo(TransporterHost.LOGGING_LEVEL.class, dto.getLoggingLevel()))
                        .setRuntimeInfo(ri);
                pingTransporterRequest.setTransporterHost(th);
                pingTransporterRequest.setProxyTransporterHost(proxyTransporterHost);
                PingTransporterResponse pingTransporterResponse = transporterService.ping(pingTransporterRequest);
                if (pingTransporterResponse.getError() == null && pingTransporterResponse.getFingerprint() != null) {
                    request.setFingerprint(pingTransporterResponse.getFingerprint()).setUuid(pingTransporterResponse.getUuid());
                }
            }
            // When the host address changes, monitoring of address changes is switched off in the
            // request; otherwise the value is null, so the request carries no value for it.
            boolean hasHostAddressChanged = !transporterHost.getHost().equals(dto.getHost());
            request.setId(dto.getId()).setLoggingLevel(DtoHelperService.convertTo(TransporterHost.LOGGING_LEVEL.class, dto.getLoggingLevel()))
                    .setDisableDebugLoggingDate(dto.getDisableDebugLoggingDate())
                    .setDisableDebugLoggingDateTimezone(dto.getDisableDebugLoggingDateTimezone())
                    .setName(dto.getName())
                    .setDescription(dto.getDescription())
                    .setHost(dto.getHost())
                    .setPort(dto.getPort())
                    .setDataPortRangeStart(dto.getDataPortRangeStart())
                    .setDataPortRangeEnd(dto.getDataPortRangeEnd())
                    .setLoadFactor(dto.getLoadFactor())
                    .setAdditionalLoadFactor(dto.getAdditionalLoadFactor())
                    .setMonitorAddressChanges(hasHostAddressChanged ? false : null)
                    .setProxyTransporter(dto.isProxyTransporter())
                    .setChangeCertificate(dto.isChangeCertificate())
                    .setPreSharedKey(dto.getPreSharedKey())
                    .setMasterPassword(dto.getMasterPassword())
                    .setCredentialVid(dto.getCredentialVid());
            // The response carries the edited host together with its state info, which decides the
            // next step.
            EditTransporterResponse response = transporterService.update(request);
            StateInfo stateInfo = response.getTransporterHost().getStateInfo();
            // If the update produced changes, an asynchronous discovery is started for the edited
            // host. It must upgrade outdated agents, reports errors as alerts, is marked as
            // user-initiated, uses the pre-shared key according to the global setting, and goes
            // through the same proxy as the ping.
            if (stateInfo.getChangeStatus().hasChanges()) {
                DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
                        .setTransporterHost(response.getTransporterHost())
                        .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
                discoverRequest.setAsync(true)
                        .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT)
                        .setInitiator(AbstractRequest.INITIATOR.USER);
                discoverRequest.setUseKeyForTransporter(transporterService.isPresharedKeyEnabled());
                discoverRequest.setProxyTransporterHost(proxyTransporterHost);
                transporterService.discover(discoverRequest);
            } else {
                // With no changes, a discovery is skipped; only a master tenant in multitenancy
                // mode refreshes its local transporters from the edited host.
                if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()) {
                    tenantTransporterDiscoverService.doUpdateLocalTransporters(response.getTransporterHost(), false);
                }
            }
            // The returned id comes from the host in the update response, not from the DTO.
            return response.getTransporterHost().getId();
        } catch (Throwable t) {
            throw new VmAgentDiscoveryException(t);
        }
    }

    /**
     * Loads the host by id and asserts it is present under the "common.no.item" message. Any
     * Exception, including that assertion, comes back as VmAgentDiscoveryException.
     */
    private TransporterHost getTransporter(Long id) throws VmAgentDiscoveryException {
        try {
            TransporterHost transporterHost = gr.get(TransporterHost.class, id);
            ValidationUtils.assertNotNull(transporterHost, "common.no.item");
            return transporterHost;
        } catch (Exception e) {
            throw new VmAgentDiscoveryException(e);
        }
    }

    /**
     * Starts the VM Agent scan for the given VMs
     * @param vids Virtual Machine ids
     * @param jobId job id; a new one is generated if empty
     * @return job id of the scan
     * @throws VmAgentDiscoveryException
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Licensed(property = LicensingConstants.PROPERTY.JOB_USE_INSTALLED_VM_AGENT, value = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    @Override
    public String scan(List<String> vids, String jobId) throws VmAgentDiscoveryException {
        try {
            // A null or empty job id gets a fresh random UUID; a caller can pass the returned id
            // back in later.
            String jobUuid = StringUtils.isEmpty(jobId)? UUID.randomUUID().toString(): jobId;
            // The job is put in the finish-counter map with 0 before any VM is handled, so
            // isScanned reports it at once even if the list is empty.
            transporterService.addToCountVmAgentFinishByJobIdMap(jobUuid, 0);
            for (String vid : vids) {
                DiscoverTransporterRequest request = new DiscoverTransporterRequest()
                        .setJobUuid(jobUuid)
                        .setVid(vid);
                // A VM already RUNNING in the state map is not scanned a second time. The job's
                // counter is updated through computeCountVmAgentFinishByJobIdMap instead.
                if (TransporterService.VM_AGENT_STATE.RUNNING.equals(transporterService.getScanningVMStateMap().get(vid))) {
                    transporterService.computeCountVmAgentFinishByJobIdMap(request.getJobUuid());
                } else {
                    // All other VMs get an asynchronous scan that is skipped if its lock cannot be
                    // taken. The method returns the job id before these scans finish, and progress
                    // is read later through the count, alert and release methods.
                    request.setAsync(true)
                        .setSkipOnLockFail(true)
                        .setInitiator(AbstractRequest.INITIATOR.USER);
                    transporterService.scanAgent(request);
                }
            }
            return jobUuid;
        } catch (Exception t) {
            throw new VmAgentDiscoveryException(t);
        }
    }

    /**
     * Registers a new VM agent. It pings the DTO host on the default agent port, through the VM's
     * proxy if there is one. If that fails for a powered-on VM, it tries each of the VM's recorded
     * addresses. After a successful ping it adds the agent with default settings, runs discovery
     * and, for an agent named "-", replaces the name with the computer name the agent reports.
     */
    private PingTransporterResponseDto pingAndAdd(TransporterHostDto dto) throws VmAgentDiscoveryException{
        try {
            // Stays null unless a fallback address answers; it falls back to the DTO host further
            // down.
            String host = null;
            String vid = dto.getVmVid();
            VirtualMachine sourceVM = null;
            String ipAddress = dto.getHost();
            RuntimeInfo ri = new RuntimeInfo();
            // The probe uses the default port, data port range, load factor and AUTO logging
            // rather than the DTO values; its RuntimeInfo carries no password.
            TransporterHost transporterHost = new TransporterHost()
                    .setName(dto.getName())
                    .setHost(ipAddress)
                    .setPort(CommonConstants.DEFAULT_AGENT_PORT)
                    .setDataPortRangeStart(CommonConstants.DEFAULT_TRANSPORTER_RANGE_START)
                    .setDataPortRangeEnd(CommonConstants.DEFAULT_TRANSPORTER_RANGE_END)
                    .setLoadFactor(CommonConstants.DEFAULT_LOAD_FACTOR)
                    .setLoggingLevel(DtoHelperService.convertTo(TransporterHost.LOGGING_LEVEL.class, TransporterHostDto.LOGGING_LEVEL.AUTO))
                    .setRuntimeInfo(ri);
            PingTransporterRequest pingTransporterRequest = new PingTransporterRequest();
            pingTransporterRequest.setTransporterHost(transporterHost);
            TransporterHost proxyTransporterHost;
            // Without a VM id there is no proxy and no fallback to the VM's other addresses.
            if (vid != null) {
                sourceVM = (VirtualMachine) InventoryUtils.getExisting(gr, vid);
                if (sourceVM instanceof ProxyTransporterAware) {
                    proxyTransporterHost = ((ProxyTransporterAware) sourceVM).getProxyTransporterFromVm(gr);
                    pingTransporterRequest.setProxyTransporterHost(proxyTransporterHost);
                }
            }
            PingTransporterResponse pingTransporterResponse = transporterService.ping(pingTransporterRequest);
            // On a failed first ping with no VM, NO_INSTALLED_VM_AGENT is returned without setting
            // availability. For a VM that is not powered on, nothing is retried, and the original
            // ping error is returned further down.
            if (pingTransporterResponse.getError() != null) {
                if (sourceVM != null && sourceVM instanceof VirtualMachine) {
                    if (sourceVM.getPowerState() == VmSummaryProvider.POWER_STATE.ON) {
                        VirtualMachine finalSourceVM = sourceVM;
                        // The address list is fetched inside readAndReturn, where the VM passes
                        // through reattach and its address list through initialize before being
                        // returned.
                        List<String> ipAddresses = (List<String>) gr.readAndReturn(new ExecuteAndReturnClosure() {
                            @Override
                            public <T> T execute() {
                                VirtualMachine vm = gr.reattach(finalSourceVM);
                                gr.initialize(vm.getIpAddresses());
                                return (T) vm.getIpAddresses();
                            }
                        });
                        // A powered-on VM with no recorded addresses is reported as unavailable
                        // with NO_INSTALLED_VM_AGENT.
                        if (!ipAddresses.isEmpty()) {
                            // try every address of the VM until one answers
                            for (String ipAddressTmp : ipAddresses) {
                                transporterHost.setHost(ipAddressTmp);
                                pingTransporterResponse = transporterService.ping(pingTransporterRequest);
                                if (pingTransporterResponse.getError() == null) {
                                    host = ipAddressTmp;
                                    break;
                                }
                            }

                            // The name is replaced even when no address answered. It becomes the
                            // VM name, or the answering address when the VM has no name.
                            String vmName = sourceVM.getName();
                            transporterHost.setName(vmName != null ? vmName : host);
                        } else {
                            return new PingTransporterResponseDto().setAvailable(false).setError(PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.NO_INSTALLED_VM_AGENT.toString());
                        }
                    }
                } else {
                    return new PingTransporterResponseDto().setError(PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.NO_INSTALLED_VM_AGENT.toString());
                }

            }
            // When the first ping succeeded or no fallback answered, the address used is the one
            // from the DTO.
            if (host == null) {
                host = ipAddress;
            }

            // Any error left from the last ping attempt ends the call as unavailable, naming the
            // address tried last.
            if (pingTransporterResponse.getError() != null) {
                return new PingTransporterResponseDto().setAvailable(false)
                        .setError(pingTransporterResponse.getError().toString())
                        .setHost(transporterHost.getHost());
            }
            // The new agent takes the uuid and fingerprint from the last successful ping, the
            // default port, range and load factor, and an accepted certificate status. Firewalled,
            // prevent-modification, address monitoring and local are all false, and it is linked
            // to the VM id and the credential's master password.
            AddTransporterRequest request = new AddTransporterRequest()
                    .setName(transporterHost.getName())
                    .setDescription(Lang.get("services.vm.agent.add.description.default"))
                    .setHost(host)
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
                    .setLocal(false)
                    .setVmVid(vid)
                    .setPreSharedKey(dto.getPreSharedKey())
                    .setMasterPassword(dto.getMasterPassword())
                    .setCredentialVid(dto.getCredentialVid())
                    .setCertificate(AddTransporterRequest.CERTIFICATE_STATUS.ACCEPTED)
                    .setFingerprint(pingTransporterResponse.getFingerprint());
            // The ping response is handed over along with the request so the add can use what the
            // agent reported.
            EditTransporterResponse response = transporterService.addVmAgent(request, pingTransporterResponse);
            TransporterHost th = response.getTransporterHost();
            // A failed add is reported as unavailable with the address that answered, and no
            // discovery is started.
            if (response.getError() != null) {
                return new PingTransporterResponseDto()
                        .setAvailable(false)
                        .setError(response.getError().toString())
                        .setHost(host);
            }
            DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
                    .setTransporterHost(th)
                    .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.NONE);
            // Discovery runs synchronously only for an agent named "-". The computer-name lookup
            // below then runs after discovery has returned; for any other name it is asynchronous.
            discoverRequest.setAsync(!th.getName().equals("-"))
                    .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT)
                    .setInitiator(AbstractRequest.INITIATOR.USER);
            boolean presharedKeySettingEnabled = transporterService.isPresharedKeyEnabled();
            // The key flag is set only when the global pre-shared key setting is on; otherwise the
            // request keeps its default.
            if (presharedKeySettingEnabled) {
                discoverRequest.setUseKeyForTransporter(presharedKeySettingEnabled);
            }
            transporterService.discover(discoverRequest);
            // The name is only replaced when the agent reports a non-null computer name.
            if(th.getName().equals("-")){
                String computerName = transporterService.getComputerNameViaVmAgent(th);
                if(computerName != null){
                    transporterService.updateName(th, computerName);
                }
            }
            // Success carries only the availability flag, not the new agent's id.
            return new PingTransporterResponseDto()
                    .setAvailable(true);
        } catch (Exception t) {
            throw new VmAgentDiscoveryException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Licensed(property = LicensingConstants.PROPERTY.JOB_USE_INSTALLED_VM_AGENT, value = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    @Override
    public PingTransporterResponseDto saveAgent(TransporterHostDto request) throws VmAgentDiscoveryException {
        try {
            // the master password is taken from the stored credential
            Credential credential = InventoryUtils.get(gr, request.getCredentialVid());
            request.setMasterPassword(credential.getPassword());
            // An id of 0 marks a new agent and takes the registration path. Any other id returns
            // available without contacting the agent or changing anything.
            if (request.getId() == 0L) return pingAndAdd(request);
            return new PingTransporterResponseDto()
                    .setAvailable(true);
        } catch (Exception t) {
            throw new VmAgentDiscoveryException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    @Override
    public PingTransporterResponseDto verify(TransporterHostDto dto, boolean checkState) throws VmAgentDiscoveryException {
        // Ignores an OUT_OF_DATE ping error, so an outdated agent can still pass the key check and
        // be reported.
        return performConnect(dto, checkState, true);
    }

    /**
     * Tests the connection to the VM Agent
     * @param dto transporter dto
     * @param checkState check state
     * @return ping response
     * @throws VmAgentDiscoveryException
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    @Override
    public PingTransporterResponseDto testConnect(TransporterHostDto dto, boolean checkState) throws VmAgentDiscoveryException {
        // Any ping error, OUT_OF_DATE included, ends the check as unavailable.
        return performConnect(dto, checkState, false);
    }

    /**
     * Two-step connection check. A first ping yields the host, uuid, key, certificate and
     * fingerprint. These are written into the host and confirmed with pingWithKey. On success, an
     * existing VM agent gets the key data saved, and the certificate details are returned.
     */
    private PingTransporterResponseDto performConnect(TransporterHostDto dto, boolean checkState, boolean ignoreOutOfDateError) throws VmAgentDiscoveryException {
        // The credential lookup, the proxy lookup and the password check run before the try block,
        // so their failures other than the rewrapped proxy error are not wrapped by the outer
        // catch.
        Credential credential = InventoryUtils.get(gr, dto.getCredentialVid());
        String masterPassword = credential.getPassword();
        TransporterHost proxyTransporterHost = null;
        String vmVid = dto.getVmVid();
        if (vmVid != null) {
            VirtualMachine sourceVM = (VirtualMachine) InventoryUtils.getExisting(gr, vmVid);
            try {
                if (sourceVM instanceof ProxyTransporterAware) {
                    proxyTransporterHost = ((ProxyTransporterAware) sourceVM).getProxyTransporterFromVm(gr);
                }
            }catch(Exception e){
                throw new VmAgentDiscoveryException(e);
            }
        }
        // A non-empty password must pass the range check with bounds 5 and 50. An empty one
        // becomes null, so the ping carries no password.
        if(!StringUtils.isEmpty(masterPassword)) {
            ValidationUtils.assertInRange(masterPassword, 5, 50, Lang.get("services.vm.agent.connect.master.password.invalid"));
        } else {
            masterPassword = null;
        }
        try {
            // Starts from the global allow-any-certificate setting; a certificate that is not
            // self-signed turns it on further down.
            boolean acceptTransCert = transporterService.isAllowAnyCertificate();
            PingTransporterRequest pingTransporterRequest = new PingTransporterRequest();
            RuntimeInfo ri = new RuntimeInfo().setPassword(masterPassword);
            TransporterHost th = new TransporterHost()
                    .setType(TransporterHost.TYPE.VMAGENT)
                    .setId(dto.getId())
                    .setName(dto.getName())
                    .setHost(dto.getHost())
                    .setPort(dto.getPort())
                    .setDataPortRangeStart(dto.getDataPortRangeStart())
                    .setDataPortRangeEnd(dto.getDataPortRangeEnd())
                    .setLoadFactor(dto.getLoadFactor())
                    .setLoggingLevel(DtoHelperService.convertTo(TransporterHost.LOGGING_LEVEL.class, dto.getLoggingLevel()))
                    .setRuntimeInfo(ri);
            // If the VM already has an agent, the ping checks state and the allow-any setting, and
            // takes that agent's id. Otherwise, for a new entry whose host already belongs to a VM
            // agent, the stored agent replaces the transient one, and its own proxy from
            // deployment info replaces the VM's proxy. In every other case the DTO-built host is
            // used as is.
            if (dto.getVmVid()!=null && transporterService.getByVmVid(dto.getVmVid())!=null){
                pingTransporterRequest.setCheckState(checkState)
                        .setAllowAnyCertificate(transporterService.isAllowAnyCertificate());
                th.setId(transporterService.getByVmVid(dto.getVmVid()).getId());
            } else if (dto.getId() == 0L) {
                TransporterHost existingTh = transporterHostService.getVmAgentByHost(dto.getHost());
                if(existingTh != null) {
                    th = existingTh;
                    proxyTransporterHost = existingTh.getProxyTransporterFromDeploymentInfo(gr);
                }
            }
            pingTransporterRequest.setTransporterHost(th);
            pingTransporterRequest.setProxyTransporterHost(proxyTransporterHost);
            PingTransporterResponse pingTransporterResponse = transporterService.ping(pingTransporterRequest);
            String key = pingTransporterResponse.getKey();
            // The error is skipped only when out-of-date errors are ignored and the error is
            // exactly OUT_OF_DATE; the returned host is the one from the ping response.
            if (pingTransporterResponse.getError() != null) {
                boolean shouldReturnError = true;
                if (ignoreOutOfDateError && pingTransporterResponse.getError() == PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.OUT_OF_DATE) {
                    shouldReturnError = false;
                }
                if (shouldReturnError) {
                    String error = pingTransporterResponse.getError().toString();
                    return new PingTransporterResponseDto().setAvailable(false).setHost(pingTransporterResponse.getHost()).setError(error);
                }
            }
            // With no certificate, both validity dates stay null in the details.
            X509Certificate cert = pingTransporterResponse.getCertificate();
            Date validFrom = null;
            Date validTo = null;
            if (cert != null) {
                validFrom = cert.getNotBefore();
                validTo = cert.getNotAfter();
            }
            CertificateDetailDto certificateDetailDto = new CertificateDetailDto().setValidFrom(validFrom).setValidTo(validTo);
            // The host, uuid, password, key and fingerprint from the first ping are written into
            // the pinged host, so pingWithKey checks exactly what the agent reported. For a stored
            // agent picked by address, this changes the loaded entity in memory.
            th.setHost(pingTransporterResponse.getHost());
            th.getRuntimeInfo().setUuid(pingTransporterResponse.getUuid())
                    .setPassword(pingTransporterResponse.getMasterPassword())
                    .setKey(key)
                    .setFingerprint(pingTransporterResponse.getFingerprint());
            PingTransporterWithKeyRequest pingTransporterWithKeyRequest = new PingTransporterWithKeyRequest(th, cert);
            pingTransporterWithKeyRequest.setProxyTransporterHost(proxyTransporterHost);
            PingWithKeyResponse pingWithKeyResponse = transporterService.pingWithKey(pingTransporterWithKeyRequest);
            // Any result other than OK is returned as the error, with only the validity dates in
            // the certificate details.
            if (pingWithKeyResponse.getResult() != PingWithKeyResponse.RESULT.OK) {
                String error = pingWithKeyResponse.getResult().toString();
                return new PingTransporterResponseDto()
                        .setAvailable(false)
                        .setHost(th.getHost())
                        .setCertificateDetailDto(certificateDetailDto)
                        .setError(error);
            }
            // Only a stored host of type VMAGENT is saved. It gets the validated credential
            // password, not the one from the ping, together with the new key and fingerprint. An
            // unknown id throws through getTransporter.
            if (dto.getId() != 0L) {
                TransporterHost transporterHost = getTransporter(dto.getId());
                if(transporterHost.getType().equals(TransporterHost.TYPE.VMAGENT)) {
                    transporterHost.getRuntimeInfo()
                            .setPassword(masterPassword)
                            .setKey(key)
                            .setFingerprint(pingTransporterResponse.getFingerprint());
                    gr.save(transporterHost);
                }
            }
            // A certificate that is not self-signed is always accepted, whatever the global
            // setting.
            if (cert != null && !CertificateUtils.isSelfSignedCertificate(cert)) {
                acceptTransCert = true;
            }
            certificateDetailDto.setFingerprint(pingTransporterResponse.getFingerprint());
            if (cert != null) {
                certificateDetailDto.setIssuedBy(cert.getIssuerDN().getName())
                            .setIssuedFor(cert.getSubjectDN().getName())
                            .setSignatureAlgorithmId(cert.getSigAlgOID())
                            .setPublicKey(cert.getPublicKey().getEncoded())
                            .setCertificateSignatureAlgorithm(cert.getSigAlgName())
                            .setSignature(cert.getSignature());
            }
            // An id of 0 is returned as null. The pre-shared key is the key from the first ping.
            return new PingTransporterResponseDto()
                    .setAvailable(true)
                    .setId(th.getId() != 0L ? th.getId() : null)
                    .setVersionNumber(pingTransporterResponse.getVersion())
                    .setUuid(pingTransporterResponse.getUuid())
                    .setPreSharedKey(key)
                    .setAcceptTransCert(acceptTransCert)
                    .setCertificateDetailDto(certificateDetailDto);
        } catch (Throwable t) {
            throw new VmAgentDiscoveryException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_TRANSPORTER_INFO")
    @Transactional(readOnly = true)
    @Override
    public TransporterHostDto getVmAgentByVmId(String id) throws VmAgentDiscoveryException{
        try {
            // A null id is rejected; if the VM has no agent, null is returned.
            ValidationUtils.assertNotNull(id, "common.error.empty.value", "id");
            TransporterHost th = transporterService.getByVmVid(id);
            // The entity is passed through reattach before conversion, inside a read-only
            // transaction.
            th = gr.reattach(th);
            return th != null ? transporterDtoHelperService.toDto(th) : null;
        } catch (Exception e) {
            throw new VmAgentDiscoveryException(e);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_TRANSPORTER_INFO")
    @Transactional(readOnly = true)
    @Override
    public List<TransporterHostDto> getVmAgentsByVmIds(List<String> ids) throws VmAgentDiscoveryException{
        try {
            // A null list is rejected; the agents are passed through reattach before conversion,
            // and a null lookup result is returned as null.
            ValidationUtils.assertNotNull(ids, "common.error.empty.value", "id");
            List<TransporterHost> th = transporterService.getByVmVids(ids);
            th = gr.reattach(th);
            return th != null ? transporterDtoHelperService.toDto(th) : null;
        } catch (Exception e) {
            throw new VmAgentDiscoveryException(e);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    @PreAuthorize("@TransporterFacadeSecurityCheckService.canSave(authentication, #dto)")
    @Override
    public Long rejectCertificateVmAgent(TransporterHostDto dto) throws VmAgentDiscoveryException {
        try {
            // Only the certificate status, the credential id and the password from that credential
            // are changed; the other fields keep their stored values. An unknown id throws.
            TransporterHost transporterHost = getTransporter(dto.getId());
            transporterHost.getRuntimeInfo().setCertificate(RuntimeInfo.CERTIFICATE_STATUS.REJECTED);
            transporterHost.setCredentialVid(dto.getCredentialVid());
            Credential credential = InventoryUtils.get(gr, dto.getCredentialVid());
            transporterHost.getRuntimeInfo().setPassword(credential.getPassword());
            gr.save(transporterHost);
            return transporterHost.getId();
        } catch (Throwable t) {
            throw new VmAgentDiscoveryException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    @Transactional(readOnly = true)
    @Override
    public TransporterHostDto getByHost(String host) throws VmAgentDiscoveryException {
        try {
            // Returns null when no VM agent is registered for the address.
            TransporterHost th = transporterHostService.getVmAgentByHost(host);
            return th != null ? transporterDtoHelperService.toDto(th) : null;
        } catch (Exception e) {
            throw new VmAgentDiscoveryException(e);
        }
    }


}
