/*
 * Every operation takes a request that names a host and an SMB URL, and reports failure with
 * SmbDeploymentServiceException. The calls do not depend on each other, so they may come in any
 * order. Only createFile returns something that holds the connection open, and the caller must
 * close that stream to release it.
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

import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Function;

/**
 * Works with the files of a Windows host over its administrative SMB shares: checks, creates,
 * writes, reads and deletes files and folders.
 */
public interface SmbDeploymentService {

    /**
     * Reports the first listed address that accepts the login, or the reason the last one refused.
     */
    CheckConnectionResponse checkConnection(CheckConnectionRequest request) throws SmbDeploymentServiceException;

    /**
     * Free space of the share that the URL names.
     */
    long getFreeSpace(GetFreeSpaceRequest request) throws SmbDeploymentServiceException;

    /**
     * True for a file or a folder at the path.
     */
    boolean checkFile(CheckFileRequest request) throws SmbDeploymentServiceException;

    boolean checkFolder(CheckFolderRequest request) throws SmbDeploymentServiceException;

    /**
     * True only when the folder exists and lists nothing besides its own dot entries.
     */
    boolean checkEmptyFolder(CheckFolderRequest request) throws SmbDeploymentServiceException;

    void createFolder(CreateFolderRequest request) throws SmbDeploymentServiceException;

    void createEmptyFile(CreateFileRequest request) throws SmbDeploymentServiceException;

    /**
     * The caller owns the returned stream and must close it.
     */
    OutputStream createFile(CreateFileRequest request) throws SmbDeploymentServiceException;

    void uploadFile(UploadFileRequest request) throws SmbDeploymentServiceException;

    void deleteFolder(DeleteFolderRequest request) throws SmbDeploymentServiceException;

    /**
     * One string per requested path, in the same order.
     */
    String[] downloadFile(DownloadFileRequest request) throws SmbDeploymentServiceException;

    byte[] downloadFileAsByteArray(DownloadFileRequest request) throws SmbDeploymentServiceException;

    <T> T downloadFileByHandler(DownloadFileRequest request, Function<InputStream, T> handler) throws SmbDeploymentServiceException;

    /**
     * Returns the byte count and leaves the given stream open.
     */
    int downloadFileToOutputStream(DownloadFileRequest request, OutputStream outputStream) throws SmbDeploymentServiceException;
}
