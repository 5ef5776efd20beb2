/*
 * Exposes backup repository, backup object and savepoint operations to remote API callers through
 * the BackupManagement interface. Public methods check their arguments, load entities through the
 * generic resolver, build a request object for BackupService or a related service, and turn the
 * results into DTOs; failures are rethrown as BackupManagementException. Most changing operations
 * are submitted as asynchronous, user-initiated requests. Creating, opening and some updates of a
 * repository are followed by an asynchronous attach request, and fillData turns a repository DTO
 * into a path, credentials and provider ids for each repository type. Listings fold child backup
 * objects into parent results and counts, and savepoint listings work out each entry's previous
 * savepoint and its encryption state.
 */
package com.company.product.services.backup.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.services.backup.BackupManagement;
import com.company.product.api.services.backup.BackupManagementException;
import com.company.product.api.services.backup.dto.BackupObjectDto;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.backup.dto.CheckBackupObjectResponseDto;
import com.company.product.api.services.backup.dto.CollectBackupObjectRemoveListRequestDto;
import com.company.product.api.services.backup.dto.CollectRemoveListResponseDto;
import com.company.product.api.services.backup.dto.CollectRepoMaintenanceInfoRequestDto;
import com.company.product.api.services.backup.dto.CollectSavepointRemoveListRequestDto;
import com.company.product.api.services.backup.dto.ProvidePasswordRequestDto;
import com.company.product.api.services.backup.dto.RemoveBackupObjectSavepointsRequestDto;
import com.company.product.api.services.backup.dto.RepairRepositoryRequestDto;
import com.company.product.api.services.backup.dto.RepairSpaceReclaimRequestDto;
import com.company.product.api.services.backup.dto.RepositoryMaintenanceInfoDto;
import com.company.product.api.services.backup.dto.StartMaintenanceRequestDto;
import com.company.product.api.services.backup.dto.UpdateSavePointRequestDto;
import com.company.product.api.services.calendar.dto.CalendarEventDto;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.hypervisors.azure.discovery.core.util.AzureBlobUtils;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.hypervisors.backblaze.discovery.core.util.BackblazeUtils;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.util.S3CompatibleUtils;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiRegion;
import com.company.product.hypervisors.wasabi.discovery.core.util.WasabiUtils;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.CollectBackupObjectRemoveListRequest;
import com.company.product.services.backup.core.call.CollectBackupObjectRemoveListResponse;
import com.company.product.services.backup.core.call.CollectSavepointRemoveListRequest;
import com.company.product.services.backup.core.call.CollectSavepointRemoveListResponse;
import com.company.product.services.backup.core.call.CreateBackupRepositoryRequest;
import com.company.product.services.backup.core.call.CreateFederatedBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DetachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DiscoverAllBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.MigrateFederatedRepositoryRequest;
import com.company.product.services.backup.core.call.OpenBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RemoveBackupObjectRequest;
import com.company.product.services.backup.core.call.RemoveBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RemoveBulkBackupObjectSavepointsRequest;
import com.company.product.services.backup.core.call.RemoveBulkBackupObjectsRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.core.call.RepairBackupObjectRequest;
import com.company.product.services.backup.core.call.RepairBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RepairSpaceReclaimRequest;
import com.company.product.services.backup.core.call.StartBackupObjectVerificationRequest;
import com.company.product.services.backup.core.call.StartMaintenanceRequest;
import com.company.product.services.backup.core.call.StopBackupObjectVerificationRequest;
import com.company.product.services.backup.core.call.StopMaintenanceRequest;
import com.company.product.services.backup.core.call.UpdateBackupRepositoryRequest;
import com.company.product.services.backup.core.call.UpdateSavepointInfoRequest;
import com.company.product.services.backup.core.dto.MaintenanceInfo;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectFilter;
import com.company.product.services.backup.repository.execution.RepositoryMaintenanceExecutionService;
import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryFilter;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.multitenancy.discovery.TenantRepositoryDiscoverService;
import com.company.product.services.reporting.util.SavepointRenderingUtils;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.call.CheckEncryptionStateResponse;
import com.company.product.services.savepoint.core.call.CollectFullSavepointsCorruptionStateResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.SavepointEncryptionOptions;
import com.company.product.services.savepoint.core.model.SavepointFilter;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Alerter;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Facade that contains methods for backup action with repositories and objects
 */
@Service
@RemotingApiAction(BackupManagement.class)
public class BackupFacade implements BackupManagement {

    /**
     * Receives the repository and object action requests built in this class (create, open,
     * attach, detach, remove, maintenance, repair, discovery) and answers the canRemove and
     * canStart style checks whose results are turned into DTOs.
     */
    @Autowired
    private BackupService backupService;

    /**
     * Generic entity access used for lookups by id, filtered lists, counts, iteration and saving;
     * reattach is applied to related entities such as the repository of a backup object or a
     * bucket's discovery item before they are read.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private DtoHelperService dtoHelperService;

    /**
     * Turns repositories, backup objects and maintenance executions into DTOs, and fills the extra
     * savepoint fields that depend on the previous savepoint and the corruption state.
     */
    @Autowired
    private BackupDtoConverter backupDtoConverter;

    @Autowired
    private RepositoryMaintenanceExecutionService repositoryMaintenanceExecutionService;

    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    private SavepointService savepointService;

    @Autowired
    private LockService lockService;

    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    @Autowired
    private TenantRepositoryDiscoverService tenantRepositoryDiscoverService;

    /**
     * The alerter chosen by the AlerterBackup qualifier; providePasswordEncryptedSavepoint uses it
     * to warn about savepoints it skips instead of failing the whole call.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private JobService jobService;

    /**
     * Lists repositories for the given filter, turns each into a DTO with one shared timestamp,
     * and returns them with the total count from the same query, so the count is not limited to
     * the returned page.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @Secured("PERMISSION_VIEW_REPOSITORIES_INFO")
    @Transactional(readOnly = true)
    public ListResponse<BackupRepositoryDto> getBackupRepositories(ListRequest request) throws BackupManagementException {
        try {
            // A missing request or a request without a filter falls back to a filter sorted by
            // repository name; otherwise the caller's filter is used unchanged.
            DataFilter filter = request != null && request.getFilter() != null ? request.getFilter() :
                    DataFilter.createSortedBy(BackupRepositoryFilter.NAME);

            // The UI filter is converted into criteria on BackupRepositoryFilter fields before the
            // query; a criterion name that does not match that filter type is handled by
            // FilterUtils, not here.
            ListResult<BackupRepository> list = gr.getList(BackupRepository.class,
                    FilterUtils.convertCriteria(BackupRepositoryFilter.class, filter));

            List<BackupRepositoryDto> dtoList = toDtoBackupRepositories(list.getList());

            return new ListResponse<>(dtoList, list.getTotalCount());
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    /**
     * Returns one repository as a DTO whose backup count also includes the child backup objects
     * whose parents sit in that repository and that can be resolved there.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_REPOSITORIES_INFO")
    @Transactional(readOnly = true)
    public BackupRepositoryDto getBackupRepository(Long id) throws BackupManagementException {
        try {
            BackupRepository backupRepository = getRepo(id);
            // getRepo has already rejected a null or unknown id, so id is non-null when it is
            // turned into the repository filter value for the child count below.
            BackupRepositoryDto dto = backupDtoConverter.toDto(backupRepository, DatetimeUtils.getCurrentDatetime());
            // add total number of child backup objects to the backup count
            dto.setBackupCount(dto.getBackupCount() + getTotalChildBoThatHasParent(id.toString()));
            return dto;
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    /**
     * Delegates straight to BackupService without loading the repository here, so no existence
     * check happens in this method; it also carries no read-only transaction annotation, unlike
     * the getters.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_REPOSITORIES_INFO")
    public void updateLastViewed(Long id) throws BackupManagementException {
        try {
            backupService.updateLastViewed(id);
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    /**
     * Lists top-level backup objects, each directly followed by its resolvable child objects, and
     * returns a count that adds those children to the number of matching top-level objects.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_REPOSITORIES_INFO")
    @Transactional(readOnly = true)
    public ListResponse<BackupObjectDto> getBackupObjects(ListRequest request) throws BackupManagementException {
        try {
            // Without a request filter the list is sorted by backup object name; with one, the
            // caller's filter object is used and changed by the steps below.
            DataFilter filter = request != null && request.getFilter() != null ? request.getFilter()
                    : DataFilter.createSortedBy(BackupObjectFilter.NAME);

            // hide the child backup objects by default, filter => IS_CHILD = false
            final DataFilterCriterion ignoreChildBoCriterion = new DataFilterCriterion()
                    .setName(BackupObjectFilter.IS_CHILD.toString())
                    .setType(DataFilterCriterion.TYPE.EQ)
                    .setValue(Boolean.FALSE.toString());

            // When the caller's filter already has a criteria list the IS_CHILD criterion is
            // appended to that same list, so the request object is changed; when it has none, an
            // immutable single-element list is set.
            if (filter.getCriteria() != null) {
                filter.getCriteria().add(ignoreChildBoCriterion);
            } else {
                filter.setCriteria(Collections.singletonList(ignoreChildBoCriterion));
            }

            // The capacity is only an initial size; the list grows as parents and children are
            // added.
            final List<BackupObjectDto> dtoList = new ArrayList<>(100);

            // Iterates all backup objects matching the filter; because children are inserted right
            // after their parent, the returned list can hold more entries than the number of
            // parents the filter selected.
            gr.iterateMultipleByFilter(BackupObject.class, boItem -> {
                // convert each non-child backup object together with its child backup objects
                BackupObject item = boItem;
                try {
                    BackupObjectDto dto = backupDtoConverter.toDto(item);
                    List<BackupObjectDto> childDtos = new ArrayList<>();
                    //find the child backup objects
                    if (!item.getChildBackupObjectUuidList().isEmpty()) {
                        List<String> childUuids = item.getChildBackupObjectUuidList();
                        for (String childUuid : childUuids) {
                            //add child dtos
                            BackupObject childBackupObject = backupObjectService
                                    .getBoByUuidAndRepository(childUuid, item.getRepository());
                            if (childBackupObject != null) {
                                childDtos.add(backupDtoConverter.toDto(childBackupObject));
                            }
                        }
                    }
                    //add both parent and child dtos into the final list
                    dtoList.add(dto);
                    dtoList.addAll(childDtos);
                } catch (Throwable t) {
                    // A lambda cannot throw checked exceptions, so any failure is wrapped in
                    // RuntimeException here and the outer catch turns it into
                    // BackupManagementException.
                    throw new RuntimeException(t);
                }
            }, FilterUtils.convertCriteria(BackupObjectFilter.class, filter));


            // The criteria are converted again so the count uses the same criteria as the
            // iteration, including IS_CHILD set to false; it therefore counts top-level objects
            // only.
            Integer count = gr.getInstanceCount(BackupObject.class,
                    FilterUtils.convertCriteria(BackupObjectFilter.class, filter));

            String repositoryId = null;
            // Takes the first REPOSITORY_ID criterion with a numeric value to scope the child
            // count; without one, repositoryId stays null and children in all repositories are
            // added. Example: 25 matching top-level objects in repository 7 whose parents list 4
            // resolvable children give a count of 29.
            for (DataFilterCriterion criterion : filter.getCriteria()) {
                if (criterion.getName().equals(BackupObjectFilter.REPOSITORY_ID.toString()) && criterion.getValue() != null && StringUtils
                        .isNumeric(criterion.getValue())) {
                    repositoryId = criterion.getValue();
                    break;
                }
            }
            // The added children are counted per repository only, not by the caller's other
            // criteria such as name filters.
            count += getTotalChildBoThatHasParent(repositoryId);

            return new ListResponse<>(dtoList, count);
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    /**
     * Get total number of child backup objects that can be related to an actual parent backup object,
     * limited to the repository if {@code repositoryId} is given
     * @param repositoryId repository id or null for all repositories
     * @return number of child backup objects that exist for their parents
     * @throws BackupManagementException if the lookup fails
     */
    private int getTotalChildBoThatHasParent(String repositoryId) throws BackupManagementException {
        int totalChildBoThatHasParent = 0;

        // The sort order has no effect on the count; it is only there because DataFilter is built
        // through createSortedBy.
        DataFilter filter = DataFilter.createSortedBy(BackupObjectFilter.NAME);
        List<DataFilterCriterion> criterionList = new ArrayList<>();

        // add the repository id criterion if the repository id is provided
        if (repositoryId != null) {
            // The repository id is matched as a string value of an EQ criterion, which is why
            // callers pass id.toString() or a numeric criterion value.
            criterionList.add(new DataFilterCriterion().setName(BackupObjectFilter.REPOSITORY_ID.toString())
                    .setType(DataFilterCriterion.TYPE.EQ)
                    .setValue(repositoryId));
        }

        // filter for backup objects that have child backup objects
        criterionList.add(new DataFilterCriterion().setName(BackupObjectFilter.CHILD_BACKUP_OBJECT_UUIDS.toString())
                .setType(DataFilterCriterion.TYPE.NOT_NULL));
        // Together with the NOT_NULL criterion just above, this NEQ criterion limits the query to
        // backup objects that record child uuids, so objects without children are never loaded.
        criterionList.add(new DataFilterCriterion().setName(BackupObjectFilter.CHILD_BACKUP_OBJECT_UUIDS.toString())
                .setType(DataFilterCriterion.TYPE.NEQ)
                .setValue(""));

        filter.setCriteria(criterionList);

        try {
            // All parents are loaded as one list, and each child uuid then costs a separate
            // lookup, so the cost grows with the total number of listed children.
            List<BackupObject> hasChildBos = gr.getList(BackupObject.class,
                    FilterUtils.convertCriteria(BackupObjectFilter.class, filter)).getList();


            // iterate through the filter results
            for (BackupObject bo : hasChildBos) {
                // checking each child backup object actually related to a backup object
                for (String childUuid : bo.getChildBackupObjectUuidList()) {
                    // A child is counted only if it resolves in the parent's repository; example:
                    // a parent listing three uuids of which two exist adds 2, and a second parent
                    // with one existing child brings the total to 3.
                    BackupObject childBackupObject = backupObjectService.getBoByUuidAndRepository(childUuid, bo.getRepository());
                    if (childBackupObject != null) {
                        ++totalChildBoThatHasParent;
                    }
                }
            }
            return totalChildBoThatHasParent;
        } catch (Throwable t) {
            // Any failure, including runtime ones from the resolver, is wrapped so that callers
            // see BackupManagementException.
            throw new BackupManagementException(t);
        }
    }


    /**
     * Returns the single object's DTO only; unlike getBackupObjects, child backup objects are not
     * added.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_REPOSITORIES_INFO")
    @Transactional(readOnly = true)
    public BackupObjectDto getBackupObject(Long id) throws BackupManagementException {
        try {
            BackupObject backupObject = getBoById(id);
            return backupDtoConverter.toDto(backupObject);
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    /**
     * Checks whether a repository operation could start now and returns the blocking items and
     * owning job without starting anything.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    @Transactional(readOnly = true)
    public OperationCheckResponseDto canStart(Long id, ApiConstants.BACKUP_REPOSITORY_OPERATION operation) throws BackupManagementException {
        // The id and operation are checked and the repository is loaded before the try block;
        // these failures already come out as BackupManagementException or the validation
        // exception.
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        ValidationUtils.assertNotNull(operation, "common.error.empty.value", "operation");
        BackupRepository br = getRepo(id);
        try {
            OperationCheckResponse response = null;
            // REMOVE is checked with canRemove and MAINTENANCE with canStartMaintenance on the
            // same repository entity.
            switch (operation) {
                case REMOVE:
                    response = backupService.canRemove(br);
                    break;
                case MAINTENANCE:
                    response = backupService.canStartMaintenance(br);
                    break;
            }
            // Only the blocking items and the owning job of the check are passed on; whether the
            // operation can proceed is left for the DTO to express through those items.
            return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Runs the same check as canStart for several repositories and merges their blocking items
     * into one DTO without an owning job, because the items may come from different repositories.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    @Transactional(readOnly = true)
    public OperationCheckResponseDto canStartMultiple(Long[] idList, ApiConstants.BACKUP_REPOSITORY_OPERATION operation) throws BackupManagementException {
        ValidationUtils.assertNotEmpty(idList, "common.error.empty.value", "idList");
        ValidationUtils.assertNotNull(operation, "common.error.empty.value", "operation");
        try {
            OperationCheckResponse response;
            List<Identifiable> blockingItems = new ArrayList<>();
            // Each id is loaded through getRepo, so a single unknown id fails the whole call.
            for (Long id : idList) {
                BackupRepository br = getRepo(id);
                response = null;
                switch (operation) {
                    case REMOVE:
                        response = backupService.canRemove(br);
                        break;
                    case MAINTENANCE:
                        response = backupService.canStartMaintenance(br);
                        break;
                }
                // The ids are captured before this repository's items are added, so duplicates are
                // removed only across repositories: if repositories A and B both report item 5 it
                // appears once, but two entries with the same id inside one response are both
                // kept.
                List<Long> currentBlockingItemIds = blockingItems.stream()
                        .map(Identifiable::getId).collect(Collectors.toList());
                if (response != null && !response.getBlockingItems().isEmpty()) {
                    blockingItems.addAll(response.getBlockingItems().stream()
                            // exclude any duplication blocking item ids from the check
                            .filter(item -> !currentBlockingItemIds.contains(item.getId()))
                            .collect(Collectors.toList()));
                }

            }
            return dtoHelperService.create(blockingItems, null);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Removes a repository asynchronously after checking the modification lock and the removal
     * check; destroy is passed through to the remove request.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public void remove(Long id, Boolean destroy) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        ValidationUtils.assertNotNull(destroy, "common.error.empty.value", "destroy");
        BackupRepository br = getRepo(id);
        // Repositories flagged preventModification are refused before any removal check runs.
        if (br.getPreventModification()) {
            throw new BackupManagementException(Lang.get("common.prevent.modification"));
        }
        try {
            // The same canRemove check as canStart is repeated here, so a removal that was allowed
            // when checked but is blocked now fails with a localized message.
            OperationCheckResponse response = backupService.canRemove(br);
            if (!response.isCanProceed()) {
                throw new BackupManagementException(Lang.get("services.backup.repo.remove.failed"));
            }

            RemoveBackupRepositoryRequest request = new RemoveBackupRepositoryRequest()
                    .setBackupRepository(br)
                    .setDestroy(destroy);

            // Asynchronous, so the method returns once the request is submitted; a later removal
            // failure is not reported through this call.
            request.setAsync(true);
            request.setInitiator(AbstractRequest.INITIATOR.USER);

            backupService.remove(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Besides the permission, the canDetach expression on BackupFacadeSecurityCheckService must
     * allow the caller for this repository id.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    @PreAuthorize("@BackupFacadeSecurityCheckService.canDetach(authentication, #id)")
    public void detach(Long id) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        BackupRepository br = getRepo(id);
        try {
            // The detach reason USER marks this detach as user-driven, unlike detaches requested
            // with other reasons.
            DetachBackupRepositoryRequest request = new DetachBackupRepositoryRequest()
                    .setDetachReason(StateInfo.DETACH_REASON.USER)
                    .setBr(br)
                    .setAsync(true)
                    .setInitiator(AbstractRequest.INITIATOR.USER);

            backupService.detach(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @PreAuthorize("@BackupFacadeSecurityCheckService.canAttach(authentication, #id)")
    public void attach(Long id) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        BackupRepository br = getRepo(id);
        try {
            // Submitted asynchronously as a user request; the method returns before the attach
            // finishes.
            AttachBackupRepositoryRequest request = new AttachBackupRepositoryRequest()
                    .setBr(br);
            request.setAsync(true)
                    .setInitiator(AbstractRequest.INITIATOR.USER);

            backupService.attach(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Starts user-requested maintenance on one repository after checking the licence, the caller's
     * access and the three task flags.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    @Licensed(property = LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_START_MAINTENANCE, value = true)
    @PreAuthorize("@BackupFacadeSecurityCheckService.canStartMaintenance(authentication, #requestDto)")
    public void startMaintenance(StartMaintenanceRequestDto requestDto) throws BackupManagementException {
        // All three task flags must be non-null Booleans; interruptSpaceReclaim is not checked and
        // is passed through as given.
        ValidationUtils.assertNotNull(requestDto, "common.error.empty.value", "requestDto");
        ValidationUtils.assertValidId(requestDto.getId(), "common.error.valid.id", "id");
        ValidationUtils.assertNotNull(requestDto.getSelfHealing(), "common.error.empty.value", "selfHealing");
        ValidationUtils.assertNotNull(requestDto.getSpaceReclaim(), "common.error.empty.value", "spaceReclaim");
        ValidationUtils.assertNotNull(requestDto.getVerifyBackups(), "common.error.empty.value", "verifyBackups");
        // The three flags are checked together by assertOneTrue, so a request with all three false
        // is rejected.
        ValidationUtils.assertOneTrue(
                new Boolean[]{requestDto.getSelfHealing(), requestDto.getSpaceReclaim(), requestDto.getVerifyBackups()},
                "common.error.not.true", "selfHealing, spaceReclaim, verifyBackups"
        );

        // The verifyBackups flag is also checked against the SYS_CAN_VERIFY_BACKUP licence
        // property, separately from the method-level licence for starting maintenance.
        licensingService.assertCanDo(LicensingConstants.PROPERTY.SYS_CAN_VERIFY_BACKUP, requestDto.getVerifyBackups(), "requestDto.verify");

        // The repository is loaded only after all argument and licence checks have passed.
        BackupRepository br = getRepo(requestDto.getId());
        try {
            StartMaintenanceRequest request = new StartMaintenanceRequest()
                    .setBr(br)
                    .setSelfHealing(requestDto.getSelfHealing())
                    .setSpaceReclaim(requestDto.getSpaceReclaim())
                    .setVerifyBackups(requestDto.getVerifyBackups())
                    .setInterruptSpaceReclaim(requestDto.getInterruptSpaceReclaim())
                    .setInitiator(AbstractRequest.INITIATOR.USER);
            request.setAsync(true);

            backupService.startMaintenance(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Access uses the same canDetach expression as detach, together with the manage permission.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    @PreAuthorize("@BackupFacadeSecurityCheckService.canDetach(authentication, #id)")
    public void stopMaintenance(Long id) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        BackupRepository br = getRepo(id);
        try {
            // The stop reason is a localized user message recorded with the request.
            StopMaintenanceRequest request = new StopMaintenanceRequest(br)
                    .setReason(Lang.get("services.backup.maintenance.stop.reason.by.user"))
                    .setAsync(true)
                    .setInitiator(AbstractRequest.INITIATOR.USER);
            backupService.stopMaintenance(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Checks whether verification of one backup object could start; this method is not allowed for
     * the master tenant since isMasterTenantAllowed is left unset.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public OperationCheckResponseDto canStartBackupObjectVerification(Long id) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        BackupObject bo = getBoById(id);
        try {
            OperationCheckResponse response = backupService.canStartBackupObjectVerification(bo);
            return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }


    /**
     * Starts verification of one backup object asynchronously; the SYS_CAN_VERIFY_BACKUP licence
     * property must be true.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    @Licensed(property = LicensingConstants.PROPERTY.SYS_CAN_VERIFY_BACKUP, value = true)
    public void startBackupObjectVerification(Long id) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        BackupObject bo = getBoById(id);
        try {
            StartBackupObjectVerificationRequest request = new StartBackupObjectVerificationRequest().setBo(bo);
            request.setAsync(true);
            request.setInitiator(AbstractRequest.INITIATOR.USER);

            backupService.startBackupObjectVerification(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Stops verification of one backup object asynchronously, as a user request.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public void stopBackupObjectVerification(Long id) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        BackupObject bo = getBoById(id);
        try {
            StopBackupObjectVerificationRequest request = new StopBackupObjectVerificationRequest(bo);
            request.setAsync(true);
            request.setInitiator(AbstractRequest.INITIATOR.USER);

            backupService.stopBackupObjectVerification(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Registers an existing repository from the DTO, then submits an asynchronous attach, and
     * returns the new id before the attach has finished.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public Long open(BackupRepositoryDto instance) throws BackupManagementException {
        try {
            OpenBackupRepositoryRequest request = new OpenBackupRepositoryRequest();
            // The storage type follows getDataStorageTypeForAddExisting, and the blob type is
            // BLOCK_BLOB for every repository type; fillData then adds path, credentials and
            // provider ids.
            request.setDataStorageType(getDataStorageTypeForAddExisting(instance))
                    .setAzureBlobType(BackupRepository.AZURE_BLOB_TYPE.BLOCK_BLOB);
            fillData(instance, request);


            BackupRepository br = backupService.open(request);
            // Attach errors are routed to ALERT, since the caller has already received the id by
            // the time the attach runs.
            AttachBackupRepositoryRequest attachRequest = new AttachBackupRepositoryRequest()
                    .setBr(br);
            attachRequest
                    .setAsync(true)
                    .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT)
                    .setInitiator(AbstractRequest.INITIATOR.USER);

            backupService.attach(attachRequest);

            return br.getId();
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Creates a repository from the DTO, adjusting options for some storage types, then attaches
     * it asynchronously and returns its id.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @PreAuthorize("@BackupFacadeSecurityCheckService.canSave(authentication, #instance)")
    public Long create(BackupRepositoryDto instance) throws BackupManagementException {
        try {
            // Computed from the DTO's storage type before the SaaS override below; a SaaS DTO
            // marked incremental-with-full still has deduplication and consolidation turned off.
            boolean isIncrementalWithFullBackups =
                    BackupRepositoryDto.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS.equals(instance.getDataStorageType());

            boolean isSaasRepo = instance.getType() == BackupRepositoryDto.TYPE.SAAS;

            if (isIncrementalWithFullBackups) {
                // disable deduplication and consolidation for incremental with full backups
                instance.setDeduplication(false)
                        .setUseConsolidationSchedule(false);
            }

            // SaaS repositories always get the SAAS_REPOSITORY storage type, whatever the DTO
            // asked for; the DTO itself is changed.
            if (isSaasRepo) {
                instance.setDataStorageType(BackupRepositoryDto.DATA_STORAGE_TYPE.SAAS_REPOSITORY);
            }

            // FAST is passed as the fallback compression, and null deduplication or encryption
            // flags become false through Boolean.TRUE.equals.
            CreateBackupRepositoryRequest request = new CreateBackupRepositoryRequest()
                    .setDataStorageType(DtoHelperService.convertTo(BackupRepository.DATA_STORAGE_TYPE.class, instance.getDataStorageType()))
                    .setCompression(DtoHelperService.convertTo(Storage.COMPRESSION.class, instance.getCompression(), Storage.COMPRESSION.FAST))
                    .setDeduplication(Boolean.TRUE.equals(instance.getDeduplication()))
                    .setEncryption(Boolean.TRUE.equals(instance.getEncryption()));
            request.setAzureBlobType(BackupRepository.AZURE_BLOB_TYPE.BLOCK_BLOB);

            // fillData runs after the request-specific options, so the fields it sets (path,
            // credentials, provider ids, maintenance info) come from the DTO as handled there.
            fillData(instance, request);
            BackupRepository br = backupService.create(request);
            // The attach uses the entity returned by create, so it works on the saved repository
            // rather than the DTO.
            AttachBackupRepositoryRequest attachRequest = new AttachBackupRepositoryRequest()
                    .setBr(br);
            attachRequest
                    .setAsync(true)
                    .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT)
                    .setInitiator(AbstractRequest.INITIATOR.USER);

            backupService.attach(attachRequest);
            return br.getId();
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Updates a repository from the DTO, reattaches it when the state after the update needs it,
     * and syncs the result to the related tenant.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @PreAuthorize("@BackupFacadeSecurityCheckService.canSave(authentication, #instance)")
    public Long update(BackupRepositoryDto instance) throws BackupManagementException {
        try {
            BackupRepository br = getRepo(instance.getId());
            // Repositories flagged preventModification are refused; the BackupServiceException is
            // wrapped by the catch below.
            boolean preventModification = br.getPreventModification();
            if (preventModification) {
                throw new BackupServiceException(Lang.get("common.prevent.modification"));
            }
            UpdateBackupRepositoryRequest request = new UpdateBackupRepositoryRequest().setId(instance.getId());

            boolean isIncrementalWithFullBackups =
                    BackupRepositoryDto.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS.equals(instance.getDataStorageType());

            // disable maintenance specific options for incremental with full backups while creation is pending
            if (isIncrementalWithFullBackups && br.getStateInfo().getChangeStatus().createIsPending()) {
                // Only while creation is still pending are these maintenance options turned off
                // for incremental-with-full repositories; an existing repository keeps its saved
                // options.
                instance.setDeduplication(false)
                        .setSelfHeal(false)
                        .setUseSelfHealSchedule(false)
                        .setUseConsolidationSchedule(false);
            }

            // Unlike create there is no FAST fallback for compression, and null deduplication or
            // encryption values are passed through as null.
            request.setDataStorageType(DtoHelperService.convertTo(BackupRepository.DATA_STORAGE_TYPE.class, instance.getDataStorageType()))
                    .setCompression(DtoHelperService.convertTo(Storage.COMPRESSION.class, instance.getCompression()))
                    .setDeduplication(instance.getDeduplication())
                    .setEncryption(instance.getEncryption());
            fillData(instance, request);

            // From here br is the updated entity, so the state checks below read the state after
            // the update.
            br = backupService.update(request);

            // An attach is submitted when create or import is pending, or when there are changes
            // and the repository is attached or inaccessible; example: an attached repository with
            // changes reattaches, a detached accessible one with changes does not.
            StateInfo stateInfo = br.getStateInfo();
            boolean isCreate = stateInfo.getChangeStatus().createIsPending();
            boolean isImport = stateInfo.getChangeStatus().importIsPending();
            boolean hasChangesAndAttached = stateInfo.getChangeStatus().hasChanges() && stateInfo.getAttached();
            boolean hasChangesAndInaccessible = stateInfo.getChangeStatus().hasChanges() && stateInfo.getState().isInaccessible();
            if (isCreate || isImport || hasChangesAndInaccessible || hasChangesAndAttached) {
                AttachBackupRepositoryRequest attachRequest = new AttachBackupRepositoryRequest()
                        .setBr(br);
                attachRequest
                        .setAsync(true)
                        .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT)
                        .setInitiator(AbstractRequest.INITIATOR.USER);
                backupService.attach(attachRequest);
            }
            // The tenant sync runs after the attach is only submitted, so it sees the repository
            // as returned by update.
            tenantRepositoryDiscoverService.syncToRelatedTenant(br);
            return br.getId();
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Repairs either a whole repository or one backup object in it, depending on whether a backup
     * object id is given.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @PreAuthorize("@BackupFacadeSecurityCheckService.canRepair(authentication, #request)")
    public void repair(RepairRepositoryRequestDto request) throws BackupManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotNull(request.getRepositoryId(), "common.error.empty.value", "request.repositoryId");
        try {
            BackupRepository br = getRepo(request.getRepositoryId());
            // A missing backup object id means repository-wide repair; a given id that does not
            // resolve fails the call.
            BackupObject bo = request.getBackupObjectId() == null ? null : getBoById(request.getBackupObjectId());
            boolean useRepositoryTarget = bo == null;
            boolean isOverwriteRepositoryMetadata = request.isOverwriteRepositoryMetadata();
            boolean isOverwriteRecoveredBackupObject = request.isOverwriteRecoveredBackupObject();
            boolean isDeleteNonRecoverableObject = request.isDeleteNonRecoverableObject();
            boolean isVerifyBackupObject = request.isVerifyBackupObject();
            // Repair is only offered for repositories that support immutable object locks; others
            // fail with a localized message naming the repository.
            if (!br.isImmutableObjectLockSupported()) {
                throw new BackupServiceException(Lang.get("services.backup.repo.repair.not.supported", br.getNameDesired()));
            }
            // Only the repository-wide repair takes the two overwrite flags; the backup object
            // repair uses only the delete and verify flags.
            if (useRepositoryTarget) {
                repairRepository(br, isOverwriteRepositoryMetadata, isOverwriteRecoveredBackupObject,
                        isDeleteNonRecoverableObject, isVerifyBackupObject);
            } else {
                repairBackupObject(br, bo, isDeleteNonRecoverableObject, isVerifyBackupObject);
            }
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Rolls back a repository directly through BackupService, after refusing repositories flagged
     * preventModification.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public void rollback(Long id) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        BackupRepository br = getRepo(id);
        if (br.getPreventModification()) {
            throw new BackupManagementException(Lang.get("common.prevent.modification"));
        }
        try {
            backupService.rollback(br);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Starts a discovery of one repository; only the view permission is required, not the manage
     * permission.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_REPOSITORIES")
    public void refresh(Long id) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        BackupRepository br = getRepo(id);
        try {
            // A FULL discovery is asked for, with REFRESH named as the fallback type.
            DiscoverBackupRepositoryRequest discoveryRequest = new DiscoverBackupRepositoryRequest()
                    .setBr(br)
                    .setDiscoveryType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.FULL)
                    .setDiscoveryFallbackType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.REFRESH);
            // skipOnLockFail makes a locked repository skip discovery instead of waiting or
            // failing.
            discoveryRequest
                    .setAsync(true)
                    .setSkipOnLockFail(true)
                    .setInitiator(AbstractRequest.INITIATOR.USER);

            backupService.discover(discoveryRequest);

        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Starts discovery of all repositories with the same FULL and REFRESH types as refresh, built
     * by buildAsyncIgnoreLocks.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_REPOSITORIES")
    public void refreshAll() throws BackupManagementException {
        try {
            DiscoverAllBackupRepositoryRequest request = DiscoverAllBackupRepositoryRequest.buildAsyncIgnoreLocks()
                    .setDiscoveryType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.FULL)
                    .setDiscoveryFallbackType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.REFRESH);
            request.setInitiator(AbstractRequest.INITIATOR.USER);
            backupService.discoverAll(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Checks whether one backup object can be removed and also reports whether objects used by a
     * job may be removed at all.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    @Transactional(readOnly = true)
    public CheckBackupObjectResponseDto canRemoveBackupObject(Long id) throws BackupManagementException {
        ValidationUtils.assertNotNull(id, "common.error.empty.value", "id");
        BackupObject bo = getBoById(id);
        try {
            OperationCheckResponse response = backupService.canRemove(bo);
            OperationCheckResponseDto dto = dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
            // The job-usage setting is global, not per object, so the same value is returned for
            // every object checked.
            return new CheckBackupObjectResponseDto(dto)
                    .setCanRemoveBackupObjectsUsedByJob(backupService.canRemoveBackupObjectsUsedByJob());
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_REPOSITORIES", "PERMISSION_JOB_BACKUP_COPY__FULL_ACCESS", "PERMISSION_JOB_BACKUP__FULL_ACCESS"})
    public void removeBackupObject(Long id) throws BackupManagementException {
        ValidationUtils.assertNotNull(id, "common.error.empty.value", "id");
        BackupObject bo = getBoById(id);
        try {
            // MANUALLY marks the removal as user-driven, and destroy is always true here.
            RemoveBackupObjectRequest request = new RemoveBackupObjectRequest(BackupObject.REMOVE_ACTION.MANUALLY)
                    .setBo(bo)
                    .setDestroy(true);
            request.setAsync(true);
            request.setInitiator(AbstractRequest.INITIATOR.USER);

            backupService.removeBackupObject(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Removes several backup objects in one bulk request; each id is loaded first, so one unknown
     * id fails the call before anything is submitted.
     */
    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_REPOSITORIES", "PERMISSION_JOB_BACKUP_COPY__FULL_ACCESS", "PERMISSION_JOB_BACKUP__FULL_ACCESS"})
    public void removeBackupObjects(Long[] idList) throws BackupManagementException {
        ValidationUtils.assertNotEmpty(idList, "common.error.empty.value", "idList");
        try {
            List<BackupObject> list = new ArrayList<>(idList.length);
            for (Long id : idList) {
                list.add(getBoById(id));
            }
            RemoveBulkBackupObjectsRequest serviceRequest = new RemoveBulkBackupObjectsRequest(list);
            serviceRequest.setAsync(true);
            serviceRequest.setInitiator(AbstractRequest.INITIATOR.USER);

            backupService.removeBulkBackupObjects(serviceRequest);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * The savepoint id must be a valid id while the object id only has to be non-null; an unknown
     * savepoint fails because getSpById is called with checkExisting set to true.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    @Transactional(readOnly = true)
    public CheckBackupObjectResponseDto canRemoveBackupObjectSavepoint(Long id, Long spId) throws BackupManagementException {
        ValidationUtils.assertValidId(spId, "common.error.valid.id", "spId");
        ValidationUtils.assertNotNull(id, "common.error.empty.value", "id");
        BackupObject bo = getBoById(id);
        Savepoint sp = getSpById(spId, true);
        try {
            // The check is made for the savepoint in the context of its backup object, and the
            // global job-usage setting is added to the result.
            OperationCheckResponse response = backupService.canRemove(bo, sp);
            OperationCheckResponseDto dto = dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
            return new CheckBackupObjectResponseDto(dto)
                    .setCanRemoveBackupObjectsUsedByJob(backupService.canRemoveBackupObjectsUsedByJob());
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Removes one savepoint; when the backup object has children, the matching child savepoints
     * are removed together with it in one bulk request.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public void removeBackupObjectSavepoint(Long id, Long spId) throws BackupManagementException {
        ValidationUtils.assertValidId(spId, "common.error.valid.id", "spId");
        ValidationUtils.assertNotNull(id, "common.error.empty.value", "id");
        BackupObject bo = getBoById(id);
        Savepoint sp = getSpById(spId, true);
        try {
            // A parent with children takes the bulk path; an object without children takes the
            // single-savepoint request below.
            if (!bo.getChildBackupObjectUuidList().isEmpty()) {
                Map<BackupObject, List<Savepoint>> map = new HashMap<>();
                // Child objects are looked up by the parent's repository uuid, so a child in
                // another repository is not found and is skipped.
                BackupRepository br = gr.reattach(bo.getRepository());
                // add the child backup objects
                for (String uuid : bo.getChildBackupObjectUuidList()) {
                    BackupObject childBo = backupObjectService.getByBoUuidAndBrUuid(uuid, br.getUuid());

                    if (childBo != null) {
                        // The savepoint processing integration is chosen by the parent's
                        // hypervisor type and yields the child savepoint uuids linked to this
                        // savepoint.
                        SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class)
                                .get(bo.getHvType());

                        //get the child savepoint uuids
                        List<String> savepointUuidList = integration.getChildSavepointUuidsFromSavepoint(sp);

                        //check if the savepoint is for the current childbo
                        List<Savepoint> spList = backupObjectService.getSavepoints(childBo);
                        // For each child, only the first of its savepoints whose uuid is linked to
                        // the parent savepoint is added; a child with no match is left out of the
                        // map.
                        if (!savepointUuidList.isEmpty() && !spList.isEmpty()) {
                            for (Savepoint childSp : spList) {
                                if (savepointUuidList.contains(childSp.getUuid())) {
                                    map.put(childBo, CollectionUtils.arl(childSp));
                                    break;
                                }
                            }
                        }
                    }
                }
                // add the parent backup object
                map.put(bo, CollectionUtils.arl(sp));
                // The map holds the parent with its savepoint and each matched child with one
                // savepoint; this request is not marked asynchronous here.
                RemoveBulkBackupObjectSavepointsRequest serviceRequest = new RemoveBulkBackupObjectSavepointsRequest(map, false);

                backupService.removeBulkBackupObjectSavepoints(serviceRequest);
            } else {
                // Without children a plain removal with MANUALLY is used, holding just this
                // savepoint.
                RemoveSavepointsRequest request = new RemoveSavepointsRequest(BackupObject.REMOVE_ACTION.MANUALLY)
                        .setBo(bo)
                        .setSpList(CollectionUtils.arl(sp));
                backupService.removeBackupObjectSavepoints(request);
            }
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Passes the savepoint id, protection policy, expiry and description through unchecked; a null
     * request or an unknown policy surfaces only as a wrapped exception.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public void updateSavepointInfo(UpdateSavePointRequestDto request) throws BackupManagementException {
        try {
            backupService.updateSavepointInfo(new UpdateSavepointInfoRequest()
                    .setSavepointId(request.getSavePointId())
                    .setProtectedPolicy(DtoHelperService.convertTo(Savepoint.PROTECTED_POLICY.class, request.getProtectedPolicy()))
                    .setExpired(request.getExpired())
                    .setDescription(request.getDescription()));
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Removes savepoints for several backup objects in one bulk request, keyed by backup object
     * vid with lists of savepoint vids.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public void removeBackupObjectSavepoints(RemoveBackupObjectSavepointsRequestDto request) throws BackupManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotEmpty(request.getSavepoints(), "common.error.empty.value", "request.savepoints");
        try {
            Map<String, List<String>> sourceMap = request.getSavepoints();
            Map<BackupObject, List<Savepoint>> map = new HashMap<>(sourceMap.size());
            for (String boVid : sourceMap.keySet()) {
                // The id is the second part of the parsed vid; an unknown backup object fails the
                // whole call before anything is removed.
                BackupObject bo = getBoById(InventoryTypeService.fromVid(boVid).getTwo());
                List<String> sourceList = sourceMap.get(boVid);
                if (sourceList != null && !sourceList.isEmpty()) {
                    ArrayList<Savepoint> list = new ArrayList<>(sourceList.size());
                    for (String spVid : sourceList) {
                        // checkExisting is false, so unknown savepoints are dropped without error;
                        // example: an object with savepoints A (existing) and B (missing) goes
                        // into the map with A only.
                        Savepoint sp = getSpById(InventoryTypeService.fromVid(spVid).getTwo(), false);
                        if (sp != null) {
                            list.add(sp);
                        }
                    }
                    if (!list.isEmpty()) {
                        map.put(bo, list);
                    }
                }
            }
            // When no savepoint resolved, nothing is submitted and the call returns normally.
            if (map.isEmpty()) {
                return;
            }
            RemoveBulkBackupObjectSavepointsRequest serviceRequest = new RemoveBulkBackupObjectSavepointsRequest(map, false);
            backupService.removeBulkBackupObjectSavepoints(serviceRequest);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Lists the backup objects of one repository that the chosen remove option would remove,
     * without removing them.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_REPOSITORIES_INFO")
    public CollectRemoveListResponseDto collectBackupObjectRemoveList(CollectBackupObjectRemoveListRequestDto request) throws BackupManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotNull(request.getRemoveOption(), "common.error.empty.value", "removeOption");
        // olderThanDays is required only for NO_JOB_BACKUPS_OLDER_THAN; for other options it is
        // passed through as given.
        if (request.getRemoveOption() == CollectBackupObjectRemoveListRequestDto.REMOVE_OPTION.NO_JOB_BACKUPS_OLDER_THAN) {
            ValidationUtils.assertNotNull(request.getOlderThanDays(), "common.error.empty.value", "olderThanDays");
        }
        ValidationUtils.assertValidId(request.getBackupRepositoryId(), "common.error.valid.id", "brId");
        BackupRepository br = getRepo(request.getBackupRepositoryId());
        try {
            CollectBackupObjectRemoveListRequest serviceRequest = new CollectBackupObjectRemoveListRequest()
                    .setBr(br)
                    .setRemoveOption(DtoHelperService.convertTo(CollectBackupObjectRemoveListRequest.REMOVE_OPTION.class, request.getRemoveOption()))
                    .setOlderThanDays(request.getOlderThanDays());

            CollectBackupObjectRemoveListResponse serviceResponse = backupService.collectBackupObjectRemoveList(serviceRequest);
            List<CollectRemoveListResponseDto.ItemInfo> items = new ArrayList<>(serviceResponse.getBackups().size());
            for (BackupObject bo : serviceResponse.getBackups()) {
                // Each item is linked to the repository through parentVid and uses the object's
                // last update time as its timestamp.
                CollectRemoveListResponseDto.ItemInfo dto = CollectRemoveListResponseDto.ItemInfo.builder()
                        .vid(InventoryTypeService.toVid(bo))
                        .parentVid(InventoryTypeService.toVid(br))
                        .name(bo.getName())
                        .timestamp(bo.getUpdated())
                        .build();
                items.add(dto);
            }
            // The second value is always 0 here, unlike collectSavepointRemoveList, which passes
            // the uncorrupted savepoint count.
            return new CollectRemoveListResponseDto(items, 0);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Lists the savepoints per backup object that the chosen remove option would remove, together
     * with job and protection details for display.
     */
    @Override
    @RemotingApiMethod(disableBuffering = true)
    @Secured("PERMISSION_VIEW_REPOSITORIES_INFO")
    public CollectRemoveListResponseDto collectSavepointRemoveList(CollectSavepointRemoveListRequestDto request) throws BackupManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotNull(request.getRemoveOption(), "common.error.empty.value", "removeOption");
        // olderThanDays is required only for SAVEPOINTS_OLDER_THAN.
        if (request.getRemoveOption() == CollectSavepointRemoveListRequestDto.REMOVE_OPTION.SAVEPOINTS_OLDER_THAN) {
            ValidationUtils.assertNotNull(request.getOlderThanDays(), "common.error.empty.value", "olderThanDays");
        }
        ValidationUtils.assertValidId(request.getBackupRepositoryId(), "common.error.valid.id", "brId");
        BackupRepository br = getRepo(request.getBackupRepositoryId());
        // Job types are read once for all objects and looked up by job uuid; this call is outside
        // the try, so its exceptions are not wrapped here.
        Map<String, Job.TYPE> jobTypes = jobService.getJobTypes();
        try {
            CollectSavepointRemoveListRequest serviceRequest = new CollectSavepointRemoveListRequest()
                    .setBr(br)
                    .setRemoveOption(DtoHelperService.convertTo(CollectSavepointRemoveListRequest.REMOVE_OPTION.class, request.getRemoveOption()))
                    .setOlderThanDays(request.getOlderThanDays());
            CollectSavepointRemoveListResponse serviceResponse = backupService.collectSavepointRemoveList(serviceRequest);
            Set<BackupObject> boList = serviceResponse.getSavepoints().keySet();
            // The capacity assumes about ten savepoints per object and only sets the initial size.
            List<CollectRemoveListResponseDto.ItemInfo> items = new ArrayList<>(boList.size() * 10);
            for (BackupObject bo : boList) {
                // An object whose job uuid is not in the map gets a null job type in its items.
                Job.TYPE jobType = jobTypes.get(bo.getJobUuid());
                List<Savepoint> spList = serviceResponse.getSavepoints().get(bo);
                // One item is produced per savepoint; size is formatted from the consumed bytes
                // and protectedUntil is rendered from removal state, policy and expiry date.
                for (Savepoint sp : spList) {
                    CollectRemoveListResponseDto.ItemInfo dto = CollectRemoveListResponseDto.ItemInfo.builder()
                            .vid(InventoryTypeService.toVid(sp))
                            .parentVid(InventoryTypeService.toVid(bo))
                            .name(bo.getName())
                            .timestamp(sp.getCreated())
                            .size(RenderingUtils.prettyBytes(sp.getConsumed()))
                            .jobName(bo.getJobName())
                            .scheduleName(sp.getScheduleName())
                            .jobType(jobType != null ? jobType.name() : null)
                            .savepointType(sp.getType() != null ? sp.getType().name() : null)
                            .protectedUntil(SavepointRenderingUtils.renderProtectUntil(sp.getRemovalState(), sp.getProtectedPolicy(), sp.getExpirationDate()))
                            .build();
                    items.add(dto);
                }
            }
            // The uncorrupted savepoint count from the service is passed with the items.
            return new CollectRemoveListResponseDto(items, serviceResponse.getUncorruptedSavepointCount());
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Returns the most recent maintenance execution of one kind for a repository, the kind taken
     * from a calendar event type.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_REPOSITORIES_INFO")
    @Transactional(readOnly = true)
    public RepositoryMaintenanceInfoDto collectRepoMaintenanceInfo(CollectRepoMaintenanceInfoRequestDto request) throws BackupManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotNull(request.getRepositoryId(), "common.error.empty.value", "repositoryId");
        ValidationUtils.assertNotNull(request.getCalendarEventType(), "common.error.empty.value", "maintenanceType");
        try {
            BackupRepository br = getRepo(request.getRepositoryId());
            // Only the self-heal, space-reclaim and verification calendar types map to an
            // execution type; any other type fails with FeatureNotSupportedException, wrapped
            // below.
            MaintenanceExecution.TYPE maintenanceType = getRepoMaintenanceType(request.getCalendarEventType());
            MaintenanceExecution execution = getRepoMaintenanceExecution(br, maintenanceType);
            return backupDtoConverter.toRepoMaintenanceInfoDto(br, execution, request.getCalendarEventType());
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Resumes an interrupted space reclaim, after checking that one was interrupted and that the
     * repository is attached and accessible, in that order.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @PreAuthorize("@BackupFacadeSecurityCheckService.canRepairSpaceReclaim(authentication, #request)")
    public void repairSpaceReclaim(RepairSpaceReclaimRequestDto request) throws BackupManagementException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotNull(request.getRepositoryId(), "common.error.empty.value", "request.repositoryId");
        try {
            BackupRepository br = getRepo(request.getRepositoryId());
            // The first failing check decides the message; example: a detached repository with no
            // interrupted maintenance reports the missing interruption, not the detach.
            if (!br.getStateInfo().getMaintenanceInterrupted()) {
                throw new BackupServiceException(Lang.get("services.backup.repo.space.reclaim.repair.no.shift", br.getNameDesired()));
            }
            if (!br.getStateInfo().getAttached()) {
                throw new BackupServiceException(Lang.get("services.backup.repo.space.reclaim.repair.detached", br.getNameDesired()));
            }
            if (!br.isAccessible()) {
                throw new BackupServiceException(Lang.get("services.backup.repo.space.reclaim.repair.inaccessible", br.getNameDesired()));
            }
            // Calls the private overload with isVerifyBackupObject set to true.
            repairSpaceReclaim(br, true);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Lists savepoints for a filter, with extra handling when the sort column is the encryption or
     * password state.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_LIST_JOB_SAVEPOINTS")
    public ListResponse<SavepointDto> listSavepoints(ListRequest request) throws BackupManagementException {
        try {
            DataFilter filter = request != null && request.getFilter() != null
                    ? request.getFilter()
                    : DataFilter.createSortedBy(SavepointFilter.DATE);
            // These two columns are not sorted by the query; the query sorts by date and the
            // returned page is then sorted in memory, so the order holds only within one page.
            boolean isEncryptColumn = filter.getSort().equals(SavepointFilter.ENCRYPTION.getField());
            boolean isPasswordColumn = filter.getSort().equals(SavepointFilter.PASSWORD.getField());
            if (isEncryptColumn || isPasswordColumn){
                filter.setSort(SavepointFilter.DATE.toString());
            }
            // The total count comes from this query and does not change with the in-memory sort.
            ListResult<Savepoint> spList = gr.getList(Savepoint.class, FilterUtils.convertCriteria(SavepointFilter.class, filter));
            // The sort direction and column are passed so that each savepoint's previous savepoint
            // can be worked out from its neighbours in the list.
            List<SavepointDto> dtoList = toSavepointDto(spList.getList(), filter.getSortAsc(), filter.getSort());
            if (isEncryptColumn){
                // Comparing the enum values uses their declaration order; reversed gives
                // descending order.
                Comparator<SavepointDto> comparing = Comparator.comparing(SavepointDto::getEncryptionState);
                dtoList.sort(filter.getSortAsc() ? comparing : comparing.reversed());
            } else if (isPasswordColumn){
                Comparator<SavepointDto> comparing = Comparator.comparing(SavepointDto::getPasswordState);
                dtoList.sort(filter.getSortAsc() ? comparing: comparing.reversed());
            }
            return new ListResponse<>(dtoList, spList.getTotalCount());
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Returns all savepoints of one backup object found by vid; the vid is checked first and an
     * unknown vid fails through getExisting.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_LIST_JOB_SAVEPOINTS")
    public List<SavepointDto> getSavepoints(String boVid) throws BackupManagementException {
        ValidationUtils.assertValidVid(boVid, "common.error.valid.vid", "vid");
        try {
            BackupObject bo = (BackupObject) InventoryUtils.getExisting(gr, boVid);
            // Savepoints are matched through the backupObjectSavepointId attribute equal to the
            // backup object's id.
            List<Savepoint> savepoints = gr.getMultipleByAttribute(Savepoint.class, null, "backupObjectSavepointId", bo.getId());
            // Descending order is assumed with no sort column, so each entry's previous savepoint
            // is taken from the entry before it in this list.
            return new ArrayList<>(toSavepointDto(savepoints, false, null));
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Sets an encryption password on the given savepoints and returns DTOs only for those that
     * received new encryption options.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public List<SavepointDto> providePasswordEncryptedSavepoint(ProvidePasswordRequestDto request) throws BackupManagementException {
        try {
            List<Savepoint> targetSavepoints = new ArrayList<>();
            // Unknown savepoint ids and savepoints whose encryption state does not allow a
            // password are skipped with a warning instead of failing the call.
            for (Long spId : request.getSavepointIds()) {
                Savepoint sp = gr.get(Savepoint.class, spId);
                if (sp == null){
                    alerter.l7warn("services.backup.operation.savepoint.not.exist" , spId);
                    continue;
                }
                CheckEncryptionStateResponse encryptionStateResponse = savepointEncryptionOptionsService.getSavepointEncryptionState(sp);
                if (!encryptionStateResponse.canProvidePassword()){
                    alerter.l7warn("services.backup.operation.savepoint.can.not.provide.password" , sp.getUuid());
                } else {
                    targetSavepoints.add(sp);
                }
            }
            // The password id is passed on unchanged; savepoints that already have encryption
            // options are left out of the result.
            List<Savepoint> successSavepoints = providePassword(targetSavepoints, request.getPasswordId());
            // The overload without sort arguments is used, so the returned DTOs are in reverse
            // order and the first one is marked latest.
            return new ArrayList<>(toSavepointDto(successSavepoints));
        }  catch ( Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Creates, saves and links encryption options for each target savepoint that has none yet,
     * returning only those savepoints.
     */
    private List<Savepoint> providePassword(List<Savepoint> targetSavepoints, long passwordId) throws BackupManagementException {
        List<Savepoint> savepoints = new ArrayList<>(targetSavepoints.size());
        try {
            for (Savepoint sp : targetSavepoints) {
                // The encryption info is read before checking for existing options, so it is
                // fetched even for savepoints that are then skipped.
                BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(sp,passwordId);
                SavepointEncryptionOptions spEncryptOption = savepointEncryptionOptionsService.get(sp);
                // Savepoints that already have options are left unchanged and do not appear in the
                // returned list.
                if (spEncryptOption == null) {
                    spEncryptOption = savepointEncryptionOptionsService
                            .createSavepointEncryptionOptions(backupEncryptionInfo,sp,passwordId);
                    // The options are saved first so that the savepoint refers to the saved
                    // options when it is saved next.
                    spEncryptOption = savepointEncryptionOptionsService.save(spEncryptOption);
                    sp.setSavepointEncryptionOptions(spEncryptOption);
                    gr.save(sp);
                    savepoints.add(sp);
                }
            }
            return savepoints;
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Turns savepoints into DTOs in list order, with lock, encryption and corruption state and the
     * previous savepoint of each entry.
     */
    private List<SavepointDto> toSavepointDto(List<Savepoint> savepoints, Boolean sortAsc, String sortAttribute)
            throws SavepointServiceException {
        if (savepoints == null || savepoints.isEmpty()) {
            return Collections.emptyList();
        }
        // The corruption state is computed over all savepoints sharing the first element's
        // backupObjectSavepointId, not over the given list alone.
        List<Savepoint> allBoSavePoints = gr.getMultipleByAttribute(Savepoint.class, null,
                "backupObjectSavepointId", savepoints.get(0).getBackupObjectSavepointId());
        CollectFullSavepointsCorruptionStateResponse stateInfo = savepointService.collectFullSavepointsCorruptionState(allBoSavePoints);
        Savepoint previousSavepoint = null;

        List<SavepointDto> resultList = new ArrayList<>();
        // The newest savepoint is the later of the first and last entries; example: if the first
        // was created before the last, the last is newest, and with one entry that entry is
        // newest.
        Savepoint newestSavepoint = savepoints.size() > 1 && savepoints.get(0).getCreated().isBefore(savepoints.get(savepoints.size() - 1).getCreated())
                ? savepoints.get(savepoints.size() - 1) : savepoints.get(0);
        for (int i = 0; i < savepoints.size(); i++) {
            Savepoint sp = savepoints.get(i);
            Long boId = sp.getBackupObjectSavepointId();

            // The previous savepoint is chosen from the neighbours in this list when possible, and
            // from the service otherwise.
            previousSavepoint = getPreviousSavepoint(boId, sp, newestSavepoint, savepoints, sortAsc, i);
            LockedStatus lockedStatus = lockService.getLockedStatus(sp);
            Collection<ApiConstants.LOCK_REASON> lockReasons = dtoHelperService.getLockReasons(lockedStatus);
            SavepointDto dto = new SavepointDto();
            CheckEncryptionStateResponse encryptionStateResponse = backupObjectService.getSavepointEncryptionState(sp);
            Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> spEncryptionState =
                    encryptionStateResponse.getEncryptionState();
            // latest and encrypted start as false; setOtherSavepointInfo below receives the DTO
            // together with the corruption state and the previous savepoint.
            dto.setId(sp.getId())
                    .setUuid(sp.getUuid())
                    .setName(sp.getName())
                    .setAdded(String.valueOf(sp.getCreated()))
                    .setAddedRelative(RenderingUtils.msRelative(sp.getCreated(), DatetimeUtils.getCurrentDatetime()))
                    .setCheckedDate(String.valueOf(sp.getChecked()))
                    .setCheckState(DtoHelperService.convertTo(ApiConstants.CHECK_STATE.class, sp.getCheckState()))
                    .setType(DtoHelperService.convertTo(ApiConstants.SAVEPOINT_TYPE.class, sp.getType()))
                    .setProtectedPolicy(DtoHelperService.convertTo(SavepointDto.PROTECTED_POLICY.class, sp.getProtectedPolicy()))
                    .setExpired(sp.getExpirationDate())
                    .setUseJobRetention(sp.getUseJobRetention())
                    .setDescription(sp.getDescription())
                    .setEncrypted(false).setConsumed(sp.getConsumed())
                    .setOriginalId(sp.getOriginalId())
                    .setScheduleName(sp.getScheduleName())
                    .setStatistics(sp.getStatistics())
                    .setLatest(false)
                    .setLockedShared(lockedStatus.isShared())
                    .setLockedExclusive(lockedStatus.isExclusive())
                    .setLockReasons(lockReasons)
                    .setEncryptionState(DtoHelperService.convertTo(SavepointDto.ENCRYPTION_STATE.class, spEncryptionState.getOne()))
                    .setPasswordState(DtoHelperService.convertTo(SavepointDto.ENCRYPTION_PASSWORD_STATE.class, spEncryptionState.getTwo()))
                    .setPendingRemoval(sp.isPendingRemoval())
                    .setCanProvidePassword(encryptionStateResponse.canProvidePassword());
            // Called after the base fields are set, so it can read or change them using the
            // corruption state and the previous savepoint.
            backupDtoConverter.setOtherSavepointInfo(boId, sp, dto, stateInfo, previousSavepoint);
            resultList.add(dto);
        }
        return resultList;
    }

    /**
     * Finds the savepoint before the current one: a neighbour in the list when the sort direction
     * allows, otherwise a service lookup bounded by the newest savepoint's creation time.
     */
    private Savepoint getPreviousSavepoint(Long boId, Savepoint currentSavepoint, Savepoint newestSavepoint, List<Savepoint> savepointList, boolean sortAsc, int position) throws SavepointServiceException {
        Savepoint previousSavepoint = null;
        // For savepoints in a federated repository only savepoints in the same actual repository
        // count, so the search skips neighbours from other member repositories.
        if (currentSavepoint.isFederatedRepositorySavepoint()) {
            if (sortAsc) {
                // Scans from position+1 toward the end until a savepoint with the same actual
                // repository id is found; position is a local copy, so the caller's index is
                // unchanged.
                while (position + 1 < savepointList.size() && previousSavepoint == null) {
                    if (savepointList.get(position + 1).getActualRepositoryId().equals(currentSavepoint.getActualRepositoryId())) {
                        previousSavepoint = savepointList.get(position + 1);
                    } else {
                        ++position;
                    }
                }
                // When the list has no match in that direction, the service looks up the previous
                // savepoint in that actual repository before the newest savepoint's creation time.
                if (previousSavepoint == null) {
                    previousSavepoint = savepointService.getPreviousSavepoint(boId, currentSavepoint.getActualRepositoryId(), newestSavepoint.getCreated());
                }
            } else {
                // Same search toward the start of the list; example: at position 3 with entries 2
                // and 1 in other repositories and entry 0 in the same one, entry 0 is returned.
                while (position > 0 && previousSavepoint == null) {
                    if (savepointList.get(position - 1).getActualRepositoryId().equals(currentSavepoint.getActualRepositoryId())) {
                        previousSavepoint = savepointList.get(position - 1);
                    } else {
                        --position;
                    }
                }
                if (previousSavepoint == null) {
                    previousSavepoint = savepointService.getPreviousSavepoint(boId, currentSavepoint.getActualRepositoryId(), newestSavepoint.getCreated());
                }
            }
        } else {
            // For ordinary savepoints the direct neighbour is used; example: with sortAsc true at
            // position 0 of three entries, entry 1 is returned, while at position 2 the service is
            // asked.
            if (sortAsc) {
                if (position + 1 < savepointList.size()) {
                    previousSavepoint = savepointList.get(position + 1);
                } else {
                    previousSavepoint = savepointService.getPreviousSavepoint(boId, newestSavepoint.getCreated());
                }
            } else {
                // With sortAsc false the first entry has no neighbour before it in the list, so
                // the service is asked for it.
                if (position == 0) {
                    previousSavepoint = savepointService.getPreviousSavepoint(boId, newestSavepoint.getCreated());
                } else {
                    previousSavepoint = savepointList.get(position - 1);
                }
            }
        }
        return previousSavepoint;
    }

    /**
     * Turns savepoints into DTOs in reverse list order; the last entry of the list becomes the
     * first DTO and is the only one marked latest.
     */
    private List<SavepointDto> toSavepointDto(List<Savepoint> savepoints) {
        if (savepoints == null || savepoints.isEmpty()) {
            return Collections.emptyList();
        }
        int size = savepoints.size();
        List<SavepointDto> resultList = new ArrayList<>();
        // Example: for savepoints A, B, C the result is C, B, A, with C marked latest.
        for (int i = size - 1; i >= 0; --i) {
            // The time is read per entry, so relative ages in one result can differ slightly.
            DateTime now = DatetimeUtils.getCurrentDatetime();
            Savepoint sp = savepoints.get(i);
            LockedStatus lockedStatus = lockService.getLockedStatus(sp);
            Collection<ApiConstants.LOCK_REASON> lockReasons = dtoHelperService.getLockReasons(lockedStatus);
            SavepointDto dto = new SavepointDto();
            CheckEncryptionStateResponse encryptionStateResponse = backupObjectService.getSavepointEncryptionState(sp);
            Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> spEncryptionState =
                    encryptionStateResponse.getEncryptionState();

            // Unlike the other overload, no previous savepoint, corruption state, encryption flag
            // or pending-removal flag is set here.
            dto.setId(sp.getId())
                    .setUuid(sp.getUuid())
                    .setName(sp.getName())
                    .setAdded(String.valueOf(sp.getCreated()))
                    .setAddedRelative(RenderingUtils.msRelative(sp.getCreated(), now))
                    .setCheckedDate(String.valueOf(sp.getChecked()))
                    .setCheckState(DtoHelperService.convertTo(ApiConstants.CHECK_STATE.class, sp.getCheckState()))
                    .setType(DtoHelperService.convertTo(ApiConstants.SAVEPOINT_TYPE.class, sp.getType()))
                    .setProtectedPolicy(DtoHelperService.convertTo(SavepointDto.PROTECTED_POLICY.class, sp.getProtectedPolicy()))
                    .setExpired(sp.getExpirationDate())
                    .setUseJobRetention(sp.getUseJobRetention())
                    .setDescription(sp.getDescription())
                    .setConsumed(sp.getConsumed())
                    .setOriginalId(sp.getOriginalId())
                    .setScheduleName(sp.getScheduleName())
                    .setStatistics(sp.getStatistics())
                    .setLatest(i == size - 1)
                    .setLockedShared(lockedStatus.isShared())
                    .setLockedExclusive(lockedStatus.isExclusive())
                    .setLockReasons(lockReasons)
                    .setEncryptionState(DtoHelperService.convertTo(SavepointDto.ENCRYPTION_STATE.class, spEncryptionState.getOne()))
                    .setPasswordState(DtoHelperService.convertTo(SavepointDto.ENCRYPTION_PASSWORD_STATE.class, spEncryptionState.getTwo()))
                    .setCanProvidePassword(encryptionStateResponse.canProvidePassword());
            resultList.add(dto);
        }

        return resultList;
    }


    /**
     * Loads a repository by id; a null id or a missing repository fails with the common.no.item
     * message, wrapped as BackupManagementException.
     */
    private BackupRepository getRepo(Long id) throws BackupManagementException {
        try {
            BackupRepository br = id != null ? gr.get(BackupRepository.class, id) : null;
            ValidationUtils.assertNotNull(br, "common.no.item");
            return br;
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    /**
     * Returns the most recent execution of the given maintenance type for the repository, wrapping
     * any lookup failure.
     */
    private MaintenanceExecution getRepoMaintenanceExecution(BackupRepository br, MaintenanceExecution.TYPE maintenanceType)
            throws BackupManagementException {
        try {
            return repositoryMaintenanceExecutionService.getRecentExecution(br, maintenanceType);
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    /**
     * Maps the three repository maintenance calendar types to execution types; every other
     * calendar type is rejected.
     */
    private MaintenanceExecution.TYPE getRepoMaintenanceType(CalendarEventDto.TYPE calendarEventType) {
        switch (calendarEventType) {
            case BR_SELF_HEAL:
                return MaintenanceExecution.TYPE.SELF_HEAL;
            case BR_SPACE_RECLAIM:
                return MaintenanceExecution.TYPE.SPACE_RECLAIM;
            case BR_BACKUP_VERIFICATION:
                return MaintenanceExecution.TYPE.BACKUP_VERIFICATION;
            default:
                throw new FeatureNotSupportedException("Unsupported repository maintenance execution type");
        }
    }

    /**
     * Loads a backup object by id and fails with common.no.item when it does not exist.
     */
    private BackupObject getBoById(Long id) throws BackupManagementException {
        try {
            BackupObject bo = gr.get(BackupObject.class, id);
            ValidationUtils.assertNotNull(bo, "common.no.item");
            return bo;
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    /**
     * With checkExisting false an unknown id yields null, which callers such as
     * removeBackupObjectSavepoints treat as a savepoint to skip.
     */
    private Savepoint getSpById(Long spId, boolean checkExisting) throws BackupManagementException {
        try {
            Savepoint sp = gr.get(Savepoint.class, spId);
            if (checkExisting) {
                ValidationUtils.assertNotNull(sp, "common.no.item");
            }
            return sp;
        } catch (Exception e) {
            throw new BackupManagementException(e);
        }
    }

    /**
     * One timestamp is used for the whole list so that relative times in one response share the
     * same reference.
     */
    private List<BackupRepositoryDto> toDtoBackupRepositories(List<BackupRepository> list) throws BackupObjectServiceException {
        if (list == null || list.isEmpty()) {
            return Collections.emptyList();
        }
        List<BackupRepositoryDto> dtoList = new ArrayList<>(list.size());
        DateTime now = DatetimeUtils.getCurrentDatetime();
        for (BackupRepository backupRepository : list) {
            dtoList.add(backupDtoConverter.toDto(backupRepository, now));
        }
        return dtoList;
    }

    /**
     * Fills the open, create or update request from the DTO; the path, credentials and provider
     * ids depend on the repository type, and the rest is copied across.
     */
    private void fillData(BackupRepositoryDto dto, OpenBackupRepositoryRequest request) {
        boolean isCifsShare = dto.getType() == BackupRepositoryDto.TYPE.SHARE;
        boolean isNfsShare = dto.getType() == BackupRepositoryDto.TYPE.NFS_SHARE;
        boolean isAmazonEBS = dto.getType() == BackupRepositoryDto.TYPE.AMAZON_EBS;
        boolean isDeduplicationAppliance = dto.getType() == BackupRepositoryDto.TYPE.DEDUPLICATION_APPLIANCE;
        // The appliance branch applies only when the type is DEDUPLICATION_APPLIANCE and the
        // device type matches isHpe; the IP connection case is a further split of that branch.
        boolean isHpe = isDeduplicationAppliance && dto.getDeviceType() == BackupRepositoryDto.DEVICE_TYPE.HPE;
        boolean isIPAddress = isHpe && dto.getConnectionType() == BackupRepositoryDto.CONNECTION_TYPE.IP;
        boolean isAmazonS3 = dto.getType() == BackupRepositoryDto.TYPE.AMAZON_S3;
        boolean isWasabi = dto.getType() == BackupRepositoryDto.TYPE.WASABI;
        boolean isAzureBlob = dto.getType() == BackupRepositoryDto.TYPE.AZURE_BLOB;
        boolean isBackblaze = dto.getType() == BackupRepositoryDto.TYPE.BACKBLAZE;
        boolean isS3Compatible = dto.getType() == BackupRepositoryDto.TYPE.S3_COMPATIBLE;

        // Username and password are taken from the DTO only for share and isHpe repositories; the
        // cloud branches below replace them with the discovery item's keys.
        String username = isCifsShare || isHpe ? dto.getUsername() : null;
        String password = isCifsShare || isHpe ? dto.getPassword() : null;
        // Mount options are kept only for CIFS and NFS shares.
        String advancedMountOptions = isCifsShare || isNfsShare ? dto.getAdvancedMountOptions() : null;
        // The encryption password is kept only for LOCAL and AMAZON_EBS repositories and only when
        // it is non-empty; example: a SHARE repository with a password still gets null.
        String encryptionPassword = (dto.getType() != BackupRepositoryDto.TYPE.LOCAL && dto.getType() != BackupRepositoryDto.TYPE.AMAZON_EBS) || StringUtils.isEmpty(dto.getEncryptionPassword()) ? null : dto.getEncryptionPassword();
        String path = dto.getPath();

        // EBS repositories ignore the DTO path and use a fixed path, which depends on whether an
        // encryption password was kept above.
        if (isAmazonEBS) {
            if (!StringUtils.isEmpty(encryptionPassword)) {
                path = "/dev/mapper/repo-repoVol";
            } else {
                path = "/repo";
            }
        } else if (isAmazonS3) {
            // The bucket id is required; the bucket's region and the region's discovery item
            // supply credentials and the endpoint used to build the path.
            ValidationUtils.assertNotNull(dto.getBucketId(), "common.error.empty.value", "bucketId");
            Bucket bucket = gr.get(Bucket.class, dto.getBucketId());
            Region region = bucket.getRegion();
            AwsDiscoveryItem di = gr.reattach(region.getDiscoveryItem());

            // Keys are trimmed so surrounding whitespace in stored credentials does not reach the
            // request.
            username = di.getAccessKey().trim();
            password = di.getSecretAccessKey().trim();

            // The path is the endpoint address for the region and discovery type followed by the
            // bucket name.
            path = AwsUtils.createEndpointAddress(region.getUuid(), di.getType(), true) + bucket.getName();

        } else if (isWasabi) {
            // Wasabi follows the same pattern as S3: bucket, its region, then the region's
            // discovery item for keys and endpoint.
            ValidationUtils.assertNotNull(dto.getWasabiBucketId(), "common.error.empty.value", "wasabiBucketId");
            WasabiBucket wasabiBucket = gr.get(WasabiBucket.class, dto.getWasabiBucketId());
            WasabiRegion wasabiRegion = wasabiBucket.getRegion();
            WasabiDiscoveryItem di = gr.reattach(wasabiRegion.getDiscoveryItem());

            username = di.getAccessKey().trim();
            password = di.getSecretAccessKey().trim();

            path = WasabiUtils.createEndpointAddress(wasabiRegion.getUuid(), di.getType(), true) + wasabiBucket.getName();
        } else if (isAzureBlob) {
            // Azure credentials come from the account's client id and secret, and the path is the
            // endpoint built from the container URL; the container id is also stored on the
            // request.
            ValidationUtils.assertNotNull(dto.getAzureAccountId(), "common.error.empty.value", "azureAccountId");
            AzureDiscoveryItem di = gr.get(AzureDiscoveryItem.class, dto.getAzureAccountId());
            username = di.getClientId().trim();
            password = di.getClientSecret().trim();
            AzureBlobContainer azureBlobContainer = gr.get(AzureBlobContainer.class, dto.getAzureBlobContainerId());
            path = AzureBlobUtils.createEndpointAddress(azureBlobContainer.getUrl());
            request.setAzureBlobContainerId(azureBlobContainer.getId());
        } else if (isBackblaze) {
            // The account id is required, but the bucket is loaded by bucket id and the account is
            // taken from the bucket's discovery item, whose id is stored on the request.
            ValidationUtils.assertNotNull(dto.getBackblazeAccountId(), "common.error.empty.value", "backblazeAccountId");
            BackblazeBucket backblazeBucket = gr.get(BackblazeBucket.class, dto.getBackblazeBucketId());
            BackblazeDiscoveryItem di = gr.reattach(backblazeBucket.getDiscoveryItem());
            username = di.getAccessKey().trim();
            password = di.getSecretAccessKey().trim();
            path = BackblazeUtils.createEndpointAddress(di.getRegion(), backblazeBucket.getName(), true);
            request.setBackblazeAccountId(di.getId());
            request.setBackblazeBucketId(backblazeBucket.getId());
        } else if (isS3Compatible) {
            // The endpoint is built from the bucket's region uuid, the account endpoint and the
            // bucket name; the account and bucket ids are stored on the request.
            ValidationUtils.assertNotNull(dto.getS3CompatibleAccountId(), "common.error.empty.value", "s3CompatibleAccountId");
            S3CompatibleBucket s3CompatibleBucket = gr.get(S3CompatibleBucket.class, dto.getS3CompatibleBucketId());
            S3CompatibleDiscoveryItem di = gr.reattach(s3CompatibleBucket.getDiscoveryItem());
            username = di.getAccessKey().trim();
            password = di.getSecretAccessKey().trim();
            path = S3CompatibleUtils.createEndpointAddress(s3CompatibleBucket.getRegion().getUuid(), di.getEndpoint(), s3CompatibleBucket.getName());
            request.setS3CompatibleAccountId(di.getId());
            request.setS3CompatibleBucketId(s3CompatibleBucket.getId());
        } else if (isHpe) {
            ValidationUtils.assertNotNull(dto.getDeviceType(), "common.error.empty.value", "deviceType");
            ValidationUtils.assertNotNull(dto.getCatalystStoreName(), "common.error.empty.value", "catalystStoreName");
            // The IP connection path joins server name and store name, the other mode joins the
            // cofcIdentifier and store name; example: server host1 and store s1 give host1/s1.
            if (isIPAddress) {
                ValidationUtils.assertNotNull(dto.getServerName(), "common.error.empty.value", "serverName");
                path = dto.getServerName() + "/" + dto.getCatalystStoreName();
            } else {
                ValidationUtils.assertNotNull(dto.getCofcIdentifier(), "common.error.empty.value", "cofcIdentifier");
                path = dto.getCofcIdentifier() + "/" + dto.getCatalystStoreName();
            }
        }

        // preventModification is always set to false here, whatever the DTO holds, and maintenance
        // settings are rebuilt from the DTO's flags and schedules.
        request.setTransporterId(dto.getTransporterId())
                .setName(dto.getName())
                .setDescription(dto.getDescription())
                .setPreventModification(false)
                .setType(DtoHelperService.convertTo(BackupRepository.TYPE.class, dto.getType()))
                .setRepositoryType(DtoHelperService.convertTo(BackupRepository.REPOSITORY_TYPE.class, dto.getRepositoryType()))
                .setPath(path)
                .setDeviceType(DtoHelperService.convertTo(BackupRepository.DEVICE_TYPE.class, dto.getDeviceType()))
                .setConnectionType(DtoHelperService.convertTo(BackupRepository.CONNECTION_TYPE.class, dto.getConnectionType()))
                .setCatalystStoreName(dto.getCatalystStoreName())
                .setServerName(dto.getServerName())
                .setCofcIdentifier(dto.getCofcIdentifier())
                .setUsername(username)
                .setPassword(password)
                .setAdvancedMountOptions(advancedMountOptions)
                .setVolumeType(dto.getVolumeType())
                .setStorageSize(dto.getStorageSize())
                .setChunkSize(dto.getChunkSize())
                .setAutoSize(dto.getAutoSize())
                .setEncryptionPassword(encryptionPassword)
                .setAwsAccountId(dto.getAwsAccountId())
                .setRegionId(dto.getRegionId())
                .setBucketId(dto.getBucketId())
                .setWasabiAccountId(dto.getWasabiAccountId())
                .setWasabiRegionId(dto.getWasabiRegionId())
                .setWasabiBucketId(dto.getWasabiBucketId())
                .setEnforceExplicitFileSystemSync(dto.isEnforceExplicitFileSystemSync())
                .setRunUnderElevatedPrivileges(dto.isRunUnderElevatedPrivileges())
                .setBackupImmutabilitySupport(dto.isBackupImmutabilitySupport())
                .setMaintenanceInfo(
                        new MaintenanceInfo()
                                .setSelfHeal(dto.isSelfHeal())
                                .setUseSelfHealSchedule(dto.isUseSelfHealSchedule())
                                .setSelfHealSchedule(DtoHelperService.create(dto.getSelfHealSchedule()))
                                .setSelfHealOverrideJobs(dto.isSelfHealOverrideJobs())
                                .setUseVerificationSchedule(dto.isUseVerificationSchedule())
                                .setVerificationSchedule(DtoHelperService.create(dto.getVerificationSchedule()))
                                .setVerificationOverrideJobs(dto.isVerificationOverrideJobs())
                                .setUseConsolidationSchedule(dto.isUseConsolidationSchedule())
                                .setConsolidationSchedule(DtoHelperService.create(dto.getConsolidationSchedule()))
                                .setConsolidationOverrideJobs(dto.isConsolidationOverrideJobs())
                                .setUseDetachSchedule(dto.isUseDetachSchedule())
                                .setDetachSchedule(DtoHelperService.create(dto.getDetachSchedule()))
                                .setAttachSchedule(DtoHelperService.create(dto.getAttachSchedule()))
                                .setDeleteAndRecreateOnAttach(dto.isDeleteAndRecreateOnAttach())
                )
                .setFederatedRepositoryMembers(dto.getFederatedRepositoryMembers());
    }

    /**
     * Submits an asynchronous repository repair with errors routed to ALARM, and runs the success
     * handling only when the repair succeeds.
     */
    private void repairRepository(BackupRepository br, boolean isOverwriteRepositoryMetadata,
                                  boolean isOverwriteRecoveredBackupObject, boolean isDeleteNonRecoverableObjects, boolean isVerifyBackupObject)
            throws
            BackupServiceException {
        RepairBackupRepositoryRequest repairRequest = new RepairBackupRepositoryRequest(br, isOverwriteRepositoryMetadata,
                isOverwriteRecoveredBackupObject, isDeleteNonRecoverableObjects);
        repairRequest.setAsync(true)
                .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM)
                .setInitiator(AbstractRequest.INITIATOR.USER);

        // The callback ignores the throwable; on failure nothing more happens here because the
        // error is reported through the ALARM target.
        repairRequest.setCallback((success, throwable) -> {
            if (!success) {
                return;
            }
            backupService.handleRepairRepositorySuccess(br, isVerifyBackupObject);
        });

        backupService.repairRepository(repairRequest);
    }

    /**
     * Submits an asynchronous repair of one backup object, followed on success by either
     * verification of that object or a self-healing maintenance run.
     */
    private void repairBackupObject(BackupRepository br, BackupObject bo, boolean isDeleteNonRecoverableObjects, boolean isVerifyBackupObject)
            throws BackupServiceException {
        RepairBackupObjectRequest repairRequest = new RepairBackupObjectRequest(bo, br, isDeleteNonRecoverableObjects);
        repairRequest.setAsync(true)
                .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM)
                .setInitiator(AbstractRequest.INITIATOR.USER);
        // The follow-up runs only after a successful repair.
        repairRequest.setCallback((success, throwable) -> {
            if (!success) {
                return;
            }
            try {
                // With verification requested only this object is verified; otherwise a
                // self-healing-only maintenance of the whole repository is started.
                if (isVerifyBackupObject) {
                    StartBackupObjectVerificationRequest request = new StartBackupObjectVerificationRequest().setBo(bo);
                    request.setAsync(true);
                    backupService.startBackupObjectVerification(request);
                } else {
                    StartMaintenanceRequest request = new StartMaintenanceRequest()
                            .setBr(br)
                            .setSelfHealing(true)
                            .setSpaceReclaim(false)
                            .setVerifyBackups(false)
                            .setInterruptSpaceReclaim(false)
                            .setInitiator(AbstractRequest.INITIATOR.USER);
                    request.setAsync(true);
                    backupService.startMaintenance(request);
                }
            } catch (Exception ignored) {
            }
        });
        // The callback is set before submitting, so it is in place before the repair can finish.
        backupService.repairBackupObject(repairRequest);
    }

    /**
     * Chooses the storage type when opening an existing repository: SAAS, LOCAL, AMAZON_EBS and
     * DEDUPLICATION_APPLIANCE keep the DTO's storage type, and every other type gets
     * FOREVER_INCREMENTAL.
     */
    private BackupRepository.DATA_STORAGE_TYPE getDataStorageTypeForAddExisting(BackupRepositoryDto repositoryDto) {
        BackupRepositoryDto.TYPE type = repositoryDto.getType();
        if (BackupRepositoryDto.TYPE.SAAS.equals(type)
                || BackupRepositoryDto.TYPE.LOCAL.equals(type)
                || BackupRepositoryDto.TYPE.AMAZON_EBS.equals(type)
                || BackupRepositoryDto.TYPE.DEDUPLICATION_APPLIANCE.equals(type)) {
            return DtoHelperService.convertTo(BackupRepository.DATA_STORAGE_TYPE.class, repositoryDto.getDataStorageType());
        } else {
            return BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL;
        }
    }

    /**
     * Submits an asynchronous space reclaim repair with errors routed to ALARM; on success
     * BackupService handles the follow-up with the verify flag.
     */
    private void repairSpaceReclaim(BackupRepository br, boolean isVerifyBackupObject) throws BackupServiceException {
        RepairSpaceReclaimRequest repairRequest = new RepairSpaceReclaimRequest(br);
        repairRequest.setAsync(true)
                .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM)
                .setInitiator(AbstractRequest.INITIATOR.USER);

        repairRequest.setCallback((success, throwable) -> {
            if (!success) {
                return;
            }
            backupService.handleRepairSpaceReclaimSuccess(br, isVerifyBackupObject);
        });
        backupService.repairSpaceReclaim(repairRequest);
    }

    /**
     * Returns the jobs depending on the given repository vids as blocking items, in the same DTO
     * form as the canStart checks.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    @Transactional(readOnly = true)
    public OperationCheckResponseDto getAffectedJobs(List<String> repositoryVidList) throws BackupManagementException {
        ValidationUtils.assertNotEmpty(repositoryVidList, "common.error.empty.value", "idList");
        try {
            OperationCheckResponse response = backupService.getDependentJobs(repositoryVidList);
            return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }

    }

    /**
     * Creates a federated repository from its name, description, members and maintenance settings
     * only; fillData is not used, no attach is submitted, and the result is synced to the related
     * tenant.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @PreAuthorize("@BackupFacadeSecurityCheckService.canSave(authentication, #instance)")
    public Long createFederatedRepository(BackupRepositoryDto instance) throws BackupManagementException {
        try {
            CreateFederatedBackupRepositoryRequest request = new CreateFederatedBackupRepositoryRequest()
                    .setId(instance.getId())
                    .setName(instance.getName())
                    .setDescription(instance.getDescription())
                    .setFederatedRepositoryMembers(instance.getFederatedRepositoryMembers())
                    .setMaintenanceInfo(
                            new MaintenanceInfo()
                                    .setSelfHeal(instance.isSelfHeal())
                                    .setUseSelfHealSchedule(instance.isUseSelfHealSchedule())
                                    .setSelfHealSchedule(DtoHelperService.create(instance.getSelfHealSchedule()))
                                    .setSelfHealOverrideJobs(instance.isSelfHealOverrideJobs())
                                    .setUseVerificationSchedule(instance.isUseVerificationSchedule())
                                    .setVerificationSchedule(DtoHelperService.create(instance.getVerificationSchedule()))
                                    .setVerificationOverrideJobs(instance.isVerificationOverrideJobs())
                                    .setUseConsolidationSchedule(instance.isUseConsolidationSchedule())
                                    .setConsolidationSchedule(DtoHelperService.create(instance.getConsolidationSchedule()))
                                    .setConsolidationOverrideJobs(instance.isConsolidationOverrideJobs())
                                    .setUseDetachSchedule(instance.isUseDetachSchedule())
                                    .setDetachSchedule(DtoHelperService.create(instance.getDetachSchedule()))
                                    .setAttachSchedule(DtoHelperService.create(instance.getAttachSchedule()))
                                    .setDeleteAndRecreateOnAttach(instance.isDeleteAndRecreateOnAttach())
                    );

            // The tenant sync follows creation directly, and the id of the created repository is
            // returned.
            BackupRepository br = backupService.createFederatedRepository(request);
            tenantRepositoryDiscoverService.syncToRelatedTenant(br);
            return br.getId();
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Locks or unlocks a member of a federated repository, recorded with the USER reason; a
     * repository that is not a member is refused.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    @PreAuthorize("@BackupFacadeSecurityCheckService.canLock(authentication, #id)")
    public void lockFederatedRepositoryMember(Long id, boolean locked) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        BackupRepository br = getRepo(id);
        if (!br.isFederatedRepositoryMember()) {
            throw new BackupManagementException(Lang.get("services.backup.federated.operation.lock.member.fail.no.member", br.getNameDesired()));
        }
        try {
            backupService.lockFederatedRepositoryMember(br, locked, StateInfo.FEDERATED_REPOSITORY_STATE_REASON.USER);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }

    /**
     * Migrates a locked federated repository member, optionally limited to one backup object.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    @PreAuthorize("@BackupFacadeSecurityCheckService.canLock(authentication, #id)")
    public void migrateFederatedRepositoryMember(Long id, Long backupObjectId) throws BackupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        BackupRepository br = getRepo(id);
        // The backup object is loaded before the membership checks, so an unknown object id fails
        // first even for a repository that is not a member.
        BackupObject bo = backupObjectId != null ? getBoById(backupObjectId) : null;
        if (!br.isFederatedRepositoryMember()) {
            throw new BackupManagementException(Lang.get("services.backup.federated.operation.migrate.fail.no.member", br.getNameDesired()));
        }
        // The member must already be locked, for example through lockFederatedRepositoryMember;
        // otherwise migration is refused with a localized message.
        if (!br.isFederatedRepositoryMemberLocked()) {
            throw new BackupManagementException(Lang.get("services.backup.federated.operation.migrate.fail.no.lock", br.getNameDesired()));
        }
        try {
            // A null backup object is passed on when no id was given.
            MigrateFederatedRepositoryRequest request = new MigrateFederatedRepositoryRequest()
                    .setBackupRepository(br)
                    .setBackupObject(bo)
                    .setInitiator(AbstractRequest.INITIATOR.USER);

            backupService.migrateFederatedRepositoryMember(request);
        } catch (Throwable t) {
            throw new BackupManagementException(t);
        }
    }
}
