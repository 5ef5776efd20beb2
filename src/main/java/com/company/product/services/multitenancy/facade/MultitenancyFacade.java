/*
 * Exposes tenant administration as remote API methods: listing and reading tenants, editing under
 * an exclusive lock, saving through validation and asynchronous discovery, enabling, disabling and
 * removing tenants, managing labels, and the authorization handshake used when a remote tenant
 * connects in. Public methods check ids, load entities, build request objects and hand the work to
 * MultitenancyService, MultitenancyFencingService, MultitenancyLabelService and related services,
 * wrapping failures in MultitenancyManagementException. Editing follows a fixed order:
 * getTenantForEdit takes or reuses a lock and returns its uuid, refreshExclusiveLock keeps it
 * alive, and save or dropExclusiveLock releases it. Private helpers turn entities into DTOs and
 * merge in lock state, license usage and storage statistics, taking usage from a remote or a local
 * source depending on the tenant.
 */
package com.company.product.services.multitenancy.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.licensing.dto.LicenseInfoDto;
import com.company.product.api.services.licensing.dto.RemoteTenantUsageDto;
import com.company.product.api.services.msp.MspManagementException;
import com.company.product.api.services.multitenancy.MultitenancyManagement;
import com.company.product.api.services.multitenancy.MultitenancyManagementException;
import com.company.product.api.services.multitenancy.call.GetTenantsRequest;
import com.company.product.api.services.multitenancy.call.SaveTenantInfoRequest;
import com.company.product.api.services.multitenancy.call.SaveTenantLabelsRequest;
import com.company.product.api.services.multitenancy.call.TenantConfiguredResponse;
import com.company.product.api.services.multitenancy.call.ValidateTenantInfoDto;
import com.company.product.api.services.multitenancy.dto.AssignedInventoriesFromOthersDto;
import com.company.product.api.services.multitenancy.dto.LabelDto;
import com.company.product.api.services.multitenancy.dto.MspDetails;
import com.company.product.api.services.multitenancy.dto.TenantDto;
import com.company.product.api.services.multitenancy.dto.TenantInfoDto;
import com.company.product.api.services.multitenancy.dto.TenantInventoryDto;
import com.company.product.api.services.multitenancy.dto.TenantShortDto;
import com.company.product.api.services.multitenancy.remotetenant.call.AbstractConnectionResponse;
import com.company.product.api.services.multitenancy.remotetenant.call.AskRemoveRemoteTenant;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationRequest;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationResponseDto;
import com.company.product.api.services.multitenancy.remotetenant.call.GetMspInfoResponse;
import com.company.product.api.services.sslcertificate.dto.SSLCertificateDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.api.services.userrole.user.dto.UserDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.authentication.runas.closures.ClosureRunner;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.branding.core.model.BrandingInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.core.integration.NodeUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.ResourceUsageSummaryResponse;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.msptenantdata.tenantstatistic.core.model.TenantStatistics;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.core.call.CheckUserAuthenticationRequest;
import com.company.product.services.multitenancy.core.call.CheckUserAuthenticationResponse;
import com.company.product.services.multitenancy.core.call.CreateTenantRequest;
import com.company.product.services.multitenancy.core.call.DiscoverTenantRequest;
import com.company.product.services.multitenancy.core.call.EnableTenantRequest;
import com.company.product.services.multitenancy.core.call.RemoveTenantRequest;
import com.company.product.services.multitenancy.core.call.UpdateTenantRequest;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.fencing.MultitenancyFencingService;
import com.company.product.services.multitenancy.fencing.call.CollectTenantUsageStatisticResponse;
import com.company.product.services.multitenancy.label.MultitenancyLabelService;
import com.company.product.services.multitenancy.label.model.Label;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.model.LicenseAllocationInfo;
import com.company.product.services.multitenancy.tenant.model.RemoteTenantInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.tenant.model.TenantFilter;
import com.company.product.services.security.user.core.UsersServiceException;
import com.company.product.services.security.user.facade.UserDtoHelperService;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.sslcertificate.core.SslCertificateService;
import com.company.product.services.sslcertificate.core.call.GetSslCertificateResponse;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.facade.TransporterDtoHelperService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.NetUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RemotingApiAction(MultitenancyManagement.class)
public class MultitenancyFacade implements MultitenancyManagement {

    /**
     * Queried only for a tenant's lock state when DTOs are built. Taking, refreshing and dropping
     * edit locks all go through multitenancyService instead.
     */
    @Autowired
    private LockService lockService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private DtoHelperService dtoHelperService;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private UserDtoHelperService userDtoHelperService;

    @Autowired
    private InventoryNodeService inventoryNodeService;

    @Autowired
    private BrandingResolver brandingResolver;

    @Autowired
    private SslCertificateService sslCertificateService;

    /**
     * Supplies usage figures for remote tenants; in getShortTenantInfo these replace the local
     * licensing and fencing lookups.
     */
    @Autowired
    private MspPreLoadService mspPreLoadService;

    @Autowired
    private RunAsService runAsService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private MultitenancyService multitenancyService;

    @Autowired
    private MultitenancyFencingService multitenancyFencingService;

    @Autowired
    private MultitenancyLabelService multitenancyLabelService;

    @Autowired
    private TransporterDtoHelperService transporterDtoHelperService;

    @Autowired
    private TenantService tenantService;

    /**
     * Read only for the integer setting system.msp.console.listening.port, which is sent to remote
     * callers both after a successful authorization check and inside the MSP details.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * @param request request filter can be empty
     * @return tenants
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @RunAsMasterTenant
    @Transactional(readOnly = true)
    @Secured("PERMISSION_VIEW_USER_MANAGEMENT")
    public ListResponse<TenantShortDto> getTenantsShort(@N GetTenantsRequest request) throws MultitenancyManagementException {

        try {
            // A null request and a request without a filter both fall back to a name-sorted
            // filter, so callers may pass null for the whole request.
            DataFilter filter = (request != null && request.getFilter() != null)
                    ? DtoHelperService.create(request.getFilter())
                    : DataFilter.createSortedByName();

            ListResult list = gr.getList(Tenant.class, FilterUtils.convertCriteria(TenantFilter.class, filter));

            List<Tenant> tenants = (List<Tenant>) list.getList();
            // An empty result returns ListResponse.empty() early instead of a response built from
            // an empty list.
            if (tenants.isEmpty()) {
                return ListResponse.empty();
            }
            // Only name, id and uuid are copied, and the entries are sorted by name in memory
            // after the query. Comparator.comparing throws NullPointerException on a null name,
            // and the catch below wraps that like any other failure.
            List<TenantShortDto> result = tenants.stream()
                    .map(tenant -> (
                            new TenantShortDto())
                            .setName(tenant.getName())
                            .setId(tenant.getId())
                            .setUuid(tenant.getUuid()))
                    .sorted(Comparator.comparing(TenantShortDto::getName))
                    .collect(Collectors.toList());
            // The total sent to the client is the count carried by the query result, not the size
            // of the mapped list.
            return new ListResponse(result, list.getTotalCount().intValue());

        } catch (Throwable t) {
            // Throwable is caught, so callers only ever see MultitenancyManagementException from
            // this method.
            throw new MultitenancyManagementException(t);
        }
    }

    /**
     * @param id tenant id
     * @return tenant info for exclusive edit
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
    @RunAsMasterTenant
    public TenantInfoDto getTenantForEdit(final Long id, @N String lockUuid) throws MultitenancyManagementException {


        // Records whether this call took the lock itself. The failure path then drops only a lock
        // it created, never one the caller passed in and still holds.
        boolean wasCreated = false;
        try {
            // lock the tenant unless the given lock already holds it
            Tenant tenantTmp = getTenant(id);
            // When lockUuid already holds the lock for this tenant, it is reused. Otherwise a new
            // lock is taken and its uuid replaces the argument. That uuid returns to the caller in
            // the result, for later refreshExclusiveLock, save or dropExclusiveLock calls.
            boolean isLocked = multitenancyService.isLocked(lockUuid, id);
            if (!isLocked){
                lockUuid = multitenancyService.lockTenantForEditing(tenantTmp);
                wasCreated = true;
            }

            // The tenant is loaded again inside the readAndReturn closure, so the transporter,
            // repository, inventory and user reads all happen within that call. tenantTmp from
            // above is used only for locking and for the remote check after the closure.
            TenantInfoDto tenantInfoDto = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    Tenant tenant = getTenant(id);
                    TenantDto tenantDto = extractTenantInfo(tenant);

                    TenantInventoryDto tenantInventory = new TenantInventoryDto();
                    // Inventory is kept as JSON and parsed into a LinkedTreeMap only when both the
                    // reference and its JSON exist. Otherwise the inventory DTO carries no nodes.
                    if (tenant.getTenantInventoryReference() != null && tenant.getTenantInventoryReference().getJsonInventories() != null) {
                        tenantInventory.setNodes(SerializationUtils.getSharedGsonInstance().fromJson(tenant.getTenantInventoryReference().getJsonInventories(), LinkedTreeMap.class));
                    }

                    List<TransporterHost> listThs = tenant.getTransporterHosts();
                    // One DTO slot per transporter host, in the order the tenant returns them.
                    TransporterHostDto[] dtos = new TransporterHostDto[listThs.size()];
                    for (int i = 0; i < listThs.size(); i++) {
                        dtos[i] = transporterDtoHelperService.toDto(listThs.get(i));
                    }

                    //Avoid to return the federated members repositories for edit because we already
                    //take the federated repository id to select this repository
                    List<BackupRepository> backupRepositoryList = tenant.getBackupRepositories();
                    backupRepositoryList.removeIf(BackupRepository::isFederatedRepositoryMember);
                    // The array is sized after the removal. For example, one federated repository
                    // with two members plus one plain repository is a list of four, which shrinks
                    // to two entries: the federated repository and the plain one.
                    BackupRepositoryDto[] backupRepositoryDtos = new BackupRepositoryDto[backupRepositoryList.size()];
                    for (int i = 0; i < backupRepositoryList.size(); i++) {
                        backupRepositoryDtos[i] = toDto(backupRepositoryList.get(i));
                    }

                    // Users are converted by the helper service and later copied into an array of
                    // exactly their count.
                    List<UserDto> userDtos = userDtoHelperService.getTenantUsers(tenant);

                    return (T) (new TenantInfoDto())
                            .setTenant(tenantDto)
                            .setTenantInventory(tenantInventory)
                            .setUsers(userDtos.toArray(new UserDto[userDtos.size()]))
                            .setTransporters(dtos)
                            .setRepositories(backupRepositoryDtos)
                            ;
                }
            });
            // Blocking items and proxy transporter uuids are computed only for enabled local
            // tenants. A disabled or remote tenant gets the DTO without them.
            if(tenantInfoDto.getTenant().isEnabled() && !tenantTmp.isRemoteTenant()) {
                updateBlockingItemsForTransporters(tenantInfoDto);
                updateBlockingItemsForBackupRepositories(tenantInfoDto);

                // Runs as system in the context of the edited tenant's uuid. It keeps the runtime
                // uuid of every transporter host flagged as a proxy transporter, and the client
                // receives this list as proxy transporter uuids.
                List uuidProxyTransporters = new RunAsClosure() {
                    @Override
                    public <T> T execute() {

                        List<TransporterHost> all = gr.getAll(TransporterHost.class);

                        return (T) all.stream().filter(t -> t.getIsProxyTransporter()).map(t -> t.getRuntimeInfo().getUuid()).collect(Collectors.toList());
                    }
                }.runAsSystem(tenantInfoDto.getTenant().getUuid());

                tenantInfoDto.setProxyUuidtransporters(uuidProxyTransporters);
            }

            // Set on every successful path, whether the lock was reused or newly taken, so the
            // caller always holds the uuid to refresh or drop.
            tenantInfoDto.setLockUuid(lockUuid);

            return tenantInfoDto;
        } catch (Throwable t) {
            // Only a lock taken in this call is dropped. A failure while dropping it is ignored,
            // so the original error is the one wrapped and thrown.
            if (wasCreated){
                try {
                    multitenancyService.dropExclusiveLock(lockUuid);
                } catch (MultitenancyServiceException e) {
                    // TODO: log
                }
            }
            throw new MultitenancyManagementException(t);
        }
    }

    /**
     * @param uuid lock unique identifier
     * @param id tenant id
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
    public String refreshExclusiveLock(String uuid, Long id) throws MultitenancyManagementException {
        // Only MultitenancyServiceException is caught here. Unchecked exceptions from the lock
        // service reach the caller unwrapped, unlike in the methods that catch Throwable.
        try {
            return multitenancyService.refreshExclusiveLock(uuid, id);
        } catch (MultitenancyServiceException e) {
            throw new MultitenancyManagementException(e);
        }
    }

    /**
     * @param uuid lock unique identifier
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
    public void dropExclusiveLock(String uuid) throws MultitenancyManagementException {
        // Called by clients that leave editing without saving. save drops the same lock itself
        // before updating an existing tenant.
        try {
            multitenancyService.dropExclusiveLock(uuid);
        } catch (MultitenancyServiceException e) {
            throw new MultitenancyManagementException(e);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_VIEW_TENANTS")
    public String getTenantUuid(Long id) throws MultitenancyManagementException {
        // The id check sits outside the try, so whatever assertValidId throws is not wrapped in
        // MultitenancyManagementException.
        ValidationUtils.assertValidId(id, "common.error.valid.id", new Object[]{"id"});
        try {
            // getTenant already wraps its own lookup failures, and the catch below wraps them
            // again.
            Tenant tenant = getTenant(id);
            return tenant != null ? tenant.getUuid() : null;
        } catch (Throwable e) {
            throw new MultitenancyManagementException(e);
        }
    }

    /**
     * @param id tenant id; its own assignments are excluded from result
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Transactional(readOnly = true)
    @Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
    @RunAsMasterTenant
    public AssignedInventoriesFromOthersDto getAssignedInventories(Long id) throws MultitenancyManagementException {
        try {
            // The two flag arguments are passed as false and null. NodeUtils.extractVidsInUsed
            // then fills both lists passed to it, separating leaf vids from container vids, and
            // the DTO is built from those lists.
            List<Map> assignedInventories = multitenancyFencingService.getAssignedInventories(id, false, null);

            List<String> leafVidsFromOthers = new ArrayList<>();
            List<String> containerVidsFromOthers = new ArrayList<>();
            NodeUtils.extractVidsInUsed(leafVidsFromOthers, containerVidsFromOthers, assignedInventories);
            return new AssignedInventoriesFromOthersDto(leafVidsFromOthers, containerVidsFromOthers);
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    /**
     * @param id tenant id; its own repositories are excluded from result
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Transactional(readOnly = true)
    @Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
    @RunAsMasterTenant
    public List<Long> getOtherTenantAssignedRepositoryIds(Long id) throws MultitenancyManagementException {
        try {
            // Passes the id straight to the fencing service and returns its id list as is.
            return multitenancyFencingService.getOtherTenantAssignedRepositoryIds(id);
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    /**
     * @param id tenant id
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
    @RunAsMasterTenant
    public Set<String> getAssignedInventoryInUsed(Long id) throws MultitenancyManagementException {
        try {
            // Starts from the set of VM items in use and adds the second element of each non-VM
            // pair. Because the result is a Set, a vid reported by both calls appears once.
            Set<String> items = multitenancyFencingService.getAssignedVmInUsed(id);
            List<Pair<String, String>> inventoryInUsedExcludeVmVids = multitenancyFencingService.getAssignedInventoryInUsedExcludeVm(id);
            for (Pair<String, String> pairVids : inventoryInUsedExcludeVmVids) {
                items.add(pairVids.getTwo());
            }

            return items;
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_TENANTS")
    @Licensed(property = {LicensingConstants.PROPERTY.TENANT_CAN_CREATE, LicensingConstants.PROPERTY.TENANT_CAN_EDIT} ,value = {true, true})
    @RunAsMasterTenant
    public ValidateTenantInfoDto validateTenantInfo(SaveTenantInfoRequest request) throws MultitenancyManagementException {
        try {
            // For a new tenant, validation may create a tenant draft as a side effect. The draft
            // id comes back in the result when validation has no error, so the client can send it
            // with save.
            return createValidationResult(request);
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    /**
     * @return tenant id
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_TENANTS")
    @Licensed(property = {LicensingConstants.PROPERTY.TENANT_CAN_CREATE, LicensingConstants.PROPERTY.TENANT_CAN_EDIT} ,value = {true, true})
    @RunAsMasterTenant
    @PreAuthorize("@multitenancyFencingService.canSave(#request)")
    public Long save(SaveTenantInfoRequest request) throws MultitenancyManagementException {
        // goToDiscoverStep turns true once create or update has succeeded. The finally block uses
        // it to delete the tenant draft only when the save failed before that point.
        boolean goToDiscoverStep = false;
        LockContainer lockRepository = null;
        try {
            // Remote tenants skip validation and repository locking and go straight to create or
            // update, then discovery.
            if (!request.isRemoteTenant()) {
                // validation check
                ValidateTenantInfoDto validateTenantInfo = createValidationResult(request);
                // The validation result is handed, with the tenant id, to the fencing service
                // before anything is locked or written. This validation path can also create a
                // draft and store its id on the request.
                multitenancyFencingService.validateTenantInfo(request.getTenantInfoDto().getTenant().getId(), validateTenantInfo);

                // lock the repositories being assigned
                List<BackupRepositoryDto> repositoryDtoList = Arrays.asList(request.getTenantInfoDto().getRepositories());
                // A lock is taken only when repositories are being assigned. The lock container is
                // not released here; it is passed on to the discovery request.
                if (!repositoryDtoList.isEmpty()) {
                    lockRepository = multitenancyFencingService.lockBackupRepositoryForAssigning(repositoryDtoList);
                }
            }
            //regular flow
            TenantInfoDto tenantInfoDto = request.getTenantInfoDto();
            // New versus existing is decided by whether the id is valid.
            // createSavingTenantPartRequest runs the same test on the same id, which is why the
            // cast to UpdateTenantRequest below holds for existing tenants.
            boolean isNew = !ValidationUtils.isValidId(tenantInfoDto.getTenant().getId());

            CreateTenantRequest createRequest = createSavingTenantPartRequest(tenantInfoDto.getTenant());
            createRequest.setRemoteTenant(request.isRemoteTenant());

            // Inventory nodes are copied only when the DTO has an inventory section.
            if (request.getTenantInfoDto().getTenantInventory() != null) {
                createRequest.setTempInventoryNodes(request.getTenantInfoDto().getTenantInventory().getNodes());
            }
            // release the edit lock before updating an existing tenant
            if (!isNew && tenantInfoDto.getLockUuid() != null) {
                // A new tenant has no edit lock to release. An existing tenant saved without a
                // lockUuid skips this step.
                multitenancyService.dropExclusiveLock(tenantInfoDto.getLockUuid());
            }
            // Create returns the new entity and update returns the changed one. Either way its id
            // is what this method returns.
            Tenant tenant = isNew ? multitenancyService.create(createRequest) : multitenancyService.update((UpdateTenantRequest) createRequest);
            // From here on the tenant exists, so a later failure in discovery leaves the draft in
            // place and only wraps the error.
            goToDiscoverStep = true;

            // Discovery gets the saved entity together with the users, inventory, transporters and
            // repositories from the DTO. Transporters and repositories become null when the DTO
            // has none.
            DiscoverTenantRequest discoveryRequest = (new DiscoverTenantRequest())
                    .setRemoteTenant(request.isRemoteTenant())
                    .setTenantDraftId(request.getTenantDraftId())
                    .setUsers(Arrays.asList(tenantInfoDto.getUsers()))
                    .setSessionUuid(request.getSessionUuid())
                    .setTenant(tenant)
                    .setInventory(tenantInfoDto.getTenantInventory())
                    .setTransporters(tenantInfoDto.getTransporters() != null ? Arrays.asList(tenantInfoDto.getTransporters()) : null)
                    .setRepositories(tenantInfoDto.getRepositories() != null ? Arrays.asList(tenantInfoDto.getRepositories()) : null);

            discoveryRequest.setLockRepository(lockRepository);
            // Discovery is requested asynchronously, so the returned id can refer to a tenant
            // whose discovery is still running. The repository lock travels with the request.
            discoveryRequest.setAsync(true);
            multitenancyService.discover(discoveryRequest);

            return tenant.getId();

        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        } finally {
            // Cleanup runs only when the request carries a draft id, including one that
            // createValidationResult set during this call. A failure while removing the draft is
            // ignored, so the original exception propagates.
            if (!goToDiscoverStep && request.getTenantDraftId() != null) {
                try {
                    multitenancyFencingService.removeTenantDraft(request.getTenantDraftId());
                } catch (Throwable e) {
                    // TODO: log
                }
            }
        }
    }

    /**
     * @param request request filter can be empty
     * @return tenants
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_VIEW_TENANTS")
    @RunAsMasterTenant
    @Transactional(readOnly = true)
    public ListResponse<TenantDto> getTenants(@N GetTenantsRequest request) throws MultitenancyManagementException {

        try {
            // Same filter defaulting as getTenantsShort: a missing request or filter means sorted
            // by name.
            DataFilter filter = (request != null && request.getFilter() != null)
                    ? DtoHelperService.create(request.getFilter())
                    : DataFilter.createSortedByName();

            ListResult list = gr.getList(Tenant.class, FilterUtils.convertCriteria(TenantFilter.class, filter));

            List<Tenant> tenants = (List<Tenant>) list.getList();
            if (tenants.isEmpty()) {
                return ListResponse.empty();
            }
            // Each tenant goes through extractTenantInfo, which adds lock state, enabled state,
            // user count, connection state and licensing usage. This makes each row heavier than
            // in getTenantsShort.
            List<TenantDto> result = new ArrayList<>(tenants.size());
            for (Tenant tenant : tenants) {
                result.add(extractTenantInfo(tenant));
            }
            // The total again comes from the query result rather than from the list size.
            return new ListResponse(result, list.getTotalCount().intValue());
        } catch (Exception e) {
            throw new MultitenancyManagementException(e);
        }
    }


    /**
     * Returns tenant info without locking the tenant for editing.
     * @param id tenant id
     * @return tenant info, or null if there is no such tenant
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_VIEW_TENANTS")
    @RunAsMasterTenant
    public TenantDto getShortTenantInfo(Long id) throws MultitenancyManagementException {
        try {
            // Unlike getTenant, a missing tenant returns null here instead of failing.
            Tenant tenant = gr.get(Tenant.class, id);
            if (tenant == null) {
                return null;
            }

            TenantDto tenantDto = extractCommonTenantData(tenant);
            // Remote tenants take usage and backup storage from mspPreLoadService. Local tenants
            // take usage from licensing and storage from the fencing service's collected
            // statistic.
            if (tenant.isRemoteTenant()) {
                updateRemoteTenantInfo(tenantDto);
            } else {
                updateLocalTenantLicenseInfo(tenantDto);
            }

            // Statistics are optional. updateUsageStatistics leaves the storage fields unset when
            // no TenantStatistics row refers to this tenant.
            TenantStatistics ts = gr.getSingleByAttribute(TenantStatistics.class, null, "tenant", tenant);
            updateUsageStatistics(tenantDto, ts);
            return tenantDto;
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    /**
     * @return tenant labels
     * @param searchString partial label name, can be empty
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_VIEW_TENANTS")
    @Transactional(readOnly = true)
    public List<LabelDto> getTenantLabels(@N String searchString) throws MultitenancyManagementException {
        try {
            final List<Label> labels;
            // A non-empty search string switches to matching by partial name. A null or empty
            // string returns every label ordered by position.
            if (searchString != null && !searchString.isEmpty()) {
                labels = gr.searchByPartialName(Label.class, searchString);
            } else {
                labels = gr.getAllSortedBy(Label.class, "position");
            }
            List<LabelDto> dtos = new ArrayList<>(labels.size());
            for (Label tl : labels) {
                // Each DTO carries id, name and position, in the order the query returned them.
                LabelDto labelDto = new LabelDto().setId(tl.getId()).setName(tl.getName()).setPosition(tl.getPosition());
                dtos.add(labelDto);
            }

            return dtos;
        } catch (Exception e) {
            throw new MultitenancyManagementException(e);
        }
    }

    /**
     * @return tenant labels
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @RunAsMasterTenant
    @Transactional(readOnly = true)
    @Secured("PERMISSION_VIEW_TENANTS")
    public ListResponse<LabelDto> getALlTenantLabels() throws MultitenancyManagementException {
        try {
            // All labels are returned, ordered by position, with no search and no paging.
            final List<Label> labels = gr.getAllSortedBy(Label.class, "position");
            List<LabelDto> dtos = new ArrayList<>(labels.size());
            for (Label tl : labels) {
                LabelDto labelDto = new LabelDto().setId(tl.getId()).setName(tl.getName()).setPosition(tl.getPosition());
                dtos.add(labelDto);
            }

            // The total equals the number of labels, because the whole list is returned.
            return new ListResponse(dtos, labels.size());
        } catch (Exception e) {
            throw new MultitenancyManagementException(e);
        }
    }

    /**
     * @param id tenant id
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_VIEW_TENANTS")
    @RunAsMasterTenant
    public boolean isTenantConfigured(Long id) throws MultitenancyManagementException {
        // Validated before the try, so an invalid id is not wrapped.
        ValidationUtils.assertValidId(id, "common.error.valid.id", new Object[]{"id"});
        try {
            Tenant tenant = getTenant(id);
            // Only MultitenancyServiceException is wrapped here. A failure from getTenant is
            // already a MultitenancyManagementException.
            return multitenancyService.isConfigured(tenant);
        } catch (MultitenancyServiceException e) {
            throw new MultitenancyManagementException(e);
        }
    }

    /**
     * @param id tenant id
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_VIEW_TENANTS")
    @RunAsMasterTenant
    public TenantConfiguredResponse getTenantConfigured(Long id) throws MultitenancyManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", new Object[]{"id"});
        try {
            Tenant tenant = getTenant(id);
            boolean configured = multitenancyService.isConfigured(tenant);
            // Returns the remote flag together with the configured state, so callers need no
            // second lookup to tell remote tenants apart.
            return new TenantConfiguredResponse(configured,tenant.isRemoteTenant());
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    /**
     * @param id tenant id
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_TENANTS")
    @Transactional(readOnly = true)
    public OperationCheckResponseDto canRemove(Long id) throws MultitenancyManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", new Object[]{"id"});
        // getTenant sits outside the try because it already wraps its own failures.
        Tenant tenant = getTenant(id);
        try {
            OperationCheckResponse response = multitenancyService.canRemove(tenant);
            // The blocking items and owning job from the service's check are turned into the API
            // DTO.
            return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_TENANTS")
    @Licensed(property = LicensingConstants.PROPERTY.TENANT_CAN_DELETE, value = true)
    public void remove(Long id, boolean destroyData) throws MultitenancyManagementException {

        // The tenant must exist; getTenant fails otherwise, before any request is built.
        ValidationUtils.assertValidId(id, "common.error.valid.id", new Object[]{"id"});
        try {
            Tenant tenant = getTenant(id);
            // destroyData and the tenant's remote flag go into the request. Removal runs
            // asynchronously with USER as initiator, so this method returns before the tenant is
            // gone.
            RemoveTenantRequest request = new RemoveTenantRequest(tenant, destroyData, tenant.isRemoteTenant())
                    .setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
            multitenancyService.remove(request);
        } catch (MultitenancyServiceException e) {
            throw new MultitenancyManagementException(e);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_TENANTS")
    @Licensed(property = LicensingConstants.PROPERTY.TENANT_CAN_DELETE, value = true)
    public void removeTenants(boolean destroyData, Long... ids) throws MultitenancyManagementException {
        ValidationUtils.assertValidId(ids, "common.error.valid.id", new Object[]{"ids"});
        try {
            // All ids are loaded in one call and one asynchronous removal is requested per tenant
            // found. A failure stops the loop, and any requests already submitted for earlier
            // tenants stay submitted.
            List<Tenant> tenants = gr.get(Tenant.class, ids);
            for (Tenant tenant : tenants) {
                RemoveTenantRequest request = new RemoveTenantRequest(tenant, destroyData, tenant.isRemoteTenant())
                        .setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
                multitenancyService.remove(request);
            }
        } catch (Throwable e) {
            throw new MultitenancyManagementException(e);
        }
    }

    /**
     * @param id tenant id
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_TENANTS")
    @Licensed(property = LicensingConstants.PROPERTY.TENANT_CAN_ENABLE, value = true)
    public void enable(Long id) throws MultitenancyManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", new Object[]{"id"});
        try {
            Tenant tenant = getTenant(id);
            // Enable and disable share EnableTenantRequest and differ only in the enable flag. The
            // reason is always MANUAL for these user-triggered calls.
            EnableTenantRequest request = new EnableTenantRequest()
                    .setTenant(tenant)
                    .setRemoteTenant(tenant.isRemoteTenant())
                    .setReason(MultitenancyConstants.STATE_CHANGE_REASON.MANUAL)
                    .setEnable(true);
            // The state change runs asynchronously, so the tenant's state is not yet switched when
            // this returns.
            request.setAsync(true);
            multitenancyService.enable(request);
        } catch (MultitenancyServiceException e) {
            throw new MultitenancyManagementException(e);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_TENANTS")
    @Licensed(property = LicensingConstants.PROPERTY.TENANT_CAN_ENABLE, value = true)
    public void enableTenants(Long... ids) throws MultitenancyManagementException {
        ValidationUtils.assertValidId(ids, "common.error.valid.id", new Object[]{"ids"});
        try {
            // Only tenants that are currently disabled are selected, so ids of already enabled
            // tenants are skipped without error.
            List<Tenant> disabledList = tenantService.getTenantsByState(Arrays.asList(ids), false);

            for (Tenant tenant : disabledList) {
                EnableTenantRequest request = new EnableTenantRequest()
                        .setTenant(tenant)
                        .setRemoteTenant(tenant.isRemoteTenant())
                        .setReason(MultitenancyConstants.STATE_CHANGE_REASON.MANUAL)
                        .setEnable(true);
                // Each tenant gets its own asynchronous request. A failure midway leaves the
                // earlier requests submitted.
                request.setAsync(true);
                multitenancyService.enable(request);
            }
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    /**
     * @param id tenant id
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_TENANTS")
    @Licensed(property = LicensingConstants.PROPERTY.TENANT_CAN_ENABLE, value = true)
    public void disable(Long id) throws MultitenancyManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", new Object[]{"id"});
        try {
            Tenant tenant = getTenant(id);
            // Same request shape as enable, with the flag set to false.
            EnableTenantRequest request = new EnableTenantRequest()
                    .setTenant(tenant)
                    .setRemoteTenant(tenant.isRemoteTenant())
                    .setReason(MultitenancyConstants.STATE_CHANGE_REASON.MANUAL)
                    .setEnable(false);
            request.setAsync(true);
            multitenancyService.enable(request);
        } catch (MultitenancyServiceException e) {
            throw new MultitenancyManagementException(e);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_TENANTS")
    @Licensed(property = LicensingConstants.PROPERTY.TENANT_CAN_ENABLE, value = true)
    public void disableTenants(Long... ids) throws MultitenancyManagementException {
        ValidationUtils.assertValidId(ids, "common.error.valid.id", new Object[]{"ids"});
        try {
            // Only tenants that are currently enabled are selected; disabled ones in the list are
            // skipped.
            List<Tenant> enabledList = tenantService.getTenantsByState(Arrays.asList(ids), true);

            for (Tenant tenant : enabledList) {
                EnableTenantRequest request = new EnableTenantRequest()
                        .setTenant(tenant)
                        .setRemoteTenant(tenant.isRemoteTenant())
                        .setReason(MultitenancyConstants.STATE_CHANGE_REASON.MANUAL)
                        .setEnable(false);
                // Asynchronous per tenant, as in enableTenants.
                request.setAsync(true);
                multitenancyService.enable(request);
            }
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    /**
     * @param id tenant id
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_TENANTS")
    @Licensed(property = LicensingConstants.PROPERTY.TENANT_CAN_EDIT, value = true)
    public void rollback(Long id) throws MultitenancyManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", new Object[]{"id"});
        try {
            // The tenant must exist. The rollback itself is delegated entirely to
            // multitenancyService.
            Tenant tenant = getTenant(id);
            multitenancyService.rollback(tenant);
        } catch (MultitenancyServiceException e) {
            throw new MultitenancyManagementException(e);
        }
    }

    /**
     * @param dto TenantLabel
     * @return tenant label id
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_TENANTS")
    public Long saveTenantLabel(LabelDto dto) throws MultitenancyManagementException {
        ValidationUtils.assertNotNull(dto, "common.error.empty.value", new Object[]{"dto"});
        try {
            // A valid id updates the existing label's name only, since position is not passed, and
            // returns the same id. Otherwise a new label is created with name and position, and
            // its new id is returned.
            if (ValidationUtils.isValidId(dto.getId())) {
                Label label = getTenantLabel(dto.getId());
                multitenancyLabelService.update(label, dto.getName());
                return dto.getId();
            } else {
                Label label = multitenancyLabelService.create(dto.getName(), dto.getPosition());
                return label.getId();
            }
        } catch (MultitenancyServiceException e) {
            throw new MultitenancyManagementException(e);
        }
    }

    /**
     * @param request SaveTenantLabelsRequest
     */
    @Secured("PERMISSION_MANAGE_TENANTS")
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    public void saveTenantLabels(SaveTenantLabelsRequest request) throws MultitenancyManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", new Object[]{"request"});
        LabelDto[] labelDtos = request.getLabelDtos();
        // The label array must be non-empty. Each DTO becomes a new Label object holding id, name
        // and position, and all of them go to createOrUpdate in one call.
        ValidationUtils.assertNotEmpty(labelDtos, "common.error.empty.value", new Object[]{"request.labelDtos"});
        try {
            Collection<Label> labels = fromDto(CollectionUtils.arlm(labelDtos));
            multitenancyLabelService.createOrUpdate(labels);
        } catch (MultitenancyServiceException e) {
            throw new MultitenancyManagementException(e);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_TENANTS")
    public void removeTenantLabel(Long id) throws MultitenancyManagementException {
        // The label must exist; getTenantLabel fails before removal otherwise.
        ValidationUtils.assertValidId(id, "common.error.valid.id", new Object[]{"id"});
        try {
            Label label = getTenantLabel(id);
            multitenancyLabelService.remove(label);
        } catch (MultitenancyServiceException e) {
            throw new MultitenancyManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    public void askRemoveRemoteTenant( AskRemoveRemoteTenant  request) throws MultitenancyManagementException {
        // Both uuids are required up front. An unknown tenant uuid then returns silently without
        // error.
        ValidationUtils.assertNotNull(request.getTenantUuid(), "common.error.empty.value", new Object[]{"tenantUuid"});
        ValidationUtils.assertNotNull(request.getStUuid(), "common.error.empty.value", new Object[]{"stUuid"});
        try {
            Tenant remoteTenant = gr.getByUuid(Tenant.class, request.getTenantUuid());
            if (remoteTenant == null) {
                return;
            }
            // Removal is refused while the remote tenant is connected. The stUuid in the request
            // must also match the stored one, ignoring case. Each refusal uses its own localized
            // message.
            if(multitenancyInfoService.isRemoteTenantConnected(remoteTenant.getUuid())) {
                throw new MultitenancyManagementException(
                        Lang.get("services.msp.remove.connected.st.error",new Object[]{remoteTenant.getName(), request}));
            }

            if(!request.getStUuid().equalsIgnoreCase(remoteTenant.getRemoteTenantInfo().getStUuid())) {
                throw new MultitenancyManagementException(
                        Lang.get("services.msp.remove.st.invalid.uuid.error",new Object[]{remoteTenant.getName(), request}));
            }

            // The tenant is saved with its reference cleared before the RemoteTenantInfo row is
            // removed. The tenant entity itself is kept.
            RemoteTenantInfo remoteTenantInfo = remoteTenant.getRemoteTenantInfo();
            remoteTenant.setRemoteTenantInfo(null);
            gr.save(remoteTenant);
            gr.remove(remoteTenantInfo);
        } catch (Throwable t) {
            // The exceptions thrown above already carry the localized message, so they are
            // rethrown as they are instead of being wrapped a second time.
            if (t instanceof MultitenancyManagementException) {
                throw ((MultitenancyManagementException)t);
            } else {
                throw new MultitenancyManagementException(t);
            }
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false, disableBatching = true)
    public CheckRemoteTenantAuthorizationResponseDto checkRemoteAuthorization(
            CheckRemoteTenantAuthorizationRequest request) throws MultitenancyManagementException {

        try {
            CheckRemoteTenantAuthorizationResponseDto authResponse = getAuthorizationResponse(request);

            // A failed authorization is returned as is, with the result and reason from
            // getAuthorizationResponse. Only success adds the listening port and the
            // SUCCESS_CHECK_AUTHORIZATION result.
            if(!authResponse.isSuccessAuthorization()){
                return authResponse;
            }
            authResponse.setListeningPort(settingsService.getIntegerValue("system.msp.console.listening.port"));
            return authResponse.setResult(AbstractConnectionResponse.RESULT.SUCCESS_CHECK_AUTHORIZATION);

        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false, disableBatching = true)
    public CheckRemoteTenantAuthorizationResponseDto connectAndGetCertificate(
            CheckRemoteTenantAuthorizationRequest request)
            throws MultitenancyManagementException {

        try {
            CheckRemoteTenantAuthorizationResponseDto authResponse = getAuthorizationResponse(request);
            if (!authResponse.isSuccessAuthorization()) {
                return authResponse;
            }
            // Checks run in this order: authorization, presence of a product version, version
            // match, then presence of a current certificate. The first check that fails decides
            // the result code, and the rest are skipped.
            String stVersion = request.getProductVersion();
            if(null == stVersion) {
                return authResponse.setResult(AbstractConnectionResponse.RESULT.INCOMPATIBLE);
            }
            String mtVersion = VersionService.getProductVersion().getShortVersion();
            // The local short version is compared with the version the caller sent. Only a zero
            // comparison result passes, so a caller on either an older or a newer version gets
            // INCOMPATIBLE.
            int versionCheck = VersionComparator.compare(mtVersion, stVersion);

            if (versionCheck != 0) {
                return authResponse.setResult(AbstractConnectionResponse.RESULT.INCOMPATIBLE);
            }
            // A null certificate response yields CERTIFICATE_NOT_FOUND rather than an exception.
            GetSslCertificateResponse currentSSLCertificate = sslCertificateService.getCurrentSslCertificate();
            if (currentSSLCertificate == null) {
                return authResponse.setResult(AbstractConnectionResponse.RESULT.CERTIFICATE_NOT_FOUND);
            }
            // Only issued-to, issued-by, serial number and validity dates are returned, not the
            // certificate body.
            return authResponse.setCertificate(toDto(currentSSLCertificate))
                    .setResult(AbstractConnectionResponse.RESULT.SUCCESS_GET_CERTIFICATE);

        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false, disableBatching = true)
    public GetMspInfoResponse getMspInfo(CheckRemoteTenantAuthorizationRequest request)
            throws MultitenancyManagementException {
        try {
            CheckRemoteTenantAuthorizationResponseDto authResponse = getAuthorizationResponse(request);
            // On failed authorization, only the result code is copied into a new response; no MSP
            // details or certificate are sent.
            if (!authResponse.isSuccessAuthorization()) {
                return new GetMspInfoResponse().setResult(authResponse.getResult());
            }

            GetMspInfoResponse response = new GetMspInfoResponse();
            // The block runs as the user id taken from the authorization response, and the
            // response object is filled from inside it.
            runAsService.runAs(() -> {

                // The previous remote info is read before anything is saved, so it can be restored
                // if a later step fails.
                RemoteTenantInfo oldRemoteTenant = gr.get(Tenant.class, authResponse.getTenantId())
                        .getRemoteTenantInfo();
                try {

                    // The value returned by saveRemoteTenantInfo is the stUuid later placed in
                    // MspDetails.
                    String stUuid = multitenancyService.saveRemoteTenantInfo(request.getStUuid(),
                            authResponse.getTenantId());

                    Tenant tenant = gr.get(Tenant.class, authResponse.getTenantId());
                    // The tenant is loaded again after the save, and an asynchronous enable is
                    // requested with the remote flag set and reason MANUAL.
                    EnableTenantRequest enableRequest = new EnableTenantRequest()
                            .setReason(MultitenancyConstants.STATE_CHANGE_REASON.MANUAL)
                            .setRemoteTenant(true)
                            .setEnable(true).setTenant(tenant);
                    enableRequest.setAsync(true);
                    multitenancyService.enable(enableRequest);

                    // The MSP certificate is converted to PEM text and sent as that text's bytes.
                    // getBytes() without arguments uses the platform default charset.
                    response.setMspInfo(toMspDetails(authResponse, stUuid))
                            .setCertificate(CertificateUtils.toPem(sslCertificateService.getMspSslCertificate()).getBytes())
                            .setResult(AbstractConnectionResponse.RESULT.OK);
                } catch (Throwable t) {
                    // Any failure in the block, including while building the response, first
                    // restores the old remote info and then rethrows for the outer catch to wrap.
                    multitenancyService.revertRemoteTenantInfo(authResponse.getTenantId(), oldRemoteTenant);
                    throw t;
                }

            }, BasicAccountInfo.create(authResponse.getUserId()));

            return response;
        } catch (
                Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    /**
     * Contact email and website come from the branding settings and fall back to the product
     * version's values when branding leaves them null. The phone number has no fallback.
     */
    private MspDetails toMspDetails(CheckRemoteTenantAuthorizationResponseDto authResponse,String stUuid) {
        BrandingInfo webSettings = brandingResolver.getWebSettings();
        ProductVersion productVersion = VersionService.getProductVersion();
        return new MspDetails()
                .setName(brandingResolver.getProductName())
                .setUuid(authResponse.getTenantUuid())
                .setStUuid(stUuid)
                .setListeningPort(settingsService.getIntegerValue("system.msp.console.listening.port"))
                .setContactEmail(webSettings.getContactEmail() == null ? productVersion.getSupportEmail() : webSettings.getContactEmail())
                .setContactPhone(webSettings.getContactPhone())
                .setWebsite(webSettings.getWebsiteUrl() == null ? productVersion.getWebsiteUrl() : webSettings.getWebsiteUrl());
    }

    /**
     * Builds the credential check from the request plus the caller's address. Tenant id, tenant
     * uuid, user id, email, result and reason are copied back from MultitenancyService, with the
     * result converted to AbstractConnectionResponse.RESULT.
     */
    private CheckRemoteTenantAuthorizationResponseDto getAuthorizationResponse(
            CheckRemoteTenantAuthorizationRequest request) {
        CallMetadata cm = CallContext.getCallMetadata();
        // firstNonNull prefers the caller address, so the hostname is only a fallback. Both array
        // elements are computed before the choice, so NetUtils.getHostname is called on every
        // request.
        String sourceHost = ObjectUtils
                .firstNonNull(new String[]{cm.getCallerAddress(), NetUtils.getHostname(cm.getCallerAddress())});
        CheckUserAuthenticationRequest loginRequest = new CheckUserAuthenticationRequest()
                .setUsername(request.getUsername())
                .setPassword(request.getPassword())
                .setTenantUuid(request.getTenantUuid())
                .setStUuid(request.getStUuid())
                .setSourceHost(sourceHost);

        CheckUserAuthenticationResponse response = multitenancyService.checkUserAuthentication(loginRequest);

        return new CheckRemoteTenantAuthorizationResponseDto()
                .setTenantId(response.getTenantId())
                .setTenantUuid(response.getTenantUuid())
                .setUserId(response.getUserId())
                .setEmail(response.getEmail())
                .setResult(DtoHelperService.convertTo(AbstractConnectionResponse.RESULT.class, response.getResult()))
                .setReason(response.getReason());
    }

    /**
     * Copies only the descriptive fields of a certificate response for display.
     */
    private SSLCertificateDto toDto(GetSslCertificateResponse response) {
        return new SSLCertificateDto()
                .setIssuedTo(response.getIssuedTo())
                .setIssuedBy(response.getIssuedBy())
                .setSerialNumber(response.getSerialNumber())
                .setNotAfter(response.getNotAfter())
                .setNotBefore(response.getNotBefore());
    }

    /**
     * Shared lookup for most public methods. The tenant is read by id and checked for null with
     * "common.no.item", and any Exception raised along the way is wrapped in
     * MultitenancyManagementException.
     */
    private Tenant getTenant(Long id) throws MultitenancyManagementException {
        try {
            Tenant tenant = gr.get(Tenant.class, id);
            ValidationUtils.assertNotNull(tenant, "common.no.item");
            return tenant;
        } catch (Exception e) {
            throw new MultitenancyManagementException(e);
        }
    }

    /**
     * Same lookup-and-assert pattern as getTenant, for labels.
     */
    private Label getTenantLabel(Long id) throws MultitenancyManagementException {
        try {
            Label label = gr.get(Label.class, id);
            ValidationUtils.assertNotNull(label, "common.no.item");
            return label;
        } catch (Exception e) {
            throw new MultitenancyManagementException(e);
        }
    }

    /**
     * UpdateTenantRequest is chosen for a valid id and carries that id. Both request types then
     * get the same contact, allocation and label fields, so save uses one builder for both paths.
     */
    private CreateTenantRequest createSavingTenantPartRequest(TenantDto instance) {

        boolean isNew = !ValidationUtils.isValidId(instance.getId());
        CreateTenantRequest createRequest = isNew ? new CreateTenantRequest() : (new UpdateTenantRequest()).setId(instance.getId());

        createRequest.setName(instance.getName())
                .setEmail(instance.getEmail())
                .setPhone(instance.getPhone())
                .setWebsite(instance.getWebsite())
                .setAddress(instance.getAddress())
                .setShowName(instance.isShowName())
                .setAllocated(instance.getAllocated())
                .setAllocatedForRtr(instance.getAllocatedForRtr())
                .setAllocatedForMonitoring(instance.getAllocatedForMonitoring())
                .setAllocatedProtectedVms(instance.getAllocatedProtectedVms())
                .setAllocatedProtectedVmsForRtr(instance.getAllocatedProtectedVmsForRtr())
                .setAllocatedEc2Instance(instance.getAllocatedEc2Instances())
                .setAllocatedPhysicalServer(instance.getAllocatedPhysicalServers())
                .setAllocatedPhysicalWorkstation(instance.getAllocatedPhysicalWorkstations())
                .setAllocatedOffice365User(instance.getAllocatedOffice365Users())
                .setAllocatedOracleDatabase(instance.getAllocatedOracleDatabases())
                .setAllocatedNasSize(instance.getAllocatedTotalNasSize())
        ;

        // Labels become (id, name) pairs, for example a label DTO with id 3 and name "A" gives the
        // pair (3, "A"). A null label array becomes an empty list rather than null.
        if (instance.getLabels() == null) {
            createRequest.setLabels(Collections.emptyList());
        } else {
            List<Pair<Long, String>> labels = new ArrayList<>(instance.getLabels().length);
            for (LabelDto dto : instance.getLabels()) {
                labels.add(new ImmutablePair<>(dto.getId(), dto.getName()));
            }
            createRequest.setLabels(labels);
        }
        return createRequest;
    }

    private TenantDto extractTenantInfo(Tenant tenant) throws UsersServiceException {

        TenantDto tenantDto = extractCommonTenantData(tenant);
        // Local tenants always count as connected. A remote tenant counts as connected only when
        // the info service reports its uuid as connected.
        tenantDto.setConnected(!tenantDto.isRemoteTenant()
                || multitenancyInfoService.isRemoteTenantConnected(tenant.getUuid()));

        // Usage comes from licensing for every tenant, remote ones included, unlike
        // getShortTenantInfo, which uses the MSP source for remote tenants.
        ResourceUsageSummaryResponse usage = licensingService.getResourceUsageSummary(tenant.getUuid());
        updateForResourceUsage(tenantDto, usage);

        return tenantDto;
    }

    private void extractRemoteTenantInfo(TenantDto tenantDto,
                                         RemoteTenantUsageDto usageInfo) {

        // Available counts and backup storage come from the usage DTO itself. Used counts and the
        // license type come from its nested LicenseInfoDto.
        LicenseInfoDto lDto = usageInfo.getLicenseInfoDto();

        tenantDto
                .setAvailableSockets(usageInfo.getAvailableSockets())
                .setAvailableVMs(usageInfo.getAvailableVMs())
                .setAvailableSocketsForRtr(usageInfo.getAvailableSocketsForRtr())
                .setAvailableVMsForRtr(usageInfo.getAvailableVMsForRtr())
                .setAvailableSocketsForMonitoring(usageInfo.getAvailableSocketsForMonitoring())
                .setAvailableVMsForMonitoring(usageInfo.getAvailableVMsForMonitoring())
                .setAvailablePhysicalServers(usageInfo.getAvailablePhysicalServers())
                .setAvailablePhysicalWorkstations(usageInfo.getAvailablePhysicalWorkstations())
                .setAvailableOffice365Users(usageInfo.getAvailableOffice365Users())
                .setAvailableOracleDatabases(usageInfo.getAvailableOracleDatabases())
                .setAvailableEc2Instances(usageInfo.getAvailableEc2Instances())
                .setAvailableTotalNasSize(usageInfo.getAvailableTotalNasSize())
                .setAllocatedBackupStorage(usageInfo.getAllocatedBackupStorage())
                .setUsedBackupStorage(usageInfo.getUsedBackupStorage())
                //usage
                .setUsedSockets(lDto.getUsedSockets())
                .setUsedVms(lDto.getUsedVms())
                .setUsedSocketsForRtr(lDto.getUsedSocketsForRtr())
                .setUsedVmsForRtr(lDto.getUsedVmsForRtr())
                .setUsedOffice365Users(lDto.getUsedOffice365Users())
                .setUsedOracleDatabases(lDto.getUsedOracleDatabases())
                .setUsedEc2Instances(lDto.getUsedEc2Instances())
                .setUsedPhysicalServers(lDto.getUsedPhysicalServers())
                .setUsedPhysicalWorkstations(lDto.getUsedPhysicalWorkstations())
                .setUsedTotalNasSize(lDto.getUsedTotalNasSize())
                .setUsedSocketsForMonitoring(lDto.getUsedSocketsForMonitoring())
                .setUsedVmsForMonitoring(lDto.getUsedVmsForMonitoring())
                .setLicenseType(lDto.getType());
    }

    private TenantDto toDto(Tenant tenant) {
        TenantDto dto = new TenantDto();
        // Label DTOs keep the tenant's label order but carry only name and id, not position.
        LabelDto[] labelDtoList = new LabelDto[tenant.getLabels().size()];
        List<Label> labels = tenant.getLabels();
        for (int i = 0; i < labels.size(); ++i) {
            Label label = labels.get(i);
            LabelDto labelDto = new LabelDto().setName(label.getName()).setId(label.getId());
            labelDtoList[i] = labelDto;
        }
        // The counter array has a fixed order: outside errors, outside warnings, inside errors,
        // inside warnings.
        Long[] alarmCounters = {
                tenant.getStatsInfo().getOutsideErrors(),
                tenant.getStatsInfo().getOutsideWarnings(),
                tenant.getStatsInfo().getInsideErrors(),
                tenant.getStatsInfo().getInsideWarnings()
        };

        // Allocation figures are sent both as current and as desired values.
        LicenseAllocationInfo licenseAllocationInfo = tenant.getLicenseAllocationInfo();

        // Contact fields use the desired values. A null allocatedMonitoredVms becomes 0. wasEdited
        // is true while a change is pending, and wasDiscoveredOnce is true once creation is no
        // longer pending.
        dto.setId(tenant.getId())
                .setRemoteTenant(Tenant.TYPE.REMOTE_TENANT == tenant.getType())
                .setHasSTConnectedInformation(tenant.getRemoteTenantInfo() != null)
                .setUuid(tenant.getUuid())
                .setName(tenant.getName())
                .setAllocated(licenseAllocationInfo.getAllocated())
                .setAllocatedDesired(licenseAllocationInfo.getAllocatedDesired())
                .setAllocatedForRtr(licenseAllocationInfo.getAllocatedForRtr())
                .setAllocatedForRtrDesired(licenseAllocationInfo.getAllocatedForRtrDesired())
                .setAllocatedForMonitoring(licenseAllocationInfo.getAllocatedForMonitoring())
                .setAllocatedForMonitoringDesired(licenseAllocationInfo.getAllocatedForMonitoringDesired())
                .setAllocatedProtectedVms(licenseAllocationInfo.getAllocatedProtectedVms())
                .setAllocatedProtectedVmsForRtr(licenseAllocationInfo.getAllocatedProtectedVmsForRtr())
                .setAllocatedProtectedVmsDesired(licenseAllocationInfo.getAllocatedProtectedVmsDesired())
                .setAllocatedProtectedVmsForRtrDesired(licenseAllocationInfo.getAllocatedProtectedVmsForRtrDesired())
                .setAllocatedEc2Instances(licenseAllocationInfo.getAllocatedEc2Instances())
                .setAllocatedEc2InstancesDesired(licenseAllocationInfo.getAllocatedEc2InstancesDesired())
                .setAllocatedPhysicalServers(licenseAllocationInfo.getAllocatedPhysicalServers())
                .setAllocatedPhysicalServersDesired(licenseAllocationInfo.getAllocatedPhysicalServersDesired())
                .setAllocatedPhysicalWorkstations(licenseAllocationInfo.getAllocatedPhysicalWorkstations())
                .setAllocatedPhysicalWorkstationsDesired(licenseAllocationInfo.getAllocatedPhysicalWorkstationsDesired())
                .setAllocatedOffice365Users(licenseAllocationInfo.getAllocatedOffice365Users())
                .setAllocatedOffice365UsersDesired(licenseAllocationInfo.getAllocatedOffice365UsersDesired())
                .setAllocatedOracleDatabases(licenseAllocationInfo.getAllocatedOracleDatabases())
                .setAllocatedOracleDatabasesDesired(licenseAllocationInfo.getAllocatedOracleDatabasesDesired())
                .setAllocatedMonitoredVms(licenseAllocationInfo.getAllocatedMonitoredVms() != null ? licenseAllocationInfo.getAllocatedMonitoredVms().intValue() : 0)
                .setAllocatedTotalNasSize(licenseAllocationInfo.getAllocatedTotalNasSize())
                .setAllocatedTotalNasSizeDesired(licenseAllocationInfo.getAllocatedTotalNasSizeDesired())
                .setLabels(labelDtoList)
                .setEmail(tenant.getEmailDesired())
                .setPhone(tenant.getPhoneDesired())
                .setWebsite(tenant.getWebsiteDesired())
                .setAddress(tenant.getAddressDesired())
                .setLogo(CommonUtils.userdataToWebPath2(tenant.getUuid(), "tenant-data", tenant.getLogo()))
                .setShowName(tenant.getShowName())
                .setEnabled(tenant.getStateInfo().getEnabled())
                .setState(DtoHelperService.convertTo(ApiConstants.STATE.class, tenant.getStateInfo().getState()))
                .setStatus(DtoHelperService.convertTo(ApiConstants.TENANT_STATUS.class, tenant.getStateInfo().getStatus()))
                .setChangeStatus(DtoHelperService.convertTo(ApiConstants.TENANT_CHANGE_STATUS.class, tenant.getStateInfo().getChangeStatus()))
                .setAlarmState(DtoHelperService.convertTo(ApiConstants.TENANT_ALARM_STATE.class, tenant.getStatsInfo().getAlarmState()))
                .setProgress(tenant.getStateInfo().getProgress())
                .setWasEdited(tenant.getStateInfo().getChangeStatus().changeIsPending())
                .setWasDiscoveredOnce(!tenant.getStateInfo().getChangeStatus().createIsPending())
                .setAlarmCounters(alarmCounters)
        ;
        // Alert code, title and description are filled only when the state carries an alert;
        // otherwise they stay unset.
        Alert alert = tenant.getStateInfo().getAlert();
        if (alert != null) {
            dto.setAlertErrorCode(alert.getErrorCode())
                    .setAlertTitle(tenant.getStateInfo().getAlert().getTitle())
                    .setAlertDescription(tenant.getStateInfo().getAlert().getDescription());
        }
        return dto;
    }

    private Collection<Label> fromDto(Collection<LabelDto> labelDtos) {
        // The collection must be non-empty. Each DTO is mapped to a Label in the same order.
        ValidationUtils.assertNotEmpty(labelDtos, "common.error.empty.value", new Object[]{labelDtos});
        return labelDtos.stream().map(this::fromDto).collect(Collectors.toList());
    }

    private Label fromDto(LabelDto dto) {
        // A null element in the list fails here, which aborts the whole conversion.
        ValidationUtils.assertNotNull(dto, "common.no.item");
        // The Label is built new from the DTO and is not loaded from storage; its id tells
        // createOrUpdate which stored label it refers to.
        Label label = new Label();
        label.setName(dto.getName()).setPosition(dto.getPosition()).setId(dto.getId());
        return label;
    }

    private BackupRepositoryDto toDto(BackupRepository br) {
        // Every repository is marked ACTION.ADD. The transporter vid and id are null when the
        // repository has no transporter host.
        BackupRepositoryDto dto = new BackupRepositoryDto()
                .setAction(BackupRepositoryDto.ACTION.ADD)
                .setId(br.getId())
                .setVid(InventoryTypeService.toVid(br))
                .setName(br.getName())
                .setType(DtoHelperService.convertTo(BackupRepositoryDto.TYPE.class, br.getTypeDesired()))
                .setTransporterVid(br.getTransporterHost() == null ? null : InventoryTypeService.toVid(br.getTransporterHost()))
                .setTransporterId(br.getTransporterHost() == null ? null : br.getTransporterHost().getId());

        // For a federated repository, its members are looked up by federatedRepositoryId and three
        // parallel lists are built, so index i in each refers to the same member. For example, two
        // members give two vids, two names and two ids.
        if (br.getType() == BackupRepository.TYPE.FEDERATED) {
            List<BackupRepository> repositoryMembers = gr.getMultipleByAttribute(
                    BackupRepository.class, null, "federatedRepositoryId", br.getId());
            List<String> transporterVids = new ArrayList<>(repositoryMembers.size());
            List<String> transporterNames = new ArrayList<>(repositoryMembers.size());
            List<Long> repositoryMemberIds = new ArrayList<>(repositoryMembers.size());

            for (BackupRepository member : repositoryMembers) {
                transporterVids.add(InventoryTypeService.toVid(member.getTransporterHost()));
                transporterNames.add(member.getTransporterHost().getName());
                repositoryMemberIds.add(member.getId());
            }

            dto.setFederatedRepositoryMembers(repositoryMemberIds)
                    .setTransporterVids(transporterVids)
                    .setTransporterNames(transporterNames);
        }

        return dto;
    }



    private void updateBlockingItemsForTransporters(TenantInfoDto tenantInfoDto) throws MultitenancyManagementException {

        try {
            // Runs as system in the tenant's context inside a read, and fills blockingItems on
            // each transporter DTO in place. Any failure is wrapped.
            ClosureRunner.runAsSystem(() -> gr.read(() -> {
                for (TransporterHostDto thDto : tenantInfoDto.getTransporters()) {
                    updateBlockingItemsForTransporter(thDto);
                }
            }), tenantInfoDto.getTenant().getUuid());
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    private void updateBlockingItemsForTransporter(TransporterHostDto thDto) throws InventoryCollectorException, TransporterServiceException {
        // The host is matched where its masterTenantVid equals the DTO vid. No match, or no
        // blocking items, gives an empty array; otherwise the blocking items are resolved to
        // inventory nodes.
        TransporterHost transporterHost = gr.getSingleByAttribute(TransporterHost.class, null, "masterTenantVid", thDto.getVid());
        final InventoryNode[] dtos;
        if (transporterHost == null) {
            dtos = new InventoryNode[0];
        } else {
            OperationCheckResponse response = transporterService.canRemove(
                    new CanRemoveTransporterRequest().setTransporterHost(transporterHost).setFromMasterTenant(true));
            dtos = (response.getBlockingItems() == null || response.getBlockingItems().isEmpty())
                    ? new InventoryNode[0]
                    : inventoryNodeService.get(false, response.getBlockingItems());

        }
        // The DTO always gets an array, never null, so clients can read it without a null check.
        thDto.setBlockingItems(dtos);
    }

    private void updateBlockingItemsForBackupRepositories(TenantInfoDto tenantInfoDto) throws MultitenancyManagementException {
        try {
            // Same pattern as for transporters, over the repository DTOs of the edited tenant.
            ClosureRunner.runAsSystem(() -> gr.read(() -> {
                for (BackupRepositoryDto brDto : tenantInfoDto.getRepositories()) {
                    updateBlockingItemsForBackupRepository(brDto);
                }
            }), tenantInfoDto.getTenant().getUuid());
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    private void updateBlockingItemsForBackupRepository(BackupRepositoryDto brDto)
            throws InventoryCollectorException, MultitenancyServiceException {

        // Repositories are matched by masterTenantVid, and the fencing service's canRemove
        // supplies their blocking items.
        BackupRepository backupRepository = gr.getSingleByAttribute(
                BackupRepository.class, null, "masterTenantVid", brDto.getVid());
        final InventoryNode[] dtos;
        if (backupRepository == null) {
            dtos = new InventoryNode[0];
        } else {
            OperationCheckResponse response = multitenancyFencingService.canRemove(backupRepository);
            dtos = (response.getBlockingItems() == null || response.getBlockingItems().isEmpty())
                    ? new InventoryNode[0]
                    : inventoryNodeService.get(false, response.getBlockingItems());

        }
        // An empty array rather than null is set when nothing blocks the repository.
        brDto.setBlockingItems(dtos);
    }

    private TenantDto extractCommonTenantData(Tenant tenant) throws UsersServiceException {
        // Base DTO shared by the list and single-tenant views, with lock state, enabled flag and
        // user count laid over it.
        TenantDto tenantDto = toDto(tenant);
        // Exclusive and shared lock flags let the client show that another session is editing this
        // tenant.
        LockedStatus lockedStatus = lockService.getLockedStatus(ResourceConstants.TYPE.TENANT, tenant.getId());

        tenantDto
                .setLockedExclusive(lockedStatus.isExclusive())
                .setLockedShared(lockedStatus.isShared());

        // This overrides the enabled value that toDto took from the stored state, so the DTO shows
        // what MultitenancyInfoService reports for the uuid.
        tenantDto.setEnabled(MultitenancyInfoService.isEnabled(tenant.getUuid()));
        tenantDto.setUserCount(userDtoHelperService.getTenantUserCount(tenant));
        return tenantDto;
    }

    private void updateRemoteTenantInfo(TenantDto tenantDto) throws MspManagementException {
        RemoteTenantUsageDto remoteTenantUsageInfo = mspPreLoadService.getRemoteTenantUsageInfo(tenantDto.getUuid());

        // Backup storage is set here and again inside extractRemoteTenantInfo from the same usage
        // object, so both assignments carry the same values.
        tenantDto.setAllocatedBackupStorage(remoteTenantUsageInfo.getAllocatedBackupStorage())
                .setUsedBackupStorage(remoteTenantUsageInfo.getUsedBackupStorage());
        extractRemoteTenantInfo(tenantDto, remoteTenantUsageInfo);
    }

    private void updateLocalTenantLicenseInfo(TenantDto tenantDto) throws MultitenancyServiceException {
        // For a local tenant, usage comes from licensing and backup storage from the fencing
        // service's collected statistic.
        ResourceUsageSummaryResponse usage = licensingService.getResourceUsageSummary(tenantDto.getUuid());
        updateForResourceUsage(tenantDto, usage);

        CollectTenantUsageStatisticResponse usageInfo = multitenancyFencingService.collectTenantUsageStatistic(tenantDto.getUuid());
        tenantDto.setAllocatedBackupStorage(usageInfo.getAllocatedBackupStorage())
                .setUsedBackupStorage(usageInfo.getUsedBackupStorage());
    }

    private void updateForResourceUsage(TenantDto tenantDto,
                                        ResourceUsageSummaryResponse usage) {

        // A null summary leaves every used count as toDto left it.
        if (usage != null) {
            tenantDto.setUsedSockets(usage.getSockets())
                    .setUsedVms(usage.getVms())
                    .setUsedSocketsForRtr(usage.getSocketsForRtr())
                    .setUsedVmsForRtr(usage.getVmsForRtr())
                    .setUsedOffice365Users(usage.getOffice365Users())
                    .setUsedEc2Instances(usage.getEc2Instances())
                    .setUsedPhysicalServers(usage.getPhysicalServers())
                    .setUsedSocketsForMonitoring(usage.getSocketsForMonitoring())
                    .setUsedVmsForMonitoring(usage.getVmsForMonitoring())
                    .setUsedTotalNasSize(usage.getTotalNasSize());
        }
    }

    private ValidateTenantInfoDto createValidationResult(SaveTenantInfoRequest request) throws MultitenancyServiceException {
        boolean isNewTenant = !ValidationUtils.isValidId(request.getTenantInfoDto().getTenant().getId());
        // -1 means no draft was created in this call. A draft id already on the request is
        // therefore never removed or re-reported here.
        long tenantDraftId = -1;
        // Trace: a new tenant with no draft gets a draft, say id 42, which is written into the
        // request before validation. An existing tenant, or a request already holding a draft,
        // keeps -1.
        if (isNewTenant && request.getTenantDraftId() == null) {
            // create draft
            tenantDraftId = multitenancyFencingService.createTenantDraft(request);
            // override request
            request.setTenantDraftId(tenantDraftId);
        }
        ValidateTenantInfoDto validateTenantInfoDto = multitenancyFencingService.validateTenant(request);
        // Continuing the trace: with errors, draft 42 is removed and the result carries no draft
        // id; without errors, the result carries 42 for the client's later save.
        if (tenantDraftId != -1) {
            if (validateTenantInfoDto.hasError()) {
                multitenancyFencingService.removeTenantDraft(tenantDraftId);
            } else {
                // add created draft id
                validateTenantInfoDto.setTenantDraftId(tenantDraftId);
            }
        }

        return validateTenantInfoDto;
    }

    private void updateUsageStatistics(TenantDto tenantDto,
                                       TenantStatistics tenantStatistics){
        // With no statistics row, the storage fields stay unset rather than zero.
        if (tenantStatistics == null) {
            return;
        }

        // Copies four repository storage figures: allocated used, tenant used, tenant available
        // and allocated available.
        tenantDto.setUsedStorageAllocated(tenantStatistics.getRepositoryAllocatedUsedStorage());
        tenantDto.setUsedStorageTenant(tenantStatistics.getRepositoryUsedStorage());
        tenantDto.setAvailableStorageTenant(tenantStatistics.getRepositoryAvailableStorage());
        tenantDto.setAvailableStorageAllocated(tenantStatistics.getRepositoryAllocatedAvailableStorage());
    }
}
