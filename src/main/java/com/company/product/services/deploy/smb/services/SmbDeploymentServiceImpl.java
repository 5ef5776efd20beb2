/*
 * Implements each operation as a fresh login. It parses the SMB URL into share and inner path with
 * SmbUtils, opens a session from the request's HostInfo, connects the share, does its work, and
 * lets try-with-resources close the share and then the session. No state is kept between calls, so
 * each call pays for its own login. Failures of any kind, Throwable included, are wrapped by
 * SmbSession.wrap, except in checkConnection, which turns them into reasons. Paths inside a share
 * use backslashes, and openForRead and openForWrite fix how files are opened.
 */
package com.company.product.services.deploy.smb.services;

import com.company.product.services.deploy.smb.call.request.CheckConnectionRequest;
import com.company.product.services.deploy.smb.call.request.CheckFileRequest;
import com.company.product.services.deploy.smb.call.request.CheckFolderRequest;
import com.company.product.services.deploy.smb.call.request.CreateFileRequest;
import com.company.product.services.deploy.smb.call.request.CreateFolderRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFolderRequest;
import com.company.product.services.deploy.smb.call.request.DownloadFileRequest;
import com.company.product.services.deploy.smb.call.request.GetFreeSpaceRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.call.response.CheckConnectionResponse;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.session.SmbSession;
import com.company.product.services.deploy.smb.session.SmbUtils;
import com.company.product.services.deploy.smb.session.SmbUtils.SmbLocation;
import com.company.product.utils.StreamUtils;
import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.function.Function;

/**
 * Works with the files of a Windows host over its SMB shares: every call logs in, opens the share
 * its SMB URL names (smb://host/share/path), does its work and logs off. A file that is being
 * written, through {@link #createFile}, keeps its session open until the stream is closed.
 */
public class SmbDeploymentServiceImpl implements SmbDeploymentService {

    /**
     * The share every Windows host has, through which a login is checked.
     */
    private static final String ADMIN_SHARE = "C$";

    /**
     * Tries the hosts in turn (the addresses of one machine) and answers with the first that takes
     * the login on its administrative share; otherwise with the reason the last one refused.
     */
    @Override
    public CheckConnectionResponse checkConnection(CheckConnectionRequest request) throws SmbDeploymentServiceException {
        // An empty list would leave lastHost null and report a failure with no address, so it is
        // rejected up front.
        if (request.getHosts() == null || request.getHosts().isEmpty()) {
            throw new SmbDeploymentServiceException("No host to connect to"); //no_translate
        }
        // Kept across iterations, so the failure answer names the last address tried and its
        // reason. Each failure overwrites the reason of the one before.
        String lastHost = null;
        CheckConnectionResponse.REASON lastReason = null;
        for (String host : request.getHosts()) {
            lastHost = host;
            // One short session per address. try-with-resources closes the share and then the
            // session before the next address is tried or the answer returns.
            try (SmbSession session = SmbSession.open(host, request.getUsername(), request.getPassword(),
                    request.getTransporterHostProxyInfoDto(), SmbSession.DEFAULT_TIMEOUT);
                 DiskShare share = session.connectDiskShare(ADMIN_SHARE)) {
                // Makes an actual request on the opened share, so a login that cannot use C$ fails
                // here instead of counting as reached.
                share.getShareInformation();
                return new CheckConnectionResponse(true, host, null);
            } catch (Throwable t) {
                lastReason = toReason(t);
            }
        }
        return new CheckConnectionResponse(false, lastHost, lastReason);
    }

    /**
     * Checks in a fixed priority: credential, access and missing-share failures first, then the
     * network and protocol checks on each level of the cause chain, then the fallback.
     */
    private CheckConnectionResponse.REASON toReason(Throwable t) {
        if (SmbUtils.isNotAuthorizedException(t)) {
            return CheckConnectionResponse.REASON.INVALID_CREDENTIAL;
        }
        if (SmbUtils.isAccessDeniedException(t)) {
            return CheckConnectionResponse.REASON.ACCESS_DENIED;
        }
        if (SmbUtils.isBadNetworkNameException(t)) {
            return CheckConnectionResponse.REASON.SHARES_DISABLED;
        }
        // Walks down the cause chain and stops at a throwable that is its own cause. On each level
        // the network types are tested before the message. Example: an outer exception whose
        // message contains SMB2 and whose cause is a SocketTimeoutException gives SMB2REQUIRED,
        // because the outer level is tested first.
        for (Throwable cause = t; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
            if (cause instanceof SocketTimeoutException || cause instanceof ConnectException
                    || cause instanceof NoRouteToHostException || cause instanceof java.util.concurrent.TimeoutException) {
                return CheckConnectionResponse.REASON.CONNECTION_TIMEOUT;
            }
            String message = cause.getMessage();
            // A case-sensitive substring test, so only the exact text SMB2 matches.
            if (message != null && message.contains("SMB2")) {
                return CheckConnectionResponse.REASON.SMB2REQUIRED;
            }
        }
        // The fallback for any failure that none of the tests above recognised.
        return CheckConnectionResponse.REASON.INVALID_OS_CONFIGURATION;
    }

    @Override
    public long getFreeSpace(GetFreeSpaceRequest request) throws SmbDeploymentServiceException {
        // Parsing happens outside the try, so whatever it throws is not wrapped by
        // SmbSession.wrap.
        SmbLocation location = SmbUtils.parse(request.getPath());
        try (SmbSession session = SmbSession.open(request.getHostInfo());
             DiskShare share = session.connectDiskShare(location.getShare())) {
            // The free space the server reports for the share. The inner path of the request plays
            // no part.
            return share.getShareInformation().getFreeSpace();
        } catch (Throwable t) {
            throw SmbSession.wrap("Cannot read the free space of " + request.getPath(), t); //no_translate
        }
    }

    /**
     * Whether the path exists; the share itself exists when it can be opened.
     */
    @Override
    public boolean checkFile(CheckFileRequest request) throws SmbDeploymentServiceException {
        SmbLocation location = SmbUtils.parse(request.getPath());
        try (SmbSession session = SmbSession.open(request.getHostInfo());
             DiskShare share = session.connectDiskShare(location.getShare())) {
            // An empty inner path means the URL names only the share, which exists because it has
            // just been opened.
            if (location.getPath().isEmpty()) {
                return true;
            }
            // Either kind of entry counts, so a folder path also answers true.
            return share.fileExists(location.getPath()) || share.folderExists(location.getPath());
        } catch (Throwable t) {
            // A missing share fails the connect with a bad-network-name error, which is reported
            // here as false. checkFolder throws for the same case.
            if (SmbUtils.isBadNetworkNameException(t)) {
                return false;
            }
            throw SmbSession.wrap("Cannot check " + request.getPath(), t); //no_translate
        }
    }

    @Override
    public boolean checkFolder(CheckFolderRequest request) throws SmbDeploymentServiceException {
        SmbLocation location = SmbUtils.parse(request.getPath());
        try (SmbSession session = SmbSession.open(request.getHostInfo());
             DiskShare share = session.connectDiskShare(location.getShare())) {
            // The share root counts as a folder. A file at the path gives false.
            return location.getPath().isEmpty() || share.folderExists(location.getPath());
        } catch (Throwable t) {
            throw SmbSession.wrap("Cannot check " + request.getPath(), t); //no_translate
        }
    }

    /**
     * Whether the folder exists and holds nothing.
     */
    @Override
    public boolean checkEmptyFolder(CheckFolderRequest request) throws SmbDeploymentServiceException {
        SmbLocation location = SmbUtils.parse(request.getPath());
        try (SmbSession session = SmbSession.open(request.getHostInfo());
             DiskShare share = session.connectDiskShare(location.getShare())) {
            // A missing folder gives false rather than an error. The share root skips this test
            // because it exists once opened.
            if (!location.getPath().isEmpty() && !share.folderExists(location.getPath())) {
                return false;
            }
            // Listings include the entries for the folder itself and its parent, so those two
            // names are skipped, and any other name means the folder is not empty. Example: a
            // listing of ., .. gives true, while ., .., a.txt returns false at a.txt.
            for (FileIdBothDirectoryInformation entry : share.list(location.getPath())) {
                if (!".".equals(entry.getFileName()) && !"..".equals(entry.getFileName())) {
                    return false;
                }
            }
            return true;
        } catch (Throwable t) {
            throw SmbSession.wrap("Cannot list " + request.getPath(), t); //no_translate
        }
    }

    /**
     * Creates the folder and the folders above it that are missing.
     */
    @Override
    public void createFolder(CreateFolderRequest request) throws SmbDeploymentServiceException {
        SmbLocation location = SmbUtils.parse(request.getPath());
        try (SmbSession session = SmbSession.open(request.getHostInfo());
             DiskShare share = session.connectDiskShare(location.getShare())) {
            // An existing folder is not an error, because mkdirs tests each level before creating
            // it.
            mkdirs(share, location.getPath());
        } catch (Throwable t) {
            throw SmbSession.wrap("Cannot create " + request.getPath(), t); //no_translate
        }
    }

    /**
     * Builds the path one level at a time and creates each level that is missing, because one
     * mkdir fails when its parent is missing. Example: a\b\c tests a, then a\b, then a\b\c, each
     * test and create being a separate server call.
     */
    private static void mkdirs(DiskShare share, String path) {
        // An empty path means the share root, which needs nothing created.
        if (path.isEmpty()) {
            return;
        }
        StringBuilder current = new StringBuilder();
        // Splits on single backslashes, the regex escaping one. Empty parts from leading, trailing
        // or doubled separators are skipped, so no empty level is created. Forward slashes are not
        // treated as separators.
        for (String part : path.split("\\\\")) {
            if (part.isEmpty()) {
                continue;
            }
            // The separator goes between levels only, never at the start.
            if (current.length() > 0) {
                current.append('\\');
            }
            current.append(part);
            if (!share.folderExists(current.toString())) {
                share.mkdir(current.toString());
            }
        }
    }

    @Override
    public void createEmptyFile(CreateFileRequest request) throws SmbDeploymentServiceException {
        SmbLocation location = SmbUtils.parse(request.getPath());
        try (SmbSession session = SmbSession.open(request.getHostInfo());
             DiskShare share = session.connectDiskShare(location.getShare())) {
            // Parents are created first, because opening the file does not create them.
            mkdirs(share, location.getParentPath());
            // Opened and closed at once, so the file ends up empty, replacing whatever it held.
            openForWrite(share, location.getPath()).close();
        } catch (Throwable t) {
            throw SmbSession.wrap("Cannot create " + request.getPath(), t); //no_translate
        }
    }

    /**
     * A stream that writes the file, replacing what it held; closing the stream closes the file and
     * the session.
     */
    @Override
    public OutputStream createFile(CreateFileRequest request) throws SmbDeploymentServiceException {
        // Session, share and file must outlive this call, so try-with-resources cannot be used
        // here. They are closed by the returned stream or, on failure, by the catch block.
        SmbLocation location = SmbUtils.parse(request.getPath());
        // Opened outside the try, so a failure here is not wrapped by the catch below and leaves
        // nothing else to close.
        SmbSession session = SmbSession.open(request.getHostInfo());
        // Null until opened, so the catch knows which resources exist.
        DiskShare share = null;
        File file = null;
        try {
            share = session.connectDiskShare(location.getShare());
            mkdirs(share, location.getParentPath());
            file = openForWrite(share, location.getPath());
            // Final copies for the anonymous stream to capture, since share and file are assigned
            // inside the try.
            final DiskShare openShare = share;
            final File openFile = file;
            // FilterOutputStream's own block write passes bytes on one at a time, so it is
            // overridden to pass whole blocks to the file stream.
            return new FilterOutputStream(file.getOutputStream()) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }

                @Override
                public void close() throws IOException {
                    // super.close flushes and closes the file's stream first. The finally block
                    // then closes file, share and session, in reverse order of opening, even when
                    // that first close throws.
                    try {
                        super.close();
                    } finally {
                        openFile.close();
                        openShare.close();
                        session.close();
                    }
                }
            };
        } catch (Throwable t) {
            // Closes whatever was opened before the failure, in reverse order, and then the
            // session, before wrapping the error.
            if (file != null) {
                file.close();
            }
            if (share != null) {
                // An IOException from the share is swallowed, so the session below is still
                // closed.
                try {
                    share.close();
                } catch (IOException ignored) {
                    // the session is closed below
                }
            }
            session.close();
            throw SmbSession.wrap("Cannot create " + request.getPath(), t); //no_translate
        }
    }

    /**
     * Writes the stream to the file, replacing what it held; the stream is read to its end but not
     * closed. A stop of the stop listener ends the upload with an exception.
     */
    @Override
    public void uploadFile(UploadFileRequest request) throws SmbDeploymentServiceException {
        SmbLocation location = SmbUtils.parse(request.getPath());
        try (SmbSession session = SmbSession.open(request.getHostInfo());
             DiskShare share = session.connectDiskShare(location.getShare())) {
            mkdirs(share, location.getParentPath());
            // The file and its stream close before the share and the session, because
            // try-with-resources closes in reverse order.
            try (File file = openForWrite(share, location.getPath());
                 OutputStream out = file.getOutputStream()) {
                // Copies until the source ends. The stop listener, null when none was given, is
                // passed through to the copy.
                StreamUtils.copyStream(request.getStream(), out, request.getStopListener());
            }
        } catch (Throwable t) {
            throw SmbSession.wrap("Cannot write " + request.getPath(), t); //no_translate
        }
    }

    /**
     * Deletes the folder and all it holds; a folder that does not exist is left alone.
     */
    @Override
    public void deleteFolder(DeleteFolderRequest request) throws SmbDeploymentServiceException {
        SmbLocation location = SmbUtils.parse(request.getPath());
        // An empty inner path would mean the whole share, so it is refused before any connection
        // is made.
        if (location.getPath().isEmpty()) {
            throw new SmbDeploymentServiceException("Will not delete the share " + request.getPath()); //no_translate
        }
        try (SmbSession session = SmbSession.open(request.getHostInfo());
             DiskShare share = session.connectDiskShare(location.getShare())) {
            // Tests for a folder first and then a file. rmdir with true removes the contents as
            // well, and a path naming neither is left untouched without error.
            if (share.folderExists(location.getPath())) {
                share.rmdir(location.getPath(), true);
            } else if (share.fileExists(location.getPath())) {
                share.rm(location.getPath());
            }
        } catch (Throwable t) {
            throw SmbSession.wrap("Cannot delete " + request.getPath(), t); //no_translate
        }
    }

    /**
     * The files' text (UTF-8), in the order of the paths; null for a file that does not exist.
     */
    @Override
    public String[] downloadFile(DownloadFileRequest request) throws SmbDeploymentServiceException {
        String[] paths = request.getPaths();
        // Same length as paths, slot for slot, so result[i] belongs to paths[i].
        String[] result = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            // Each path opens its own session, so n paths mean n logins. A missing file gives null
            // instead of an error.
            byte[] content = readFile(request.getHostInfo(), paths[i], true);
            result[i] = content == null ? null : new String(content, StandardCharsets.UTF_8);
        }
        return result;
    }

    /**
     * The content of the first path's file.
     */
    @Override
    public byte[] downloadFileAsByteArray(DownloadFileRequest request) throws SmbDeploymentServiceException {
        // nullIfMissing is false here, so a missing file is an error rather than null.
        return readFile(request.getHostInfo(), firstPath(request), false);
    }

    /**
     * Hands the first path's file, as a stream, to the handler and gives back what it returns.
     */
    @Override
    public <T> T downloadFileByHandler(DownloadFileRequest request, Function<InputStream, T> handler) throws SmbDeploymentServiceException {
        String path = firstPath(request);
        SmbLocation location = SmbUtils.parse(path);
        // Everything closes once the handler returns, so the handler must finish reading before
        // returning, since a stream kept for later is already closed. Anything the handler throws
        // is wrapped too.
        try (SmbSession session = SmbSession.open(request.getHostInfo());
             DiskShare share = session.connectDiskShare(location.getShare());
             File file = openForRead(share, location.getPath());
             InputStream in = file.getInputStream()) {
            return handler.apply(in);
        } catch (Throwable t) {
            throw SmbSession.wrap("Cannot read " + path, t); //no_translate
        }
    }

    /**
     * Copies the first path's file to the stream, which stays open; gives the number of bytes.
     */
    @Override
    public int downloadFileToOutputStream(DownloadFileRequest request, OutputStream outputStream) throws SmbDeploymentServiceException {
        String path = firstPath(request);
        SmbLocation location = SmbUtils.parse(path);
        try (SmbSession session = SmbSession.open(request.getHostInfo());
             DiskShare share = session.connectDiskShare(location.getShare());
             File file = openForRead(share, location.getPath());
             InputStream in = file.getInputStream()) {
            // The long count from the copy is narrowed to int by the cast.
            return (int) StreamUtils.copyStream(in, outputStream);
        } catch (Throwable t) {
            throw SmbSession.wrap("Cannot read " + path, t); //no_translate
        }
    }

    private static String firstPath(DownloadFileRequest request) throws SmbDeploymentServiceException {
        // Null or empty paths fail before any connection is made.
        if (request.getPaths() == null || request.getPaths().length == 0) {
            throw new SmbDeploymentServiceException("No file to read"); //no_translate
        }
        return request.getPaths()[0];
    }

    /**
     * Shared by the whole-file reads. It opens a session for each call and holds the whole file in
     * memory.
     */
    private static byte[] readFile(HostInfo hostInfo, String path, boolean nullIfMissing) throws SmbDeploymentServiceException {
        SmbLocation location = SmbUtils.parse(path);
        try (SmbSession session = SmbSession.open(hostInfo);
             DiskShare share = session.connectDiskShare(location.getShare())) {
            // Only fileExists is asked, so when nullIfMissing is true a folder at the path also
            // reads as missing.
            if (nullIfMissing && !share.fileExists(location.getPath())) {
                return null;
            }
            try (File file = openForRead(share, location.getPath());
                 InputStream in = file.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                StreamUtils.copyStream(in, out);
                return out.toByteArray();
            }
        } catch (Throwable t) {
            throw SmbSession.wrap("Cannot read " + path, t); //no_translate
        }
    }

    private static File openForWrite(DiskShare share, String path) {
        // FILE_OVERWRITE_IF creates the file or truncates an existing one. SMB2ShareAccess.ALL
        // lets other handles read and write it meanwhile.
        return share.openFile(path, EnumSet.of(AccessMask.GENERIC_WRITE), EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
                SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OVERWRITE_IF, null);
    }

    private static File openForRead(DiskShare share, String path) {
        // FILE_OPEN fails when the file does not exist instead of creating it. The attributes are
        // left null because nothing is created.
        return share.openFile(path, EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null);
    }
}
