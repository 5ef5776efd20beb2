/*
 * Decides whether an authenticated caller may save, attach, detach, lock, repair or start
 * maintenance on a backup repository, returning a boolean for each operation. Every check first
 * requires a UserAuthenticationToken, and most also require the PERMISSION_MANAGE_REPOSITORIES
 * permission. They then load the repository through the GenericResolver and call isLicensed, which
 * maps the repository type to a licensing property. In multitenancy mode, tenant rules can
 * override that result by returning early. canRepair and canRepairSpaceReclaim reuse canAttach,
 * and canStartMaintenance builds on canDetach.
 */
package com.company.product.services.backup.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.backup.dto.RepairRepositoryRequestDto;
import com.company.product.api.services.backup.dto.RepairSpaceReclaimRequestDto;
import com.company.product.api.services.backup.dto.StartMaintenanceRequestDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.utils.ValidationUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

@Service("BackupFacadeSecurityCheckService")
public class BackupFacadeSecurityCheckService {
    /**
     * Answers the per-type licensing questions asked by isLicensed.
     */
    @Autowired
    private LicensingService licensingService;
    /**
     * Loads BackupRepository entities by id for the checks that need the stored repository rather
     * than the incoming DTO.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Returns false for non-user tokens and for callers without the manage permission. A DTO
     * without a valid id is treated as a new repository and is allowed only when its type is
     * licensed.
     */
    public <T extends BackupRepositoryDto> boolean canSave(Authentication authentication, T dto) {
        if (!(authentication instanceof UserAuthenticationToken)) {
            return false;
        }
        UserAuthenticationToken auth = (UserAuthenticationToken) authentication;

        boolean hasValidId = ValidationUtils.isValidId(dto.getId());
        boolean isNew = !hasValidId;
        // authorized starts true and each failed condition turns it false; the later steps run
        // only while it is still true.
        boolean authorized = true;
        if (authorized && !auth
                .hasPermission("PERMISSION_MANAGE_REPOSITORIES")) {
            authorized = false;
        }
        if (authorized) {
            boolean isTypeLicensed = isLicensed(DtoHelperService.convertTo(BackupRepository.TYPE.class, dto.getType()));
            if (isNew) {
                authorized = isTypeLicensed;
            } else if (!isTypeLicensed && dto.isUseDetachSchedule()) {
                authorized = false;
            }

            // For an existing repository in multitenancy mode, the tenant rules below return their
            // own answer and replace the licensing result computed above.
            if (hasValidId && MultitenancyInfoService.isMultitenancyModeEnabled()) {
                BackupRepository backupRepository = gr.get(BackupRepository.class, dto.getId());
                ValidationUtils.assertNotNull(backupRepository, "common.no.item");
                // A master-tenant user gets true when the current tenant context is the master
                // tenant; otherwise only repositories without a master tenant vid may be changed.
                if (AuthenticationInfoService.isCurrentUserMasterTenant()) {
                    // Master tenant can modify repositories of master tenant and not attached tenant repositories.
                    return MultitenancyInfoService.isMasterTenant() ? true : backupRepository
                            != null && backupRepository.getMasterTenantVid() == null;
                } else {
                    // Tenant cannot modify repositories assigned to him
                    return backupRepository != null && !MultiTenantUtils.isAssignedRepository(backupRepository);
                }
            }
        }
        return authorized;
    }

    /**
     * Requires a user token and the manage permission, then allows the operation only if the
     * stored repository's type is licensed.
     */
    public boolean canAttach(Authentication authentication, Long id) {
        if (!(authentication instanceof UserAuthenticationToken)) {
            return false;
        }
        UserAuthenticationToken auth = (UserAuthenticationToken) authentication;

        boolean authorized = true;
        if (authorized && !auth
                .hasPermission("PERMISSION_MANAGE_REPOSITORIES")) {
            authorized = false;
        }
        if (authorized) {
            BackupRepository backupRepository = this.gr.get(BackupRepository.class, id);
            ValidationUtils.assertNotNull(backupRepository, "common.no.item");
            if (backupRepository != null) {
                authorized = isLicensed(backupRepository.getType());
            }

            // In multitenancy mode, a master-tenant context may not act on a repository that has a
            // tenant set, whatever the licensing check returned.
            if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                if (backupRepository != null && MultitenancyInfoService.isMasterTenant()
                        && backupRepository.getTenant() != null) {
                    //Master tenant cannot attach/detach repositories created by tenants
                    return false;
                }
            }
        }
        return authorized;
    }

    /**
     * Unlike canAttach, no permission or licensing is checked here. Any user token passes, except
     * where the multitenancy rule below refuses a tenant-owned repository to the master tenant.
     */
    public boolean canDetach(Authentication authentication, Long id) {
        if (!(authentication instanceof UserAuthenticationToken)) {
            return false;
        }
        BackupRepository backupRepository = this.gr.get(BackupRepository.class, id);
        ValidationUtils.assertNotNull(backupRepository, "common.no.item");

        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            if (backupRepository != null && MultitenancyInfoService.isMasterTenant()
                    && backupRepository.getTenant() != null) {
                //Master tenant cannot attach/detach repositories created by tenants
                return false;
            }
        }

        return true;
    }

    /**
     * canDetach runs first, so the same token and tenant checks apply; the repository is then
     * loaded again to check the requested options.
     */
    public <T extends StartMaintenanceRequestDto> boolean canStartMaintenance(Authentication authentication, T dto) {
        if (!canDetach(authentication, dto.getId())) {
            return false;
        }

        BackupRepository backupRepository = this.gr.get(BackupRepository.class, dto.getId());
        // Refused when a federated repository is asked for self-healing, or a federated repository
        // member is asked to verify backups. For example, a federated repository with selfHealing
        // true returns false, while the same request on a plain repository returns true.
        return !(backupRepository != null && (
                backupRepository.isFederatedRepository() && dto.getSelfHealing()
                        || backupRepository.isFederatedRepositoryMember() && dto.getVerifyBackups()));
    }

    /**
     * Repair needs the same rights as attaching the repository named in the request.
     */
    public <T extends RepairRepositoryRequestDto> boolean canRepair(Authentication authentication, T dto) {
        return canAttach(authentication, dto.getRepositoryId());
    }

    /**
     * Space-reclaim repair is gated exactly like repair, through canAttach on the request's
     * repository id.
     */
    public boolean canRepairSpaceReclaim(Authentication authentication, RepairSpaceReclaimRequestDto dto) {
        return canAttach(authentication, dto.getRepositoryId());
    }

    /**
     * Maps a repository type to its licensing property and asks LicensingService whether it is
     * allowed. LOCAL and SAAS share one property, and a type not listed throws
     * FeatureNotSupportedException rather than returning false.
     */
    private boolean isLicensed(BackupRepository.TYPE type) {
        LicensingConstants.PROPERTY typeProperty;
        switch (type) {
            case LOCAL:
            case SAAS:
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_LOCAL;
                break;
            case SHARE:
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_CIFS;
                break;
            case NFS_SHARE:
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_NFS;
                break;
            case AMAZON_EBS:
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_AWS_EBS;
                break;
            case AMAZON_S3:
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_AWS_S3;
                break;
            case WASABI:
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_WASABI;
                break;
            case AZURE_BLOB:
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_AZURE_BLOB;
                break;
            case BACKBLAZE:
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_BACKBLAZE;
                break;
            case S3_COMPATIBLE:
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_S3_COMPATIBLE;
                break;
            case DEDUPLICATION_APPLIANCE:
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_DEDUPLICATION_APPLIANCE;
                break;
            case FEDERATED:
                typeProperty = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_FEDERATED;
                break;
            default:
                throw new FeatureNotSupportedException("type not supported: " + type);
        }
        boolean authorized = licensingService.canDo(typeProperty, true);
        return authorized;
    }

    /**
     * Same permission and licensing test as canAttach, without the multitenancy rule.
     */
    public boolean canLock(final Authentication authentication, final Long id) {
        if (!(authentication instanceof UserAuthenticationToken)) {
            return false;
        }
        final UserAuthenticationToken auth = (UserAuthenticationToken) authentication;
        boolean authorized = true;
        if (authorized && !auth.hasPermission("PERMISSION_MANAGE_REPOSITORIES")) {
            authorized = false;
        }
        if (authorized) {
            final BackupRepository backupRepository = this.gr.get(BackupRepository.class, id);
            ValidationUtils.assertNotNull(backupRepository, "common.no.item");
            authorized = isLicensed(backupRepository.getType());
        }
        return authorized;
    }
}
