/*
 * Supplies the NAS answers to the job-management integration hooks. Populating container targets
 * and each of the four site-recovery methods throw FeatureNotSupportedException with a message
 * key. Updating target storages, updating the original location and creating or updating child job
 * objects do nothing. Component mappings use the IDENTIFIER kind for any job type, and the same
 * eleven repository types are offered whatever the source type.
 */
package com.company.product.hypervisors.nas.job.management;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class NasJobManagementIntegration implements JobManagementIntegration {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Override
    public void populateJobContainerTargets(Job.TYPE jobType, List<String> vidList, String[] targets, boolean fromBackup, boolean toOriginalLocation) {
        // Throws for every job type and argument combination, so NAS jobs never get container
        // targets filled in here.
        throw new FeatureNotSupportedException("nas.services.job.type.not.supported");
    }

    /**
     * No-op: job objects keep whatever target storages they already have.
     */
    @Override
    public void updateJobObjectTargetStorages(Job.TYPE jobType, JobObject jo) {
    }

    @Override
    public void createSiteRecoveryActionDetails(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        // All four site-recovery methods throw with the same key, nas.services.sr.not.supported.
        throw new FeatureNotSupportedException("nas.services.sr.not.supported");
    }

    @Override
    public void updateSiteRecoveryActionDetails(SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto) {
        throw new FeatureNotSupportedException("nas.services.sr.not.supported");
    }

    @Override
    public void removeSiteRecoveryActionDetails(SiteRecoveryAction existingAction, boolean keepPhysicalItems) {
        throw new FeatureNotSupportedException("nas.services.sr.not.supported");
    }

    @Override
    public void createSiteRecoveryActionDetailsDto(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        throw new FeatureNotSupportedException("nas.services.sr.not.supported");
    }

    /**
     * No-op: the original location is not updated from the last savepoint.
     */
    @Override
    public void updateOriginalLocationByLastSavepoint(Job.TYPE jobType, JobObject jo) {
    }

    /**
     * No-op: no child job object is created or updated from the dto.
     */
    @Override
    public void createOrUpdateChildJobObject(Job job, JobObject jo, JobDto dto) {
    }

    @Override
    public IDENTIFIER_TYPE getComponentMappingIdentifierType(Job.TYPE jobType) {
        // The job type is ignored, and the ICT check elsewhere reads a mapping's source identifier
        // as a folder path on the share.
        return IDENTIFIER_TYPE.IDENTIFIER;
    }

    @Override
    public List<BackupRepository.TYPE> getSupportedRepoTypes(BackupObject.SOURCE_TYPE sourceType) {
        // A new ArrayList is built on each call, so a caller that changes the returned list does
        // not affect later calls; sourceType is not consulted.
        return new ArrayList<>(Arrays.asList(
                BackupRepository.TYPE.SHARE,
                BackupRepository.TYPE.NFS_SHARE,
                BackupRepository.TYPE.AMAZON_EBS,
                BackupRepository.TYPE.LOCAL,
                BackupRepository.TYPE.AMAZON_S3,
                BackupRepository.TYPE.DEDUPLICATION_APPLIANCE,
                BackupRepository.TYPE.WASABI,
                BackupRepository.TYPE.BACKBLAZE,
                BackupRepository.TYPE.AZURE_BLOB,
                BackupRepository.TYPE.S3_COMPATIBLE,
                BackupRepository.TYPE.FEDERATED
        ));
    }

}
