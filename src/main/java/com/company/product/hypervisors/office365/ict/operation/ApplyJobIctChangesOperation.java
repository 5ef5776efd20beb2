/*
 * Keeps the source objects of a Microsoft 365 backup job in line with the inventory after a
 * refresh. run reattaches the job, and handleInventoryItemsMovements walks each container. It
 * gathers candidates through collectChildItems, or through the policy rule groups for policy
 * containers, then appends new objects and passes the unreported ones to handleVmMovedOutOfSlu.
 * The job is saved once at the end, and modification events are applied afterwards. Recovery,
 * flash boot, failover, failback, replication from backup and site recovery are not supported and
 * throw.
 */
package com.company.product.hypervisors.office365.ict.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.services.ExchangeMailboxService;
import com.company.product.hypervisors.office365.discovery.core.services.Office365TypeGroupService;
import com.company.product.hypervisors.office365.discovery.core.services.OneDriveService;
import com.company.product.hypervisors.office365.discovery.core.services.SharePointService;
import com.company.product.hypervisors.office365.discovery.core.services.TeamService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.integration.AbstractApplyJobIctChangesOperation;
import com.company.product.services.ict.model.IctModificationItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceContainer;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.ict.events.SourceItemAutoAddedToJobAlarm;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Applies inventory changes to Microsoft 365 backup jobs: mailboxes, OneDrives, teams and
 * top-level sites that appeared under a job's discovery item, type group or policy container are
 * added to the job, and job objects no longer found under any container are handled as moved out.
 * New sub-sites of a protected site and removed mappings arrive as modification events.
 */
@Component("Office365ApplyJobIctChangesOperation")
public class ApplyJobIctChangesOperation extends AbstractApplyJobIctChangesOperation {

    /**
     * These services supply the candidate items for each kind of container in collectChildItems
     * and the sub-sites used in addSiteMappings.
     */
    @Autowired
    private ExchangeMailboxService exchangeMailboxService;
    @Autowired
    private OneDriveService oneDriveService;
    @Autowired
    private TeamService teamService;
    @Autowired
    private SharePointService sharePointService;
    @Autowired
    private Office365TypeGroupService office365TypeGroupService;

    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void run(Job job, IctService.REASON reason, List<IctModificationItem> modifications) throws IctServiceException {
        try {
            // A job run changes nothing here.
            if (IctService.REASON.JOB_RUN.equals(reason)) {
                return;
            }
            // The reattached job is used for the rest of the call, so the changes made below
            // belong to it.
            job = gr.reattach(job);

            List<? extends SourceContainer> sourceContainers = job.getContainers();
            List<? extends SourceObject> sourceObjects = job.getObjects();
            // Excluded vids are removed from the candidates before they are matched against the
            // job's objects.
            List<String> excludedVidList = job.getJobOptions().getExcludedVid();

            switch (job.getType()) {
                case BACKUP:
                    handleInventoryItemsMovements(job, sourceContainers, sourceObjects, excludedVidList);
                    break;
                default:
                    // Every job type other than BACKUP throws, and the catch below rethrows that
                    // as IctServiceException.
                    throw new FeatureNotSupportedException("unsupported job type: " + job.getType());
            }

            if (modifications != null && !modifications.isEmpty()) {
                // Modification events are handled only after the movements, so they see the source
                // objects that were just added.
                handleModificationEvents(modifications);
            }
        } catch (Throwable t) {
            // Every failure, including FeatureNotSupportedException and failures in the helpers,
            // leaves run as IctServiceException, and the transaction rolls back.
            throw new IctServiceException(t);
        }
    }

    /**
     * For each policy container or Microsoft 365 container, the accessible items not yet in that
     * container are appended as new source objects. Job objects that no container reports are then
     * treated as moved out.
     */
    private void handleInventoryItemsMovements(Job job, List<? extends SourceContainer> sourceContainers,
                                               List<? extends SourceObject> sourceObjects, List<String> excludedVidList) throws Exception {
        // New objects are numbered after the highest position in use. For example, with a maximum
        // of 5, two new items get positions 6 and 7.
        int lastPosition = getMaxPosition(sourceContainers, sourceObjects);
        Map<String, ? extends SourceObject> mappings = getSourceVidToSourceObjectMapping(sourceObjects, null);
        // Starts as every source vid of the job. Each vid that some container reports is removed,
        // and whatever is left at the end is handled as moved out.
        Set<String> sourceVidSet = new HashSet<>(mappings.keySet());
        Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(job);

        for (SourceContainer sourceContainer : sourceContainers) {
            boolean isPolicy = isPolicyContainer(sourceContainer.getSourceVid());
            TypeInfo sourceLuTypeInfo = InventoryTypeService.getTypeInfoFromVid(sourceContainer.getSourceVid());
            // Policy containers are handled whatever their type; other non-Microsoft-365
            // containers are skipped, and their objects are not removed from sourceVidSet here.
            if (!isPolicy && sourceLuTypeInfo.getHvType() != CommonConstants.HvType.OFFICE365) {
                // only Microsoft 365 items are processed here
                continue;
            }
            Identifiable sourceLu = (Identifiable) InventoryUtils.get(gr, sourceContainer.getSourceVid());
            // A container that cannot be read is logged and skipped, so none of its objects is
            // removed from sourceVidSet and they end up with the moved-out objects.
            if (sourceLu == null) {
                alerter.l7error(logPrefixOptions, "services.job.ict.cannot.find.lu", new Object[]{sourceContainer.getSourceVid()});
                continue;
            }

            List<SourceItem> candidateList = isPolicy ? collectObjectsByPolicyRuleGroup(job) : collectChildItems(sourceLu);
            // Excluded items are dropped here, so an excluded item already in the job is never
            // removed from sourceVidSet and is also handled as moved out.
            candidateList.removeIf(item -> excludedVidList != null && excludedVidList.contains(InventoryTypeService.toVid(item)));
            // Keyed by the objects of this container only, so an item that sits under another
            // container is still added to this one.
            Map<String, ? extends SourceObject> currentLuSourceVidSet = getSourceVidToSourceObjectMapping(sourceObjects, sourceContainer);

            for (SourceItem item : candidateList) {
                String sourceVid = InventoryTypeService.toVid(item);
                // The vid is removed before the checks below, so an item counts as still present
                // even when it is inaccessible or skipped.
                sourceVidSet.remove(sourceVid);

                if (currentLuSourceVidSet.containsKey(sourceVid)) {
                    continue;
                }
                String itemName = item.getName();
                // Inaccessible items are only logged and never added.
                if (!item.isAccessible()) {
                    alerter.l7info(Options.prefixedBy(job), "vmware.services.job.ict.cannot.add2",
                            new Object[]{itemName, sourceLu.getName()});
                    continue;
                }
                if (ictOperationUtilityService.shouldSkipNewSourceItem()) {
                    continue;
                }

                // Only an item that passes every check uses up a position.
                int position = lastPosition + 1;
                // The first target vid is used; an empty target list throws here and ends the
                // whole run.
                String targetStorageVid = sourceContainer.getTargetVid().get(0);
                SourceObject sourceObject = constructSourceObjectForVm(job, sourceContainer, sourceVid, position, itemName,
                        null, targetStorageVid, null, null, null, null, null, false, null, null);
                if (item instanceof SharePoint) {
                    // Sites get component mappings for themselves and their sub-sites; other item
                    // types get none.
                    addSiteMappings(sourceObject, (SharePoint) item);
                }
                addSourceObjectToParent(job, sourceObject);
                // lastPosition moves only after a successful add, so the positions stay
                // consecutive.
                lastPosition++;
                alerter.l7info(logPrefixOptions, "services.ict.add.ict4",
                        new Object[]{itemName, sourceVid, sourceLu.getName(), sourceContainer.getSourceVid()});
                SourceItemAutoAddedToJobAlarm alarm = new SourceItemAutoAddedToJobAlarm(job, item,
                        eventRenderingService.describe(EventConstants.ACTIVITY.NONE, item.getHvType(), sourceVid));
                // Each added item raises its own warning alarm describing the item.
                alerter.alarmWarningLazy(EventConstants.SOURCE.ICT, alarm);
            }
        }
        // The objects whose vids no container reported are handed over as the moved-out set.
        handleVmMovedOutOfSlu(job, CollectionUtils.collect(mappings, sourceVidSet));
        // One save and flush covers all the additions and the moved-out handling together.
        gr.saveAndFlush(job);
    }

    /**
     * A protected site is backed up with its accessible sub-sites: each, and the site itself, gets a
     * mapping.
     */
    private void addSiteMappings(SourceObject sourceObject, SharePoint topLevelSite) throws Exception {
        // The top-level site is always mapped first. Sub-sites that are not accessible get no
        // mapping, so they are not backed up with the site.
        sourceObject.addNewComponentMapping(InventoryTypeService.toVid(topLevelSite), ComponentMapping.MAPPING_TYPE.NORMAL, null, null, null);
        for (SharePoint site : sharePointService.getByTopLevelSite(topLevelSite)) {
            if (site.isAccessible()) {
                sourceObject.addNewComponentMapping(InventoryTypeService.toVid(site), ComponentMapping.MAPPING_TYPE.NORMAL, null, null, null);
            }
        }
    }

    /**
     * The protectable items under a discovery item or a type group; a parent type group gathers
     * the items of its child groups.
     */
    private List<SourceItem> collectChildItems(Identifiable parent) throws Exception {
        List<SourceItem> items = new ArrayList<>();
        // Only top-level sites are gathered; sub-sites reach the job through the mappings added in
        // addSiteMappings.
        if (parent instanceof Office365DiscoveryItem) {
            Office365DiscoveryItem di = (Office365DiscoveryItem) parent;
            items.addAll(exchangeMailboxService.getByDiscoveryItem(di));
            items.addAll(oneDriveService.getByDiscoveryItem(di));
            items.addAll(teamService.getByDiscoveryItem(di));
            items.addAll(sharePointService.getTopLevelByDiscoveryItem(di));
        } else if (parent instanceof Office365TypeGroup) {
            Office365TypeGroup typeGroup = (Office365TypeGroup) parent;
            switch (typeGroup.getType()) {
                case USER_MAILBOX:
                case GROUP_MAILBOX:
                case OTHER_MAILBOX:
                    items.addAll(exchangeMailboxService.getByTypeGroup(typeGroup));
                    break;
                case USER_DRIVE:
                case GROUP_DRIVE:
                    items.addAll(oneDriveService.getByTypeGroup(typeGroup));
                    break;
                case TEAM:
                    items.addAll(teamService.getByTypeGroup(typeGroup));
                    break;
                case SHARE_POINT_GROUP:
                case SHARE_POINT_PERSONAL:
                case SHARE_POINT_NON_PERSONAL:
                    items.addAll(sharePointService.getTopLevelByTypeGroup(typeGroup));
                    break;
                // Any type group not listed above is treated as a parent: its child groups are
                // collected recursively and their results are joined.
                default:
                    for (Office365TypeGroup child : office365TypeGroupService.getByParentTypeGroup(typeGroup)) {
                        items.addAll(collectChildItems(child));
                    }
                    break;
            }
        }
        // A parent that is neither a discovery item nor a type group gives an empty list, so
        // nothing is added for it and its objects stay in the moved-out set.
        return items;
    }

    @Override
    public void runOnSiteRecoveryAction(SiteRecoveryAction action, IctService.REASON reason, List<IctModificationItem> modifications) throws IctServiceException {
        // Always throws, whatever the action, reason or modifications.
        throw new FeatureNotSupportedException("Site Recovery for Office365 is not implemented");
    }

    @Override
    protected SourceObject constructSourceObjectForRecovery(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, BackupObject bo) {
        // These constructors always throw FeatureNotSupportedException directly; only BACKUP jobs
        // build source objects, through constructSourceObjectForVm.
        throw new FeatureNotSupportedException("Recovery jobs are not supported for Office365");
    }

    @Override
    protected SourceObject constructSourceObjectForFlashBoot(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, BackupObject bo) {
        throw new FeatureNotSupportedException("Flash boot is not supported for Office365");
    }

    @Override
    protected SourceObject constructSourceObjectForFailover(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, VirtualMachine vm) {
        throw new FeatureNotSupportedException("Failover is not supported for Office365");
    }

    @Override
    protected SourceObject constructSourceObjectForFailback(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, VirtualMachine vm) {
        throw new FeatureNotSupportedException("Failback is not supported for Office365");
    }

    @Override
    protected SourceObject constructSourceObjectForReplicationFromBackup(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid, int position, String targetName, BackupObject bo) {
        throw new FeatureNotSupportedException("Replication from backup is not supported for Office365");
    }
}
