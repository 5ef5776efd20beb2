/*
 * Installs, removes and drives a Linux agent on a remote host, and runs commands and file
 * transfers against hosts either over SSH or through a transporter service obtained from the
 * universal plugin. Installation is one long sequence: fetch the installer package, connect, check
 * password expiry, OS and sudo access, remove any earlier agent, upload and run the installer,
 * push a freshly generated certificate and id file, start the agent, then confirm that it listens
 * on its port and answers a transporter probe. Most other methods open a fresh SSH connection from
 * a HostInfo, do one operation and close the connection in finally. The transporter service is
 * created lazily and cached in a field shared by runBinary, runCommandViaTransporter and
 * testConnection. Failures surface as AgentServiceException, which often carries a REASON chosen
 * from exit codes, output text or exception types.
 */
package com.company.product.services.agent;

import ch.ethz.ssh2.Connection;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.agent.AgentServiceConstants.REASON;
import com.company.product.services.agent.requests.AgentExecuteCommandRequest;
import com.company.product.services.agent.requests.AgentInstallRequest;
import com.company.product.services.agent.volatiles.AgentVolatileObjectInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.core.call.CertificatePair;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.SshCommunicationServiceImpl;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.DownloadRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.call.UploadRequest;
import com.company.product.services.deploy.ssh.call.UploadStreamRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.deploy.ssh.exception.AuthenticationMethodFailed;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.deploy.ssh.exception.SshCommunicationServiceException;
import com.company.product.services.deploy.ssh.exception.TimeoutException;
import com.company.product.services.deploy.ssh.exception.UserNotAllowException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.MarkObsoleteRequest;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;
import com.company.product.utils.NetUtils;
import com.company.product.utils.OsUtils;
import com.company.product.utils.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup of "LinuxAgentService" a new instance, so the lazily cached
 * transporterService belongs to one instance and is not shared between callers.
 */
@Component( "LinuxAgentService" )
@Scope( "prototype" )
public class LinuxAgentServiceImpl implements AgentService {

    /**
     * Main logger for progress and error messages; its getLogger() is handed to every
     * SshCommunicationServiceImpl created in this class.
     */
    @Autowired
    @Qualifier( "AlerterFlr" )
    protected Alerter alerter;

    /**
     * Second logger passed to each SSH service; runBinary also sends the binary's output to its
     * INFO output stream.
     */
    @Autowired
    @Qualifier( "AlerterDump" )
    protected Alerter alerterDump;

    /**
     * Used only by createTransporterService to create the universal plugin instance.
     */
    @Autowired
    private PluginService pluginService;

    /**
     * Supplies the agent installer file that install uploads to the host.
     */
    @Autowired
    private PackageStorageService packageStorageService;

    /**
     * Records the volatile agent object that install registers before changing the host, and
     * withdraws or marks it obsolete when the install fails.
     */
    @Autowired
    private VolatileObjectService volatileObjectService;

    /**
     * Stays null until createTransporterService first runs; after that every transporter call on
     * this instance reuses the same service.
     */
    private TransporterService transporterService;

    /**
     * Port the agent is started on and recorded in HostInfo; CHECK_STARTED_AGENT also greps
     * netstat output for it.
     */
    private static final Integer AGENT_PORT = 9445;
    private static final String AGENT_PORT_STR = AGENT_PORT.toString();
    private static final String AGENT_FOLDER = "/opt/vendorapp/agent";
    private static final String TMP_FOLDER = "/opt/vendorapp/tmp";
    /**
     * Starts the installed agent binary with -r followed by the agent port, giving ".../bhsvc -r
     * 9445".
     */
    private static final String START_BHSVC = AGENT_FOLDER + "/bhsvc -r "
            + AGENT_PORT_STR;
    /**
     * Prints one value: 1 when both the agent folder and its bhsvc.id file exist, 0 when only the
     * folder exists, and -1 when the folder is missing. install parses this output as an int and
     * compares it with BHSVC_ID_EXISTS and AGENT_FOLDER_EXISTS_BHSVC_ID_NOT_EXISTS.
     */
    private static final String CHECK_AGENT = "[ -d " + AGENT_FOLDER
            + " ]"
            + " && ([ -f " + AGENT_FOLDER + "/bhsvc.id ]"
            + " && echo \"1\""
            + " || echo \"0\")"
            + " || echo \"-1\"";
    private static final String KILL_AGENT = AGENT_FOLDER
            + "/uninstall -s -r";
    /**
     * Deletes the agent folder, then deletes its parent folder only if the parent is left empty,
     * so any other content under the parent is kept.
     */
    private static final String CLEAN_FOLDER = "rm -rf " + AGENT_FOLDER
            + " && [ -z \"$(ls -A /opt/vendorapp)\" ] && rm -rf /opt/vendorapp";
    private static final String CLEAN_TMP_FOLDER = "rm -rf " + TMP_FOLDER;
    /**
     * Creates the staging folder and removes group and other write permission from it; install
     * then makes the SSH user its owner.
     */
    private static final String CREATE_TEMP_FOLDER = "mkdir -p " + TMP_FOLDER
            + " && chmod -R go-w " + TMP_FOLDER;
    /**
     * Runs the installer script from the staging folder, which is where the package upload places
     * files.
     */
    private static final String RUN_INSTALLER = TMP_FOLDER
            + "/agent-linux.sh" + " -0";
    private static final String CHMOD = "chmod -R go-w " + AGENT_FOLDER;
    private static final String CHECK_COMMAND = AGENT_FOLDER
            + "/bhsvc";
    /**
     * Arguments for CHECK_COMMAND. testCredentials runs the agent binary with them through the
     * transporter, so a failure there means the transporter could not run a command on the host.
     */
    private static final String[] CHECK_COMMAND_ARGS = new String[]{"-v"};
    /**
     * Used as the limit for the old-agent kill, the password-expiry check and the OS check.
     */
    private static final int SSH_EXEC_TIMEOUT = 15000; // 15 sec
    /**
     * These three fragments are searched for in the lowercased output of a failed CHECK_AGENT to
     * choose USER_NOT_SUDO or SUDO_NOT_INSTALLED. They must stay lowercase, or contains() can
     * never match.
     */
    private static final String SSH_USER_IS_NOT_SUDOER = "is not in the sudoers file";
    private static final String SSH_USER_IS_NOT_ALLOWED = "is not allowed to execute";
    private static final String SSH_SUDO_NOT_INSTALLED = "sudo: command not found";
    /**
     * Classpath folder from which runCheckService reads the prerequisite script.
     */
    private static final String RESOURCE_FOLDER = "scripting/agent/";
    private static final String CHECK_SERVICE_FILE = "checkservice.sh";
    private static final String RUN_CHECK_SERVICE = TMP_FOLDER + "/"
            + CHECK_SERVICE_FILE + " -s -d";
    /**
     * Matched as a substring of an AuthenticationMethodFailed message and gives
     * PASSWORD_AUTHENTICATION_FAILED.
     */
    private static final String PASSWORD_AUTHENTICATION_FAILED = "Password authentication failed";
    /**
     * Compared for exact equality, trailing dot included, with the message of an IOException that
     * causes an SshCommunicationServiceException; a match gives INVALID_CREDENTIAL.
     */
    private static final String GANYMED_SSH2_PASSWORD_AUTHENTICATION_FAILED = "Password authentication failed.";
    /**
     * Milliseconds to wait for a ping answer in defineAgentServiceExceptionReason.
     */
    private static final Integer DEFAULT_PING_TIMEOUT = 5000;

    private static final String BH_LOGS = "bh-logs";
    /**
     * Folder from which downloadAgentLogs fetches each name in AGENT_LOGS, for example LOG_FOLDER
     * + "flr.log".
     */
    private static final String LOG_FOLDER = AGENT_FOLDER + "/"
            + BH_LOGS + "/";
    /**
     * Shell used by runCommandViaTransporter, which passes the script text as the argument after
     * -c.
     */
    private static final String BIN_SH = "/bin/sh";
    private static final String[] AGENT_LOGS = new String[]{"flr.log",
            "bhsvc.log"};

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int; this is the limit runCommand sets
     * for script runs.
     */
    private static final int MAX_SCRIPT_EXEC_TIMEOUT =
            24 * 60 * 60 * 1000; // 1 day

    /**
     * Both constants match the values printed by CHECK_AGENT. checkAgentStartedOnPort also uses
     * BHSVC_ID_EXISTS as the required count of listening sockets.
     */
    private static final int BHSVC_ID_EXISTS = 1;
    private static final int AGENT_FOLDER_EXISTS_BHSVC_ID_NOT_EXISTS = 0;

    /**
     * Counts the netstat lines that mention the agent port and contain "listen" in any case; grep
     * -c prints that count as a single number.
     */
    private static final String CHECK_STARTED_AGENT =
            "netstat -tuplen | grep :" + AGENT_PORT + " | grep -i listen -c";

    /**
     * Checks only that an SSH session can be opened to the credential's first host, and closes it
     * at once; no agent command runs. When sshPort is null, CommonConstants.DEFAULT_SSH_PORT is
     * used.
     */
    @Override
    public void checkPrerequisites(final Credential credential,
                                   final Integer sshPort)
            throws AgentServiceException {
        // Only the first host is used; an empty host list fails here with an index exception
        // before any connection is attempted.
        final String targetHost = credential.getHosts().get( 0 );
        TransporterHostProxyInfoDto hostProxyInfoDto = null;

        // The proxy is optional. When present, its fields are copied into the DTO that
        // SshConnectionInfo expects; otherwise null is passed and the connection is made without a
        // proxy.
        if ( credential.getTransporterHostProxyInfo() != null ) {
            final TransporterHostProxyInfo proxyInfo =
                    credential.getTransporterHostProxyInfo();
            hostProxyInfoDto = new TransporterHostProxyInfoDto(
                    proxyInfo.getProxyHost(),
                    proxyInfo.getProxyPort(),
                    proxyInfo.getKey(),
                    proxyInfo.getFingerprint(),
                    proxyInfo.getUuid(),
                    proxyInfo.isActiveDirectConnect(),
                    proxyInfo.getInternalPort()
            );
        }

        final SshConnectionInfo connectionInfo = new SshConnectionInfo(
                targetHost,
                sshPort == null ? CommonConstants.DEFAULT_SSH_PORT : sshPort,
                SshConnectionInfo.TARGET_OS.UBUNTU,
                getEntranceCredentials( credential ),
                hostProxyInfoDto
        );

        final ConnectRequest connectRequest =
                new ConnectRequest( connectionInfo );
        final RemoteConsoleCommunicationService ssh =
                new SshCommunicationServiceImpl( alerter.getLogger(),
                        alerterDump.getLogger() );
        try {
            // The returned connection is closed immediately; the check passes as soon as
            // connectToSsh succeeds.
            ssh.connectToSsh( connectRequest ).close();
        } catch ( final InterruptedException | TimeoutException |
                SshCommunicationServiceException e ) {
            // Interruption, timeout and general SSH communication errors are all reported as
            // CONNECTION_TIMEOUT, logged first and then thrown.
            alerter.l7error(
                    "services.agent.failure.connection.reason",
                    targetHost,
                    REASON.CONNECTION_TIMEOUT
            );
            throw new AgentServiceException(
                    Lang.get( "services.agent.failure.connection" ),
                    REASON.CONNECTION_TIMEOUT
            );
        } catch ( final InvalidCredentialsException |
                AuthenticationMethodFailed e ) {
            // Rejected credentials and an unusable authentication method both map to
            // INVALID_CREDENTIAL.
            alerter.l7error(
                    "services.agent.failure.connection.reason",
                    targetHost,
                    REASON.INVALID_CREDENTIAL
            );
            throw new AgentServiceException(
                    Lang.get( "services.agent.failure.connection" ),
                    REASON.INVALID_CREDENTIAL
            );
        }
    }

    @Override
    public void checkPrerequisites(final Credential credential,
                                   final Integer sshPort,
                                   final Long freeSpaceRequirement)
            throws AgentServiceException {
    }

    @Override
    public HostInfo install( final Credential credential,
                             final Integer port,
                             final StopListener stopListener )
            throws AgentServiceException {
        // Convenience form that never runs the check-service script and always removes an existing
        // agent before installing.
        return install( credential, port, false, true, stopListener );
    }

    /**
     * Calculate the failure reason of the lack of access to SSH
     *
     * @param host      - host name
     * @param throwable - throwable
     * @return the reason of the lack of access to SSH
     */
    private AgentServiceConstants.REASON defineAgentServiceExceptionReason(
            final String host,
            final Throwable throwable) {
        // A refused connection (cause ConnectException) means the host is reachable but nothing
        // listens for SSH, so SSH_DISABLED is returned without a ping. For any other cause the
        // host is pinged for up to 5000 ms: no answer gives CONNECTION_TIMEOUT and an answer gives
        // SSH_DISABLED.
        if ( !(throwable.getCause() instanceof ConnectException)
                && !NetUtils.ping( host, DEFAULT_PING_TIMEOUT ) ) {
            return REASON.CONNECTION_TIMEOUT;
        }

        return REASON.SSH_DISABLED;
    }

    @Override
    public HostInfo install(
            final Credential credential,
            final Integer port,
            final boolean useCheckService,
            final boolean deleteIfExists,
            final StopListener stopListener) throws
            AgentServiceException {

        // Packs the flags into an AgentInstallRequest and delegates to
        // install(AgentInstallRequest). Cleanup-on-failure, skip-retries and the context keep
        // whatever defaults that request type has.
        AgentInstallRequest request = new AgentInstallRequest();
        request.setDeleteIfExists( deleteIfExists )
                .setUseCheckService( useCheckService )
                .setPort( port )
                .setStopListener( stopListener )
                .setCredential( credential );
        return install( request );
    }

    /**
     * Runs the full installation on the credential's first host and returns the HostInfo for the
     * new agent, with fingerprint, key and proxy set. Any step may throw. The catch block then
     * uninstalls an agent that was already started, withdraws the volatile object and maps the
     * failure to a REASON. The finally block always tries to delete the staging folder and close
     * the SSH connection.
     */
    @Override
    public HostInfo install( final AgentInstallRequest installRequest ) throws
            AgentServiceException {
        // These locals are declared outside the try so that catch and finally can reach whatever
        // was built before a failure.
        Connection connection = null;
        RemoteConsoleCommunicationService ssh = null;
        ExecuteRequest.Builder builder = null;
        HostInfo hostInfo = null;

        // Falls back to the default SSH port when the request has none.
        final int sshPort = installRequest.getPort( CommonConstants.DEFAULT_SSH_PORT );
        final Credential credential = installRequest.getCredential();
        final String targetHost = credential.getHosts().get( 0 );
        final String username = credential.getUsername();

        TransporterHostProxyInfoDto hostProxyInfoDto = null;
        if ( credential.getTransporterHostProxyInfo() != null ) {
            final TransporterHostProxyInfo proxyInfo =
                    credential.getTransporterHostProxyInfo();
            hostProxyInfoDto = new TransporterHostProxyInfoDto(
                    proxyInfo.getProxyHost(),
                    proxyInfo.getProxyPort(),
                    proxyInfo.getKey(),
                    proxyInfo.getFingerprint(),
                    proxyInfo.getUuid(),
                    proxyInfo.isActiveDirectConnect(),
                    proxyInfo.getInternalPort()
            );
        }

        // When this flag is set, a volatile object is registered after the pre-checks and
        // withdrawn if the install fails. The context must then be non-null, because its uuid
        // identifies the object.
        boolean runCleanupOnFailures =
                installRequest.isRunCleanupOnFailures();
        AgentSessionContext context = installRequest.getContext();

        try {
            // The package download is requested only on the two platforms that OsUtils checks for;
            // on other hosts the package storage decides how the file is provided.
            final GetPackageRequest packageRequest = new GetPackageRequest()
                    .setPackageType( PackageStorageConstants.PACKAGE_TYPE.AGENT )
                    .setPackageOs( PackageStorageConstants.PACKAGE_OS.LINUX )
                    .setPackageArchitecture( PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64 )
                    .setPackageForm( PackageStorageConstants.PACKAGE_FORM.INSTALLER )
                    .setDownload( OsUtils.isNetGear() || OsUtils.isSynology() );
            final GetPackageResponse packageResponse =
                    packageStorageService.getPackage( packageRequest );

            final SshConnectionInfo connectionInfo =
                    new SshConnectionInfo(
                            targetHost,
                            sshPort,
                            SshConnectionInfo.TARGET_OS.UBUNTU,
                            getEntranceCredentials( credential ),
                            hostProxyInfoDto
                    );
            // With skip-retries set, the SSH layer gets a retry count of zero.
            if ( installRequest.isSkipRetries() ) {
                connectionInfo.setRetryCount( 0 );
            }

            final ConnectRequest connectRequest =
                    new ConnectRequest( connectionInfo );
            ssh = new SshCommunicationServiceImpl(
                    alerter.getLogger(),
                    alerterDump.getLogger()
            );

            connection = ssh.connectToSsh( connectRequest );
            alerter.l7info(
                    "services.agent.install",
                    packageResponse.getPackageFile().getName(),
                    targetHost
            );
            // Stop requests are checked only between steps, so a command that is already running
            // finishes before a stop takes effect.
            assertNotStopped( installRequest.getStopListener() );

            builder = new ExecuteRequest.Builder()
                    .setConnection( connection );

            // The password-expiry and OS checks run before configureBuilder and set SUDO_MODE.SKIP
            // themselves. An expired password or an unsupported OS aborts the install before
            // anything on the host changes.
            if ( isPasswordExpired( builder, ssh, username ) ) {
                throw new AgentServiceException(
                        REASON.PASSWORD_EXPIRED
                );
            }

            if ( !checkTargetOs( builder, ssh ) ) {
                throw new AgentServiceException(
                        REASON.UNSUPPORTED_OS
                );
            }

            // From here on, every command starts from builder.reset(), so options set for the
            // previous command, such as a timeout, are not carried over.
            ssh.configureBuilder( connectionInfo, builder, true );
            ExecuteResponse response = ssh.execCmd(
                    builder.reset().build(
                            CHECK_AGENT
                    )
            );

            // Carriage returns are stripped before parsing, so "1\r\n" becomes "1".
            if ( response.isSuccess() ) {
                String responseText = response.getResult()
                        .replace( "\r\n", "" )
                        .replace( "\r", "" );

                // When sudo echoes its password prompt into the output, only the last character is
                // kept, so "[sudo] password for u: 0" becomes "0". A non-numeric remainder makes
                // parseInt throw, and the outer catch wraps that exception without a REASON.
                if ( responseText.length() > 1 &&
                        responseText.startsWith( "[sudo] password" ) ) {
                    responseText = responseText.substring(
                            responseText.length() - 1
                    );
                }

                int agentState = Integer.parseInt(
                        responseText
                );
                // State 1 with deleteIfExists false stops the install with ALREADY_EXISTS. States
                // 1 and 0 otherwise lead to uninstalling the old agent. Any other state falls
                // through to a fresh install.
                if ( agentState == BHSVC_ID_EXISTS && !installRequest.isDeleteIfExists() ) {
                    throw new AgentServiceException(
                            REASON.ALREADY_EXISTS
                    );
                } else if ( agentState == AGENT_FOLDER_EXISTS_BHSVC_ID_NOT_EXISTS || agentState == BHSVC_ID_EXISTS ) {

                    // uninstall the old agent

                    final HostInfo currentHostInfo = getCurrentHostInfo(
                            credential,
                            targetHost,
                            sshPort
                    );

                    // Any failure during this uninstall, including the kill command exceeding
                    // SSH_EXEC_TIMEOUT, is reported as AGENT_EXISTS_BHSVC_ID_NOT_EXISTS.
                    try {
                        alerter.l7info(
                                "services.agent.uninstall",
                                currentHostInfo.getHost()
                        );
                        // The old agent is stopped with its own uninstaller before its folder is
                        // deleted, because that uninstaller lives in the folder.
                        ssh.execCmd(
                                builder.reset().setMaxExecTimeout(
                                        SSH_EXEC_TIMEOUT
                                ).build( KILL_AGENT )
                        );
                        ssh.execCmd(
                                builder.reset().build( CLEAN_FOLDER )
                        );
                        alerter.l7info(
                                "services.agent.uninstall.done",
                                currentHostInfo.getHost()
                        );
                    } catch ( final Throwable t ) {
                        throw new AgentServiceException(
                                REASON.AGENT_EXISTS_BHSVC_ID_NOT_EXISTS
                        );
                    }
                }
            } else if ( response.getResult().toLowerCase().contains(
                    SSH_USER_IS_NOT_SUDOER
            ) ) {
                // The output of a failed CHECK_AGENT is lowercased and searched for sudo messages:
                // "not in sudoers" and "not allowed" both give USER_NOT_SUDO, and a missing sudo
                // gives SUDO_NOT_INSTALLED.
                throw new AgentServiceException(
                        REASON.USER_NOT_SUDO
                );
            } else if ( response.getResult().toLowerCase().contains(
                    SSH_USER_IS_NOT_ALLOWED
            ) ) {
                throw new AgentServiceException(
                        REASON.USER_NOT_SUDO
                );
            } else if ( response.getResult().toLowerCase().contains(
                    SSH_SUDO_NOT_INSTALLED
            ) ) {
                throw new AgentServiceException(
                        REASON.SUDO_NOT_INSTALLED
                );
            } else {
                // Any other failure is classified by exit code: 0 continues, 13 gives
                // INVALID_CREDENTIAL and any other code gives GENERIC.
                checkExitCode( response.getExitCode() );
            }

            // Registration happens only after the agent-state checks have passed, so a failure
            // before this point leaves no volatile object. createAgentVolatileObject stores its
            // request in the context, and the catch block checks for it there.
            if ( runCleanupOnFailures ) {
                final HostInfo currentHostInfo = getCurrentHostInfo(
                        credential,
                        targetHost,
                        sshPort
                );
                createAgentVolatileObject(
                        context,
                        currentHostInfo
                );
            }

            // create tmp folder
            ssh.execCmd(
                    builder.reset().build( CREATE_TEMP_FOLDER + " && chown -R "
                            + shellQuote( username ) + " " + TMP_FOLDER )
            );
            // The staging folder created just above is owned by the SSH user, whose name is passed
            // through shellQuote so it stays one shell word.
            assertNotStopped( installRequest.getStopListener() );

            // run check service
            if ( installRequest.isUseCheckService() ) {
                // The optional check-service script tests host prerequisites. On a non-zero result
                // it removes the agent folder and throws a REASON chosen from its exit code.
                runCheckService(
                        builder,
                        ssh
                );
            }
            assertNotStopped( installRequest.getStopListener() );

            // send package
            final UploadRequest uploadRequest = new UploadRequest()
                    .setConnection( connection )
                    .setSourceFile(
                            packageResponse.getPackageFile()
                    )
                    .setUploadPath( TMP_FOLDER );
            // The package goes into the staging folder, which RUN_INSTALLER runs from; the finally
            // block removes that folder whatever the outcome.
            ssh.uploadFile( uploadRequest );
            assertNotStopped( installRequest.getStopListener() );

            // install the agent
            ssh.execCmd(
                    builder.reset().build( RUN_INSTALLER )
            );

            // After the installer runs, the agent folder loses group and other write permission
            // and is owned by the SSH user; the certificate and id uploads below write into this
            // folder.
            ssh.execCmd(
                    builder.reset().build( CHMOD + " && chown -R "
                            + shellQuote( username ) + " " + AGENT_FOLDER )
            );

            // create certificate on the server and send it to the agent
            final CertificatePair pair = DeployUtils.generateCertificate(
                    AgentServiceConstants.SERVICE_NAME,
                    AgentServiceConstants.SERVICE_NAME
            );
            // A new certificate pair is generated on every install. Its PEM goes to the agent as
            // certificate.pem, and its fingerprint is later stored in the returned HostInfo.
            UploadStreamRequest request = new UploadStreamRequest()
                    .setConnection( connection )
                    .setStream(
                            new ByteArrayInputStream( pair.getPem().getBytes() )
                    )
                    .setUploadPath( AGENT_FOLDER )
                    .setFileName( "certificate.pem" );
            ssh.uploadStream( request );

            // create id and send it to the agent
            final byte[] idAndKey = DeployUtils.generateIdAndKey();
            request = new UploadStreamRequest()
                    .setConnection( connection )
                    .setStream(
                            new ByteArrayInputStream( idAndKey )
                    )
                    .setUploadPath( AGENT_FOLDER )
                    .setFileName( "bhsvc.id" );
            ssh.uploadStream( request );

            // execute start command
            response = ssh.execCmd(
                    builder.reset().build( START_BHSVC )
            );

            // A failed start is mapped by checkExitCode: exit 13 gives INVALID_CREDENTIAL and
            // other non-zero codes give GENERIC.
            if ( response.isFailure() ) {
                checkExitCode( response.getExitCode() );
            }

            // create host information report
            hostInfo = getCurrentHostInfo(
                    credential,
                    targetHost,
                    sshPort
            );
            // hostInfo becomes non-null only here, after the start command, so only failures from
            // this point on make the catch block uninstall the agent through cleanup.
            hostInfo.setFingerprint( pair.getFingerprint() );
            hostInfo.setKey( DeployUtils.extractKey( idAndKey ) );
            hostInfo.setTransporterHostProxyInfoDto( hostProxyInfoDto );
            // After this stop check, the code waits 15 s, checks that the agent port has one
            // listening socket, and then probes the agent through the transporter, which includes
            // the credential check.
            assertNotStopped( installRequest.getStopListener() );

            // wait
            Thread.sleep( 15 * 1000 );

            // check started agent
            checkAgentStartedOnPort( builder, ssh );

            // confirm installation
            testConnection( hostInfo, installRequest.getStopListener() );

            alerter.l7info(
                    "services.agent.install.done",
                    packageResponse.getPackageFile().getName(),
                    targetHost
            );

        } catch ( final Throwable t ) {
            // Uninstalls the agent that was started; errors from this rollback are dropped so that
            // the original failure is the one reported.
            if ( hostInfo != null ) {
                try {
                    cleanup( hostInfo );
                } catch ( final Throwable t2 ) {
                    // nothing
                }
            }

            // Withdraws the volatile object registered earlier, if registration got that far.
            if ( runCleanupOnFailures ) {
                if ( context.getAgentVolatileObject() != null ) {
                    removeAgentVolatileObject( context );
                }
            }

            // An AgentServiceException is wrapped again, keeping the original as its cause and
            // carrying over its REASON.
            if ( t instanceof AgentServiceException ) {
                throw new AgentServiceException(
                        t,
                        ((AgentServiceException) t).getReason()
                );
            }

            // An SSH timeout is classified by defineAgentServiceExceptionReason as either
            // CONNECTION_TIMEOUT or SSH_DISABLED.
            if ( t instanceof TimeoutException ) {
                throw new AgentServiceException(
                        t,
                        defineAgentServiceExceptionReason(
                                targetHost,
                                t
                        )
                );
            } else if ( t instanceof InvalidCredentialsException ||
                    (t instanceof SshCommunicationServiceException &&
                            t.getCause() instanceof IOException &&
                            Objects.equals(
                                    t.getCause().getMessage(),
                                    GANYMED_SSH2_PASSWORD_AUTHENTICATION_FAILED
                            ))
            ) {
                // Reached for rejected credentials, or for an SSH communication error whose
                // IOException cause carries exactly the password-failure message.
                throw new AgentServiceException(
                        t,
                        REASON.INVALID_CREDENTIAL
                );
            } else if ( t instanceof UserNotAllowException ) {
                throw new AgentServiceException(
                        t,
                        REASON.USER_NOT_SUDO
                );
            } else if ( t instanceof AuthenticationMethodFailed &&
                    t.getMessage() != null &&
                    t.getMessage().contains( PASSWORD_AUTHENTICATION_FAILED ) ) {
                // An authentication-method failure gives PASSWORD_AUTHENTICATION_FAILED only when
                // its message contains the password-failure text; otherwise it falls through to
                // the wrap below, which has no REASON.
                throw new AgentServiceException(
                        t,
                        REASON.PASSWORD_AUTHENTICATION_FAILED
                );
            } else {
                throw new AgentServiceException( t );
            }
        } finally {
            // Removing the staging folder also runs after a successful install. Errors here are
            // only logged, so they cannot replace the result or the exception from the try block.
            if ( connection != null ) {
                try {
                    ssh.execCmd(
                            builder.reset().build( CLEAN_TMP_FOLDER )
                    );
                } catch ( final Throwable t ) {
                    alerter.error( t );
                }
            }
            // The connection is closed after the staging cleanup, because that cleanup needs it
            // open.
            if ( connection != null ) {
                try {
                    connection.close();
                } catch ( final Throwable t ) {
                    alerter.error( t );
                }
            }
        }

        return hostInfo;
    }

    private HostInfo getCurrentHostInfo( final Credential credential,
                                         final String targetHost,
                                         final int sshPort ) {
        // The private-key form of HostInfo is used when the credential has a key; the password is
        // kept in both forms.
        HostInfo hostInfo = null == credential.getPrivateKey() ? new HostInfo(
                targetHost,
                credential.getUsername(),
                credential.getPassword()
        ) : new HostInfo(
                targetHost,
                credential.getUsername(),
                credential.getPrivateKey(),
                credential.getPassword()
        );

        // The agent port becomes the HostInfo port, and the SSH port is stored separately for
        // later SSH calls.
        return hostInfo
                .setPort( AGENT_PORT )
                .setSshPort( sshPort );
    }

    /**
     * Reports a non-Windows AGENT volatile object holding the host, username and password, keyed
     * by the context uuid, and stores the request in the context only after create succeeds. Any
     * failure is logged and rethrown as RtsItemRecoveryServiceException, which the install catch
     * then wraps as an AgentServiceException without a REASON.
     */
    private void createAgentVolatileObject(
            AgentSessionContext context,
            HostInfo hostInfo) throws RtsItemRecoveryServiceException {
        try {
            VolatileObjectInfo volatileInfo = new AgentVolatileObjectInfo()
                    .setHost( hostInfo.getHost() )
                    .setUsername( hostInfo.getUsername() )
                    .setPassword( hostInfo.getPassword() )
                    .setWindows( false );
            ReportObjectCreatedRequest request = new ReportObjectCreatedRequest()
                    .setHvType( CommonConstants.HvType.NONE )
                    .setIntegrationObjectType( ResourceConstants.TYPE.AGENT.toString() )
                    .setObjectInfo( volatileInfo )
                    .setObjectType( ResourceConstants.TYPE.AGENT )
                    .setObjectIdentifier( context.getUuid() );
            volatileObjectService.create( request );
            context.setAgentVolatileObject( request );
        } catch ( Throwable th ) {
            alerter.error( th );
            throw new RtsItemRecoveryServiceException( th );
        }
    }

    /**
     * Reports the removal of the agent volatile object for the context uuid. If that report fails,
     * the stored creation request is marked obsolete instead. Both kinds of failure are only
     * logged, so this method never throws.
     */
    private void removeAgentVolatileObject(
            AgentSessionContext context) {
        try {
            ReportObjectRemovedRequest request = new ReportObjectRemovedRequest()
                    .setHvType( CommonConstants.HvType.NONE )
                    .setIntegrationObjectType( ResourceConstants.TYPE.AGENT.toString() )
                    .setObjectType( ResourceConstants.TYPE.AGENT )
                    .setObjectIdentifier( context.getUuid() );
            volatileObjectService.reportRemoval( request );
        } catch ( Throwable th ) {
            final MarkObsoleteRequest request = new MarkObsoleteRequest()
                    .setObjects( Collections.singletonList(
                            context.getAgentVolatileObject()
                    ) );
            try {
                volatileObjectService.markObsolete( request );
            } catch ( VolatileObjectServiceException ex ) {
                alerter.error( ex );
            }

            alerter.error( th );
        }
    }

    /**
     * Streams each agent log into the main alerter's INFO output stream, opening one SSH
     * connection per file through downloadToStream. A file that fails is logged and the loop moves
     * on to the next one.
     */
    private void downloadAgentLogs( final HostInfo hostInfo ) {
        alerter.l7info( "services.agent.download.agent.logs", hostInfo
                .getHost() );

        for ( String logName : AGENT_LOGS ) {

            String log = LOG_FOLDER + logName;
            alerter.l7info( "services.agent.agent.log.content", logName,
                    hostInfo.getHost() );

            // try-with-resources closes the alerter stream after each file.
            try (OutputStream os = alerter
                    .getOutputStream( PlatformEventConstants.SEVERITY.INFO )) {
                downloadToStream( hostInfo, log, os );
            } catch ( Exception e ) {
                alerter.error( e );
            }
        }
    }

    /**
     * Fetches the agent logs first, because CLEAN_FOLDER deletes the folder that holds them. It
     * then stops the agent with its uninstaller, limited by SSH_EXEC_TIMEOUT, and deletes the
     * agent folder. Failures other than log downloads are wrapped in AgentServiceException without
     * a REASON.
     */
    @Override
    public void cleanup( final HostInfo hostInfo )
            throws AgentServiceException {
        Connection connection = null;

        try {
            downloadAgentLogs( hostInfo );

            // Connection details come from HostInfo: host, SSH port (22 when unset), credentials
            // and proxy.
            final SshConnectionInfo connectionInfo = createConnectionInfo(
                    hostInfo
            );
            final ConnectRequest connectRequest = new ConnectRequest(
                    connectionInfo
            );

            final RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(
                    alerter.getLogger(),
                    alerterDump.getLogger()
            );
            connection = ssh.connectToSsh( connectRequest );

            ExecuteRequest.Builder builder = new ExecuteRequest.Builder()
                    .setConnection( connection );
            ssh.configureBuilder( connectionInfo, builder );

            alerter.l7info( "services.agent.uninstall", hostInfo.getHost() );
            ssh.execCmd(
                    builder.reset().setMaxExecTimeout( SSH_EXEC_TIMEOUT )
                            .build( KILL_AGENT )
            );
            ssh.execCmd(
                    builder.reset().build( CLEAN_FOLDER )
            );
            alerter.l7info( "services.agent.uninstall.done",
                    hostInfo.getHost() );

        } catch ( final Throwable t ) {
            throw new AgentServiceException( t );
        } finally {
            if ( connection != null ) {
                try {
                    connection.close();
                } catch ( final Throwable t ) {
                    alerter.error( t );
                }
            }
        }
    }

    @Override
    public ExecuteCommandResponse runCommand( final HostInfo hostInfo,
                                              final String scriptPath )
            throws AgentServiceException {
        // Delegates with an empty argument list, so the command is the script path alone.
        return runCommand( hostInfo, scriptPath, new String[0] );
    }

    /**
     * Runs the script over SSH with the arguments appended and turns the SSH exit status into an
     * ExecuteCommandResponse. Only an exception, not a non-zero exit, becomes an
     * AgentServiceException.
     */
    @Override
    public ExecuteCommandResponse runCommand( final HostInfo hostInfo,
                                              final String scriptPath,
                                              final String[] arguments )
            throws AgentServiceException {
        Connection connection = null;
        try {

            final SshConnectionInfo connectionInfo = createConnectionInfo(
                    hostInfo
            );
            final ConnectRequest connectRequest = new ConnectRequest(
                    connectionInfo
            );
            final RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(
                    alerter.getLogger(),
                    alerterDump.getLogger()
            );
            connection = ssh.connectToSsh( connectRequest );

            final ExecuteRequest.Builder builder =
                    new ExecuteRequest.Builder()
                            .setConnection( connection )
                            .setMaxExecTimeout( MAX_SCRIPT_EXEC_TIMEOUT );
            ssh.configureBuilder( connectionInfo, builder );

            StringBuilder command = new StringBuilder( scriptPath );

            // Each argument is appended after one space exactly as given, with no quoting, so
            // "/tmp/a.sh" with {"-x", "1"} becomes "/tmp/a.sh -x 1".
            for ( String arg : arguments ) {
                command.append( " " ).append( arg );
            }

            // The one-day limit is set again after reset().
            final ExecuteResponse response = ssh.execCmd(
                    builder.reset()
                            .setMaxExecTimeout( MAX_SCRIPT_EXEC_TIMEOUT )
                            .build( command.toString() )
            );

            if ( response.isSuccess() ) {
                return ExecuteCommandResponse.success(
                        response.getExitCode()
                );
            } else {
                return ExecuteCommandResponse.failed(
                        response.getExitCode()
                );
            }

        } catch ( final Throwable t ) {
            throw new AgentServiceException( t );
        } finally {
            if ( connection != null ) {
                try {
                    connection.close();
                } catch ( final Throwable t ) {
                    alerter.error( t );
                }
            }
        }
    }

    /**
     * Runs the binary with no arguments through the transporter rather than over SSH.
     */
    public ExecuteCommandResponse runBinary( final HostInfo hostInfo,
                                             final String binaryPath )
            throws AgentServiceException {
        return runBinary(
                hostInfo, binaryPath, new String[0]
        );
    }

    /**
     * Runs the binary through the transporter service with the host's converted username and
     * password, sends its output to the dump alerter's stream, and logs the ok flag and exit code.
     * No stop callback is given. Only GenericException and PluginServiceException are wrapped;
     * other exceptions propagate unchanged.
     */
    @Override
    public ExecuteCommandResponse runBinary(
            final HostInfo hostInfo,
            final String binaryPath,
            final String[] arguments)
            throws AgentServiceException {

        try {
            createTransporterService();

            final TransporterHostInfo transporterHostInfo =
                    RtsUtils.createTransporterHostInfo( hostInfo );

            final OutputStream dumpStream =
                    alerterDump.getOutputStream(
                            PlatformEventConstants.SEVERITY.INFO
                    );

            final ExecuteCommandRequest request =
                    new ExecuteCommandRequest(
                            transporterHostInfo,
                            RtsUtils.convertUsername(
                                    hostInfo.getUsername()
                            ),
                            hostInfo.getPassword(),
                            binaryPath,
                            arguments,
                            dumpStream, null
                    );

            final ExecuteCommandResponse response =
                    transporterService.executeCommand( request );

            alerter.l7info( "services.agent.execute.result",
                    binaryPath, response.isOk(), response.getExitCode() );

            return response;

        } catch ( final GenericException | PluginServiceException e ) {
            throw new AgentServiceException( e );
        }
    }

    /**
     * Chooses the channel from HostInfo: a null username sends the command through the transporter
     * as /bin/sh -c, and any other username sends it over SSH. When a timeout is given, each path
     * multiplies it into its own limit, and both paths honour the stop listener.
     */
    @Override
    public ExecuteCommandResponse runCommand(
            final AgentExecuteCommandRequest request)
            throws AgentServiceException {
        Connection connection = null;

        final HostInfo hostInfo = request.getHostInfo();
        final String scriptPath = request.getScriptPath();
        final StopListener stopListener = request.getStopListener();
        final OutputStream outputStream = request.getOutputStream();
        final Integer timeout = request.getTimeout();

        // The channel is decided up front so that finally knows whether an SSH connection may
        // exist.
        final boolean useTransporter = hostInfo.getUsername() == null;

        try {

            if ( useTransporter ) {
                return runCommandViaTransporter(
                        hostInfo, scriptPath,
                        timeout, outputStream,
                        stopListener
                );
            } else {
                final SshConnectionInfo connectionInfo = createConnectionInfo(
                        hostInfo
                );
                // On the SSH path the timeout is multiplied by 3,600,000 and used both as the read
                // timeout and as the execution limit, so 2 gives 7,200,000 ms.
                if ( timeout != null ) {
                    connectionInfo.setReadTimeout(
                            parseTimeoutToMilliseconds( timeout )
                    );
                }
                final ConnectRequest connectRequest = new ConnectRequest(
                        connectionInfo
                );
                final RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(
                        alerter.getLogger(),
                        alerterDump.getLogger()
                );
                connection = ssh.connectToSsh( connectRequest );

                final ExecuteRequest.Builder builder =
                        new ExecuteRequest.Builder()
                                .setConnection( connection ).setStopListener( stopListener );

                ssh.configureBuilder( connectionInfo, builder );

                // Unlike the other runCommand overload, no arguments are appended; scriptPath is
                // sent as the whole command line.
                final StringBuilder command = new StringBuilder( scriptPath );

                final ExecuteRequest executeRequest =
                        builder
                                .reset()
                                .build( command.toString() );
                // The limit is set on the request after build(), directly on the object that
                // execCmd receives.
                if ( timeout != null ) {
                    executeRequest.setMaxExecTimeout( parseTimeoutToMilliseconds( timeout ) );
                }

                final ExecuteResponse response = ssh.execCmd(
                        executeRequest
                );

                // The SSH output is written to the caller's stream in one piece, encoded as UTF-8,
                // only after the command has ended; a null result writes nothing.
                if ( response.getResult() != null ) {
                    outputStream.write( response.getResult().getBytes( StandardCharsets.UTF_8 ) );
                }

                if ( response.isSuccess() ) {
                    return ExecuteCommandResponse.success(
                            response.getExitCode()
                    );
                } else {
                    return ExecuteCommandResponse.failed(
                            response.getExitCode()
                    );
                }
            }

        } catch ( final Throwable t ) {
            throw new AgentServiceException( t );
        } finally {
            // Only the SSH path opens a connection here; the transporter path has nothing to
            // close.
            if ( !useTransporter && connection != null ) {
                try {
                    connection.close();
                } catch ( final Throwable t ) {
                    alerter.error( t );
                }
            }
        }
    }

    /**
     * Multiplies by 60 × 60 × 1000 = 3,600,000, so 3 gives 10,800,000 ms. Inputs above 596 exceed
     * the int range and wrap around, and a null input fails when it is unboxed.
     */
    private int parseTimeoutToMilliseconds( Integer scanTimeout ) {
        return scanTimeout * 60 * 60 * 1000;
    }

    /**
     * Runs the script text as /bin/sh -c through the transporter and streams its output directly
     * to the caller's stream. The stop callback reports a stop only when a listener is present and
     * stopped. The timeout is multiplied by 3600, so 2 gives 7200. Any exception is wrapped in
     * AgentServiceException.
     */
    private ExecuteCommandResponse runCommandViaTransporter(
            final HostInfo hostInfo,
            final String scriptPath,
            final Integer timeout,
            final OutputStream outputStream,
            final StopListener stopListener) throws AgentServiceException {

        try {
            createTransporterService();

            final TransporterHostInfo transporterHostInfo =
                    RtsUtils.createTransporterHostInfo( hostInfo );

            final ExecuteCommandRequest request =
                    new ExecuteCommandRequest(
                            transporterHostInfo,
                            RtsUtils.convertUsername(
                                    hostInfo.getUsername()
                            ),
                            hostInfo.getPassword(),
                            BIN_SH,
                            new String[]{"-c", scriptPath},
                            outputStream,
                            () -> stopListener != null && stopListener.isStopped()
                    );

            if ( timeout != null ) {
                request.setExecuteTimeout( timeout * 60 * 60 );
            }

            return transporterService.executeCommand( request );

        } catch ( final Throwable t ) {
            throw new AgentServiceException( t );
        }
    }

    @Override
    public ExecuteCommandResponse runCommand(final HostInfo hostInfo,
                                             final String scriptPath,
                                             final OutputStream outputStream) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public ExecuteCommandResponse runPowershellCommand(
            final HostInfo hostInfo,
            final String scriptPath,
            final OutputStream outputStream) throws AgentServiceException {
        return null;
    }

    @Override
    public String[] getEnvironmentalVariables(
            final HostInfo hostInfo,
            final String[] names) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void uploadStream( final HostInfo hostInfo, final String path, final InputStream inputStream,
                              final JobStopListener stopListener ) throws AgentServiceException {
        Connection connection = null;
        // Splits the path at its last '/', so "/opt/x/file.bin" gives folder "/opt/x" and name
        // "file.bin". A path with no '/' makes substring throw before the try block, so that
        // exception is not wrapped.
        String folder = path.substring( 0, path.lastIndexOf( "/" ) );
        String fileName = path.substring( path.lastIndexOf( "/" ) + 1 );

        try {
            final SshConnectionInfo connectionInfo = createConnectionInfo(
                    hostInfo
            );
            final ConnectRequest connectRequest = new ConnectRequest(
                    connectionInfo
            );

            final RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(
                    alerter.getLogger(),
                    alerterDump.getLogger()
            );
            connection = ssh.connectToSsh( connectRequest );

            ExecuteRequest.Builder builder = new ExecuteRequest.Builder()
                    .setConnection( connection );
            ssh.configureBuilder( connectionInfo, builder );

            final UploadStreamRequest request = new UploadStreamRequest()
                    .setConnection( connection ).setStream( inputStream )
                    .setUploadPath( folder )
                    .setFileName( fileName );
            ssh.uploadStream( request );
        } catch ( final Throwable t ) {
            throw new AgentServiceException( t );
        } finally {
            if ( connection != null ) {
                try {
                    connection.close();
                } catch ( final Throwable t ) {
                    alerter.error( t );
                }
            }
        }
    }

    /**
     * Reads a remote file as text over a new SSH connection and returns it; every failure is
     * wrapped in AgentServiceException.
     */
    @Override
    public String downloadText(final HostInfo hostInfo, final String path)
            throws AgentServiceException {
        Connection connection = null;
        try {
            final SshConnectionInfo connectionInfo = createConnectionInfo(
                    hostInfo
            );
            final ConnectRequest connectRequest = new ConnectRequest(
                    connectionInfo
            );

            final RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(
                    alerter.getLogger(),
                    alerterDump.getLogger()
            );
            connection = ssh.connectToSsh( connectRequest );

            ExecuteRequest.Builder builder = new ExecuteRequest.Builder()
                    .setConnection( connection );
            ssh.configureBuilder( connectionInfo, builder );

            DownloadRequest request = new DownloadRequest()
                    .setConnection( connection )
                    .setRemotePath( path );
            return ssh.downloadText( request );
        } catch ( final Throwable t ) {
            throw new AgentServiceException( t );
        } finally {
            if ( connection != null ) {
                try {
                    connection.close();
                } catch ( final Throwable t ) {
                    alerter.error( t );
                }
            }
        }
    }

    /**
     * Opens its own SSH connection for each call, so downloadAgentLogs makes one connection per
     * log file. The caller keeps the stream and decides when to close it.
     */
    @Override
    public int downloadToStream(
            final HostInfo hostInfo,
            final String path,
            final OutputStream os) throws AgentServiceException {
        Connection connection = null;
        try {
            final SshConnectionInfo connectionInfo = createConnectionInfo(
                    hostInfo
            );
            final ConnectRequest connectRequest = new ConnectRequest(
                    connectionInfo
            );

            final RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(
                    alerter.getLogger(),
                    alerterDump.getLogger()
            );
            connection = ssh.connectToSsh( connectRequest );

            ExecuteRequest.Builder builder = new ExecuteRequest.Builder()
                    .setConnection( connection );
            ssh.configureBuilder( connectionInfo, builder );

            DownloadRequest request = new DownloadRequest()
                    .setConnection( connection )
                    .setRemotePath( path );
            return ssh.downloadFileToOutputStream( request, os );
        } catch ( final Throwable t ) {
            throw new AgentServiceException( t );
        } finally {
            if ( connection != null ) {
                try {
                    connection.close();
                } catch ( final Throwable t ) {
                    alerter.error( t );
                }
            }
        }
    }

    @Override
    public void uploadFileToAgentFolder( final HostInfo hostInfo, final File file,
                                         final StopListener stopListener ) {
        // nothing
    }

    /**
     * Creates the universal plugin once, with plugin logging going to both alerters, and keeps
     * only its transporter service.
     */
    private void createTransporterService() throws PluginServiceException {
        if ( transporterService == null ) {

            final UniversalPlugin universalPlugin =
                    (UniversalPlugin) pluginService.createPluginInstance(
                            PluginConstants.PLUGIN_TYPE.UNIVERSAL,
                            new PluginLogServiceImpl(
                                    alerter,
                                    alerterDump
                            )
                    );
            transporterService = universalPlugin.getTransporterService();
        }
    }

    /**
     * Probes the agent through the transporter until it answers, at most four times, with a 5 s
     * pause before every probe except the first, so at most about 15 s of waiting. A stop request
     * is checked before each probe. Once the agent answers, testCredentials runs the agent binary
     * and any failure there propagates. If no probe succeeds, TCP9445_BLOCKED is thrown.
     */
    private void testConnection( final HostInfo hostInfo, StopListener stopListener )
            throws AgentServiceException {
        try {

            createTransporterService();
            final TransporterHostInfo transporterHostInfo =
                    RtsUtils.createTransporterHostInfo( hostInfo );

            alerter.l7info(
                    "services.agent.ping.start",
                    transporterHostInfo.getHost(),
                    transporterHostInfo.getPort() + ""
            );

            ProbeTransporterResponse response;
            int retryCount = 0;

            // The loop condition retryCount++ < 3 compares before it increments: it passes at 0, 1
            // and 2 and fails at 3, so probes run with retryCount 0, 1, 2 and 3.
            do {
                assertNotStopped( stopListener );

                // wait a bit
                if ( retryCount > 0 ) {
                    // An interrupted pause is logged, and the next probe runs at once.
                    try {
                        Thread.sleep( 5 * 1000 );
                    } catch ( final InterruptedException e ) {
                        alerter.error( e );
                    }
                }

                // Each probe builds a new request for the same host and port.
                response = transporterService.probeTransporter(
                        ProbeTransporterRequest.builder()
                                .transporter( transporterHostInfo )
                                .build()
                );

                // A successful probe logs the agent's OS and version and then checks credentials;
                // the loop ends because its condition also requires an unavailable response.
                if ( response.isAvailable() ) {
                    alerter.l7info(
                            "services.agent.ping.success",
                            transporterHostInfo.getHost(),
                            transporterHostInfo.getPort() + "",
                            response.getCapabilityInfo().getOs(),
                            response.getVersion()
                    );

                    // test that credentials are ok
                    testCredentials( hostInfo );

                } else {
                    alerter.l7error(
                            "services.agent.ping.failed",
                            transporterHostInfo.getHost(),
                            transporterHostInfo.getPort() + "",
                            response.getError()
                    );
                }
            } while ( ( retryCount++ < 3 ) && !response.isAvailable() );

            if ( !response.isAvailable() ) {
                throw new AgentServiceException(
                        REASON.TCP9445_BLOCKED );
            }
        } catch ( final GenericException | PluginServiceException e ) {
            // Plugin-creation and transporter errors are logged with their message and class name,
            // then wrapped without a REASON.
            alerter.l7error(
                    "services.agent.ping.exception",
                    e.getMessage(),
                    e.getClass().getSimpleName()
            );
            throw new AgentServiceException( e );
        }
    }

    /**
     * SSH port 22 is used when HostInfo has none; the target OS value is the same for every host.
     */
    private SshConnectionInfo createConnectionInfo( final HostInfo hostInfo ) {
        return new SshConnectionInfo(
                hostInfo.getHost(),
                hostInfo.getSshPort() != null
                        ? hostInfo.getSshPort()
                        : 22,
                SshConnectionInfo.TARGET_OS.UBUNTU,
                getEntranceCredentials( hostInfo ),
                hostInfo.getTransporterHostProxyInfoDto()
        );
    }

    /**
     * Extracts EntranceCredentials depending on having/not having private key in given  {@link Credential}
     *
     * @param credential {@link Credential}
     * @return EntranceCredentials depending on having/not having private key in given  {@link Credential}
     */
    private EntranceCredentials getEntranceCredentials(
            final Credential credential) {

        // A present private key selects key-based credentials, with the password passed as well;
        // without a key, username and password are used.
        return null == credential.getPrivateKey() ? new UsernamePasswordCredentials(
                credential.getUsername(),
                credential.getPassword()
        ) : new LinuxPkiCredentials(
                String.valueOf( credential.getPrivateKey() ),
                credential.getUsername(),
                credential.getPassword()
        );
    }

    /**
     * Extracts EntranceCredentials depending on having/not having private key in given  {@link HostInfo}
     *
     * @param hostInfo {@link HostInfo}
     * @return EntranceCredentials depending on having/not having private key in given  {@link HostInfo}
     */
    private EntranceCredentials getEntranceCredentials( final HostInfo hostInfo ) {
        return null == hostInfo.getPrivateKey() ? new UsernamePasswordCredentials(
                hostInfo.getUsername(),
                hostInfo.getPassword()
        ) : new LinuxPkiCredentials(
                String.valueOf( hostInfo.getPrivateKey() ),
                hostInfo.getUsername(),
                hostInfo.getPassword()
        );
    }

    /**
     * Runs the agent binary with -v through the transporter; any failure there leaves
     * testConnection as an AgentServiceException and ends the install.
     */
    private void testCredentials( final HostInfo hostInfo )
            throws AgentServiceException {
        runBinary(
                hostInfo,
                CHECK_COMMAND,
                CHECK_COMMAND_ARGS
        );
    }

    private void checkExitCode( final Integer exitCode )
            throws AgentServiceException {

        // Exit code 13 from the install commands maps to INVALID_CREDENTIAL. A null code fails
        // with NullPointerException when it is unboxed.
        switch ( exitCode ) {
            case 0:
                break;
            case 13:
                throw new AgentServiceException(
                        REASON.INVALID_CREDENTIAL
                );
            default:
                throw new AgentServiceException(
                        REASON.GENERIC
                );
        }
    }

    /**
     * Uploads the bundled prerequisite script and runs it with the configured builder. On failure
     * it deletes the agent folder before mapping the exit code, so a rejected host is left without
     * that folder.
     */
    private void runCheckService( final ExecuteRequest.Builder builder,
                                  final RemoteConsoleCommunicationService ssh )
            throws InterruptedException, AgentServiceException, IOException {
        // send check service script
        try ( final InputStream inputStream =
                      StreamUtils.getResourceAsStream(
                              RESOURCE_FOLDER + CHECK_SERVICE_FILE
                      ) ) {
            // The script is read from the classpath under scripting/agent/ and written into the
            // staging folder over the connection the builder holds; try-with-resources closes the
            // resource stream after the upload.
            final UploadStreamRequest uploadStreamRequest =
                    new UploadStreamRequest()
                            .setConnection( builder.getConnection() )
                            .setStream( inputStream )
                            .setUploadPath( TMP_FOLDER )
                            .setFileName( CHECK_SERVICE_FILE );
            ssh.uploadStream( uploadStreamRequest );
        }

        // run check service
        ExecuteResponse response = ssh.execCmd(
                builder.reset().build( RUN_CHECK_SERVICE )
        );

        // A successful run returns with no further checks.
        if ( response.isFailure() ) {
            ssh.execCmd(
                    builder.reset().build( CLEAN_FOLDER )
            );
            checkServiceExitCode( response.getExitCode() );
        }
    }

    /**
     * Counts the listening sockets on the agent port. It throws SERVICE_NOT_STARTED only when the
     * command succeeds and the parsed count differs from 1.
     */
    private void checkAgentStartedOnPort(
            final ExecuteRequest.Builder builder,
            final RemoteConsoleCommunicationService ssh)
            throws IOException,
            InterruptedException,
            AgentServiceException {
        ExecuteResponse response = ssh.execCmd(
                builder.reset().build( CHECK_STARTED_AGENT )
        );

        if ( response.isSuccess() ) {
            // Line breaks are removed. Text longer than one character keeps its last character
            // after a sudo prompt and its first character otherwise, so "[sudo] password for u: 1"
            // becomes "1".
            String responseText = response.getResult().replaceAll( "(\\r|\\n)", "" );
            if ( responseText.length() > 1 ) {
                if ( responseText.startsWith( "[sudo] password" ) ) {
                    responseText = responseText.substring( responseText.length() - 1 );
                } else {
                    responseText = responseText.substring( 0, 1 );
                }
            }
            if ( Integer.parseInt(
                    responseText
            ) != BHSVC_ID_EXISTS ) {
                throw new AgentServiceException(
                        REASON.SERVICE_NOT_STARTED );
            }
        }
    }

    /**
     * Runs chage -l for the SSH user without sudo and reports an expired password when the output
     * contains the expiry message; a null result counts as not expired. The username goes through
     * shellQuote so it stays one argument.
     */
    private boolean isPasswordExpired(
            final ExecuteRequest.Builder builder,
            final RemoteConsoleCommunicationService ssh,
            final String username)
            throws IOException,
            InterruptedException {
        ExecuteRequest request = builder.reset()
                .setMaxExecTimeout( SSH_EXEC_TIMEOUT )
                .setSudoMode( ExecuteRequest.SUDO_MODE.SKIP )
                .build( "chage -l " + shellQuote( username ) );

        ExecuteResponse out = ssh.execCmd( request );

        if ( ( out.getResult() != null ) &&
                ( out.getResult().contains( "Your password has expired" ) ) ) {
            return true;
        }
        return false;
    }

    /**
     * Wraps the value in single quotes so the shell treats it as one literal argument.
     */
    private static String shellQuote( final String value ) {
        // Each embedded quote becomes '\'' (close the quote, add an escaped quote, reopen), so
        // it's becomes 'it'\''s'; a null value becomes 'null'.
        return "'" + String.valueOf( value ).replace( "'", "'\\''" ) + "'";
    }

    /**
     * Runs a shell script, without sudo, that identifies the distribution, then lets AgentOS parse
     * the output and decide whether it is supported. A failed command counts as unsupported.
     */
    private boolean checkTargetOs(
            final ExecuteRequest.Builder builder,
            final RemoteConsoleCommunicationService ssh)
            throws IOException,
            InterruptedException {
        // The script checks release files in this order: centos-release, redhat-release,
        // SuSE-release, lsb-release, os-release, and falls back to uname when none exists; the
        // first file found wins. It prints six fields joined by "::": kernel name, distribution,
        // revision, machine, pseudo-name and kernel release. A SLES name read from os-release is
        // rewritten to SuSe.
        ExecuteRequest request = builder.reset()
                .setMaxExecTimeout( SSH_EXEC_TIMEOUT )
                .setSudoMode( ExecuteRequest.SUDO_MODE.SKIP )
                .build(
                        "kernel_name=`uname -s`; kernel_release=`uname -r`; machine=`uname -m`; " +
                                "dist=\"\";  pseudoname=\"\"; rev=\"\"; " +
                                "if [ -f /etc/centos-release ]; then " +
                                "dist='CentOS'; " +
                                "pseudoname=`cat  /etc/centos-release | " +
                                "sed s/.*\\\\(// | sed s/\\\\)//`; " +
                                "rev=`cat /etc/centos-release | sed " +
                                "s/.*release\\\\ // | sed s/\\\\ .*//`; " +
                                "elif [ -f /etc/redhat-release ]; then " +
                                "dist='RedHat';   " +
                                "pseudoname=`cat /etc/redhat-release | sed s/.*\\(// | sed s/\\)//`; " +
                                "rev=`cat /etc/redhat-release | sed s/.*release\\ // | " +
                                "sed s/\\ .*//`;  " +
                                "elif [ -f /etc/SuSE-release ]; then " +
                                "dist=\"SuSe\"; " +
                                "pseudoname=\"$(head -1 /etc/SuSE-release) SP$(cat /etc/SuSE-release | grep " +
                                "\"PATCH\" | sed s/.*=\\ //)\"; " +
                                "rev=`cat /etc/SuSE-release | grep \"VERSION\" | sed s/.*=\\ //`; " +
                                "elif [ -f /etc/lsb-release ]; then " +
                                "dist=`grep -ihs \"DISTRIB_ID\" /etc/lsb-release | cut -d '=' -f2`; " +
                                "pseudoname=`grep -ihs \"DISTRIB_CODENAME\" /etc/lsb-release | " +
                                "cut -d '=' -f2`; rev=`grep -ihs \"DISTRIB_RELEASE\" /etc/lsb-release | " +
                                "cut -d '=' -f2`; " +
                                "elif [ -f /etc/os-release ]; then " +
                                "dist=`grep -ihs \"NAME\" /etc/os-release | " +
                                "cut -d '=' -f2 | head -n 1 | tr -d \\\" | cut -d \" \" -f1`; " +
                                "dist=${dist/SLES/SuSe}; " +
                                "pseudoname=`grep -ihs \"VERSION\" /etc/os-release | " +
                                "cut -d '=' -f2 | head -n 1 | tr -d \\\"`; " +
                                "rev=`grep -ihs \"VERSION_ID\" /etc/os-release | " +
                                "cut -d '=' -f2 | tr -d \\\"`; " +
                                "else dist=`uname -n`;  " +
                                "pseudoname=`uname -v`; " +
                                "rev=\"0\"; " +
                                "fi; " +
                                "echo \"${kernel_name}::${dist}::${rev}::${machine}::${pseudoname}" +
                                "::${kernel_release}\""
                );

        ExecuteResponse out = ssh.execCmd( request );

        if ( out.isSuccess() ) {
            // The output is lowercased and trimmed before parsing, so AgentOS only sees lowercase
            // values without surrounding whitespace.
            AgentOS agentOS = new AgentOS( out.getResult().toLowerCase().trim() );
            alerter.info( agentOS.toString() );
            return agentOS.getName().isValidOs( agentOS );
        }
        return false;
    }

    private void checkServiceExitCode( final Integer exitCode )
            throws AgentServiceException {

        // Zero passes. Each listed code has its own REASON, and codes that are not listed, such as
        // 12, 13 or 15, fall to GENERIC. A null code fails when it is unboxed.
        switch ( exitCode ) {
            case 0:
                break;
            case 4: // 4.firewalld is enabled
                throw new AgentServiceException(
                        REASON.FIREWALLD_ENABLED );
            case 5: // 5.pam is required to be installed
                throw new AgentServiceException(
                        REASON.PAM_REQUIRED );
            case 6: // 6.parted is not installed
                throw new AgentServiceException(
                        REASON.PARTED_NOT_INSTALLED );
            case 7: // 7.parted don't have permissions to be run
                throw new AgentServiceException(
                        REASON.PARTED_PERM_REQUIRED );
            case 8: // 8.fdisk is not installed
                throw new AgentServiceException(
                        REASON.FDISK_NOT_INSTALLED );
            case 9: // 9.fdisk don't have permissions to be run
                throw new AgentServiceException(
                        REASON.FDISK_PERM_REQUIRED );
            case 10: // 10.iscsi is not installed
                throw new AgentServiceException(
                        REASON.ISCSI_NOT_INSTALLED );
            case 11: // 11.iscsi not running
                throw new AgentServiceException(
                        REASON.ISCSI_NOT_RUN );
            case 14: // 14.SELinux is enabled
                throw new AgentServiceException(
                        REASON.SELINUX_ENABLED );
            case 16: // 16.iscsid don't have permissions to be run
                throw new AgentServiceException(
                        REASON.ISCSID_PERM_REQUIRED );
            case 17: // 17.iscsiadm don't have permissions to be run
                throw new AgentServiceException(
                        REASON.ISCSIADM_PERM_REQUIRED );

            default: // all others
                throw new AgentServiceException(
                        REASON.GENERIC
                );
        }
    }

    /**
     * A null listener means no stop can be requested; a listener that reports stopped aborts with
     * REASON.STOPPED.
     */
    private void assertNotStopped( @N final StopListener stopListener )
            throws AgentServiceException {
        if ( stopListener != null && stopListener.isStopped() ) {
            throw new AgentServiceException(
                    REASON.STOPPED
            );
        }
    }

}
