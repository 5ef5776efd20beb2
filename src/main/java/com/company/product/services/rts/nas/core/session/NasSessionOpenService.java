/*
 * Supplies the NAS-specific hooks that AbstractSessionOpenService declares for opening a session:
 * creating the plugin repository session, building the open request, and building the name
 * resolver for the opened context. Each override only adapts types and delegates; none keeps state
 * between calls.
 */
package com.company.product.services.rts.nas.core.session;

import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.nas.call.NasOpenResult;
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.company.product.services.flr.core.FilesystemObjectNameResolverImpl;
import com.company.product.services.flr.core.session.AbstractSessionOpenService;
import com.company.product.services.plugin.core.PluginServiceException;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Nas specific implementation of session open service.
 */
@Service
public class NasSessionOpenService extends AbstractSessionOpenService<NasSessionContext, NasFlrSession, FlrOpenRequest, NasOpenResult> {

    /**
     * Obtains the plugin's repository service and asks it for a NAS FLR session. The plugin's
     * GenericException is rethrown as PluginServiceException, so callers see only the
     * service-level exception type.
     */
    @Override
    protected NasFlrSession createPluginRepositoryServiceSession(final CreateRestoreFromBackupSessionRequest createSessionRequest) throws PluginServiceException {
        try {
            RepositoryService repositoryService = getPluginRepositoryService();
            return repositoryService.createNasFlrSession(createSessionRequest);
        } catch (final GenericException e) {
            throw new PluginServiceException(e);
        }
    }

    /**
     * Passes every argument to FlrOpenRequest unchanged and in the same order; no NAS-specific
     * fields are added.
     */
    @Override
    protected FlrOpenRequest newOpenRequest(
            Boolean appScan, FlrConstants.APP_TYPE targetApplicationType, int operationTimeoutSeconds,
            ItemProgressListener progressListener, List<String> originalDriveUuids, BackupEncryptionInfo backupEncryptionInfo) {
        return new FlrOpenRequest(appScan, targetApplicationType, operationTimeoutSeconds,
                progressListener, originalDriveUuids, backupEncryptionInfo);
    }

    /**
     * The resolver is built from seven empty maps, so it holds no name mappings for any object in
     * the opened context.
     */
    @Override
    protected FilesystemObjectNameResolver newContextFilesystemObjectNameResolver(
            NasOpenResult openResult) {
        // The open result is not used; an empty resolver is returned
        return new FilesystemObjectNameResolverImpl(
                Collections.emptyMap(),
                Collections.emptyMap(),
                Collections.emptyMap(),
                Collections.emptyMap(),
                Collections.emptyMap(),
                Collections.emptyMap(),
                Collections.emptyMap()
        );
    }
}
