/*
 * Adapts generic job management to Proxmox by validating the target entries a recovery, flash boot
 * or replication job container names. It then appends them, in fixed order, to the list that is
 * stored. Target storage updates and child job object creation are left as no-ops. Every site
 * recovery action operation routes through getStrategy, which always throws
 * FeatureNotSupportedException, so those four methods never complete normally. Direct connect mode
 * is reported as supported.
 */
package com.company.product.hypervisors.proxmox.job.management;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.integration.operation.ManageSiteRecoveryActionDetailsOperation;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.NetworkUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The integration implementation
 */
@Component
public class ProxmoxJobManagementIntegration
        implements JobManagementIntegration {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    /**
     * The marshalling array must hold exactly this many entries, addressed by the four index
     * constants below.
     */
    private final static int VALID_RECOVERY_TARGET_COUNT = 4;

    /**
     * Positions in the target array: host, storage, network and pool. The stored list keeps this
     * same order.
     */
    private final static int JS_LU_INDEX = 0;
    private final static int JS_STORAGE_INDEX = 1;
    private final static int JS_NETWORK_INDEX = 2;
    private final static int JS_POOL_INDEX = 3;

    public ProxmoxJobManagementIntegration() {
    }


    /*
     * Everything related to job container target and types here
     */

    @Override
    public void populateJobContainerTargets(Job.TYPE typeSingle, List<String> targetsForDb,
            String[] targetsForMarshalling, boolean forReplicaFallback,
            boolean toOriginal) {

        // Replica failover validates nothing and adds no targets, so targetsForDb is left
        // unchanged.
        if (typeSingle == Job.TYPE.REPLICA_FAILOVER) {
            return;
        }

        // Any type other than these four is rejected before the target array is looked at.
        if (typeSingle != Job.TYPE.RECOVERY_VMS &&
                typeSingle != Job.TYPE.FLASH_BOOT &&
                typeSingle != Job.TYPE.REPLICATION &&
                typeSingle != Job.TYPE.RECOVERY_VMS_FROM_TAPE) {
            throw new FeatureNotSupportedException(
                    Lang.get("proxmox.services.job.type.not.supported"));
        }

        // The error message receives the actual length, 0 when the array is null, and the required
        // count of 4.
        if (targetsForMarshalling == null ||
                // 0 is Host! 1 is Storage, 2 is Network
                targetsForMarshalling.length != VALID_RECOVERY_TARGET_COUNT) {
            throw new FeatureNotSupportedException(
                    Lang.get("proxmox.services.job.bad.job.source.target.count",
                            (targetsForMarshalling == null ? 0 : targetsForMarshalling.length),
                            VALID_RECOVERY_TARGET_COUNT));
        }

        // validate dto targets and original vids
        String targetStorageVid = targetsForMarshalling[JS_STORAGE_INDEX];
        String targetNetworkVid = targetsForMarshalling[JS_NETWORK_INDEX];
        String targetPoolVid = targetsForMarshalling[JS_POOL_INDEX];

        // Storage is required except for FLASH_BOOT. The vid's inventory type, taken from
        // fromVid(...).getOne(), must equal the Proxmox storage type name.
        if (typeSingle != Job.TYPE.FLASH_BOOT &&
                (StringUtils.isBlank(targetStorageVid) ||
                !ProxmoxConstants.TYPE.PROXMOX_STORAGE.getTypeName()
                        .equals(InventoryTypeService.fromVid(targetStorageVid).getOne()))) {
            throw new FeatureNotSupportedException(
                    Lang.get("proxmox.services.job.bad.job.source.target.storage"));
        }

        // Network is optional. A blank value or a special target passes without a type check.
        if (StringUtils.isNotBlank(targetNetworkVid) &&
                !NetworkUtils.isSpecialTarget(targetNetworkVid) &&
                !ProxmoxConstants.TYPE.PROXMOX_NETWORK.getTypeName()
                        .equals(InventoryTypeService.fromVid(targetNetworkVid).getOne())) {
            throw new FeatureNotSupportedException(
                    Lang.get("proxmox.services.job.bad.job.source.target.network"));
        }

        String targetLuVid = targetsForMarshalling == null ? null : targetsForMarshalling[JS_LU_INDEX];
        // Only null skips the host check. A blank host vid still goes through fromVid and must
        // resolve to the Proxmox host type.
        if (targetLuVid != null &&
                !ProxmoxConstants.TYPE.PROXMOX_HOST.getTypeName()
                        .equals(InventoryTypeService.fromVid(targetLuVid).getOne())) {
            throw new FeatureNotSupportedException(
                    Lang.get("proxmox.services.job.bad.job.source.target.lu"));
        }

        // Pool is optional and is checked only when non-blank.
        if (StringUtils.isNotBlank(targetPoolVid) &&
                !ProxmoxConstants.TYPE.PROXMOX_POOL.getTypeName()
                        .equals(InventoryTypeService.fromVid(targetPoolVid).getOne())) {
            throw new FeatureNotSupportedException(
                    Lang.get("proxmox.services.job.bad.job.source.target.pool"));
        }
        // Entries are appended as host, storage, network, pool. Only a null pool is turned into an
        // empty string, so a blank storage vid for FLASH_BOOT or a blank network vid is stored as
        // given.
        targetsForDb.add(targetLuVid);
        targetsForDb.add(targetStorageVid);
        targetsForDb.add(targetNetworkVid);
        targetsForDb.add(targetPoolVid == null? "" : targetPoolVid);
    }

    @Override
    public void updateJobObjectTargetStorages(Job.TYPE type, JobObject to) {
        // this integration does not support target storages
    }

    @Override
    public void updateOriginalLocationByLastSavepoint(Job.TYPE type, JobObject jobObject) {
        // this integration does not support this particular "update" functionality of job container/objects
    }

    @Override
    public void createOrUpdateChildJobObject(Job job, JobObject modifiedJobObject, JobDto dto) {
        // this integration does not support this particular "create" functionality of job container/objects
    }

    /**
     * getStrategy throws for every action type, so this method and the three below always fail
     * with FeatureNotSupportedException.
     */
    @Override
    public void createSiteRecoveryActionDetails(SiteRecoveryAction sra, SiteRecoveryActionDto dto) {
        getStrategy(sra.getType()).create(sra, dto);
    }

    @Override
    public void updateSiteRecoveryActionDetails(SiteRecoveryAction sra, SiteRecoveryActionDto dto) {
        getStrategy(sra.getType()).update(sra, dto);
    }

    @Override
    public void removeSiteRecoveryActionDetails(SiteRecoveryAction sra, boolean deleteVMs) {
        getStrategy(sra.getType()).remove(sra, deleteVMs);
    }

    @Override
    public void createSiteRecoveryActionDetailsDto(SiteRecoveryAction sra,
            SiteRecoveryActionDto dto) {
        getStrategy(sra.getType()).createDto(sra, dto);
    }

    /**
     * Unconditional, whatever the job or its settings.
     */
    @Override
    public boolean isDirectConnectSupported() {
        // Proxmox job manager check if a job can support a direct connect communication mode. 
        return true;
    }
    
    /*
     *  Utilities
     */

    private ManageSiteRecoveryActionDetailsOperation getStrategy(SiteRecoveryAction.TYPE type) {
        // no site recovery action type is supported
        throw new FeatureNotSupportedException("Not supported action type: " + type);
    }

}
