/*
 * Supplies Office 365 specifics to the shared job summary machinery. It builds summary DTOs for
 * job objects and savepoint listing info for mailboxes, drives, teams and sites, and it reports
 * the counts and sizes shown for marked components. Public entry points resolve vids through
 * InventoryUtils with the inherited gr. They then either fill DTOs themselves or hand off to the
 * inherited jobObjectSummaryService and jobSummaryDao. Unsupported input raises
 * FeatureNotSupportedException; collect and getSummaryInfo wrap every Throwable in
 * JobSummaryServiceException, while the other public methods let exceptions pass unwrapped.
 */
package com.company.product.hypervisors.office365.job.summary.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.JobObjectSummaryDto;
import com.company.product.api.services.job.summary.dto.ListJobSavepointsResponse;
import com.company.product.api.services.job.summary.dto.MappedItemDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.interfaces.HasSize;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.services.job.summary.facade.dao.dto.ComponentMappingFields;
import com.company.product.services.job.summary.facade.integration.AbstractJobSummaryIntegration;
import com.company.product.services.job.summary.facade.util.GetMarkedComponentsInfoResponse;
import com.company.product.services.job.summary.facade.util.SummaryContext;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class Office365JobSummaryIntegration extends AbstractJobSummaryIntegration {
    //=======================================================================================================================
    //COMPONENTS
    //=======================================================================================================================
    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    //=======================================================================================================================
    //PUBLIC METHODS
    //=======================================================================================================================
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public void collect(Job job, JobInfoDto jobStats, SummaryContext context) throws JobSummaryServiceException {
        // No job type has its own case, so every call reaches the default branch and ends in a
        // JobSummaryServiceException wrapping a FeatureNotSupportedException.
        try {
            switch (job.getType()) {
                default:
                    throw new FeatureNotSupportedException("the job type is not supported");
            }
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public Object getSummaryInfo(@N String containerVid, String resourceVid, @N String jeStepVid) throws JobSummaryServiceException {
        try {
            // fromVid splits the vid into its type value, read with getOne, and its numeric id;
            // the type must map to a ResourceConstants.TYPE or the request is rejected.
            Pair<String, Long> vidInfo = InventoryTypeService.fromVid(resourceVid);
            ResourceConstants.TYPE resourceNonHvType = ResourceConstants.TYPE.getByValue(vidInfo.getOne());
            if (resourceNonHvType == null)
                throw new FeatureNotSupportedException("resource type is not supported");

            Object dto;
            switch (resourceNonHvType) {
                case JOB_OBJECT:
                    // A job object summary is served only in the context of its job: containerVid
                    // must be present and must be a JOB vid, otherwise the request is refused.
                    if ((containerVid == null) || (!InventoryUtils.is(ResourceConstants.TYPE.JOB, containerVid)))
                        throw new FeatureNotSupportedException("request type is not supported");
                    // The job object is looked up by the type and id already parsed from
                    // resourceVid, not by resolving the vid string again.
                    JobObject jo = InventoryUtils.getExisting(gr, vidInfo);
                    dto = createJobObjectSummary(jo, jeStepVid);
                    break;
                default:
                    throw new FeatureNotSupportedException("resource type is not supported");
            }
            return dto;
        } catch (Throwable t) {
            // Because Throwable is caught, the FeatureNotSupportedException raised above also
            // reaches callers wrapped, so callers only ever see JobSummaryServiceException.
            throw new JobSummaryServiceException(t);
        }
    }

    @Override
    public ListJobSavepointsResponse.JobObjectInfo collectJobObjectInfo(Identifiable sourceItem) {
        // Rejects null and any item that is not a mailbox, OneDrive, team or site before the cast
        // to IdentifiableUuid below.
        assertSupportedSource(sourceItem);

        // The third constructor argument is always null here; the vid, name and uuid all come
        // straight from the source item.
        return new ListJobSavepointsResponse.JobObjectInfo(
                InventoryTypeService.toVid(sourceItem),
                sourceItem.getName(),
                null,
                ((IdentifiableUuid) sourceItem).getUuid()
        );
    }

    private void assertSupportedSource(Identifiable sourceItem) {
        // A null item fails every instanceof test, so it is rejected too; the message then reads
        // "unsupported source: null" instead of calling toVid on null.
        if (!(sourceItem instanceof ExchangeMailbox)
                && !(sourceItem instanceof OneDrive)
                && !(sourceItem instanceof Team)
                && !(sourceItem instanceof SharePoint))
            throw new FeatureNotSupportedException("unsupported source: " +
                    (sourceItem == null ? "null" : InventoryTypeService.toVid(sourceItem)));
    }

    @Override
    public GetMarkedComponentsInfoResponse collectComponentsInfo(String tasSessionKey, String sourceVid,
                                                                 String targetStorageCurrentVid,
                                                                 String targetStorageCurrentOwnerVid,
                                                                 Job.TYPE actionType, BackupObject.SOURCE_TYPE sourceType) {
        // Both totals start at zero, so when there are no mappings and the source vid resolves to
        // nothing, the response reports zero items and zero size.
        long totalSizeKb = 0;
        int vmsCount = 0;

        // The mappings stored for this session decide the mode: with none, only the source itself
        // is sized; with any, the source must be a site with components.
        List<ComponentMappingFields> componentMappingFields = jobSummaryDao.getComponentMappingFields(tasSessionKey);
        Identifiable source = InventoryUtils.get(gr, sourceVid);
        List<String> skippedComponent = new ArrayList<>();
        {
            if (componentMappingFields.isEmpty()) {
                if (source != null) {
                    if (!(source instanceof HasSize))
                        throw new FeatureNotSupportedException("unsupported source");

                    // A group-owned mailbox reports -1 instead of a capacity; any other sized
                    // source adds its capacity, e.g. a drive of 2048 KB gives totalSizeKb 2048.
                    if (source instanceof ExchangeMailbox && ((ExchangeMailbox) source).getOwnerType() == Office365Constants.OWNER_TYPE.GROUP)
                        totalSizeKb = -1;
                    else
                        totalSizeKb += ((HasSize) source).getCapacityKb();
                }
            } else {
                // Only sites are accepted once mappings exist; a null source also fails this
                // check.
                if (!(source instanceof SharePoint))
                    throw new FeatureNotSupportedException("unsupported source");

                // With mappings the size is always reported as -1, and only the item count is
                // computed.
                totalSizeKb = -1;
                // Counts mapped items other than the site itself and ignores skipped ones: with
                // three mappings, one skipped and one pointing at the site, vmsCount ends at 1.
                for (ComponentMappingFields fields : componentMappingFields) {
                    if (fields.isSkipped())
                        continue;

                    Identifiable siteItem = InventoryUtils.get(gr, fields.getSourceVid());
                    if (!siteItem.getId().equals(source.getId()))
                        vmsCount++;
                }

            }
        }
        // The skipped list is never filled here, so it is returned empty, and the third value is
        // fixed at zero.
        return new GetMarkedComponentsInfoResponse(vmsCount, totalSizeKb, 0L, skippedComponent);
    }

    @Override
    protected boolean isJobUsesTransporters(Job job) {
        // Together with the two hooks below, this tells the base class that jobs always use
        // transporters and that both source and target transporters are fixed.
        return true;
    }

    @Override
    protected boolean areSourceTransportersFixed(Job job) {
        return true;
    }

    @Override
    protected boolean areTargetTransportersFixed(Job job) {
        return true;
    }


    @Override
    protected Long getFixedSourceTransporterId(Identifiable sourceItem, String targetStorageCurrentVid) {
        // The source transporter is taken from the target. Only a non-federated backup repository
        // supplies one, through its transporter host; a federated repository, another target type
        // or an unresolved vid yields null.
        Identifiable targetStorage = InventoryUtils.get(gr, targetStorageCurrentVid);
        if (targetStorage instanceof BackupRepository && !((BackupRepository) targetStorage).isFederatedRepository()) {
            TransporterHost transporterHost = ((BackupRepository) targetStorage).getTransporterHost();
            return transporterHost.getId();
        }
        return null;
    }

    //=======================================================================================================================
    //PRIVATE METHODS
    //=======================================================================================================================
    private JobObjectSummaryDto createJobObjectSummary(JobObject jobObject, String jeStepVid) {
        MappedItemDto targetDto = null;
        // A target DTO is built only when the job object has no target vid; otherwise null is
        // passed and the summary service gets no prebuilt target.
        if (null == jobObject.getTargetVid()) {
            targetDto = createMappedItemDtoForNew(jobObject);
        }
        return jobObjectSummaryService.createJobObjectSummary(jobObject, targetDto, jeStepVid);
    }

    private MappedItemDto createMappedItemDtoForNew(JobObject jobObject) {
        MappedItemDto targetDto = new MappedItemDto();
        Map<ApiConstants.MAPPED_COMPONENT_TYPE, Set<String>> mappedComponents =
                jobObjectSummaryService.getMappedComponentType(jobObject.getComponentMappings());
        // Map.get yields null when the storages key is absent, and that null is stored on the DTO
        // as is.
        Set<String> mappedStorages = mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_STORAGES);
        Identifiable mappedTarget = null;
        // mapped lu or storage
        String targetVid = null != jobObject.getTargetLuVid() ? jobObject.getTargetLuVid() : jobObject.getTargetStorageVid();
        // The LU vid takes precedence over the storage vid; when neither is set, the parent name
        // and vid both stay null.
        if (null != targetVid) {
            mappedTarget = InventoryUtils.get(gr, targetVid);
        }

        // No vid is set, and size, power state and savepoint count are fixed defaults; only the
        // name, parent, storages and savepoint timestamp depend on the job object.
        targetDto.setVid(null)
                .setName(jobObject.getTargetName())
                .setSizeKb(0l)
                .setPowerState(ApiConstants.JOB_OBJECT_POWER_STATE.UNKNOWN)
                .setParentName(null == mappedTarget ? null : mappedTarget.getName())
                .setParentVid(null == mappedTarget ? null : InventoryTypeService.toVid(mappedTarget))
                .setStorages(mappedStorages)
                .setSavepointTimestamp(jobObjectSummaryService.getTargetSavepointTimestamp(jobObject))
                .setSavepointCount(0)
                .setLastSavepointTimestamp(null);
        return targetDto;
    }

    @Override
    public String getSourceType(SourceObject sourceObject) {
        Job job = sourceObject.getJob();
        String sourceType = null;
        Identifiable jobSourceItem = InventoryUtils.get(gr, sourceObject.getSourceVid());
        // Only backup jobs whose source is a mailbox report a type, the value of the mailbox owner
        // type; other sources and job types return null.
        switch (job.getType()) {
            case BACKUP:
                if (jobSourceItem instanceof ExchangeMailbox) {
                    ExchangeMailbox mailbox = (ExchangeMailbox) jobSourceItem;
                    sourceType = (mailbox.getOwnerType().getValue());
                }
                break;
            default:
                break;
        }
        return sourceType;
    }
}
