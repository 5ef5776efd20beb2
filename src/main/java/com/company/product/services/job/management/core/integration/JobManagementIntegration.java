/*
 * Declares the hooks a job-management integration supplies for a job type. These cover filling
 * target storages for containers and job objects, and creating, updating, removing and converting
 * site recovery action details between entity and DTO. They also cover moving an object's original
 * location to its last savepoint and creating child job objects. Default methods give fallback
 * answers an implementation may override: identifiers by VID, every repository and storage type
 * supported, and no direct connect.
 */
package com.company.product.services.job.management.core.integration;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import java.util.Arrays;
import java.util.List;

public interface JobManagementIntegration {

    void populateJobContainerTargets(Job.TYPE jobType, List<String> containerVids, String targetStorageVId[], boolean onlyChangeTypes, boolean allObjects);

    void updateJobObjectTargetStorages(Job.TYPE jobType, JobObject jobObject);

    void createSiteRecoveryActionDetails(SiteRecoveryAction existingAction, SiteRecoveryActionDto siteRecoveryActionDto);

    void updateSiteRecoveryActionDetails(SiteRecoveryAction existingAction, SiteRecoveryActionDto siteRecoveryActionDto);

    void removeSiteRecoveryActionDetails(SiteRecoveryAction siteRecoveryAction, boolean removePhysicalResources);

    void createSiteRecoveryActionDetailsDto(SiteRecoveryAction siteRecoveryActionEntity, SiteRecoveryActionDto siteRecoveryActionDto);

    enum IDENTIFIER_TYPE {
        VID,
        IDENTIFIER,
    }

    /**
     * Ignores policyType and always answers VID unless an implementation overrides it.
     */
    default IDENTIFIER_TYPE getComponentMappingIdentifierType(Job.TYPE policyType) {
        return IDENTIFIER_TYPE.VID;
    }

    void updateOriginalLocationByLastSavepoint(Job.TYPE jobType, JobObject jobObject);

    /**
     * Ignores the source type and lists every BackupRepository.TYPE constant; Arrays.asList
     * returns a fixed-size list, so callers cannot add or remove entries.
     */
    default List<BackupRepository.TYPE> getSupportedRepoTypes(BackupObject.SOURCE_TYPE objectSourceType) {
        return Arrays.asList(BackupRepository.TYPE.values());
    }

    default List<BackupRepository.DATA_STORAGE_TYPE> getSupportedStorageTypes(BackupObject.SOURCE_TYPE objectSourceType) {
        return Arrays.asList(BackupRepository.DATA_STORAGE_TYPE.values());
    }

    /**
     * Direct connect is off unless an implementation overrides this.
     */
    default boolean isDirectConnectSupported() {
        return false;
    }

    void createOrUpdateChildJobObject(Job job, JobObject jobObject, JobDto jobDto);
}
