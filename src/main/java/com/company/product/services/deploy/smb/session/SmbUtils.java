package com.company.product.services.deploy.smb.session;

import com.company.product.services.deploy.smb.model.HostInfo;

import com.hierynomus.mserref.NtStatus;
import com.hierynomus.mssmb2.SMBApiException;

import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.EnumSet;
import java.util.Set;

/**
 * Paths and failures of the SMB access to Windows hosts. A path is an SMB URL,
 * smb://host/share/folder/file, whose share is one of the host's shares, such as the
 * administrative C$.
 */
public final class SmbUtils {

    private static final String SCHEME = "smb://";

    /**
     * NT statuses that mean the credentials or the account were rejected, as opposed to access to
     * a share or file being refused.
     */
    private static final Set<NtStatus> NOT_AUTHORIZED = EnumSet.of(NtStatus.STATUS_LOGON_FAILURE, NtStatus.STATUS_PASSWORD_EXPIRED,
            NtStatus.STATUS_ACCOUNT_DISABLED, NtStatus.STATUS_LOGON_TYPE_NOT_GRANTED);

    private SmbUtils() {
    }

    /**
     * The SMB URL of a folder of the host: the template's {0} is the host's address.
     */
    public static String createSmbPath(HostInfo hostInfo, String smbFolderTemplate) {
        return MessageFormat.format(smbFolderTemplate, hostInfo.getHost());
    }

    /**
     * Whether the host refused an operation on a share, file or service to the logged-in user.
     */
    public static boolean isAccessDeniedException(Throwable t) {
        // Only STATUS_ACCESS_DENIED counts, because a rejected login is reported by
        // isNotAuthorizedException instead; null, or a chain with no SMBApiException, gives false.
        NtStatus status = getStatus(t);
        return status == NtStatus.STATUS_ACCESS_DENIED;
    }

    /**
     * Whether the host refused the login.
     */
    public static boolean isNotAuthorizedException(Throwable t) {
        NtStatus status = getStatus(t);
        // A chain without an SMBApiException yields a null status, which gives false.
        return status != null && NOT_AUTHORIZED.contains(status);
    }

    public static boolean isUnknownHostException(Throwable t) {
        // Walks t and then its causes; a throwable that reports itself as its own cause ends the
        // walk.
        for (Throwable cause = t; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
            if (cause instanceof UnknownHostException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the host has no such share, e.g. when its administrative shares are turned off.
     */
    public static boolean isBadNetworkNameException(Throwable t) {
        return getStatus(t) == NtStatus.STATUS_BAD_NETWORK_NAME;
    }

    /**
     * Whether the file or folder does not exist.
     */
    public static boolean isNotFoundException(Throwable t) {
        NtStatus status = getStatus(t);
        return status == NtStatus.STATUS_OBJECT_NAME_NOT_FOUND || status == NtStatus.STATUS_OBJECT_PATH_NOT_FOUND
                || status == NtStatus.STATUS_NO_SUCH_FILE;
    }

    private static NtStatus getStatus(Throwable t) {
        // Returns the status of the first, outermost SMBApiException in the chain, so a deeper one
        // with another status is never seen; returns null when there is none.
        for (Throwable cause = t; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
            if (cause instanceof SMBApiException) {
                return ((SMBApiException) cause).getStatus();
            }
        }
        return null;
    }

    /**
     * Splits an SMB URL into the host, the share and the path within the share (with backslashes,
     * without leading or trailing ones; empty for the share itself).
     */
    public static SmbLocation parse(String smbPath) {
        if (smbPath == null || !smbPath.regionMatches(true, 0, SCHEME, 0, SCHEME.length())) {
            throw new IllegalArgumentException("Not an SMB path: " + smbPath); //no_translate
        }
        String rest = smbPath.substring(SCHEME.length()).replace('\\', '/');
        int hostEnd = rest.indexOf('/');
        if (hostEnd <= 0) {
            throw new IllegalArgumentException("No share in the SMB path: " + smbPath); //no_translate
        }
        String host = rest.substring(0, hostEnd);
        rest = rest.substring(hostEnd + 1);
        int shareEnd = rest.indexOf('/');
        String share = shareEnd < 0 ? rest : rest.substring(0, shareEnd);
        if (share.isEmpty()) {
            throw new IllegalArgumentException("No share in the SMB path: " + smbPath); //no_translate
        }
        String path = shareEnd < 0 ? "" : rest.substring(shareEnd + 1);
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return new SmbLocation(host, share, path.replace('/', '\\'));
    }

    /**
     * The path on the host itself of a path on one of its administrative drive shares: C$ and
     * "folder\file" give "C:\folder\file".
     */
    public static String toLocalPath(SmbLocation location) {
        String share = location.getShare();
        // Accepts only a letter followed by $, such as "d$" or "C$"; "ADMIN$" and "IPC$" are
        // rejected.
        if (share.length() != 2 || share.charAt(1) != '$' || !Character.isLetter(share.charAt(0))) {
            throw new IllegalArgumentException("Not an administrative drive share: " + share); //no_translate
        }
        // The drive letter is upper-cased, and an empty path gives the drive root: "d$" with ""
        // gives "D:\".
        return Character.toUpperCase(share.charAt(0)) + ":\\" + location.getPath();
    }

    /**
     * A place on a Windows host, as an SMB URL names it.
     */
    public static final class SmbLocation {

        private final String host;
        private final String share;
        private final String path;

        public SmbLocation(String host, String share, String path) {
            this.host = host;
            this.share = share;
            this.path = path;
        }

        public String getHost() {
            return host;
        }

        public String getShare() {
            return share;
        }

        public String getPath() {
            return path;
        }

        /**
         * The folder the path is in; empty for an item at the share's root.
         */
        public String getParentPath() {
            // "app\bin\run.exe" gives "app\bin", and "run.exe" gives "".
            int separator = path.lastIndexOf('\\');
            return separator < 0 ? "" : path.substring(0, separator);
        }

        /**
         * The text after the last backslash, or the whole path when there is none; an empty path
         * gives an empty name.
         */
        public String getName() {
            int separator = path.lastIndexOf('\\');
            return separator < 0 ? path : path.substring(separator + 1);
        }
    }
}
