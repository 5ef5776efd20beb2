/*
 * Connects Hyper-V jobs to the shared job-management flow. populateJobContainerTargets checks the
 * target array a job is given: a host vid, and for some job types a network vid. It then copies
 * the accepted vids into the caller's list. updateJobObjectTargetStorages turns a job object's
 * host-relative storage and component paths into inventory vids through PathService, using a cache
 * local to each call. Site recovery calls use getStrategy to pick one of three injected operation
 * beans by action type and hand the work to it.
 */
package com.company.product.hypervisors.hyperv.job.management;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.hypervisors.hyperv.discovery.core.services.PathService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoveryActionDetailsOperation;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoveryFailbackActionDetailsOperation;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoveryFailoverActionDetailsOperation;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoveryStartStopVmActionDetailsOperation;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.NetworkUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class HypervJobManagementIntegration implements JobManagementIntegration {

    /**
     * Passed to InventoryUtils.get to load the host behind a vid.
     */
    @Autowired
    protected GenericResolver gr;

    /**
     * Looks up a Path by name on a host. Its discovery exception is reported, not rethrown.
     */
    @Autowired
    private PathService       pathService;

    /**
     * Jobs alerter that receives path lookup failures.
     */
    @Autowired
    @Qualifier(value = "AlerterJobs")
    protected Alerter         alerter;

    /**
     * Handles both the start and the stop VM action types.
     */
    @Autowired
    private ManageSiteRecoveryStartStopVmActionDetailsOperation startStopVmActionDetailsManager;

    @Autowired
    private ManageSiteRecoveryFailoverActionDetailsOperation    failoverActionDetailsManager;

    @Autowired
    private ManageSiteRecoveryFailbackActionDetailsOperation    failbackActionDetailsManager;

    /**
     * Required target count for recovery-type jobs: host and network.
     */
    private static final int  VALID_RECOVERY_TARGET_COUNT          = 2;
    /**
     * Required target count for replication from a VM, and for failback when targets are given:
     * the host only.
     */
    private static final int  VALID_REPLICATION_FROM_VM_TARGET_COUNT = 1;
    
    private static final int  VALID_REPLICATION_FROM_BACKUP_TARGET_COUNT                             = 2;

    /**
     * Positions in the target array: the host vid at 0, the network vid at 1.
     */
    private static final int  JS_LU_INDEX                                                            = 0;
    private static final int  JS_NETWORK_INDEX                                                       = 1;

    /**
     * Validates originalTargets for the job type and appends them to targets, host vid first, then
     * the network vid if there is one. Example: REPLICATION with backup and {hostVid, netVid}
     * appends hostVid then netVid. REPLICATION without backup and {hostVid} appends only hostVid.
     * REPLICA_FAILBACK with null targets appends a single null.
     */
    @Override
    public void populateJobContainerTargets(final Job.TYPE jobType, final List<String> targets, final String[] originalTargets, final boolean backupEnabledForReplicationJob, boolean toOriginalLocation) {
        // Failover returns before any validation, so targets is left unchanged.
        if (Job.TYPE.REPLICA_FAILOVER == jobType) {
            return;
        }
        else if (Job.TYPE.REPLICATION != jobType && Job.TYPE.RECOVERY_VMS != jobType && Job.TYPE.RECOVERY_VMS_FROM_TAPE != jobType && Job.TYPE.FLASH_BOOT != jobType && Job.TYPE.REPLICA_FAILBACK != jobType) {
            throw new FeatureNotSupportedException(Lang.get("hyperv.services.job.type.not.supported"));
        }

        // Stays null for replication from a VM and for failback, so only the host entry is
        // appended for those types.
        String targetNetworkVid = null;
        if (Job.TYPE.REPLICATION == jobType) {
            // Replication from a backup needs a host and a network. The network must be a special
            // target, or a vid whose inventory type name is the Hyper-V network type.
            if (backupEnabledForReplicationJob) {
                if (originalTargets == null || originalTargets.length != VALID_REPLICATION_FROM_BACKUP_TARGET_COUNT) {
                    throw new FeatureNotSupportedException(Lang.get("hyperv.services.job.bad.job.source.target.count", originalTargets == null ? 0 : originalTargets.length, VALID_REPLICATION_FROM_BACKUP_TARGET_COUNT));
                }
                targetNetworkVid = originalTargets[JS_NETWORK_INDEX];
                if (!NetworkUtils.isSpecialTarget(targetNetworkVid) && !HypervConstants.TYPE.HYPERV_NETWORK.getTypeName().equals(InventoryTypeService.fromVid(targetNetworkVid).getOne())) {
                    throw new FeatureNotSupportedException(Lang.get("hyperv.services.job.bad.job.source.target.network"));
                }
            } else {
                // Replication from a VM takes exactly one target: the host.
                if (originalTargets == null || originalTargets.length != VALID_REPLICATION_FROM_VM_TARGET_COUNT) {
                    throw new FeatureNotSupportedException(Lang.get("hyperv.services.job.bad.job.source.target.count", originalTargets == null ? 0 : originalTargets.length, VALID_REPLICATION_FROM_VM_TARGET_COUNT));
                }
            }
        } else if (Job.TYPE.REPLICA_FAILBACK == jobType) {
            // Failback accepts either no target array (null) or exactly one target. An empty array
            // still fails the count check.
            if (originalTargets != null && originalTargets.length != VALID_REPLICATION_FROM_VM_TARGET_COUNT){
                throw new FeatureNotSupportedException(Lang.get("hyperv.services.job.bad.job.source.target.count", originalTargets.length, VALID_REPLICATION_FROM_VM_TARGET_COUNT));
            }
        } else {
            // Recovery, recovery from tape and flash boot need exactly a host and a network. The
            // network is checked the same way as in backup replication.
            if (originalTargets == null || originalTargets.length != VALID_RECOVERY_TARGET_COUNT) {
                throw new FeatureNotSupportedException(Lang.get("hyperv.services.job.bad.job.source.target.count", originalTargets == null ? 0 : originalTargets.length, VALID_RECOVERY_TARGET_COUNT));
            }
            targetNetworkVid= originalTargets[JS_NETWORK_INDEX];
            if (!NetworkUtils.isSpecialTarget(targetNetworkVid)) {
                if(!HypervConstants.TYPE.HYPERV_NETWORK.getTypeName().equals(InventoryTypeService.fromVid(targetNetworkVid).getOne())){
                    throw new FeatureNotSupportedException(Lang.get("hyperv.services.job.bad.job.source.target.network"));                    
                }
            }
        }

        // The host vid is type-checked only when targets were given. A null is still appended
        // below, so every call that gets this far adds one host entry.
        final String targetLuVid = originalTargets == null ? null : originalTargets[JS_LU_INDEX];
        if (targetLuVid != null) {
            final String targetParent = InventoryTypeService.fromVid(targetLuVid).getOne();
            if (!HypervConstants.TYPE.HYPERV_HOST.getTypeName().equals(targetParent)) {
                throw new FeatureNotSupportedException(Lang.get("hyperv.services.job.bad.job.source.target.lu"));
            }
        }
        targets.add(targetLuVid);

        if (targetNetworkVid != null) {
            targets.add(targetNetworkVid);
        }
    }

    @Override
    public void updateOriginalLocationByLastSavepoint(final Job.TYPE jobType, final JobObject jo) {
    }

    /**
     * Resolves the job object's storage paths and each component's paths to Path vids. Final paths
     * are looked up on the target host vid, current paths on the current host vid. An empty path
     * leaves its vid untouched, and a path that is not found sets the vid to null. Recovery from
     * tape and flash boot, accepted by populateJobContainerTargets, throw here.
     */
    @Override
    public void updateJobObjectTargetStorages(final Job.TYPE jobType, final JobObject jo) {
        if (Job.TYPE.REPLICA_FAILOVER == jobType) {
            return;
        }
        else if (Job.TYPE.REPLICATION != jobType && Job.TYPE.RECOVERY_VMS != jobType && Job.TYPE.REPLICA_FAILBACK != jobType) {
            throw new FeatureNotSupportedException(Lang.get("hyperv.services.job.type.not.supported"));
        }

        // Shared by all lookups in this call and keyed by host vid plus normalized path, so a path
        // named several times on one host reaches PathService only once. It grows past its initial
        // capacity of 1 as needed.
        final Map<String, Path> cachedPathMap = new HashMap<String, Path>(1);

        final String targetLuVid = jo.getTargetLuVid();
        final String targetLuCurrentVid = jo.getTargetLuCurrentVid();

        String pathName, key;
        Path path;
        // Mark the target storage VM path
        if (!StringUtils.isEmpty(jo.getTargetStoragePath())) {
            // Normalizing before building the key lets different spellings that normalizePath maps
            // to one form share a cache entry.
            pathName = HypervUtils.normalizePath(jo.getTargetStoragePath());
            key = createKey(targetLuVid, pathName);
            cachePathIfNotExist(cachedPathMap, targetLuVid, pathName, key);
            path = cachedPathMap.get(key);
            // A failed lookup clears any vid set earlier.
            jo.setTargetStorageVid(path == null ? null : InventoryTypeService.toVid(path));
        }

        // Mark The Target Storage Current Location
        if (!StringUtils.isEmpty(jo.getTargetStorageCurrentPath())) {
            pathName = HypervUtils.normalizePath(jo.getTargetStorageCurrentPath());
            // Current paths use the current host, so the same path on two hosts gives two keys and
            // two lookups.
            key = createKey(targetLuCurrentVid, pathName);
            cachePathIfNotExist(cachedPathMap, targetLuCurrentVid, pathName, key);
            path = cachedPathMap.get(key);
            jo.setTargetStorageCurrentVid(path == null ? null : InventoryTypeService.toVid(path));
        }

        // Mark The Components Vids(Final and Current)
        for (ComponentMapping cm : jo.getComponentMappings()) {
            // Mark Target Path Vid
            if (!StringUtils.isEmpty(cm.getTarget())) {
                // Example: if a component target normalizes to the same string as the storage path
                // on the same host, the cached Path is reused without a second PathService call.
                pathName = HypervUtils.normalizePath(cm.getTarget());
                key = createKey(targetLuVid, pathName);
                cachePathIfNotExist(cachedPathMap, targetLuVid, pathName, key);
                path = cachedPathMap.get(key);
                cm.setTargetVid(path == null ? null : InventoryTypeService.toVid(path));
            }

            // Mark Target Path Current Vid
            if (!StringUtils.isEmpty(cm.getTargetCurrent())) {
                pathName = HypervUtils.normalizePath(cm.getTargetCurrent());
                key = createKey(targetLuCurrentVid, pathName);
                cachePathIfNotExist(cachedPathMap, targetLuCurrentVid, pathName, key);
                path = cachedPathMap.get(key);
                cm.setTargetCurrentVid(path == null ? null : InventoryTypeService.toVid(path));
            }
        }
    }

    @Override
    public void createOrUpdateChildJobObject(final Job parent, final JobObject childJO, final JobDto dto) {
    }

    /**
     * Each site recovery method passes the action to the bean getStrategy picks for its type.
     * Unsupported types throw before any work is done.
     */
    @Override
    public void createSiteRecoveryActionDetails(final SiteRecoveryAction srAction, final SiteRecoveryActionDto actionDto) {
        getStrategy(srAction.getType()).create(srAction, actionDto);
    }

    @Override
    public void updateSiteRecoveryActionDetails(final SiteRecoveryAction srAction, final SiteRecoveryActionDto actionDto) {
        getStrategy(srAction.getType()).update(srAction, actionDto);
    }

    @Override
    public void removeSiteRecoveryActionDetails(final SiteRecoveryAction srAction, final boolean keepPhysicalItems) {
        getStrategy(srAction.getType()).remove(srAction, keepPhysicalItems);
    }

    @Override
    public void createSiteRecoveryActionDetailsDto(final SiteRecoveryAction srAction, final SiteRecoveryActionDto actionDto) {
        getStrategy(srAction.getType()).createDto(srAction, actionDto);
    }

    @Override
    public boolean isDirectConnectSupported() {
        return true;
    }

    // Start of private methods
    private ManageSiteRecoveryActionDetailsOperation getStrategy(final SiteRecoveryAction.TYPE srActionType) {
        // Start and stop share one bean, while failover and failback each have their own. Any
        // other type falls through to the exception, and a null type throws NullPointerException
        // from the enum switch.
        switch (srActionType) {
            case HYPERV_START_VM:
            case HYPERV_STOP_VM:
                return startStopVmActionDetailsManager;
            case HYPERV_FAILOVER:
                return failoverActionDetailsManager;
            case HYPERV_FAILBACK:
                return failbackActionDetailsManager;
            default:
                break;
        }
        throw new FeatureNotSupportedException("Not supported action type: " + srActionType);
    }

    /**
     * Looks up the Path only when the key is absent, then stores the result even when it is null.
     * containsKey, not a null check, therefore marks a path as already tried, and a failed lookup
     * is not repeated within the same update.
     */
    private void cachePathIfNotExist(final Map<String, Path> cachedPathMap, final String targetLuVid, final String pathName, final String key) {
        Path path;
        if (!cachedPathMap.containsKey(key)) {
            // The host lookup is outside the try, so errors here propagate and nothing is cached.
            // The cast expects the vid to name a Hyper-V host.
            final HypervHost host = (HypervHost) InventoryUtils.get(gr, targetLuVid);
            path = null;
            try {
                path = pathService.getByNameAndHost(pathName, host);
            }
            catch (final HypervDiscoveryServiceException e) {
                alerter.error(e);
            }
            cachedPathMap.put(key, path);
        }
    }

    /**
     * Example: vid "h1" and path "D:\VMs" give "h1_D:\VMs". A null vid becomes the text "null"
     * through string concatenation.
     */
    private static String createKey(final String targetLuVid, final String pathName) {
        return targetLuVid + "_" + pathName;
    }
}
