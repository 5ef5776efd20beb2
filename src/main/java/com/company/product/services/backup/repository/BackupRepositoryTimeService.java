/*
 * Reads the current time of the storage service behind a cloud repository. It reattaches the given
 * repository, chooses the S3 or Azure Blob lookup from the repository type, and turns every
 * failure into an alert and a null result, so callers never see an exception from it.
 */
package com.company.product.services.backup.repository;

import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.azure.discovery.core.util.AzureBlobUtils;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.logging.Alerter;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The clock of the storage server a cloud repository lives on. Object lock periods run on that
 * clock, not on the director's.
 */
@Service
public class BackupRepositoryTimeService {

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * The server time of an Amazon S3 or Azure Blob repository, from the date its endpoint
     * answers with. Null for other types, for a repository without its bucket or container, and
     * when the server can't be reached.
     */
    public DateTime getRepositoryServerTime(BackupRepository repository) {
        try {
            // Every read below uses the reattached instance br, not the argument that was passed
            // in.
            BackupRepository br = gr.reattach(repository);
            // The S3 check runs first, so a type that both checks accept takes the S3 path.
            if (BackupRepository.TYPE.supportsS3ObjectLock(br.getType())) {
                return br.getBucket() == null ? null : AwsUtils.getServerTime(br.getBucket());
            }
            if (BackupRepository.TYPE.supportAzureBlobObjectLock(br.getType())) {
                // Only the container is null-checked; a missing discovery item or storage account
                // throws inside the try and ends as null through the catch.
                return br.getContainer() == null ? null
                    : AzureBlobUtils.getBlobTime(br.getContainer().getDiscoveryItem().getStorageAccount());
            }
            return null;
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }
}
