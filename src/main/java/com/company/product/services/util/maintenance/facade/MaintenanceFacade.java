/*
 * Exposes export, import and password maintenance over the remoting API and maps between API DTOs
 * and MaintenanceService types. Every method requires PERMISSION_MANAGE_SYSTEM_MIGRATION, and all
 * except forgetAllPasswords set isTenantAllowed = false. Most methods catch Throwable and rethrow
 * it as MaintenanceManagementException. The dismiss and forget methods catch only
 * MaintenanceServiceException, so other exceptions from those calls pass through unchanged. Export
 * runs through estimateExportSize, createExportBundle, getExportState and downloadExportBundle.
 * Import runs through checkAndUploadExportBundle, startImport and getImportState.
 */
package com.company.product.services.util.maintenance.facade;

import com.company.product.api.services.maintenance.MaintenanceManagement;
import com.company.product.api.services.maintenance.MaintenanceManagementException;
import com.company.product.api.services.maintenance.dto.CreateExportBundleCommand;
import com.company.product.api.services.maintenance.dto.EstimationDto;
import com.company.product.api.services.maintenance.dto.ExportStateDto;
import com.company.product.api.services.maintenance.dto.ImportStateDto;
import com.company.product.api.services.maintenance.dto.StartImportRequest;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.util.maintenance.core.MaintenanceService;
import com.company.product.services.util.maintenance.core.MaintenanceServiceException;
import com.company.product.services.util.maintenance.core.call.CreateExportBundleRequest;
import com.company.product.services.util.maintenance.core.call.EstimateExportBundleResponse;
import com.company.product.services.util.maintenance.core.model.ExportState;
import com.company.product.services.util.maintenance.core.model.ImportState;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.ValidationUtils;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(MaintenanceManagement.class)
public class MaintenanceFacade implements MaintenanceManagement {

    @Autowired
    private MaintenanceService maintenanceService;

    /**
     * Converts the service's export state enum into the DTO enum through
     * DtoHelperService.convertTo and copies the failure reason unchanged.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_SYSTEM_MIGRATION")
    @Override
    public ExportStateDto getExportState() {
        ExportState state = maintenanceService.getExportState();

        ExportStateDto dto = new ExportStateDto()
            .setState(DtoHelperService.convertTo(ExportStateDto.STATE.class, state.getState()))
            .setFailureReason(state.getFailureReason());

        return dto;
    }

    /**
     * Like getExportState, but also reports the attached bundle's file name. The name is null
     * while no bundle is attached, which avoids dereferencing a missing bundle.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_SYSTEM_MIGRATION")
    @Override
    public ImportStateDto getImportState() {
        ImportState state = maintenanceService.getImportState();

        ImportStateDto dto = new ImportStateDto()
                .setState(DtoHelperService.convertTo(ImportStateDto.STATE.class, state.getState()))
                .setFailureReason(state.getFailureReason())
                .setFileName(state.getExportBundle() == null ? null : state.getExportBundle().getName());

        return dto;
    }

    /**
     * Returns only the size from the service's estimate. Any failure, including a runtime one,
     * reaches the caller as MaintenanceManagementException.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_SYSTEM_MIGRATION")
    @Override
    public EstimationDto estimateExportSize() throws MaintenanceManagementException {
        try {
            EstimateExportBundleResponse response = maintenanceService.estimateExportBundle();
            return new EstimationDto().setSize(response.getSize());
        } catch (Throwable t) {
            throw new MaintenanceManagementException(t);
        }
    }

    /**
     * Builds a service request from the command and runs the export. The caller only receives a
     * File when the target is FILE; for any other target the result is null even if the service
     * produced a file.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_SYSTEM_MIGRATION")
    @Override
    public File createExportBundle(CreateExportBundleCommand request) throws MaintenanceManagementException {
        try {
            // Both checks run inside the try, so a null request or target surfaces as
            // MaintenanceManagementException rather than as the raw validation error.
            ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
            ValidationUtils.assertNotNull(request.getTarget(), "common.error.empty.value", "target");

            // No progress listener is attached for calls arriving through this facade. The target
            // enum is converted by DtoHelperService.convertTo, so the API and service enums must
            // stay compatible.
            CreateExportBundleRequest serviceRequest = new CreateExportBundleRequest()
                    .setAsync(request.isAsync())
                    .setOnline(request.isOnline())
                    .setClientTimeOffsetToUtc(request.getClientTimeOffsetToUtc())
                    .setProgressListener(null)
                    .setTarget(DtoHelperService.convertTo(CreateExportBundleRequest.TARGET.class, request.getTarget()))
                    .setToEmail(request.getToEmail())
                    .setProtectionPasswordId(request.getProtectionPasswordId());

            File file = maintenanceService.runExport(serviceRequest);

            return request.getTarget() == CreateExportBundleCommand.TARGET.FILE ? file : null;
        } catch (Throwable t) {

            throw new MaintenanceManagementException(t);
        }
    }

    /**
     * Hands back whatever file the service holds as the current export bundle; service failures
     * are wrapped.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_SYSTEM_MIGRATION")
    @Override
    public File downloadExportBundle() throws MaintenanceManagementException {
        try {
            return maintenanceService.getExportBundle();
        } catch (Throwable t) {
            throw new MaintenanceManagementException(t);
        }
    }

    /**
     * Accepts an uploaded bundle, attaches it to the pending import under its client-side name,
     * and tells the caller whether it is encrypted. A true result means startImport will need a
     * protection password id.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_SYSTEM_MIGRATION")
    @Override
    public boolean checkAndUploadExportBundle(File file) throws MaintenanceManagementException {
        try {
            // The original name comes from the call metadata of the current remoting request. It
            // is passed through RenderingUtils.renderFilename only when present; otherwise null
            // goes to attachToImport.
            String originalName = CallContext.getCallMetadata().getFileOriginalName(file);
            if (originalName != null) {
                originalName = RenderingUtils.renderFilename(originalName, "");
            }

            File targetFile = maintenanceService.attachToImport(file, originalName);
            // Encryption is checked on the file returned by attachToImport, not on the uploaded
            // temp file.
            return maintenanceService.isExportBundleEncrypted(targetFile);
        } catch (Throwable t) {
            // On any failure the uploaded file is deleted quietly so a rejected upload leaves
            // nothing behind. deleteQuietly does not throw, so the original error is the one
            // rethrown.
            FileUtils.deleteQuietly(file);

            throw new MaintenanceManagementException(t);
        }
    }

    /**
     * Starts the import of the previously attached bundle, passing the reset flag and the
     * protection password id from the request.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_SYSTEM_MIGRATION")
    @Override
    public void startImport(StartImportRequest request) throws MaintenanceManagementException {
        try {
            // resetCustomState must be non-null; a missing value is reported through the
            // empty-value message before the service is called.
            ValidationUtils.assertNotNull(request.isResetCustomState(), "common.error.empty.value", "resetCustomState");
            maintenanceService.startImport(true, request.isResetCustomState(), request.getProtectionPasswordId());
        } catch (Throwable t) {
            throw new MaintenanceManagementException(t);
        }
    }

    /**
     * Clears the current export state through the service; only MaintenanceServiceException is
     * translated.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_SYSTEM_MIGRATION")
    @Override
    public void dismissExport() throws MaintenanceManagementException {
        try {
            maintenanceService.dismissExport();
        } catch (MaintenanceServiceException e) {
            throw new MaintenanceManagementException(e);
        }
    }

    /**
     * Clears the current import state through the service; only MaintenanceServiceException is
     * translated.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_SYSTEM_MIGRATION")
    @Override
    public void dismissImport() throws MaintenanceManagementException {
        try {
            maintenanceService.dismissImport();
        } catch (MaintenanceServiceException e) {
            throw new MaintenanceManagementException(e);
        }
    }

    /**
     * Unlike the other methods, this annotation does not set isTenantAllowed = false.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SYSTEM_MIGRATION")
    @Override
    public void forgetAllPasswords() throws MaintenanceManagementException {
        try {
            maintenanceService.forgetAllPasswords();
        } catch (MaintenanceServiceException e) {
            throw new MaintenanceManagementException(e);
        }
    }

    /**
     * Asks the service whether the given protection password id matches. The id is passed as is,
     * with no null check here.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_SYSTEM_MIGRATION")
    @Override
    public boolean isMatchedPassword(Long protectionPasswordId) throws MaintenanceManagementException {
        try {
            return maintenanceService.isMatchedPassword(protectionPasswordId);
        } catch (Throwable t) {
            throw new MaintenanceManagementException(t);
        }
    }

}
