/*
 * init stores the per-machine state every other method depends on: the transporter host from the
 * subclass's findHostInfo, and whether the guest runs Windows. Each guest operation then goes
 * through agentService, which rejects a missing host and picks the Windows or Linux agent service.
 * File commands are built as shell command lines for cmd or a Unix shell and run through
 * runChecked, which turns a failed exit into AgentServiceException. Program runs return the exit
 * code without checking it. The vm and credential arguments are accepted for the interface and not
 * used, since hostInfo already names the machine.
 */
package com.company.product.services.job.run.processing.service.scriptExecution;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.agent.requests.AgentExecuteCommandRequest;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.util.logging.Alerter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Runs programs and handles files in a machine's guest through a transporter that runs on the
 * machine: the Windows agent service for a Windows guest, the Linux one otherwise. init finds the
 * host; the credential of each call is not needed, the transporter runs as itself. Each instance
 * serves one machine (prototype beans).
 */
public abstract class AbstractAgentScriptExecution implements ScriptExecution {

    /**
     * Returned without asking the guest, so Linux guests never need an agent call to find a temp
     * folder.
     */
    private static final String LINUX_TEMP_PATH = "/tmp";

    /**
     * Both services are injected; the windows flag set in init decides which one each call uses.
     */
    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;

    @Autowired
    @Qualifier("LinuxAgentService")
    private AgentService linuxAgentService;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    /**
     * Null before init, or after init when findHostInfo found no host; every guest operation then
     * throws from agentService.
     */
    private HostInfo hostInfo;
    /**
     * false until init. Any OS type other than WINDOWS, including an unknown one, selects the
     * Linux service and its commands.
     */
    private boolean windows;

    /**
     * The host of the transporter on the machine.
     */
    protected abstract HostInfo findHostInfo(Identifiable vm, JobObjectRunContext jobObjectRunContext) throws Exception;

    @Override
    public void init(Identifiable vm, JobObjectRunContext jobObjectRunContext) throws Exception {
        // The host is assigned first, so if the cast below fails, hostInfo is already set while
        // windows keeps its old value.
        hostInfo = findHostInfo(vm, jobObjectRunContext);
        // vm must be a VirtualMachine, or this throws ClassCastException.
        windows = VirtualMachine.OS_TYPE.WINDOWS == ((VirtualMachine) vm).getOsType();
    }

    private AgentService agentService() throws AgentServiceException {
        if (hostInfo == null) {
            throw new AgentServiceException("no transporter to run guest operations on");
        }
        // This one place picks the service, so uploads, downloads and commands all follow the same
        // OS choice.
        return windows ? windowsAgentService : linuxAgentService;
    }

    /**
     * Wraps the path as it is, so a path with spaces such as C:\a b stays one argument on both cmd
     * and a Unix shell.
     */
    private static String quote(String path) {
        return "\"" + path + "\"";
    }

    /**
     * The stop listener may be null, in which case the command cannot be stopped through it.
     */
    private ExecuteCommandResponse run(String commandLine, @N StopListener stopListener) throws AgentServiceException {
        return agentService().runCommand(new AgentExecuteCommandRequest()
                .setHostInfo(hostInfo)
                .setScriptPath(commandLine)
                .setStopListener(stopListener));
    }

    private void runChecked(String commandLine) throws AgentServiceException {
        // Passes no stop listener, so folder and file commands run to completion.
        ExecuteCommandResponse response = run(commandLine, null);
        if (!response.isOk()) {
            // The exit code goes into the message, e.g. "rm -rf \"/x\"" failed with exit code 1.
            throw new AgentServiceException("\"" + commandLine + "\" failed with exit code " + response.getExitCode());
        }
    }

    @Override
    public Integer startProgramInGuest(Identifiable vm, Identifiable credential, String programPath, String arguments,
                                       @N StopListener stopListener) throws Exception {
        // Only the program path is quoted, and the arguments are appended as given. For example
        // "C:\a b\x.exe" with "-v" becomes "\"C:\a b\x.exe\" -v"; null or empty arguments leave
        // just the quoted path.
        String commandLine = arguments == null || arguments.isEmpty() ? quote(programPath) : quote(programPath) + " " + arguments;
        // Unlike runChecked, a failing exit code is returned, not thrown; the caller must check
        // it.
        return run(commandLine, stopListener).getExitCode();
    }

    @Override
    public void uploadFile(Identifiable vm, Identifiable credential, String content, String pathInGuest) throws Exception {
        // The text is encoded as UTF-8, and try-with-resources closes the stream after the upload
        // returns or throws.
        try (InputStream stream = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))) {
            uploadFile(vm, credential, stream, pathInGuest);
        }
    }

    @Override
    public void uploadFile(Identifiable vm, Identifiable credential, InputStream stream, String pathInGuest) throws Exception {
        // The last argument is passed as null.
        agentService().uploadStream(hostInfo, pathInGuest, stream, null);
    }

    @Override
    public String downloadFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        return agentService().downloadText(hostInfo, pathInGuest);
    }

    @Override
    public int downloadFileToStream(Identifiable vm, Identifiable credential, String pathInGuest, OutputStream outputStream) throws Exception {
        return agentService().downloadToStream(hostInfo, pathInGuest, outputStream);
    }

    @Override
    public void deleteFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        // Both forms remove the folder with its contents without asking, e.g. "rm -rf
        // \"/tmp/job\"".
        runChecked(windows ? "rmdir /s /q " + quote(pathInGuest) : "rm -rf " + quote(pathInGuest));
    }

    @Override
    public void createFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        // cmd's mkdir reports an error for an existing folder, so the Windows form checks first;
        // on Linux, mkdir -p already succeeds when the folder exists and creates missing parents.
        runChecked(windows ? "if not exist " + quote(pathInGuest) + " mkdir " + quote(pathInGuest) : "mkdir -p " + quote(pathInGuest));
    }

    @Override
    public void createEmptyFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        // On Windows an existing file is cut to zero length; on Linux touch leaves an existing
        // file's content and only updates its time.
        runChecked(windows ? "type nul > " + quote(pathInGuest) : "touch " + quote(pathInGuest));
    }

    /**
     * The failure is logged; the caller goes on with its own result.
     */
    @Override
    public void processException(Identifiable vm, Exception e, String actionName) throws Exception {
        // Never throws: the exception is only logged, and vm and actionName are not used.
        alerter.error(e);
    }

    @Override
    public String[] readEnvironmentVariableInGuest(Identifiable vm, Identifiable credential, String[] names,
                                                   @N StopListener stopListener) throws Exception {
        // The credential and stop listener are not passed on; only the names go to the agent
        // service.
        return agentService().getEnvironmentalVariables(hostInfo, names);
    }

    /**
     * The guest's TEMP folder on Windows, /tmp otherwise.
     */
    @Override
    public String getTempPathInGuest(Identifiable vm, Identifiable credential, @N StopListener stopListener) throws Exception {
        // Decided from the flag set in init, with no guest call for non-Windows machines.
        if (!windows) {
            return LINUX_TEMP_PATH;
        }
        String[] values = readEnvironmentVariableInGuest(vm, credential, new String[]{"TEMP"}, stopListener);
        // A null or empty result gives null. Otherwise the first value is trimmed, e.g. "C:\Temp
        // \r\n" becomes "C:\Temp".
        return values == null || values.length == 0 ? null : values[0].trim();
    }
}
