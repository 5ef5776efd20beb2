/*
 * Declares how savepoints are exported to a server folder, a CIFS share or an NFS share, each from
 * a request that gives the sources, the format and the path. Two separate checks test whether a
 * share can be reached and return a ShareConnectionCheckingResponse with the outcome and a reason.
 * Every call can fail with ExportBackupManagementException.
 */
package com.company.product.api.services.exportbackup;

import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.exportbackup.dto.ExportToCifsRequestDto;
import com.company.product.api.services.exportbackup.dto.ExportToLocalRequestDto;
import com.company.product.api.services.exportbackup.dto.ExportToNfsRequestDto;
import com.company.product.api.services.exportbackup.dto.ShareConnectionCheckingResponse;

import java.util.List;

/**
 * Remoting API of the ExportBackupManagement action; ExportBackupFacade implements it.
 */
public interface ExportBackupManagement {

    void exportToLocal(ExportToLocalRequestDto request) throws ExportBackupManagementException;

    void exportToCifs(ExportToCifsRequestDto request) throws ExportBackupManagementException;

    void exportToNfs(ExportToNfsRequestDto request) throws ExportBackupManagementException;

    /**
     * The CIFS check also takes a credential and the vid of a proxy transporter host, besides the
     * backup object, its savepoint vids, the path and the export type.
     */
    ShareConnectionCheckingResponse checkCifsConnection(String boVid, List<String> savepointVidList, String path, CredentialDto credentialDto, String exportType, String proxyTransporterHostVid) throws ExportBackupManagementException;

    /**
     * The NFS check takes no credential; its mount options arrive as one string.
     */
    ShareConnectionCheckingResponse checkNfsConnection(String boVid, List<String> savepointVidList, String path, String exportType, String advancedMountOptions) throws ExportBackupManagementException;
}
