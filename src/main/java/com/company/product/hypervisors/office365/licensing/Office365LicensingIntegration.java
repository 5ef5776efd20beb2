/*
 * Feeds Office 365 user counts into the shared licensing logic. getJobObjectSourceInfo walks a
 * job's objects inside a gr.read block and turns each source item, or each normal component
 * mapping of a site, into licensed unit identifiers gathered in one map. checkLimitedItemUsage and
 * addJobState both start from that list. The first compares it with the request's Office 365 user
 * limit, and the second records it with licensedUnitsManagementService. updateDescription builds
 * the readable text for a single licensed unit from the items it protects, and it reports its
 * failures through alerter instead of throwing.
 */
package com.company.product.hypervisors.office365.licensing;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.O365Item;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.services.ExchangeMailboxService;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.JobObjectSourceInfoResponse;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.licensing.allocation.call.AddJobStateRequest;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.integration.AbstractSharedLicensingIntegration;
import com.company.product.services.licensing.core.integration.LicensingIntegrationException;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageRequest;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageResponse;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Office365LicensingIntegration extends AbstractSharedLicensingIntegration {
    //=======================================================================================================================
    // PROPERTIES
    //=======================================================================================================================

    @Autowired
    private ExchangeMailboxService exchangeMailboxService;

    //=======================================================================================================================
    // PUBLIC METHODS
    //=======================================================================================================================

    @Override
    public CheckLimitedItemUsageResponse checkLimitedItemUsage(CheckLimitedItemUsageRequest request) throws LicensingIntegrationException {
        try {
            Job job = request.getJob();
            // This is the same collection addJobState uses, so the usage check and the recorded
            // job state see the same user list.
            JobObjectSourceInfoResponse jobSources = getJobObjectSourceInfo(job);
            List<LicensedUnitIdentifier> jobOffice365UserSources = jobSources.getSourceItems();


            LicensingJobStatus.LIMIT_STATE limitState = determineOffice365UserLimitViolationState(request, jobOffice365UserSources);

            // Only the sixth list, the Office 365 users, is filled; the socket state is passed
            // through from the request unchanged, next to the computed limit state.
            return new CheckLimitedItemUsageResponse(
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptyList(),
                    jobOffice365UserSources,

                    Collections.emptyList(),
                    Collections.emptyList(),

                    request.getSocketState(),
                    limitState
            );

        } catch (Throwable t) {

            // Every Throwable, including failures during source collection, is rethrown wrapped in
            // LicensingIntegrationException.
            throw new LicensingIntegrationException(t);
        }
    }

    @Override
    public JobObjectSourceInfoResponse getJobObjectSourceInfo(Job outerJob) throws Exception {
        // Gathers units across all job objects through addToMap; the map's values, in no
        // particular order, become the returned list.
        Map<String, LicensedUnitIdentifier> userMap = new HashMap<>();

        // All inventory reads happen inside gr.read, and the job is reattached there before its
        // objects and component mappings are touched.
        gr.read(() -> {
            Job job = gr.reattach(outerJob);
            for (JobObject jo : job.getObjects()) {
                String sourceVid = jo.getSourceVid();
                // for sites, iterate the component mappings and collect their users
                if (InventoryTypeService.isSite(sourceVid)) {
                    for (ComponentMapping componentMapping : jo.getComponentMappings()) {
                        // Only normal mappings count, and a mapping whose item no longer resolves
                        // in inventory is skipped.
                        if (componentMapping.isNormal()) {
                            O365Item o365Item = InventoryUtils.get(gr, componentMapping.getSourceVid());
                            if (o365Item == null)
                                continue;

                            Set<LicensedUnitIdentifier> licensedUnitIdentifiers = getLicensedUnitIdentifiers(o365Item);

                            if (CollectionUtils.isNotNullAndNotEmpty(licensedUnitIdentifiers))
                                addToMap(userMap, licensedUnitIdentifiers);
                        }
                    }
                } else {
                    // For non-site sources the item itself carries the licensed units; if it
                    // cannot be resolved, this job object adds nothing.
                    O365Item o365Item = InventoryUtils.get(gr, sourceVid);
                    if (o365Item == null)
                        continue;

                    Set<LicensedUnitIdentifier> licensedUnitIdentifiers = getLicensedUnitIdentifiers(o365Item);

                    if (CollectionUtils.isNotNullAndNotEmpty(licensedUnitIdentifiers))
                        addToMap(userMap, licensedUnitIdentifiers);
                }
            }
        });
        // Only the source item list is filled; the other two arguments are an empty list and null.
        return new JobObjectSourceInfoResponse(new ArrayList<>(userMap.values()), Collections.emptyList(), null);
    }

    private LicensingJobStatus.LIMIT_STATE determineOffice365UserLimitViolationState(CheckLimitedItemUsageRequest request, List<LicensedUnitIdentifier> jobOffice365UserSources) {
        Integer maxCount = request.getOffice365UserLimit();
        // When the request carries no user limit, the job is treated as within limits without
        // calling the management service.
        boolean isJobLimits = maxCount == null || licensedUnitsManagementService.isJobInOffice365UserLimits(maxCount, request.getJob(), jobOffice365UserSources);

        // The shared VM limit logic is reused, with the unit type set to Office 365 users.
        return determineVmLimitViolationState(request, AllocationInfo.UNIT_TYPE.OFFICE365_USERS, maxCount, isJobLimits);
    }

    @Override
    public void addJobState(Job job) throws Exception {
        JobObjectSourceInfoResponse jobSources = getJobObjectSourceInfo(job);
        List<LicensedUnitIdentifier> jobOffice365UserSources = jobSources.getSourceItems();

        // Records the job's id and hypervisor type together with the user list collected for it
        // just above.
        AddJobStateRequest request = new AddJobStateRequest(job.getId(), job.getHvType(), jobOffice365UserSources);
        licensedUnitsManagementService.addJobState(request);
    }

    @Override
    public LicensingConstants.PROPERTY getSpecificProperty(LicensingConstants.PROPERTY_CLASS propertyClass) {
        LicensingConstants.PROPERTY property;
        // Only the two hypervisor-level classes map to an Office 365 property; any other class
        // throws.
        switch (propertyClass) {
            case JOB_CAN_CREATE_FOR_HYPERVISOR:
                property = LicensingConstants.PROPERTY.JOB_CAN_CREATE_OFFICE365;
                break;
            case INVENTORY_CAN_CREATE_FOR_HYPERVISOR:
                property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_OFFICE365;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported class: " + propertyClass);
        }
        return property;
    }

    @Override
    public AllocationInfo.UNIT_TYPE getAllocationUnitType() {
        return AllocationInfo.UNIT_TYPE.OFFICE365_USERS;
    }

    @Override
    public void updateDescription(LicensedUnitIdentifier licensedUnitIdentifier) {
        try {
            gr.read(() -> {
                String mailboxVid = null;
                String oneDriveVid = null;
                String teamVid = null;
                String sharePointVid = null;
                // Sorts the unit's protected vids by kind. The tests run mailbox, drive, site,
                // team, so a vid goes to the first kind it matches, and if two vids share a kind
                // the later one is kept.
                for (String vid : licensedUnitIdentifier.getProtectedVids()) {
                    if (InventoryTypeService.isMailbox(vid)) {
                        mailboxVid = vid;
                    } else if (InventoryTypeService.isDrive(vid)) {
                        oneDriveVid = vid;
                    } else if (InventoryTypeService.isSite(vid)) {
                        sharePointVid = vid;
                    } else if (InventoryTypeService.isTeam(vid)) {
                        teamVid = vid;
                    }
                }

                // Both parts start empty, so a unit whose vids match no kind ends up with the
                // description " >  ()".
                String accountName = "";
                String username = "";


                // The first kind present decides the names, checked in the order mailbox, drive,
                // site, team; in each branch the account name is the name of that item's discovery
                // item.
                if (mailboxVid != null) {
                    ExchangeMailbox mailbox = InventoryUtils.getExisting(gr, mailboxVid);
                    username = mailbox.getName();
                    accountName = mailbox.getDiscoveryItem().getName();
                } else if (oneDriveVid != null) {
                    OneDrive oneDrive = InventoryUtils.getExisting(gr, oneDriveVid);
                    username = oneDrive.getOwnerName();
                    accountName = oneDrive.getDiscoveryItem().getName();
                } else if (sharePointVid != null) {
                    SharePoint sharePoint = InventoryUtils.getExisting(gr, sharePointVid);
                    ExchangeMailbox mailbox = null;
                    try {
                        // The unit's identifier is looked up as a mailbox GUID within the site's
                        // discovery item. If the lookup fails, the error is alerted and the raw
                        // identifier becomes the username.
                        mailbox = exchangeMailboxService.getByDiscoveryItemAndGuid(sharePoint.getDiscoveryItem(), licensedUnitIdentifier.getIdentifier());
                    } catch (Office365DiscoveryServiceException e) {
                        alerter.error(e);
                    }
                    if (mailbox != null)
                        username = mailbox.getName();
                    else
                        username = licensedUnitIdentifier.getIdentifier();

                    accountName = sharePoint.getDiscoveryItem().getName();
                } else if (teamVid != null) {
                    Team team = InventoryUtils.getExisting(gr, teamVid);
                    ExchangeMailbox mailbox = null;
                    try {
                        // Uses the same lookup as for sites, with the same fallback to the raw
                        // identifier when no mailbox is found or the lookup fails.
                        mailbox = exchangeMailboxService.getByDiscoveryItemAndGuid(team.getDiscoveryItem(),
                                licensedUnitIdentifier.getIdentifier());
                    } catch (Office365DiscoveryServiceException e) {
                        alerter.error(e);
                    }
                    if (mailbox != null)
                        username = mailbox.getName();
                    else
                        username = licensedUnitIdentifier.getIdentifier();

                    accountName = team.getDiscoveryItem().getName();
                }

                // Lists the type display name of each protected location that was found, always in
                // mailbox, drive, site, team order.
                List<String> protectedLocations = new ArrayList<>();
                if (mailboxVid != null)
                    protectedLocations.add(InventoryTypeService.getTypeInfoFromVid(mailboxVid).getDisplayName());
                if (oneDriveVid != null)
                    protectedLocations.add(InventoryTypeService.getTypeInfoFromVid(oneDriveVid).getDisplayName());
                if (sharePointVid != null)
                    protectedLocations.add(InventoryTypeService.getTypeInfoFromVid(sharePointVid).getDisplayName());
                if (teamVid != null)
                    protectedLocations.add(InventoryTypeService.getTypeInfoFromVid(teamVid).getDisplayName());

                // For example, account name "A", user "B" and a mailbox plus a drive vid give "A >
                // B (m, d)", where m and d are those two types' display names.
                String description = accountName + " > " + username + " (" +
                        StringUtils.join(protectedLocations, ", ") + ")";

                licensedUnitIdentifier.setDescription(description);
            });
        } catch (Exception e) {
            // Any exception in the block is alerted and not rethrown; in that case this call sets
            // no description.
            alerter.error(e);
        }
    }

    //=======================================================================================================================
    // PRIVATE METHODS
    //=======================================================================================================================

    private Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers(O365Item o365Item) {
        // A null item yields an empty set.
        if (o365Item == null)
            return Collections.emptySet();

        // The item's own set is returned; for teams and sites its elements are renamed in place.
        Set<LicensedUnitIdentifier> licensedUnitIdentifiers = o365Item.getLicensedUnitIdentifiers();

        if (CollectionUtils.isNotNullAndNotEmpty(licensedUnitIdentifiers)) {
            // for teams and sites, resolve the members' names from their mailboxes
            if (o365Item instanceof Team || o365Item instanceof SharePoint) {
                List<String> memberGuids = o365Item instanceof Team ? ((Team) o365Item).getMembers() : ((SharePoint) o365Item).getMembers();
                // Member names are fetched only when the item lists at least one member GUID.
                if (!memberGuids.isEmpty()) {
                    // Each result's first value is compared with a unit's identifier, and its
                    // second value is used as the name; the scan repeats for every unit, so the
                    // cost grows with units times results.
                    List<Pair<String, String>> results = exchangeMailboxService.getNamesByGuids(memberGuids);

                    for (LicensedUnitIdentifier lui : licensedUnitIdentifiers) {
                        Pair<String, String> pair = results.stream().filter(p -> p.getOne().equals(lui.getIdentifier())).findFirst()
                                .orElse(null);
                        // Units with no matching member keep their current name and description;
                        // matched ones get the looked-up name as both.
                        if (pair != null) {
                            lui.setResourceName(pair.getTwo());
                            lui.setDescription(pair.getTwo());
                        }
                    }
                }
            }
        }
        return licensedUnitIdentifiers;
    }
}
