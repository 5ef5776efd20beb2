/*
 * Rewrites savepoint metadata through the SavepointProcessingIntegration registered for the
 * configured hypervisor type, either to extend its expiry or to attach backup encryption info.
 * Both methods build an EditSavepointMetadataRequest around the original metadata string. They
 * look up the integration for hvType, pass jobType along and return the bytes it produces. If a
 * step inside the try throws, the error is logged and the original metadata is returned as UTF-8
 * bytes; the log prefix is reset after each call.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.listeners.JobSavepointMetadataListener;
import com.company.product.constants.CommonConstants;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.util.logging.Alerter;

import java.nio.charset.StandardCharsets;

public class JobSavepointMetadataListenerImpl implements JobSavepointMetadataListener {

    private final Alerter alerter;
    private final CommonConstants.HvType hvType;
    private final CommonConstants.JobType jobType;
    private final IntegrationLocatorService integrationLocatorService;

    public JobSavepointMetadataListenerImpl(Alerter alerter, IntegrationLocatorService integrationLocatorService, CommonConstants.HvType hvType, CommonConstants.JobType jobType) {
        this.alerter = alerter;
        this.hvType = hvType;
        this.jobType = jobType;
        this.integrationLocatorService = integrationLocatorService;
    }

    @Override
    public byte[] updateExpiredDate(String metadata, Long extendedExpiredDate) {
        // Fallback result is the unchanged metadata encoded as UTF-8, returned when the lookup or
        // the edit throws. A null metadata throws here, before the try.
        byte[] updatedMetadata = metadata.getBytes(StandardCharsets.UTF_8);
        try {
            EditSavepointMetadataRequest editSavepointMetadataRequest = new EditSavepointMetadataRequest()
                    .setOriginalSavepointMetadata(metadata)
                    .setExtendedExpiredDate(extendedExpiredDate);
            // The integration map is keyed by hypervisor type, and the lookup runs on every call
            // rather than once at construction.
            SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(hvType);
            updatedMetadata = integration.editSavepointExpiredDateMetadata(editSavepointMetadataRequest, jobType);
        } catch (Exception e) {
            alerter.error(e);
        } finally {
            // Runs after success and failure alike, so the log prefix is reset either way.
            alerter.resetLogPrefix();
        }

        return updatedMetadata;
    }

    @Override
    public byte[] updateBackupEncryptionInfo(StatefulJob job, String metadata) {
        byte[] updatedMetadata = metadata.getBytes(StandardCharsets.UTF_8);
        try {
            EditSavepointMetadataRequest editSavepointMetadataRequest = new EditSavepointMetadataRequest()
                    .setOriginalSavepointMetadata(metadata);
            // Encryption info is set only for a BackupEncryptionJob with non-null info; otherwise
            // the request carries just the original metadata.
            if (job instanceof BackupEncryptionJob && ((BackupEncryptionJob) job).getBackupEncryptionInfo() != null) {
                editSavepointMetadataRequest.setBackupEncryptionInfo(((BackupEncryptionJob) job).getBackupEncryptionInfo());
            }

            SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(hvType);
            // The same hvType lookup as in updateExpiredDate, followed by the encryption-specific
            // edit for this jobType.
            updatedMetadata = integration.editSavepointBackupEncryptionMetadata(editSavepointMetadataRequest, jobType);
        } catch (Exception e) {
            alerter.error(e);
        } finally {
            alerter.resetLogPrefix();
        }

        return updatedMetadata;
    }

}
