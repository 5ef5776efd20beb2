/*
 * Supplies the Office 365 parts of session opening to AbstractSessionOpenService. It creates the
 * plugin repository session through the repository service's Office 365 call and builds the open
 * request. That request carries only the backup encryption info.
 */
package com.company.product.services.rts.office365.core.session;

import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.olr.call.OlrOpenRequest;
import com.company.product.api.plugin.features.olr.call.OlrOpenResult;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.company.product.services.flr.core.session.AbstractSessionOpenService;
import com.company.product.services.plugin.core.PluginServiceException;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class Office365SessionOpenService extends AbstractSessionOpenService<Office365SessionContext, OlrSession, OlrOpenRequest, OlrOpenResult> {

    @Override
    protected OlrSession createPluginRepositoryServiceSession(CreateRestoreFromBackupSessionRequest createSessionRequest) throws PluginServiceException {
        // Only GenericException is converted to PluginServiceException to fit the declared
        // signature. Unchecked exceptions pass through unchanged.
        try {
            RepositoryService repositoryService = getPluginRepositoryService();
            return repositoryService.createOffice365Session(createSessionRequest);
        } catch (GenericException e) {
            throw new PluginServiceException(e);
        }
    }

    /**
     * Office 365 opening ignores the app-scan flag, application type, timeout, progress listener
     * and drive UUIDs. Only backupEncryptionInfo reaches the OlrOpenRequest, so changing any of
     * the others has no effect here.
     */
    @Override
    protected OlrOpenRequest newOpenRequest(Boolean appScan, FlrConstants.APP_TYPE targetApplicationType, int operationTimeoutSeconds, ItemProgressListener progressListener, List<String> originalDriveUuids, BackupEncryptionInfo backupEncryptionInfo) {
        return new OlrOpenRequest(backupEncryptionInfo);
    }
}
