/*
 * Declares the life cycle of the agent on one machine. An install variant takes the credential and
 * port, or an AgentInstallRequest, and returns the HostInfo that every later call needs. The run,
 * upload and download methods act on the machine through that HostInfo, and cleanup takes it last.
 * checkPrerequisites can be called before install with the same credential and port. Failures come
 * back as AgentServiceException, except from uploadFileToAgentFolder, which throws
 * SmbDeploymentServiceException.
 */
package com.company.product.services.agent;

import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.services.agent.requests.AgentExecuteCommandRequest;
import com.company.product.services.agent.requests.AgentInstallRequest;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceException;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The temporary agent that recovery puts on a machine: installs it, runs commands and scripts
 * through it, copies files to and from the machine, and removes it again.
 */
public interface AgentService {

    void checkPrerequisites(Credential credential, Integer port) throws AgentServiceException;

    /**
     * Same check with an extra free space requirement, which the two-argument form omits.
     */
    void checkPrerequisites(Credential credential, Integer port, Long freeSpaceRequirement) throws AgentServiceException;

    HostInfo install(Credential credential, Integer port, StopListener stopListener) throws AgentServiceException;

    /**
     * Adds the useCheckService and deleteIfExists switches that AgentInstallRequest also carries.
     */
    HostInfo install(Credential credential, Integer port, boolean useCheckService, boolean deleteIfExists,
            StopListener stopListener) throws AgentServiceException;

    /**
     * The request gathers every install option, including the ones the overloads lack:
     * skipRetries, runCleanupOnFailures, appType and the session context.
     */
    HostInfo install(AgentInstallRequest request) throws AgentServiceException;

    void cleanup(HostInfo hostInfo) throws AgentServiceException;

    ExecuteCommandResponse runCommand(HostInfo hostInfo, String scriptPath) throws AgentServiceException;

    ExecuteCommandResponse runCommand(HostInfo hostInfo, String scriptPath, String[] arguments) throws AgentServiceException;

    ExecuteCommandResponse runCommand(HostInfo hostInfo, String scriptPath, OutputStream outputStream) throws AgentServiceException;

    ExecuteCommandResponse runCommand(AgentExecuteCommandRequest request) throws AgentServiceException;

    ExecuteCommandResponse runBinary(HostInfo hostInfo, String binaryPath, String[] arguments) throws AgentServiceException;

    ExecuteCommandResponse runPowershellCommand(HostInfo hostInfo, String scriptPath, OutputStream outputStream)
            throws AgentServiceException;

    String[] getEnvironmentalVariables(HostInfo hostInfo, String[] names) throws AgentServiceException;

    void uploadStream(HostInfo hostInfo, String path, InputStream inputStream, JobStopListener stopListener)
            throws AgentServiceException;

    String downloadText(HostInfo hostInfo, String path) throws AgentServiceException;

    int downloadToStream(HostInfo hostInfo, String path, OutputStream os) throws AgentServiceException;

    void uploadFileToAgentFolder(HostInfo hostInfo, File file, StopListener stopListener) throws SmbDeploymentServiceException;
}
