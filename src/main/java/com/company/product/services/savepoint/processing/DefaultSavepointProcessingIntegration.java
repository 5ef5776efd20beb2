/*
 * Fallback SavepointProcessingIntegration that supports only a few operations. Most methods throw
 * FeatureNotSupportedException, updateSavepoint does nothing, and getMetadataInfo returns an empty
 * response. Backup encryption metadata is edited through the plugin info service, and fixed values
 * are returned for the column name, the statistics and the naming flag.
 */
package com.company.product.services.savepoint.processing;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.call.GetMetadataInfoResponse;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.StringUtils;
import com.nakivo.nbr.controller.PluginInfoService;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class DefaultSavepointProcessingIntegration implements SavepointProcessingIntegration {
    @Override
    public Savepoint wrapSavepoint(BackupObject bo, AbstractPluginSavepoint psp) {
        throw new FeatureNotSupportedException();
    }

    /**
     * Intentionally empty: the savepoint is left unchanged.
     */
    @Override
    public void updateSavepoint(Savepoint sp, AbstractPluginSavepoint psp) {
    }

    @Override
    public Savepoint wrapTapeSavepoint(TapeCartridge cartridge, AbstractPluginSavepoint psp) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public SavepointMetadata getSavepointMetadata(Savepoint savepoint) throws SavepointProcessingIntegrationException {
        throw new FeatureNotSupportedException();
    }

    /**
     * Callers such as the non-destroyed savepoint cleanup catch this per backup object, so this
     * integration removes nothing there.
     */
    @Override
    public Collection<String> removeSavepoints(Identifiable targetObject, List<Savepoint> candidates, BackupObject.REMOVE_ACTION removeAction) throws SavepointProcessingIntegrationException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public GetMetadataInfoResponse getMetadataInfo(String metadata, BackupObject.SOURCE_TYPE sourceType) {
        // Returns the shared EMPTY response instead of throwing, so metadata lookups still get an
        // answer from this integration.
        return GetMetadataInfoResponse.EMPTY;
    }

    @Override
    public byte[] editSavepointInfoMetadata(EditSavepointMetadataRequest request, BackupObject.SOURCE_TYPE sourceType) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public byte[] editSavepointExpiredDateMetadata(EditSavepointMetadataRequest request, CommonConstants.JobType jobType) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public byte[] editSavepointBackupEncryptionMetadata(EditSavepointMetadataRequest request, CommonConstants.JobType jobType) {
        String metadataString;
        // Metadata passed in the request takes precedence; the savepoint's stored metadata is used
        // only when the request's copy is null or empty.
        if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
            metadataString = request.getOriginalSavepointMetadata();
        } else {
            metadataString = request.getSavepoint().getMetadata();
        }
        // The encryption info from the request is merged into the metadata string, and the
        // resulting JSON is returned as UTF-8 bytes.
        String jsonResult = PluginInfoService.getService().updateRecoveryPointBackupEncryptionInfo(metadataString, request.getBackupEncryptionInfo());
        return jsonResult.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public List<String> getChildBackupObjectUuidsFromPluginSavepoint(AbstractPluginSavepoint savepoint) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public String getSavepointColumnName(String itemVid) {
        // The same column name is returned for every itemVid.
        return "backupObjectSavepointId";
    }

    @Override
    public String getStatisticsFromJson(AbstractPluginSavepoint savepoint) {
        // No statistics are extracted, so callers receive null.
        return null;
    }

    @Override
    public boolean useLatestSavepointNameAsBackupObjectName() {
        return true;
    }
}
