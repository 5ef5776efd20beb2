/*
 * Validates and records the three recovery targets of a Nutanix job and implements the other
 * job-management hooks as no-ops or failures. populateJobContainerTargets lets replica failover
 * through untouched and accepts only VM recovery from disk or tape. It checks the array length and
 * the type of each present vid through InventoryTypeService, and appends to targets only after
 * every check passes, so a rejected call leaves the list unchanged. The site recovery action hooks
 * always throw, and direct connect is always reported as supported.
 */
package com.company.product.hypervisors.nutanix.job.management;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.utils.NetworkUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Nutanix AHV job management: checks and stores the targets of a recovery job's containers (the
 * target cluster, storage container and network). Nutanix has no site recovery actions.
 */
@Component
public class NutanixJobManagementIntegration implements JobManagementIntegration {

    /**
     * Target array layout: the cluster, the storage container, the network.
     */
    private static final int VALID_RECOVERY_TARGET_COUNT = 3;

    /**
     * These index into originalTargets in the layout described on VALID_RECOVERY_TARGET_COUNT; the
     * same order is kept when appending to targets.
     */
    private static final int JS_LU_INDEX = 0;
    private static final int JS_STORAGE_INDEX = 1;
    private static final int JS_NETWORK_INDEX = 2;

    @Override
    public void populateJobContainerTargets(Job.TYPE jobType, List<String> targets, String[] originalTargets,
                                            boolean backupEnabledForReplicationJob, boolean toOriginalLocation) {
        // Replica failover returns before any check and adds nothing, even when originalTargets is
        // null or the wrong length.
        if (Job.TYPE.REPLICA_FAILOVER == jobType) {
            return;
        }
        if (Job.TYPE.RECOVERY_VMS != jobType && Job.TYPE.RECOVERY_VMS_FROM_TAPE != jobType) {
            throw new FeatureNotSupportedException(Lang.get("nutanix.services.job.type.not.supported"));
        }
        // The message gets the actual count, with 0 for null, and the expected 3; for example, a
        // two-element array reports 2 and 3.
        if (originalTargets == null || originalTargets.length != VALID_RECOVERY_TARGET_COUNT) {
            throw new FeatureNotSupportedException(Lang.get("nutanix.services.job.bad.job.source.target.count",
                    originalTargets == null ? 0 : originalTargets.length, VALID_RECOVERY_TARGET_COUNT));
        }

        String targetLuVid = originalTargets[JS_LU_INDEX];
        String targetStorageVid = originalTargets[JS_STORAGE_INDEX];
        String targetNetworkVid = originalTargets[JS_NETWORK_INDEX];

        // Only null skips the cluster check, unlike storage and network, which also skip blank
        // strings; an empty cluster vid goes through the type lookup.
        if (targetLuVid != null && !isOfType(targetLuVid, NutanixConstants.TYPE.NUTANIX_CLUSTER)) {
            throw new FeatureNotSupportedException(Lang.get("nutanix.services.job.bad.job.source.target.lu"));
        }
        // A blank storage means the original storage container of each disk.
        if (StringUtils.isNotBlank(targetStorageVid) && !isOfType(targetStorageVid, NutanixConstants.TYPE.NUTANIX_STORAGE_CONTAINER)) {
            throw new FeatureNotSupportedException(Lang.get("nutanix.services.job.bad.job.source.target.storage"));
        }
        // A blank network passes, and so does a special target, which skips the type check.
        if (StringUtils.isNotBlank(targetNetworkVid) && !NetworkUtils.isSpecialTarget(targetNetworkVid)
                && !isOfType(targetNetworkVid, NutanixConstants.TYPE.NUTANIX_NETWORK)) {
            throw new FeatureNotSupportedException(Lang.get("nutanix.services.job.bad.job.source.target.network"));
        }

        // Null or blank entries are appended as they are, so targets always gains exactly three
        // positions in cluster, storage, network order.
        targets.add(targetLuVid);
        targets.add(targetStorageVid);
        targets.add(targetNetworkVid);
    }

    @Override
    public void updateJobObjectTargetStorages(Job.TYPE jobType, JobObject jobObject) {
        // Storage containers are chosen by vid, there is nothing to resolve.
    }

    @Override
    public void updateOriginalLocationByLastSavepoint(Job.TYPE jobType, JobObject jobObject) {
    }

    @Override
    public void createOrUpdateChildJobObject(Job job, JobObject modifiedJobObject, JobDto dto) {
    }

    @Override
    public void createSiteRecoveryActionDetails(SiteRecoveryAction sra, SiteRecoveryActionDto dto) {
        // Every site recovery hook throws this same exception; a null sra makes getType throw
        // NullPointerException first.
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

    @Override
    public boolean isDirectConnectSupported() {
        // Returned unconditionally, whatever the job or target.
        return true;
    }

    private static boolean isOfType(String vid, NutanixConstants.TYPE type) {
        // The vid is parsed by InventoryTypeService.fromVid, and its getOne part is compared with
        // the expected type's name; a mismatch makes the caller throw its localised error.
        return type.getTypeName().equals(InventoryTypeService.fromVid(vid).getOne());
    }

    private static FeatureNotSupportedException notSupported(SiteRecoveryAction sra) {
        // Unlike the target-check errors, this message is built inline rather than looked up
        // through Lang.
        return new FeatureNotSupportedException("Not supported action type: " + sra.getType());
    }
}
