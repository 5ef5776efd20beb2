/*
 * Checks and copies the container targets of AWS jobs and rejects every site recovery action.
 * populateJobContainerTargets picks the expected target count from the job type. It then checks
 * that enough original targets are given and that the first is a region vid, and appends exactly
 * that many entries to the caller's list. The other job object hooks leave the job object
 * unchanged. The four site recovery hooks all throw the exception that notSupported builds.
 */
package com.company.product.hypervisors.aws.job.management;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Job management of AWS EC2 instances. A replication container targets a region; a recovery,
 * failover or failback container targets, in this order, the region, VPC, subnet, availability
 * zone, security groups and key pair (the order the AWS job object construction reads them in).
 */
@Component
public class AwsJobManagementIntegration implements JobManagementIntegration {

    /**
     * These are the number of leading entries copied from originalTargets; entries past the count
     * are dropped.
     */
    private static final int REPLICATION_TARGET_COUNT = 1;
    private static final int RECOVERY_TARGET_COUNT = 6;

    /**
     * Position of the region vid, which is checked for every supported job type.
     */
    private static final int LU_INDEX = 0;

    @Override
    public void populateJobContainerTargets(Job.TYPE jobType, List<String> targets, String[] originalTargets,
                                            boolean fromBackup, boolean toOriginalLocation) {
        int expected;
        switch (jobType) {
            case REPLICATION:
                expected = REPLICATION_TARGET_COUNT;
                break;
            case RECOVERY_VMS:
            case RECOVERY_VMS_FROM_TAPE:
            case REPLICA_FAILOVER:
            case REPLICA_FAILBACK:
                expected = RECOVERY_TARGET_COUNT;
                break;
            default:
                // Any other job type fails before the target array is looked at.
                throw new FeatureNotSupportedException(Lang.get("aws.services.job.type.not.supported"));
        }
        // A null array counts as 0 found. For example, 4 targets for a failover give the message
        // arguments 4 and 6.
        if (originalTargets == null || originalTargets.length < expected) {
            throw new FeatureNotSupportedException(Lang.get("aws.services.job.bad.job.source.target.count",
                    originalTargets == null ? 0 : originalTargets.length, expected));
        }
        String regionVid = originalTargets[LU_INDEX];
        // The vid's type name, taken from fromVid(...).getOne(), must equal the AWS region type
        // name. A null vid is rejected before the lookup runs.
        if (regionVid == null || !AwsConstants.TYPE.AWS_REGION.getTypeName().equals(InventoryTypeService.fromVid(regionVid).getOne())) {
            throw new FeatureNotSupportedException(Lang.get("aws.services.job.bad.job.source.target.lu"));
        }
        // Appends rather than replaces, so anything already in targets stays ahead of the new
        // entries. A recovery with 8 originals adds only indexes 0 to 5.
        targets.addAll(Arrays.asList(originalTargets).subList(0, expected));
    }

    @Override
    public void updateJobObjectTargetStorages(Job.TYPE jobType, JobObject jobObject) {
        // the targets are chosen by vid, there is nothing to resolve
    }

    @Override
    public void updateOriginalLocationByLastSavepoint(Job.TYPE jobType, JobObject jobObject) {
    }

    @Override
    public void createOrUpdateChildJobObject(Job job, JobObject modifiedJobObject, JobDto dto) {
    }

    @Override
    public void createSiteRecoveryActionDetails(SiteRecoveryAction sra, SiteRecoveryActionDto dto) {
        throw notSupported(sra);
    }

    @Override
    public void updateSiteRecoveryActionDetails(SiteRecoveryAction sra, SiteRecoveryActionDto dto) {
        throw notSupported(sra);
    }

    @Override
    public void removeSiteRecoveryActionDetails(SiteRecoveryAction sra, boolean keepPhysicalItems) {
        throw notSupported(sra);
    }

    @Override
    public void createSiteRecoveryActionDetailsDto(SiteRecoveryAction sra, SiteRecoveryActionDto dto) {
        throw notSupported(sra);
    }

    /**
     * Returns the exception instead of throwing it, so each caller can write throw
     * notSupported(sra). The message names the action type, so a null sra gives
     * NullPointerException here instead.
     */
    private static FeatureNotSupportedException notSupported(SiteRecoveryAction sra) {
        return new FeatureNotSupportedException("Not supported action type: " + sra.getType());
    }
}
