/*
 * Declares the remote calls on two sides. The export side can estimate, create, download, dismiss
 * and read the state of a bundle, and the import side can check and upload a bundle, start it,
 * dismiss it and read its state. Password handling is tied to protectionPasswordId. Every call
 * except the two state getters declares the checked MaintenanceManagementException.
 */
package com.company.product.api.services.maintenance;

import com.company.product.api.services.maintenance.dto.CreateExportBundleCommand;
import com.company.product.api.services.maintenance.dto.EstimationDto;
import com.company.product.api.services.maintenance.dto.ExportStateDto;
import com.company.product.api.services.maintenance.dto.ImportStateDto;
import com.company.product.api.services.maintenance.dto.StartImportRequest;

import java.io.File;

/**
 * Remoting API of the MaintenanceManagement action; MaintenanceFacade implements it.
 */
public interface MaintenanceManagement {

    ExportStateDto getExportState();

    ImportStateDto getImportState();

    EstimationDto estimateExportSize() throws MaintenanceManagementException;

    File createExportBundle(CreateExportBundleCommand request) throws MaintenanceManagementException;

    File downloadExportBundle() throws MaintenanceManagementException;

    /**
     * Answers with a boolean for the uploaded file, and a failure can still come as
     * MaintenanceManagementException.
     */
    boolean checkAndUploadExportBundle(File file) throws MaintenanceManagementException;

    void startImport(StartImportRequest request) throws MaintenanceManagementException;

    void dismissExport() throws MaintenanceManagementException;

    void dismissImport() throws MaintenanceManagementException;

    void forgetAllPasswords() throws MaintenanceManagementException;

    /**
     * Takes the same kind of id that CreateExportBundleCommand and StartImportRequest carry as
     * protectionPasswordId.
     */
    boolean isMatchedPassword(Long protectionPasswordId) throws MaintenanceManagementException;
}
