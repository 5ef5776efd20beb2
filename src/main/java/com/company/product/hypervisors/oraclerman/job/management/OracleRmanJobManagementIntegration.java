/*
 * Connects Oracle RMAN jobs to the shared job management. The target storage update, original
 * location and child object methods do nothing. Container targets and every site recovery detail
 * operation throw FeatureNotSupportedException with a message key.
 */
package com.company.product.hypervisors.oraclerman.job.management;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Job management of Oracle RMAN databases: they are backed up to a repository and recovered as
 * databases, which take no container targets; they have no site recovery.
 */
@Component("oracleJobManagementIntegration")
public class OracleRmanJobManagementIntegration implements JobManagementIntegration {

    @Override
    public void populateJobContainerTargets(Job.TYPE jobType, List<String> vidList, String[] targets, boolean fromBackup, boolean toOriginalLocation) {
        // Every job type is rejected, whether or not it starts from a backup or targets the
        // original location.
        throw new FeatureNotSupportedException("oraclerman.services.job.type.not.supported");
    }

    @Override
    public void updateJobObjectTargetStorages(Job.TYPE jobType, JobObject jo) {
        // the repository is the only target storage
    }

    @Override
    public void createSiteRecoveryActionDetails(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        // Creating, updating, removing and describing site recovery action details all fail the
        // same way, so this integration never stores any action detail.
        throw new FeatureNotSupportedException("oraclerman.services.sr.not.supported");
    }

    @Override
    public void updateSiteRecoveryActionDetails(SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto) {
        throw new FeatureNotSupportedException("oraclerman.services.sr.not.supported");
    }

    @Override
    public void removeSiteRecoveryActionDetails(SiteRecoveryAction existingAction, boolean keepPhysicalItems) {
        throw new FeatureNotSupportedException("oraclerman.services.sr.not.supported");
    }

    @Override
    public void createSiteRecoveryActionDetailsDto(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        throw new FeatureNotSupportedException("oraclerman.services.sr.not.supported");
    }

    /**
     * Left empty, so a job object's original location is never changed from the last savepoint.
     */
    @Override
    public void updateOriginalLocationByLastSavepoint(Job.TYPE jobType, JobObject jo) {
    }

    /**
     * Left empty: no child job object is created or updated from the job DTO.
     */
    @Override
    public void createOrUpdateChildJobObject(Job job, JobObject jo, JobDto dto) {
    }
}
