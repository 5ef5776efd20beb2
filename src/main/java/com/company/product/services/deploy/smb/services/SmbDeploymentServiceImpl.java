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
 * The SMB file service. The build holds no SMB client library, so every call fails with an
 * exception that says so; the Windows paths of agent and transporter deployment stop there
 * until a served SMB client is added to the build.
 */
public class SmbDeploymentServiceImpl implements SmbDeploymentService {

    private static SmbDeploymentServiceException unavailable(String what) {
        return new SmbDeploymentServiceException("No SMB client is available to " + what); //no_translate
    }

    @Override
    public CheckConnectionResponse checkConnection(CheckConnectionRequest request) throws SmbDeploymentServiceException {
        throw unavailable("connect to " + request.getHosts()); //no_translate
    }

    @Override
    public long getFreeSpace(GetFreeSpaceRequest request) throws SmbDeploymentServiceException {
        throw unavailable("read the free space of " + request.getPath()); //no_translate
    }

    @Override
    public boolean checkFile(CheckFileRequest request) throws SmbDeploymentServiceException {
        throw unavailable("check " + request.getPath()); //no_translate
    }

    @Override
    public boolean checkFolder(CheckFolderRequest request) throws SmbDeploymentServiceException {
        throw unavailable("check " + request.getPath()); //no_translate
    }

    @Override
    public boolean checkEmptyFolder(CheckFolderRequest request) throws SmbDeploymentServiceException {
        throw unavailable("check " + request.getPath()); //no_translate
    }

    @Override
    public void createFolder(CreateFolderRequest request) throws SmbDeploymentServiceException {
        throw unavailable("create " + request.getPath()); //no_translate
    }

    @Override
    public void createEmptyFile(CreateFileRequest request) throws SmbDeploymentServiceException {
        throw unavailable("create " + request.getPath()); //no_translate
    }

    @Override
    public OutputStream createFile(CreateFileRequest request) throws SmbDeploymentServiceException {
        throw unavailable("create " + request.getPath()); //no_translate
    }

    @Override
    public void uploadFile(UploadFileRequest request) throws SmbDeploymentServiceException {
        throw unavailable("write " + request.getPath()); //no_translate
    }

    @Override
    public void deleteFolder(DeleteFolderRequest request) throws SmbDeploymentServiceException {
        throw unavailable("delete " + request.getPath()); //no_translate
    }

    @Override
    public String[] downloadFile(DownloadFileRequest request) throws SmbDeploymentServiceException {
        throw unavailable("read " + String.join(", ", request.getPaths())); //no_translate
    }

    @Override
    public byte[] downloadFileAsByteArray(DownloadFileRequest request) throws SmbDeploymentServiceException {
        throw unavailable("read " + String.join(", ", request.getPaths())); //no_translate
    }

    @Override
    public <T> T downloadFileByHandler(DownloadFileRequest request, Function<InputStream, T> handler)
            throws SmbDeploymentServiceException {
        throw unavailable("read " + String.join(", ", request.getPaths())); //no_translate
    }

    @Override
    public int downloadFileToOutputStream(DownloadFileRequest request, OutputStream outputStream)
            throws SmbDeploymentServiceException {
        throw unavailable("read " + String.join(", ", request.getPaths())); //no_translate
    }
}
