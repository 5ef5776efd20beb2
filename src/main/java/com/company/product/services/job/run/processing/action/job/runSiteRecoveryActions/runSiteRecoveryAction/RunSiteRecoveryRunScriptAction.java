/*
 * Executes a site-recovery "run script" action. run resolves the credential and the target
 * addresses, then runScript dispatches by target type to the local server, SSH, a Windows agent or
 * VMware guest execution. Each path turns an exit code or boolean into a succeeded response, or
 * into a failed one carrying an AlarmSr19 event. Exceptions on most paths are logged through
 * alerter and turned into failures. The stop check in run comes before any lookup, so a stopped
 * request does no inventory or remote work.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import ch.ethz.ssh2.Connection;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.constants.CommonConstants;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.SshCommunicationServiceImpl;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.deploy.ssh.exception.AuthenticationMethodFailed;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.deploy.ssh.exception.SshCommunicationServiceException;
import com.company.product.services.deploy.ssh.exception.TimeoutException;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryRunScriptActionDetails;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr19;
import com.company.product.services.job.run.processing.service.script.LocalExecutableRunService;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionServiceException;
import com.company.product.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class RunSiteRecoveryRunScriptAction extends AbstractRunSiteRecoveryAction {

    @Autowired
    private LocalExecutableRunService localExecutableRunService;

    @Autowired
    @Qualifier("VmwareScriptExecution")
    private ScriptExecution vmwareScriptExecution;

    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    /**
     * Only an exit code equal to 0 counts as success. Any other value, including the -1 that
     * sshExecuteScript returns when no address produced a result, becomes a failed action with the
     * code in its message.
     */
    private static final int SUCCESS_EXIT_VALUE = 0;

    @Override
    public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception {
        // The details are read before the stop check, but nothing else happens before it, so a
        // request that is already stopped returns without resolving credentials or contacting any
        // host.
        SiteRecoveryRunScriptActionDetails actionDetails = request.getSiteRecoveryActionWithDetails()
                .getSiteRecoveryRunScriptActionDetails();

        if (isStopped(request)) {
            return handleStoppedAction(request);
        }

        SiteRecoveryAction action = request.getSiteRecoveryActionWithDetails();
        Job job = gr.reattach(action.getJob());

        Credential credential;
        // A stored credential referenced by VID takes priority. Otherwise an ad-hoc credential is
        // built from the username and password in the action details, typed PASSWORD, so the SSH
        // path later picks username/password authentication rather than a private key.
        if (actionDetails.getCredentialVid() != null) {
            credential = (Credential) InventoryUtils.get(gr, actionDetails.getCredentialVid());
        } else {
            credential = new Credential()
                    .setUsername(actionDetails.getUsername())
                    .setPassword(actionDetails.getPassword())
                    .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD);
        }

        List<String> ipAddresses = null;
        VirtualMachine vm = null;
        // When a target VID is set, the addresses come from the inventory VM after a hypervisor
        // refresh. Otherwise the single host name or IP from the action details becomes a
        // one-element list.
        if (actionDetails.getTargetVid() != null) {
            vm = (VirtualMachine) InventoryUtils.get(gr, actionDetails.getTargetVid());
            // A VID that no longer resolves to a VM fails the action at once, with the VID in the
            // alarm text.
            if (vm == null) {
                AbstractJobEvent event = new AlarmSr19(job, action,
                        Lang.get("services.jobrunner.job.action.site.recovery.action.failed.vm.not.exist.in.database",
                                actionDetails.getTargetVid()));
                return handleFailedAction(request, event);
            }

            try {
                ipAddresses = getIpAddresses(vm, request.getStopListener());
                // Null and empty are handled alike: with no address there is nothing to connect
                // to, so the action fails with the VM name in the message.
                if (ipAddresses == null || ipAddresses.isEmpty()) {
                    AbstractJobEvent event = new AlarmSr19(job, action, getNoIpAddressErrorMessage(vm));
                    return handleFailedAction(request, event);
                }
            } catch (Exception e) {
                alerter.error(e);
            }
        } else {
            ipAddresses = new ArrayList<>();
            ipAddresses.add(actionDetails.getTargetIpHostname());
        }

        return runScript(request, actionDetails, credential, ipAddresses, vm);
    }

    /**
     * Shared dispatcher for all target types. The VM and the address list are the ones resolved by
     * run, and each branch converts its own outcome into a response.
     */
    private RunSiteRecoveryActionResponse runScript(RunSiteRecoveryActionRequest request,
                                                    SiteRecoveryRunScriptActionDetails actionDetails,
                                                    Credential credential,
                                                    List<String> ipAddresses,
                                                    VirtualMachine vm) throws Exception {
        // A null port in the details falls back to CommonConstants.DEFAULT_SSH_PORT. Only the
        // SSH-based branches use the value.
        int sshPort = actionDetails.getSshPort() != null ? actionDetails.getSshPort() : CommonConstants.DEFAULT_SSH_PORT;

        SiteRecoveryAction action = request.getSiteRecoveryActionWithDetails();
        Job job = gr.reattach(action.getJob());

        // An unlisted target type throws FeatureNotSupportedException instead of producing a
        // failed response.
        switch (actionDetails.getTargetType()) {
            case THIS_SERVER:
                return runScriptInLocalServer(request, job, actionDetails.getScriptPath());
            case REMOTE_LINUX_SERVER:
                try {
                    // Progress is set once, to one third of PROGRESS_10000 (integer division),
                    // before the remote call. No further progress is reported on this path until
                    // the outcome is known.
                    reportProgress(request, CommonConstants.PROGRESS_10000/3);
                    int exitCode = sshExecuteScript(credential, ipAddresses, actionDetails.getScriptPath(), sshPort);
                    if (SUCCESS_EXIT_VALUE == exitCode) {
                        return handleSucceededAction(request);
                    } else {
                        AbstractJobEvent event = new AlarmSr19(job, action, getFailedExitCodeErrorMessage(exitCode));
                        return handleFailedAction(request, event);
                    }
                } catch (Exception e) {
                    alerter.error(e);
                    AbstractJobEvent event = new AlarmSr19(job, action, Lang.get("common.reason.logs"));
                    return handleFailedAction(request, event);
                }
            case REMOTE_WINDOWS_SERVER:
                try {
                    reportProgress(request, CommonConstants.PROGRESS_10000/3);
                    int exitCode = windowsAgentExecuteScript(credential, ipAddresses, actionDetails.getScriptPath(), request.getStopListener());
                    if (SUCCESS_EXIT_VALUE == exitCode) {
                        return handleSucceededAction(request);
                    } else {
                        AbstractJobEvent event = new AlarmSr19(job, action, getFailedExitCodeErrorMessage(exitCode));
                        return handleFailedAction(request, event);
                    }
                } catch (AgentServiceException e) {
                    alerter.error(e);
                    AbstractJobEvent event = new AlarmSr19(job, action, Lang.get("common.reason.logs"));
                    return handleFailedAction(request, event);
                }
            // VMware execution goes through the guest-program call with the VM object and the
            // credential, so the resolved address list is not used on this path.
            case VMWARE_VM:
                return runScriptInVmwareVm(request, job, vm,
                        actionDetails.getScriptPath(), credential);
            // Hyper-V and EC2 targets share one path, which picks the Windows agent or SSH from
            // the VM's platform.
            case HYPERV_VM:
            case EC2_INSTANCE:
                return runScriptInHypervAwsVm(request, job, vm, ipAddresses,
                        actionDetails.getScriptPath(),  credential, sshPort, request.getStopListener());
            default:
                throw new FeatureNotSupportedException("Not support target type" + actionDetails.getTargetType());
        }
    }

    /**
     * Runs the script on the machine hosting this service. The runner returns a boolean rather
     * than an exit code, so the failure message carries no code.
     */
    private RunSiteRecoveryActionResponse runScriptInLocalServer(RunSiteRecoveryActionRequest request,
                                                                 Job job,
                                                                 String path) throws Exception {
        // Local runs report a fixed 1200 instead of the one-third value that the other paths use.
        reportProgress(request, 1200);
        boolean result =  localExecutableRunService.runLocalScript(path);
        if (result) {
            return handleSucceededAction(request);
        } else {
            AbstractJobEvent event = new AlarmSr19(job, request.getSiteRecoveryActionWithDetails(),
                    Lang.get("services.jobrunner.job.action.site.recovery.action.failed.script.not.successful"));
            return handleFailedAction(request, event);
        }
    }

    private RunSiteRecoveryActionResponse runScriptInVmwareVm(RunSiteRecoveryActionRequest request,
                                                              Job job,
                                                              VirtualMachine vm,
                                                              String path,
                                                              Credential credential) throws SiteRecoveryActionExecutionServiceException {
        try {
            reportProgress(request, CommonConstants.PROGRESS_10000/3);
            // The call passes empty arguments and a null final parameter. The exit code of the
            // guest program decides success.
            int exitCode = vmwareScriptExecution.startProgramInGuest(vm, credential, path, "", null);
            if (SUCCESS_EXIT_VALUE == exitCode) {
                return handleSucceededAction(request);
            } else {
                AbstractJobEvent event = new AlarmSr19(job, request.getSiteRecoveryActionWithDetails(), getFailedExitCodeErrorMessage(exitCode));
                return handleFailedAction(request, event);
            }
        } catch (Exception e) {
            alerter.error(e);
            // Unlike the SSH branch, the failure event here carries the exception's own message.
            AbstractJobEvent event = new AlarmSr19(job, request.getSiteRecoveryActionWithDetails(), e.getMessage());
            return handleFailedAction(request, event);
        }
    }

    private RunSiteRecoveryActionResponse runScriptInHypervAwsVm(RunSiteRecoveryActionRequest request,
                                                                 Job job,
                                                                 VirtualMachine vm,
                                                                 List<String> ipAddresses,
                                                                 String path,
                                                                 Credential credential,
                                                                 int sshPort,
                                                                 StopListener stopListener) throws SiteRecoveryActionExecutionServiceException {
        try {
            reportProgress(request, CommonConstants.PROGRESS_10000/3);
            int exitCode;
            // Windows VMs go through the agent installed on their addresses. Any other platform is
            // reached by SSH on sshPort.
            if (vm.isWindowsPlatform()) {
                exitCode = windowsAgentExecuteScript(credential, ipAddresses, path, stopListener);
            } else {
                exitCode = sshExecuteScript(credential, ipAddresses, path, sshPort);
            }
            if (SUCCESS_EXIT_VALUE == exitCode) {
                return handleSucceededAction(request);
            } else {
                AbstractJobEvent event = new AlarmSr19(job, request.getSiteRecoveryActionWithDetails(), getFailedExitCodeErrorMessage(exitCode));
                return handleFailedAction(request, event);
            }
        } catch (Exception e) {
            alerter.error(e);
            // The failure text comes from Utils.getDescription of the exception rather than from
            // the generic logs reason.
            AbstractJobEvent event = new AlarmSr19(job, request.getSiteRecoveryActionWithDetails(), Utils.getDescription(e));
            return handleFailedAction(request, event);
        }
    }

    /**
     * Tries the addresses in list order and returns the exit code from the first host where
     * connecting and executing both succeed. A TimeoutException on one address is logged and the
     * next address is tried; any other exception propagates to the caller. For example, with two
     * addresses where the first times out, the result is the exit code from the second. If both
     * time out, or the list is empty, the loop ends and -1 is returned.
     */
    private Integer sshExecuteScript(Credential credential, List<String> ipAddresses, String path, int sshPort) throws
            InterruptedException,
            InvalidCredentialsException,
            SshCommunicationServiceException,
            IOException,
            AuthenticationMethodFailed {

        EntranceCredentials entranceCredentials;
        // A PRIVATE_KEY credential becomes LinuxPkiCredentials, which receives the password along
        // with the key. Every other type, including the ad-hoc PASSWORD credential built in run,
        // becomes plain username/password.
        if (CommonConstants.CREDENTIAL_TYPE.PRIVATE_KEY.equals(credential.getType())) {
            entranceCredentials = new LinuxPkiCredentials(credential.getPrivateKey(),
                    credential.getUsername(),
                    credential.getPassword());
        } else {
            entranceCredentials = new UsernamePasswordCredentials(credential.getUsername(),
                    credential.getPassword());
        }
        // One communication service instance is reused for every address tried.
        RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(alerter.getLogger(), null);

        for (String ipAddress : ipAddresses) {
            // The target OS is fixed to UBUNTU for every address.
            SshConnectionInfo sshConnectionInfo = new SshConnectionInfo(ipAddress,
                    sshPort,
                    SshConnectionInfo.TARGET_OS.UBUNTU,
                    entranceCredentials);

            // The finally block closes each connection before the next address is tried or the
            // exit code is returned.
            Connection connection = null;
            try {
                connection = ssh.connectToSsh(new ConnectRequest(sshConnectionInfo));
                ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection);
                // The builder is bound to this connection and configured from the connection info
                // before the script path is set as the command.
                ssh.configureBuilder(sshConnectionInfo, builder);
                ExecuteRequest executeRequest = builder
                        .reset()
                        .build(path);

                ExecuteResponse executeResponse = ssh.execCmd(executeRequest);
                return executeResponse.getExitCode();
            } catch (TimeoutException e) {
                alerter.error(e);
            } finally {
                if (connection != null) {
                    connection.close();
                }
            }
        }
        return -1;
    }

    /**
     * Installs the Windows agent on the given addresses using only the username and password; a
     * private key is not passed. It then runs the script path as a command and returns its exit
     * code. Cleanup runs in finally whenever install returned host info, so it is called even when
     * runCommand throws. If install itself throws, no cleanup is attempted and the exception
     * propagates.
     */
    private Integer windowsAgentExecuteScript(Credential credential,
                                              List<String> ipAddresses,
                                              String path,
                                              StopListener stopListener) throws AgentServiceException {
        HostInfo hostInfo = null;
        try {
             hostInfo = windowsAgentService.install(
                     new com.company.product.api.plugin.misc.Credential(ipAddresses,
                             credential.getUsername(),
                             credential.getPassword()),
                     null,
                     stopListener);
            ExecuteCommandResponse response = windowsAgentService.runCommand(hostInfo, path);
            return response.getExitCode();
        } finally {
            if (hostInfo != null) {
                windowsAgentService.cleanup(hostInfo);
            }
        }
    }

    /**
     * Refreshes the VM through the hypervisor first, then reads the address list inside a
     * readAndReturn closure. The list is read from a reattached copy of the VM rather than from
     * the vm argument, and it is initialized before the closure returns it.
     */
    private List<String> getIpAddresses(VirtualMachine vm, StopListener stopListener) throws Exception {
        // refresh hypervisor info to get the newest ip address
        hypervisorDiscoveryService.refresh(vm, stopListener);

        return (List<String>) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                VirtualMachine localVM = gr.reattach(vm);
                gr.initialize(localVM.getIpAddresses());
                return (T) localVM.getIpAddresses();
            }
        });
    }

    /**
     * Both message helpers return localized text, with the exit code or the VM name inserted as
     * the message argument.
     */
    private String getFailedExitCodeErrorMessage(Integer exitCode) {
        return Lang.get("services.jobrunner.job.action.site.recovery.action.failed.script.exit.code", exitCode);
    }

    private String getNoIpAddressErrorMessage(VirtualMachine vm) {
        return  Lang.get("services.jobrunner.job.action.site.recovery.action.failed.empty.ipaddress", vm.getName());
    }
}
