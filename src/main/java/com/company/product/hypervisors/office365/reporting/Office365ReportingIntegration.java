/*
 * Builds the Office 365 parts of generated reports: a storage summary entry, a protection coverage
 * table, rows for failed items, and icon names by item type. Coverage starts by putting every
 * mailbox, OneDrive, team and top-level SharePoint site into an ordered map of four-cell rows.
 * Each backup job then fills the job and savepoint cells of the rows for the items it covers.
 * Finally, each row goes into either the protected or the unprotected table. Failed-item rows are
 * added to the Office 365 entry of a map passed in by the caller, and its table is created the
 * first time it is needed.
 */
package com.company.product.hypervisors.office365.reporting;

import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.ProtectionInfoDto;
import com.company.product.services.reporting.core.dto.ReportStorageInfoDto;
import com.company.product.services.reporting.core.integration.AbstractReportingIntegration;
import com.company.product.services.reporting.core.integration.call.CollectProtectionCoverageInfoResponse;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Office365ReportingIntegration extends AbstractReportingIntegration {

    /**
     * Counts discovery items, iterates inventory and jobs sorted by name, and fetches single items
     * by vid for failed-item rows.
     */
    @Autowired
    private GenericResolver genericResolver;

    /**
     * Position of the job-name cell in each coverage row {account, item, job, savepoint}; the
     * savepoint cell sits at INDEX_JOB_NAME + 1. Both cells hold "-" until a backup job claims the
     * item.
     */
    private static final int INDEX_JOB_NAME = 2;

    @Override
    public ReportStorageInfoDto getReportStorageInfo(final StorageInfoDto storageInfo) {
        // The three arguments fill the message in this order: free bytes, free space as a
        // percentage of size, and total size.
        final String freeSpace =
            Lang.get(
                "service.reporting.storage.free.info",
                RenderingUtils.prettyBytes(storageInfo.getFree()),
                RenderingUtils.percentToStr(storageInfo.getFree(), storageInfo.getSize()),
                RenderingUtils.prettyBytes(storageInfo.getSize())
            );

        final Map<Object, Object> properties = CollectionUtils.lmap(
            "service.reporting.storage.free",
            freeSpace
        );

        // Passes getIconNameFor as a callback, so the icon can depend on the kind of vid. The
        // result pairs an icon name with a position.
        Pair<String, Integer> iconInfo = com.company.product.services.i18n.RenderingUtils.getStorageIconAndPos(
            com.company.product.services.i18n.RenderingUtils.ICON_SIZE.SZ_24,
            storageInfo.getVid(),
            storageInfo.getState(),
            this::getIconNameFor,
            storageInfo.getLocation()
        );

        return new ReportStorageInfoDto()
            .setUuid(storageInfo.getVid())
            .setName(storageInfo.getName())
            .setProperties(properties)
            .setIcon(iconInfo.getOne())
            .setIconPos(iconInfo.getTwo())
            .setStorageType(Lang.get("office365.service.reporting.storage"));
    }

    /**
     * Returns an empty list when no Office 365 discovery item exists, and otherwise a list with
     * one response. Any Throwable, including runtime errors, is rethrown wrapped in
     * ReportingServiceException.
     */
    @Override
    public List<CollectProtectionCoverageInfoResponse> collectProtectionCoverageInfo(final ReportingConstants.OUTPUT_TYPE outputType) throws ReportingServiceException {
        try {
            final List<CollectProtectionCoverageInfoResponse> responses = new ArrayList<>();
            final CollectProtectionCoverageInfoResponse response = new CollectProtectionCoverageInfoResponse();

            // Do not report if no hypervisor available
            if (this.genericResolver.getInstanceCount(Office365DiscoveryItem.class).intValue() == 0) {
                // This disabled response is never added to responses, so the caller gets an empty
                // list here.
                response.setEnabled(false);

            } else {
                // Insertion order is kept, so rows come grouped by type (mailboxes, OneDrives,
                // teams, sites) and sorted by name within each type. The key is the item vid, so
                // job objects can be matched by their source vid; 100 is only the initial
                // capacity.
                final Map<String, String[]> itemVidToInfo = new LinkedHashMap<>(100);

                this.genericResolver.iterateAllSortedByName(ExchangeMailbox.class, item -> {
                    String[] itemInfo = new String[]{item.getDiscoveryItem().getName(), item.getName(), "-", "-"};
                    itemVidToInfo.put(InventoryTypeService.toVid(item), itemInfo);
                });

                this.genericResolver.iterateAllSortedByName(OneDrive.class, item -> {
                    String[] itemInfo = new String[]{item.getDiscoveryItem().getName(), item.getName(), "-", "-"};
                    itemVidToInfo.put(InventoryTypeService.toVid(item), itemInfo);
                });

                this.genericResolver.iterateAllSortedByName(Team.class, item -> {
                    String[] itemInfo = new String[]{item.getDiscoveryItem().getName(), item.getName(), "-", "-"};
                    itemVidToInfo.put(InventoryTypeService.toVid(item), itemInfo);
                });

                this.genericResolver.iterateAllSortedByName(SharePoint.class, item -> {
                    // Only top-level sites get rows. A job object whose source is a child site
                    // finds no row below and is skipped.
                    if (item.getTopLevelSite() != null) {
                        return; // Do not report child sites
                    }

                    String[] itemInfo = new String[]{item.getDiscoveryItem().getName(), item.getName(), "-", "-"};
                    itemVidToInfo.put(InventoryTypeService.toVid(item), itemInfo);
                });

                // Read once here rather than once per job object inside the job iteration.
                final String timestampFormat6 = LocaleUtils.getTimestampFormat6();

                this.genericResolver.iterateAllSortedByName(Job.class, job -> {
                    // Only backup jobs count as protection; other job types leave rows untouched.
                    if (job.getType() != Job.TYPE.BACKUP) {
                        return;
                    }

                    final List<JobObject> jobObjects = job.getObjects();
                    for (JobObject jo : jobObjects) {
                        final String sourceVm = jo.getSourceVid();
                        // A job object whose source vid has no row, such as a child site or an
                        // item not listed above, is skipped.
                        final String[] mbInfo = itemVidToInfo.get(sourceVm);
                        if (mbInfo == null) {
                            continue;
                        }
                        // Each call gets the current cell, which starts as "-" or holds a value
                        // written by an earlier job. Its result replaces the cell, so several jobs
                        // covering one item all pass through the same cell.
                        mbInfo[INDEX_JOB_NAME] = addJobName(mbInfo[INDEX_JOB_NAME], job.getName());
                        mbInfo[INDEX_JOB_NAME + 1] = addSavepointName(mbInfo[INDEX_JOB_NAME + 1], jo.getTargetVid(), timestampFormat6);
                    }
                });

                // The header adds job and savepoint columns to the account and item columns, to
                // match the four-cell rows.
                final ProtectionInfoDto protectedItemInfo = new ProtectionInfoDto(
                    ArrayUtils.addAll(
                        getHeader(outputType),
                        Lang.get("service.reporting.pc.job"),
                        Lang.get("service.reporting.pc.savepoint")
                    ),
                    new ArrayList<>(50)
                );

                final ProtectionInfoDto unprotectedItemInfo = new ProtectionInfoDto(
                    getHeader(outputType),
                    new ArrayList<>(50)
                );

                for (String[] vmInfo : itemVidToInfo.values()) {
                    final ProtectionInfoDto targetItem;
                    // A job cell still holding "-" means no backup job matched the item. For
                    // example, {"Tenant A", "Mailbox 1", "-", "-"} goes to the unprotected table,
                    // while a row whose job cell was replaced goes to the protected table.
                    if ("-".equals(vmInfo[INDEX_JOB_NAME])) {
                        targetItem = unprotectedItemInfo;
                    } else {
                        targetItem = protectedItemInfo;
                    }
                    targetItem.getRows().add(vmInfo);
                }

                response
                    .setEnabled(true)
                    .setTitleSuffix(Lang.get("office365.service.reporting.pc.suffix"))
                    .setProtectedItemsInfo(protectedItemInfo)
                    .setUnprotectedItemsInfo(unprotectedItemInfo)
                    .setWeight(6);

                responses.add(response);
            }
            return responses;

        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    /**
     * Expects the map to already hold a response for HvType.OFFICE365, and appends exactly one row
     * to its protected-items table. A vid of an unsupported type throws before any row is added.
     */
    @Override
    public void collectFailedProtectedMachine(
        final Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> map,
        final String vid,
        final String jobName,
        final String error,
        final DateTime started,
        final boolean escapeHtml
    ) {
        final CollectProtectionCoverageInfoResponse collectProtectionCoverageInfoResponse = map.get(CommonConstants.HvType.OFFICE365);
        // The first call creates the table with the six-column failed-items header and sets the
        // title suffix. Later calls reuse the same table.
        if (collectProtectionCoverageInfoResponse.getProtectedItemsInfo() == null) {
            final ProtectionInfoDto protectionInfoDto = new ProtectionInfoDto(getFailedItemsReportHeader(), new ArrayList<>());
            collectProtectionCoverageInfoResponse.setProtectedItemsInfo(protectionInfoDto);
            collectProtectionCoverageInfoResponse.setTitleSuffix(Lang.get("office365.service.reporting.pc.suffix"));
        }

        final String[] itemInfo;
        // Uses the same timestamp format as the savepoint cells of the coverage report.
        final String startedDate = RenderingUtils.prettyDate(started, LocaleUtils.getTimestampFormat6());

        // Branches on the vid type reported by InventoryTypeService. Each branch casts the fetched
        // item to the matching model class, so the type check must agree with what getExisting
        // returns.
        if (InventoryTypeService.isMailbox(vid)) {
            final ExchangeMailbox exchangeMailbox = (ExchangeMailbox) InventoryUtils.getExisting(this.genericResolver, vid);
            // When escaping, only the account name, item name and job name are escaped;
            // startedDate and error are passed through as they are.
            if (escapeHtml) {
                itemInfo = new String[]{
                    com.company.product.services.i18n.RenderingUtils.escapeHtml(exchangeMailbox.getDiscoveryItem().getName()),
                    com.company.product.services.i18n.RenderingUtils.escapeHtml(exchangeMailbox.getName()),
                    com.company.product.services.i18n.RenderingUtils.escapeHtml(jobName),
                    startedDate,
                    error
                };
            } else {
                itemInfo = new String[]{
                    exchangeMailbox.getDiscoveryItem().getName(),
                    exchangeMailbox.getName(),
                    jobName,
                    startedDate,
                    error
                };
            }
        } else if (InventoryTypeService.isDrive(vid)) {
            final OneDrive od = (OneDrive) InventoryUtils.getExisting(this.genericResolver, vid);
            if (escapeHtml) {
                itemInfo = new String[]{
                    com.company.product.services.i18n.RenderingUtils.escapeHtml(od.getDiscoveryItem().getName()),
                    com.company.product.services.i18n.RenderingUtils.escapeHtml(od.getName()),
                    com.company.product.services.i18n.RenderingUtils.escapeHtml(jobName),
                    startedDate,
                    error
                };
            } else {
                itemInfo = new String[]{od.getDiscoveryItem().getName(), od.getName(), jobName, startedDate, error};
            }
        } else if (InventoryTypeService.isTeam(vid)) {
            final Team team = (Team) InventoryUtils.getExisting(this.genericResolver, vid);
            // Team rows escape the account, item and job names whatever the escapeHtml flag is.
            itemInfo = new String[]{
                com.company.product.services.i18n.RenderingUtils.escapeHtml(team.getDiscoveryItem().getName()),
                com.company.product.services.i18n.RenderingUtils.escapeHtml(team.getName()),
                com.company.product.services.i18n.RenderingUtils.escapeHtml(jobName),
                startedDate,
                error
            };
        } else if (InventoryTypeService.isSite(vid)) {
            final SharePoint sharePoint = (SharePoint) InventoryUtils.getExisting(this.genericResolver, vid);
            if (escapeHtml) {
                itemInfo = new String[]{
                    com.company.product.services.i18n.RenderingUtils.escapeHtml(sharePoint.getDiscoveryItem().getName()),
                    com.company.product.services.i18n.RenderingUtils.escapeHtml(sharePoint.getName()),
                    com.company.product.services.i18n.RenderingUtils.escapeHtml(jobName),
                    startedDate,
                    error
                };
            } else {
                // Only this path splits the error into two cells with extractError, giving six
                // cells that fill every header column. The other branches build five cells.
                final Pair<String, String> errorMessage = extractError(error);
                itemInfo = new String[]{
                    sharePoint.getDiscoveryItem().getName(),
                    sharePoint.getName(),
                    jobName,
                    startedDate,
                    errorMessage.getOne(),
                    errorMessage.getTwo()
                };
            }
        } else {
            // Reached for any vid that is not a mailbox, drive, team or site.
            throw new FeatureNotSupportedException("Unsupported item VID: " + vid);
        }

        collectProtectionCoverageInfoResponse.getProtectedItemsInfo().getRows().add(itemInfo);
    }

    @Override
    public boolean isBandwidthLimitSupported() {
        // Office 365 integrations report that no bandwidth limit applies.
        return false;
    }

    @Override
    public String getIconNameFor(final String vid) {
        // Stays null for a vid of any other type, and null is what the method then returns.
        String icon = null;
        if (InventoryTypeService.isMailbox(vid)) {
            icon = "mailbox";
        } else if (InventoryTypeService.isDrive(vid)) {
            icon = "onedrive";
        } else if (InventoryTypeService.isTeam(vid)) {
            icon = "team";
        } else if (InventoryTypeService.isSite(vid)) {
            icon = "sharepoint";
        }

        return icon;
    }

    /**
     * The six columns are account, item, job name, job date and error, plus a last column under
     * service.reporting.job.empty. That column is filled only by the second error part in
     * unescaped SharePoint rows.
     */
    private String[] getFailedItemsReportHeader() {
        return new String[]{
            Lang.get("office365.service.reporting.failed.account"),
            Lang.get("office365.service.reporting.failed.item"),
            Lang.get("service.reporting.job.name"),
            Lang.get("service.reporting.job.date"),
            Lang.get("service.reporting.job.error"),
            Lang.get("service.reporting.job.empty")
        };
    }

    /**
     * The account and item columns are shared by both coverage tables; the protected table adds
     * job and savepoint after them.
     */
    private String[] getHeader(final ReportingConstants.OUTPUT_TYPE outputType) {
        return new String[]{
            Lang.get("office365.service.reporting.pc.account"),
            Lang.get("office365.service.reporting.pc.item")
        };
    }
}
