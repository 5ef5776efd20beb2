/*
 * Specializes the shared session-opening flow of AbstractSessionOpenService for file-level
 * recovery by filling in the three hooks it calls: creating the plugin-side session, building the
 * open request, and building a name resolver for the opened context. The file-level variant passes
 * the open parameters through unchanged and uses a resolver built from seven empty maps.
 */
package com.company.product.services.rts.filelevel.core.session;

import com.company.product.api.plugin.features.filelevel.call.FileLevelOpenResult;
import com.company.product.api.plugin.features.filelevel.model.FileLevelFlrSession;
import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.company.product.services.flr.core.FilesystemObjectNameResolverImpl;
import com.company.product.services.flr.core.session.AbstractSessionOpenService;
import com.company.product.services.plugin.core.PluginServiceException;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class FileLevelSessionOpenService
        extends AbstractSessionOpenService<FileLevelSessionContext, FileLevelFlrSession, FlrOpenRequest, FileLevelOpenResult> {

    /**
     * Asks the repository service obtained from the base class to create the file-level session. A
     * GenericException from the repository is rethrown as PluginServiceException so callers handle
     * a single checked type, while unchecked exceptions pass through unwrapped.
     */
    @Override
    protected FileLevelFlrSession createPluginRepositoryServiceSession(CreateRestoreFromBackupSessionRequest createSessionRequest) throws PluginServiceException {
        try {
            RepositoryService repositoryService = getPluginRepositoryService();
            return repositoryService.createFileLevelFlrSession(createSessionRequest);
        } catch (GenericException e) {
            throw new PluginServiceException(e);
        }
    }

    /**
     * Copies all six parameters, in the same order, into a plain FlrOpenRequest; appScan is a
     * boxed Boolean, so a null value is passed on as is.
     */
    @Override
    protected FlrOpenRequest newOpenRequest(Boolean appScan,
                                            FlrConstants.APP_TYPE targetApplicationType,
                                            int operationTimeoutSeconds,
                                            ItemProgressListener progressListener,
                                            List<String> originalDriveUuids,
                                            BackupEncryptionInfo backupEncryptionInfo) {
        return new FlrOpenRequest(appScan,
                targetApplicationType,
                operationTimeoutSeconds,
                progressListener,
                originalDriveUuids,
                backupEncryptionInfo);
    }

    /**
     * Ignores the open result entirely: each call builds a fresh resolver from seven empty
     * immutable maps, so nothing from the opened backup feeds into name resolution here.
     */
    @Override
    protected FilesystemObjectNameResolver newContextFilesystemObjectNameResolver(FileLevelOpenResult fileLevelOpenResult) {
        return new FilesystemObjectNameResolverImpl(Collections.emptyMap(),
                Collections.emptyMap(),
                Collections.emptyMap(),
                Collections.emptyMap(),
                Collections.emptyMap(),
                Collections.emptyMap(),
                Collections.emptyMap()
        );
    }

}
