/*
 * Contract for working on a remote host over an SSH console: callers open a connection first, then
 * pass it inside the request objects to run commands or copy files. configureBuilder is called
 * before command requests are built, so that each ExecuteRequest carries the sudo mode and
 * password suited to the login user. Connection failures are reported as distinct exception types
 * for timeouts, rejected credentials and unsupported authentication methods.
 */
package com.company.product.services.deploy.ssh;

import ch.ethz.ssh2.Connection;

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

import java.io.IOException;
import java.io.OutputStream;

/**
 * Works on a remote host through a console connection: opens it, runs commands and copies files
 * both ways.
 */
public interface RemoteConsoleCommunicationService {

    /**
     * Returns an opened and authenticated connection, which the caller owns and must close; the
     * connection info supplies the host, port, timeout, retries and credentials.
     */
    Connection connectToSsh(ConnectRequest request) throws InterruptedException, TimeoutException,
            SshCommunicationServiceException, InvalidCredentialsException, AuthenticationMethodFailed;

    /**
     * Sets the builder's sudo defaults from the connection's user: root runs commands directly,
     * other users through sudo with their password.
     */
    void configureBuilder(SshConnectionInfo connectionInfo, ExecuteRequest.Builder builder)
            throws IOException, InterruptedException;

    /**
     * As {@link #configureBuilder(SshConnectionInfo, ExecuteRequest.Builder)}; with
     * {@code checkSudo} a non-root user is first checked to be allowed to use sudo.
     */
    void configureBuilder(SshConnectionInfo connectionInfo, ExecuteRequest.Builder builder, boolean checkSudo)
            throws IOException, InterruptedException, UserNotAllowException;

    ExecuteResponse execCmd(ExecuteRequest request) throws IOException, InterruptedException;

    void uploadFile(UploadRequest request) throws IOException;

    void uploadStream(UploadStreamRequest request) throws IOException;

    void downloadFile(DownloadRequest request) throws IOException;

    String downloadText(DownloadRequest request) throws IOException;

    /**
     * Copies the remote file into the given stream, which stays open, and returns the number of
     * bytes copied.
     */
    int downloadFileToOutputStream(DownloadRequest request, OutputStream outputStream) throws IOException;
}
