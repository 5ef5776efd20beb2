/*
 * Implements the console service with the ganymed-ssh2 library. connectToSsh opens a TCP
 * connection, retrying with a pause between attempts, then authenticates once with a key, a
 * password or keyboard-interactive answers; any authentication failure closes the connection
 * before throwing. configureBuilder picks the sudo mode from the target OS and the login user, and
 * the three-argument form tests that choice by running "true". execCmd wraps the command for the
 * shell and sudo, feeds the sudo password on standard input, collects output through readOutput
 * and builds the response. Uploads and downloads go through SCP on the same connection.
 */
package com.company.product.services.deploy.ssh;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.SCPClient;
import ch.ethz.ssh2.SCPInputStream;
import ch.ethz.ssh2.SCPOutputStream;
import ch.ethz.ssh2.Session;

import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

/**
 * The SSH side of deployment, over the ganymed-ssh2 library: connects with a password or a
 * private key (retrying as the connection info says), runs commands through sudo where the user
 * is not root, and copies files with SCP.
 */
public class SshCommunicationServiceImpl implements RemoteConsoleCommunicationService {

    private static final String ROOT = "root"; //no_translate
    /**
     * Milliseconds to sleep between failed connection attempts; there is no sleep after the last
     * one.
     */
    private static final long RETRY_PAUSE = 2000;
    /**
     * Milliseconds to wait for the exit status once output has ended.
     */
    private static final long EXIT_STATUS_WAIT = 5000;
    /** Milliseconds between looks at the stop listener while a command runs. */
    private static final long STOP_CHECK_PERIOD = 1000;
    private static final String PASSWORD_METHOD = "password"; //no_translate
    private static final String KEYBOARD_INTERACTIVE_METHOD = "keyboard-interactive"; //no_translate

    /**
     * Logs connections, commands and transfers; dumpLogger, when not null, also receives each
     * command's exit code and output.
     */
    private final Logger logger;
    private final Logger dumpLogger;

    public SshCommunicationServiceImpl(Logger logger, Logger dumpLogger) {
        this.logger = logger;
        this.dumpLogger = dumpLogger;
    }

    @Override
    public Connection connectToSsh(ConnectRequest request) throws InterruptedException, TimeoutException,
            SshCommunicationServiceException, InvalidCredentialsException, AuthenticationMethodFailed {
        SshConnectionInfo info = request.getConnectionInfo();
        // Hosts behind a proxy are rejected before any socket is opened.
        if (info.getTransporterHostProxyInfoDto() != null) {
            throw new SshCommunicationServiceException("SSH connections through a proxy transporter are not supported: " //no_translate
                    + info.getHost());
        }
        // retryCount counts extra tries: 2 gives three attempts, and 0 or a negative value gives
        // one.
        int attempts = Math.max(0, info.getRetryCount()) + 1;
        IOException lastFailure = null;
        boolean timedOut = false;
        for (int attempt = 1; attempt <= attempts; attempt++) {
            // Thread.interrupted clears the flag, and throwing InterruptedException reports it
            // instead, so a cancelled deployment stops before the next attempt.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            Connection connection = new Connection(info.getHost(), info.getPort());
            try {
                logger.info("Connecting to {}:{} over SSH, attempt {} of {}", info.getHost(), info.getPort(), attempt, attempts); //no_translate
                // The read timeout serves both as the connect timeout and as the key exchange
                // timeout.
                connection.connect(null, info.getReadTimeout(), info.getReadTimeout());
            } catch (IOException e) {
                connection.close();
                lastFailure = e;
                // Only the last failed attempt decides the exception type: a timeout on the final
                // try throws TimeoutException even when earlier tries were refused, and the other
                // way round.
                timedOut = e instanceof SocketTimeoutException || e.getCause() instanceof SocketTimeoutException;
                logger.warn("SSH connection to {}:{} failed: {}", info.getHost(), info.getPort(), e.getMessage()); //no_translate
                if (attempt < attempts) {
                    Thread.sleep(RETRY_PAUSE);
                }
                continue;
            }
            // Authentication runs only once, on the first connection that opens; a rejected login
            // is not retried, because authenticate throws out of the loop.
            authenticate(connection, info);
            return connection;
        }
        if (timedOut) {
            throw new TimeoutException("SSH connection to " + info.getHost() + ":" + info.getPort() + " timed out", lastFailure, //no_translate
                    info.getHost(), info.getPort(), null, false);
        }
        throw new SshCommunicationServiceException("SSH connection to " + info.getHost() + ":" + info.getPort() + " failed", //no_translate
                lastFailure);
    }

    /**
     * Picks one method and never falls back to another: PKI credentials always use the key, with
     * the password as its passphrase; otherwise password authentication is used when the server
     * offers it, then keyboard-interactive. Every failure closes the connection before throwing.
     */
    private void authenticate(Connection connection, SshConnectionInfo info)
            throws SshCommunicationServiceException, InvalidCredentialsException, AuthenticationMethodFailed {
        EntranceCredentials credentials = info.getCredentials();
        String username = credentials.getUsername();
        boolean authenticated;
        try {
            if (credentials instanceof LinuxPkiCredentials) {
                String key = ((LinuxPkiCredentials) credentials).getKeyMaterial();
                // Null key material is passed as an empty char array.
                authenticated = connection.authenticateWithPublicKey(username, key == null ? new char[0] : key.toCharArray(),
                        credentials.getPassword());
            } else if (connection.isAuthMethodAvailable(username, PASSWORD_METHOD)) {
                authenticated = connection.authenticateWithPassword(username, credentials.getPassword());
            } else if (connection.isAuthMethodAvailable(username, KEYBOARD_INTERACTIVE_METHOD)) {
                final String password = credentials.getPassword();
                // Answers every prompt of every round with the same password, whatever the prompt
                // says; with no prompts it returns an empty array.
                authenticated = connection.authenticateWithKeyboardInteractive(username,
                        (name, instruction, numPrompts, prompt, echo) -> {
                            String[] answers = new String[numPrompts];
                            for (int i = 0; i < numPrompts; i++) {
                                answers[i] = password;
                            }
                            return answers;
                        });
            } else {
                connection.close();
                throw new AuthenticationMethodFailed("Password authentication failed: " + info.getHost() //no_translate
                        + " does not accept passwords"); //no_translate
            }
        } catch (IOException e) {
            connection.close();
            throw new SshCommunicationServiceException(e.getMessage(), e);
        }
        // The library returns false when the server rejects the credentials, so that case gets its
        // own exception, separate from I/O failures.
        if (!authenticated) {
            connection.close();
            throw new InvalidCredentialsException("SSH login of " + username + " to " + info.getHost() + " was refused"); //no_translate
        }
    }

    @Override
    public void configureBuilder(SshConnectionInfo connectionInfo, ExecuteRequest.Builder builder)
            throws IOException, InterruptedException {
        // Windows targets turn off the builder's shell defaults and never use sudo, whatever the
        // user is.
        if (connectionInfo.getTargetOs() == SshConnectionInfo.TARGET_OS.WINDOWS) {
            builder.setShellDefaults(false, false);
            builder.setDefaults(ExecuteRequest.SUDO_MODE.SKIP, null, builder.getDefaultMaxExecTimeout());
            return;
        }
        EntranceCredentials credentials = connectionInfo.getCredentials();
        // Missing credentials are treated like root, and sudo is skipped.
        if (credentials == null || ROOT.equals(credentials.getUsername())) {
            builder.setDefaults(ExecuteRequest.SUDO_MODE.SKIP, null, builder.getDefaultMaxExecTimeout());
        } else if (credentials.getPassword() != null && !credentials.getPassword().isEmpty()) {
            builder.setDefaults(ExecuteRequest.SUDO_MODE.USE_WITH_PASSWORD, credentials.getPassword(),
                    builder.getDefaultMaxExecTimeout());
        } else {
            builder.setDefaults(ExecuteRequest.SUDO_MODE.USE, null, builder.getDefaultMaxExecTimeout());
        }
    }

    @Override
    public void configureBuilder(SshConnectionInfo connectionInfo, ExecuteRequest.Builder builder, boolean checkSudo)
            throws IOException, InterruptedException, UserNotAllowException {
        configureBuilder(connectionInfo, builder);
        // Nothing needs checking when sudo is skipped.
        if (!checkSudo || builder.getSudoMode() == ExecuteRequest.SUDO_MODE.SKIP) {
            return;
        }
        // Runs "true" under sudo as a probe, with no shell wrap; the builder is reset before and
        // after so the probe's settings do not carry over into the caller's next command.
        ExecuteResponse response = execCmd(builder.reset().setUseBash(false).setUseCommandWrap(false).build("true")); //no_translate
        builder.reset();
        // Only failures whose output carries one of sudo's denial messages become
        // UserNotAllowException; other failures, such as a wrong password, are left for later
        // commands to report.
        if (response.isFailure()) {
            // The output is compared in lower case, so "Not in the sudoers" also matches.
            String output = response.getResult() == null ? "" : response.getResult().toLowerCase();
            if (output.contains("not in the sudoers") || output.contains("is not allowed to execute") //no_translate
                    || output.contains("may not run sudo")) { //no_translate
                throw new UserNotAllowException(connectionInfo.getCredentials().getUsername() + " may not use sudo on " //no_translate
                        + connectionInfo.getHost() + ": " + response.getResult());
            }
        }
    }

    @Override
    public ExecuteResponse execCmd(ExecuteRequest request) throws IOException, InterruptedException {
        String command = toRemoteCommand(request);
        // The log shows the command before wrapping, and hides it for security-sensitive requests.
        logger.info("Running command over SSH: {}", request.isSecuritySensitiveCommand() ? "<hidden>" : request.getCommand()); //no_translate
        Session session = request.getConnection().openSession();
        try {
            session.execCommand(command);
            // sudo -S reads the password from standard input, so it is written right after the
            // command starts, followed by a newline; a null password sends only the newline.
            if (request.getSudoMode() == ExecuteRequest.SUDO_MODE.USE_WITH_PASSWORD) {
                OutputStream stdin = session.getStdin();
                stdin.write(((request.getSudoPassword() == null ? "" : request.getSudoPassword()) + "\n")
                        .getBytes(StandardCharsets.UTF_8));
                stdin.flush();
            }
            String output = readOutput(session, request);
            // The exit status can arrive after end of output, so this waits up to
            // EXIT_STATUS_WAIT; success is then decided by the request's isSuccessExitCode on
            // whatever code was received.
            session.waitForCondition(ChannelCondition.EXIT_STATUS, EXIT_STATUS_WAIT);
            Integer exitCode = session.getExitStatus();
            ExecuteResponse response = new ExecuteResponse()
                    .setExitCode(exitCode)
                    .setResult(output)
                    .setSuccess(request.isSuccessExitCode(exitCode));
            if (dumpLogger != null) {
                dumpLogger.info("Command exited with {}: {}", exitCode, //no_translate
                        request.isSecuritySensitiveStdout() ? "<hidden>" : output);
            }
            return response;
        } finally {
            // Closing the session frees the channel even when reading throws or times out; the
            // connection stays open for further calls.
            session.close();
        }
    }

    /**
     * Reads standard output and error together, in the order they come, until the command ends
     * or its time is up.
     */
    private String readOutput(Session session, ExecuteRequest request) throws IOException, InterruptedException {
        int maxExecTimeout = request.getMaxExecTimeout();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream stdout = session.getStdout();
        InputStream stderr = session.getStderr();
        byte[] buffer = new byte[8192];
        // A deadline of 0 means no limit. With a maxExecTimeout of 30000 started at time t, the
        // loop throws once no data is pending after t+30000.
        long deadline = maxExecTimeout > 0 ? System.currentTimeMillis() + maxExecTimeout : 0;
        while (true) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            if (request.getStopListener() != null && request.getStopListener().isStopped()) {
                throw new InterruptedIOException("The command was stopped"); //no_translate
            }
            // The non-short-circuit | makes both streams drain on every pass, even when stderr had
            // data.
            boolean read = drain(stderr, output, buffer) | drain(stdout, output, buffer);
            if (read) {
                continue;
            }
            // Without a stop listener or a deadline the wait is 0, which ganymed treats as waiting
            // with no limit. A listener cuts the wait to one second so isStopped is checked
            // regularly, and a deadline caps it at the time left: 400 ms left gives a 400 ms wait.
            long wait = request.getStopListener() != null ? STOP_CHECK_PERIOD : 0;
            if (deadline > 0) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new InterruptedIOException("The command did not end within " + maxExecTimeout + " ms"); //no_translate
                }
                wait = wait == 0 ? left : Math.min(wait, left);
            }
            int conditions = session.waitForCondition(ChannelCondition.STDOUT_DATA | ChannelCondition.STDERR_DATA
                    | ChannelCondition.EOF | ChannelCondition.CLOSED, wait);
            // The method returns only when the wait reports end of stream or close with no new
            // data; if data arrived, the loop goes round again to read it.
            if ((conditions & (ChannelCondition.STDOUT_DATA | ChannelCondition.STDERR_DATA)) == 0
                    && (conditions & (ChannelCondition.EOF | ChannelCondition.CLOSED)) != 0) {
                drain(stderr, output, buffer);
                drain(stdout, output, buffer);
                // The combined bytes are decoded as UTF-8 in one piece, so a multi-byte character
                // split across reads is still decoded whole.
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * Reads only what available() reports, so it does not block; returns whether anything was
     * copied.
     */
    private static boolean drain(InputStream in, ByteArrayOutputStream out, byte[] buffer) throws IOException {
        boolean any = false;
        while (in.available() > 0) {
            int n = in.read(buffer, 0, Math.min(buffer.length, in.available()));
            if (n <= 0) {
                break;
            }
            out.write(buffer, 0, n);
            any = true;
        }
        return any;
    }

    private static String toRemoteCommand(ExecuteRequest request) {
        String command = request.getCommand();
        if (request.isUseCommandWrap()) {
            // The command is quoted as a single argument: "echo 'a'" becomes sh -c 'echo
            // '\''a'\'''.
            command = (request.isUseBash() ? "bash -c " : "sh -c ") + shellQuote(command); //no_translate
        }
        // A null sudo mode counts as SKIP. sudo comes before the shell, so the whole shell runs
        // under sudo.
        switch (request.getSudoMode() == null ? ExecuteRequest.SUDO_MODE.SKIP : request.getSudoMode()) {
            case USE:
                return "sudo -n " + command; //no_translate
            case USE_WITH_PASSWORD:
                return "sudo -S " + command; //no_translate
            default:
                return command;
        }
    }

    private static String shellQuote(String value) {
        // Closes the quote, adds an escaped quote and reopens it: it's becomes 'it'\''s'. A null
        // value becomes the text "null".
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    @Override
    public void uploadFile(UploadRequest request) throws IOException {
        File source = request.getSourceFile();
        logger.info("Uploading {} to {}", source.getName(), request.getUploadPath()); //no_translate
        SCPClient scp = request.getConnection().createSCPClient();
        // The remote file gets the local file's name and mode 0644 in the upload folder; SCP
        // announces the length before the content, so it is taken from the file up front.
        try (SCPOutputStream out = scp.put(source.getName(), source.length(), request.getUploadPath(), "0644")) { //no_translate
            Files.copy(source.toPath(), out);
        }
    }

    @Override
    public void uploadStream(UploadStreamRequest request) throws IOException {
        // The whole stream is read into memory first because SCP needs the length before the
        // content; the stream is not closed here.
        byte[] content = IOUtils.toByteArray(request.getStream());
        logger.info("Uploading {} bytes to {}/{}", content.length, request.getUploadPath(), request.getFileName()); //no_translate
        SCPClient scp = request.getConnection().createSCPClient();
        try (SCPOutputStream out = scp.put(request.getFileName(), content.length, request.getUploadPath(), request.getMode())) {
            out.write(content);
        }
    }

    @Override
    public void downloadFile(DownloadRequest request) throws IOException {
        // Creates or overwrites the local file, and closes it even if the copy fails.
        try (OutputStream out = new FileOutputStream(request.getTargetFile())) {
            downloadFileToOutputStream(request, out);
        }
    }

    @Override
    public String downloadText(DownloadRequest request) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        downloadFileToOutputStream(request, out);
        // Decoded as UTF-8, whatever the remote file's encoding.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public int downloadFileToOutputStream(DownloadRequest request, OutputStream outputStream) throws IOException {
        logger.info("Downloading {}", request.getRemotePath()); //no_translate
        SCPClient scp = request.getConnection().createSCPClient();
        try (SCPInputStream in = scp.get(request.getRemotePath())) {
            long copied = IOUtils.copyLarge(in, outputStream);
            // For files of 2 GiB or more the returned count is capped at Integer.MAX_VALUE; the
            // given stream is not closed.
            return (int) Math.min(Integer.MAX_VALUE, copied);
        }
    }
}
