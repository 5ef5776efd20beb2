/*
 * Prepares a source VM for features that need an in-guest agent. It decides whether an agent must
 * be installed, checks the VM's power state, installs the agent and later cleans it up.
 * shouldSkipAgentInstallation and hasFeaturesUseAgentButPermanentAgentDoesNotSupport weigh the
 * source object's credential vids and its app-aware and file-indexing flags against native VSS and
 * script execution support. installAgent picks a credential and collects IP addresses, then either
 * reuses a registered VM agent transporter or installs through the Windows, Linux or detecting
 * path chosen by OS type. cleanupAgentInstall removes the agent by OS type using the HostInfo kept
 * in an AgentHolder.
 */
package com.company.product.services.job.run.processing.service.vss;

import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.ProxyTransporterAware;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.service.vss.call.InstallAgentResponse;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.session.AgentSessionService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class PrepareSourceVmService {

    @Autowired
    private GenericResolver gr;

    /**
     * Two AgentService beans are injected by qualifier, and installAgent and cleanupAgentInstall
     * choose between them by the VM's OS type.
     */
    @Autowired
    @Qualifier( "WindowsAgentService")
    private AgentService windowsAgentService;

    @Autowired
    @Qualifier( "LinuxAgentService")
    private AgentService linuxAgentService;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    protected JobService jobService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;


    @Autowired
    private AgentSessionService agentSessionService;

    /**
     * Returns false, meaning do not skip, right away when a file-indexing credential exists or
     * when file indexing is enabled and a VM agent credential is given. Otherwise it skips for
     * Linux VMs or when no agent-dependent feature needs an agent. Example: a Windows VM with
     * app-aware on, no native VSS and no file indexing needs an install, so the method returns
     * false.
     */
    public boolean shouldSkipAgentInstallation(SourceObject sourceObject, boolean isNativeVssSupported, boolean isNativeScriptExecutionSupported, String vmAgentCredentialVid) {
        String exchangeCredentialVid = sourceObject.getExchangeLogTruncationCredentialVid();
        String sqlCredentialVid = sourceObject.getSqlLogTruncationCredentialVid();
        String fileIndexingCredentialVid = sourceObject.getFileIndexingCredentialVid();
        String sourceVid = sourceObject.getSourceVid();
        // A null app-aware flag counts as disabled, and the next line treats a null file-indexing
        // flag the same way.
        boolean appAwareEnabled = sourceObject.getAppAwareEnabled() == null ?false :sourceObject.getAppAwareEnabled();
        boolean fileIndexingEnabled = sourceObject.getFileIndexingEnabled() != null && sourceObject.getFileIndexingEnabled();
        // This check runs before the VM lookup, so file-indexing cases return without reading the
        // inventory.
        if(fileIndexingCredentialVid != null || (fileIndexingEnabled && vmAgentCredentialVid != null)){
            return false;
        }
        VirtualMachine vm = InventoryUtils.getExisting(gr, sourceVid);
        VirtualMachine.OS_TYPE osType = vm.getOsType();
        // Every OS type except LINUX counts as valid here, including UNKNOWN, so a Linux VM that
        // passed the file-indexing check is always skipped.
        boolean isValidOsType = !VirtualMachine.OS_TYPE.LINUX.equals(osType);

        return !isValidOsType || !isAgentInstallationRequired(appAwareEnabled, exchangeCredentialVid, sqlCredentialVid, isNativeVssSupported, isNativeScriptExecutionSupported);
    }

    /**
     * True when Exchange or SQL log truncation is configured but native script execution is not
     * supported. For example, a SQL credential with isNativeScriptExecutionSupported false returns
     * true, while the same credential with support returns false.
     */
    public boolean hasFeaturesUseAgentButPermanentAgentDoesNotSupport(SourceObject sourceObject, boolean isNativeScriptExecutionSupported) {
        String exchangeCredentialVid = sourceObject.getExchangeLogTruncationCredentialVid();
        String sqlCredentialVid = sourceObject.getSqlLogTruncationCredentialVid();
        return !isNativeScriptExecutionSupported && (exchangeCredentialVid != null || sqlCredentialVid != null);
    }

    /**
     * Returns a holder with the VM power state only if the power state is Off or Suspended, otherwise null.
     */
    public AgentHolder checkVmPowerState(SourceObject sourceObject) throws Exception {
        String sourceVid = sourceObject.getSourceVid();
        VmSummaryProvider.POWER_STATE powerState = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                VirtualMachine vm = InventoryUtils.getExisting(gr, sourceVid);
                // When the infrastructure refresh is skipped, the power state comes from the
                // hypervisor integration's isRunning for the VM's hypervisor type instead of
                // vm.getPowerState(). That path can only yield ON or OFF, so it never reports
                // SUSPENDED.
                if(PrepareSourceVmService.this.jobService.shouldSkipInfrastructureRefresh()){
                   HypervisorDiscoveryIntegration integration =
                           PrepareSourceVmService.this.integrationLocatorService
                                   .getIntegrations(HypervisorDiscoveryIntegration.class)
                                   .get(vm.getHvType());

                    VmSummaryProvider.POWER_STATE localPowerState = integration.isRunning(vm)
                            ? VmSummaryProvider.POWER_STATE.ON
                            : VmSummaryProvider.POWER_STATE.OFF;
                    return (T)localPowerState;
                }
                return (T) vm.getPowerState();
            }
        });

        // A holder is returned only for OFF or SUSPENDED, and ON or any other state, null
        // included, gives null.
        if (VmSummaryProvider.POWER_STATE.OFF.equals(powerState) || VmSummaryProvider.POWER_STATE.SUSPENDED.equals(powerState)) return new AgentHolder(powerState);
        else return null;
    }

    /**
     * Returns an empty list when the VM has no addresses and a copy otherwise, so installAgent can
     * test isEmpty without a null check.
     */
    private List<String> getIpAddress(SourceObject sourceObject) throws Exception {
        List<String> ipAddresses = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                VirtualMachine vm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                return (T) (vm.getIpAddresses() == null ? Collections.emptyList() : new ArrayList<>(vm.getIpAddresses()));
            }
        });
        return ipAddresses;
    }

    public InstallAgentResponse installAgent(SourceObject sourceObject,
                                             StopListener stopListener,
                                             Boolean useInstalledVmAgentsEnabled) throws Exception {

        // May be null when no transporter is registered for the VM, and it feeds both the
        // credential fallback and the reuse branch below.
        TransporterHost vmAgent = transporterService.getByVmVid(sourceObject.getSourceVid());

        String credentialVid = sourceObject.getCredentialVid();
        String exchangeCredentialVid = sourceObject.getExchangeLogTruncationCredentialVid();
        String sqlCredentialVid = sourceObject.getSqlLogTruncationCredentialVid();
        String fileIndexingVid = sourceObject.getFileIndexingCredentialVid();
        String vmAgentCredentialVid = vmAgent != null? vmAgent.getCredentialVid():null;

        // Candidates are passed in this order: the source credential, Exchange, SQL, file
        // indexing, then the VM agent's credential. A result that fails isValidVid ends the call
        // with VM_CREDENTIALS_MISSING before any IP lookup or install.
        String targetCredentialVid = CommonUtils.firstNonEmpty(credentialVid, exchangeCredentialVid, sqlCredentialVid,fileIndexingVid, vmAgentCredentialVid);
        if (!ValidationUtils.isValidVid(targetCredentialVid))
            return new InstallAgentResponse(null, InstallAgentResponse.FAILURE_REASON.VM_CREDENTIALS_MISSING);

        // Without IP addresses the call ends with VM_IP_ADDRESS_MISSING before the credential is
        // loaded or anything is installed.
        List<String> ipAddresses = getIpAddress(sourceObject);
        if (ipAddresses.isEmpty())
            return new InstallAgentResponse(null, InstallAgentResponse.FAILURE_REASON.VM_IP_ADDRESS_MISSING);

        Credential credential = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                return InventoryUtils.getExisting(gr, targetCredentialVid);
            }
        });

        // Boolean.TRUE.equals treats a null flag as false. When reuse is allowed and an agent is
        // registered, HostInfo is built from that agent's host, key, fingerprint, port and the
        // default SSH port, and the method returns without installing.
        if(Boolean.TRUE.equals(useInstalledVmAgentsEnabled) && vmAgent != null){
            HostInfo hostInfo = new HostInfo(vmAgent.getHost(), null, (String) null)
                    .setKey(vmAgent.getRuntimeInfo().getKeyInBytes())
                    .setFingerprint(vmAgent.getRuntimeInfo().getFingerprintInBytes())
                    .setPort(vmAgent.getPort())
                    .setSshPort(CommonConstants.DEFAULT_SSH_PORT);
            if(hostInfo != null){
                return new InstallAgentResponse(hostInfo, InstallAgentResponse.FAILURE_REASON.NONE);
            }
        }
        HostInfo hostInfo;

        String sourceVid = sourceObject.getSourceVid();
        VirtualMachine vm = InventoryUtils.getExisting(gr, sourceVid);
        VirtualMachine.OS_TYPE osType = vm.getOsType();

        TransporterHostProxyInfo transporterHostProxyInfo = null;
        // Only VMs that implement ProxyTransporterAware supply proxy info, and otherwise null is
        // passed in the Windows and Linux credentials.
        if (vm instanceof ProxyTransporterAware) {
            TransporterHost proxy = ((ProxyTransporterAware) vm).getProxyTransporterFromVm(gr);
            transporterHostProxyInfo = proxy != null ? proxy.toTransporterHostProxyInfo() : null;
        }
        // A null osType would make this switch throw NullPointerException, as Java switches on
        // enums do.
        switch (osType) {
            case WINDOWS:
                hostInfo = windowsAgentService.install(new com.company.product.api.plugin.misc.Credential(ipAddresses, credential.getUsername(), null, credential.getPassword(), transporterHostProxyInfo), null, stopListener);
                break;
            case LINUX:
                hostInfo = linuxAgentService.install(new com.company.product.api.plugin.misc.Credential(ipAddresses, credential.getUsername(), null, credential.getPassword(), transporterHostProxyInfo), null, stopListener);
                break;
            // The UNKNOWN path builds a credential without proxy info and lets agentSessionService
            // detect the OS, with the context set to try a Linux install.
            case UNKNOWN:
                com.company.product.api.plugin.misc.Credential miscCredential =
                        new com.company.product.api.plugin.misc.Credential(ipAddresses, credential.getUsername(), credential.getPassword());
                AgentSessionContext context = new AgentSessionContext()
                        .setTryInstallAgentLinux(true);
                hostInfo = agentSessionService.detectAndInstallAgent(miscCredential, context, stopListener);
                break;
            // Any OS constant other than WINDOWS, LINUX or UNKNOWN ends in
            // FeatureNotSupportedException.
            default:
                throw new FeatureNotSupportedException("unsupported OS: " + osType.name());
        }

        return new InstallAgentResponse(hostInfo, InstallAgentResponse.FAILURE_REASON.NONE);
    }

    /**
     * Does nothing when the holder has no HostInfo. For an OS type other than WINDOWS or LINUX,
     * including UNKNOWN, no case matches and nothing is cleaned up.
     */
    public void cleanupAgentInstall(SourceObject sourceObject, AgentHolder holder) throws AgentServiceException {
        HostInfo hostInfo = holder.getHostInfo();
        if (hostInfo != null) {
            String sourceVid = sourceObject.getSourceVid();

            VirtualMachine vm = InventoryUtils.getExisting(gr, sourceVid);
            VirtualMachine.OS_TYPE osType = vm.getOsType();

            switch (osType) {
                case WINDOWS:
                    windowsAgentService.cleanup(hostInfo);
                    break;
                case LINUX:
                    linuxAgentService.cleanup(hostInfo);
                    break;
            }
        }
    }

    /**
     * Because && binds tighter than ||, this reads as (appAware and no native VSS) or (Exchange
     * credential and no native scripts) or (SQL credential and no native scripts). For example,
     * app-aware with native VSS, an Exchange credential and native scripts gives false.
     */
    private boolean isAgentInstallationRequired(boolean appAwareEnabled, String exchangeCredentialVid, String sqlCredentialVid, boolean isNativeVssSupported, boolean isNativeScriptExecutionSupported) {
        return appAwareEnabled && !isNativeVssSupported || (exchangeCredentialVid != null && !isNativeScriptExecutionSupported) || (sqlCredentialVid != null && !isNativeScriptExecutionSupported);
    }

}
