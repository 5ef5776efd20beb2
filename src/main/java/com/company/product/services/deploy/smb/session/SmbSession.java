/*
 * Opens an authenticated SMB connection to a Windows host with the smbj library, and keeps
 * together the three objects that must be released together: the client, its connection and the
 * logged-in session. All the open overloads end in the five-argument form. That form builds a
 * client with one timeout, connects and logs in, and returns an instance only once every step has
 * succeeded; on failure it releases what it made before throwing. Callers then connect disk shares
 * from the session and must close the instance, which closes the session, the connection and the
 * client in that order.
 */
package com.company.product.services.deploy.smb.session;

import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceException;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.Share;

import java.util.concurrent.TimeUnit;

/**
 * A logged-in SMB session with a Windows host, open until it is closed. The login is a domain and
 * a user name with a backslash between them, or a user name alone (a local or a principal name).
 * Hosts reached through a proxy transporter are not supported.
 */
public final class SmbSession implements AutoCloseable {

    /**
     * How long a call may take, in milliseconds, unless the caller says otherwise.
     */
    public static final int DEFAULT_TIMEOUT = 60000;

    /**
     * The smbj client that produced the connection; it is closed last, after the session and the
     * connection it made.
     */
    private final SMBClient client;
    private final Connection connection;
    private final Session session;

    private SmbSession(SMBClient client, Connection connection, Session session) {
        this.client = client;
        this.connection = connection;
        this.session = session;
    }

    /**
     * Uses DEFAULT_TIMEOUT, so this is the same as the two-argument overload called with 60000.
     */
    public static SmbSession open(HostInfo hostInfo) throws SmbDeploymentServiceException {
        return open(hostInfo.getHost(), hostInfo.getUsername(), hostInfo.getPassword(), hostInfo.getTransporterHostProxyInfoDto(),
                DEFAULT_TIMEOUT);
    }

    public static SmbSession open(HostInfo hostInfo, int timeoutMillis) throws SmbDeploymentServiceException {
        return open(hostInfo.getHost(), hostInfo.getUsername(), hostInfo.getPassword(), hostInfo.getTransporterHostProxyInfoDto(),
                timeoutMillis);
    }

    /**
     * Connects to the host and logs in; any failure closes what was opened and is thrown with its
     * cause, so that SmbUtils can tell refused logins and unknown hosts.
     */
    public static SmbSession open(String host, String username, String password, TransporterHostProxyInfoDto proxy, int timeoutMillis)
            throws SmbDeploymentServiceException {
        if (proxy != null) {
            throw new SmbDeploymentServiceException("SMB connections through a proxy transporter are not supported: " + host); //no_translate
        }
        // Zero or a negative timeout falls back to the default: both 0 and -5 give 60000 ms. The
        // same value serves as the request timeout and the socket read timeout.
        int timeout = timeoutMillis > 0 ? timeoutMillis : DEFAULT_TIMEOUT;
        SMBClient client = new SMBClient(SmbConfig.builder()
                .withTimeout(timeout, TimeUnit.MILLISECONDS)
                .withSoTimeout(timeout, TimeUnit.MILLISECONDS)
                .build());
        // Declared outside the try so the catch can close it; it stays null when connect itself
        // fails, and closeQuietly skips null.
        Connection connection = null;
        try {
            connection = client.connect(host);
            Session session = connection.authenticate(toAuthenticationContext(username, password));
            return new SmbSession(client, connection, session);
        } catch (Exception e) {
            closeQuietly(connection);
            client.close();
            throw new SmbDeploymentServiceException("Cannot log in to " + host + " over SMB: " + e.getMessage(), e); //no_translate
        }
    }

    static AuthenticationContext toAuthenticationContext(String username, String password) {
        String user = username == null ? "" : username;
        String domain = "";
        int separator = user.indexOf('\\');
        if (separator >= 0) {
            domain = user.substring(0, separator);
            user = user.substring(separator + 1);
        }
        return new AuthenticationContext(user, password == null ? new char[0] : password.toCharArray(), domain);
    }

    public Session getSession() {
        return session;
    }

    /**
     * The disk share of this name, e.g. "C$".
     */
    public DiskShare connectDiskShare(String shareName) throws SmbDeploymentServiceException {
        // A share that is not a disk share is released here, because the caller gets only the
        // exception.
        Share share = session.connectShare(shareName);
        if (!(share instanceof DiskShare)) {
            closeQuietly(share);
            throw new SmbDeploymentServiceException("Not a disk share: " + shareName); //no_translate
        }
        return (DiskShare) share;
    }

    /**
     * Releases in the reverse order of opening; each close still runs when an earlier one fails,
     * because closeQuietly swallows failures.
     */
    @Override
    public void close() {
        closeQuietly(session);
        closeQuietly(connection);
        client.close();
    }

    /**
     * Swallows any exception from close so that the remaining resources in a cleanup sequence
     * still get closed.
     */
    private static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
                // closing a session that is already gone
            }
        }
    }

    /**
     * Throws the failure of an SMB call as the deployment's exception, keeping the cause.
     */
    public static SmbDeploymentServiceException wrap(String what, Throwable t) {
        // An exception that already is the deployment exception is returned unchanged rather than
        // wrapped again, so its message is not prefixed twice.
        if (t instanceof SmbDeploymentServiceException) {
            return (SmbDeploymentServiceException) t;
        }
        return new SmbDeploymentServiceException(what + ": " + t.getMessage(), t); //no_translate
    }
}
