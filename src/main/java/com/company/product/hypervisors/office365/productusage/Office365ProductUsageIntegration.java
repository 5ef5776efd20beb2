/*
 * Supplies Office 365 counts to the product usage bundle: totals of discovered mailboxes, drives,
 * sites and teams, a breakdown for each discovered account, and per-job counts of the objects that
 * backup jobs contain. Inventory counts come from walking each discovery item's type groups and
 * asking the mailbox, team, SharePoint and OneDrive services for each group's size. Job counts are
 * added onto the figures already in the passed JobInfo, so calls for several jobs build running
 * totals, and the first call also creates the shared backup statistic record. Failures are
 * rethrown as ProductUsageServiceException with the cause attached.
 */
package com.company.product.hypervisors.office365.productusage;

import com.company.product.api.support.productUsageBundle.BasicJobInfo;
import com.company.product.api.support.productUsageBundle.DiscoveredInventoryData;
import com.company.product.api.support.productUsageBundle.InventoryData;
import com.company.product.api.support.productUsageBundle.JobInfo;
import com.company.product.api.support.productUsageBundle.JobStatisticInfo;
import com.company.product.api.support.productUsageBundle.Ms365Account;
import com.company.product.api.support.productUsageBundle.TenantInventoryData;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.office365.discovery.core.Office365DiscoveryService;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.services.ExchangeMailboxService;
import com.company.product.hypervisors.office365.discovery.core.services.Office365TypeGroupService;
import com.company.product.hypervisors.office365.discovery.core.services.OneDriveService;
import com.company.product.hypervisors.office365.discovery.core.services.SharePointService;
import com.company.product.hypervisors.office365.discovery.core.services.TeamService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.productusage.core.ProductUsageServiceException;
import com.company.product.services.productusage.core.integration.AbstractProductUsageIntegration;
import com.company.product.services.productusage.core.integration.ProductUsageContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Office365ProductUsageIntegration extends AbstractProductUsageIntegration {

    @Autowired
    private OneDriveService oneDriveService;

    @Autowired
    private SharePointService sharePointService;

    @Autowired
    private ExchangeMailboxService exchangeMailboxService;

    @Autowired
    private TeamService teamService;

    @Autowired
    private Office365TypeGroupService office365TypeGroupService;

    @Autowired
    private Office365DiscoveryService office365DiscoveryService;

    @Autowired
    private JobService jobService;

    /**
     * Builds totals by summing over all discovery items and their type groups. Mailbox and team
     * kinds add the size of the returned list, while the three SharePoint kinds add
     * getTopLevelCountByTypeGroup. For example, two items that each have a USER_MAILBOX group of
     * 10 mailboxes give 20 user mailboxes.
     */
    @Override
    public void updateDiscoveredInventoryData(final DiscoveredInventoryData discoveredInventoryData) throws ProductUsageServiceException {
        try {
            List<Office365DiscoveryItem> office365DiscoveryItemList = gr.getAll(Office365DiscoveryItem.class);
            // The OneDrive list is used only for its size, so drives are counted across all
            // accounts here rather than per type group as in updateInventoryData.
            List<OneDrive> oneDriveList = gr.getAll(OneDrive.class);
            int noOfUserMailboxes = 0;
            int noOfGroupMailboxes = 0;
            int noOfOtherMailboxes = 0;
            int noOfNonPersonalSites = 0;
            int noOfPersonalSites = 0;
            int noOfGroupSites = 0;
            int noOfTeams = 0;

            // With no discovery items every counter stays 0, while the account and OneDrive
            // figures are still read and set below.
            if (!office365DiscoveryItemList.isEmpty()) {
                for (Office365DiscoveryItem office365DiscoveryItem : office365DiscoveryItemList) {
                    List<Office365TypeGroup> office365TypeGroups = office365TypeGroupService.getByDiscoveryItem(office365DiscoveryItem);
                    for (Office365TypeGroup office365TypeGroup : office365TypeGroups) {
                        switch (office365TypeGroup.getType()) {
                            case USER_MAILBOX: {
                                noOfUserMailboxes = noOfUserMailboxes + exchangeMailboxService.getByTypeGroup(office365TypeGroup).size();
                                break;
                            }
                            case GROUP_MAILBOX: {
                                noOfGroupMailboxes = noOfGroupMailboxes + exchangeMailboxService.getByTypeGroup(office365TypeGroup).size();
                                break;
                            }
                            case OTHER_MAILBOX: {
                                noOfOtherMailboxes = noOfOtherMailboxes + exchangeMailboxService.getByTypeGroup(office365TypeGroup).size();
                                break;
                            }
                            case TEAM: {
                                noOfTeams = noOfTeams + teamService.getByTypeGroup(office365TypeGroup).size();
                                break;
                            }
                            case SHARE_POINT_GROUP: {
                                noOfGroupSites = noOfGroupSites + sharePointService.getTopLevelCountByTypeGroup(office365TypeGroup);
                                break;
                            }
                            case SHARE_POINT_PERSONAL: {
                                noOfPersonalSites = noOfPersonalSites + sharePointService.getTopLevelCountByTypeGroup(office365TypeGroup);
                                break;
                            }
                            case SHARE_POINT_NON_PERSONAL: {
                                noOfNonPersonalSites = noOfNonPersonalSites + sharePointService.getTopLevelCountByTypeGroup(office365TypeGroup);
                                break;
                            }
                            // Other kinds, including USER_DRIVE and GROUP_DRIVE, add nothing to
                            // these totals; drives come from the OneDrive list instead.
                            default:
                        }
                    }
                }
            }

            // The account figure comes from getDiscoveryItemCount narrowed from long to int, not
            // from the list size read above. That count is obtained before any setter runs, so a
            // failure at any earlier point leaves the DTO unchanged.
            discoveredInventoryData.setNoOfDiscoveredMS365Accounts((int) office365DiscoveryService.getDiscoveryItemCount())
                    .setNoOfDiscoveredUserMailboxes(noOfUserMailboxes)
                    .setNoOfDiscoveredOtherMailboxes(noOfOtherMailboxes)
                    .setNoOfDiscoveredGroupMailboxes(noOfGroupMailboxes)
                    .setNoOfDiscoveredOneDrives(oneDriveList.size())
                    .setNoOfDiscoveredPersonalSites(noOfPersonalSites)
                    .setNoOfDiscoveredNonPersonalSites(noOfNonPersonalSites)
                    .setNoOfDiscoveredGroupSites(noOfGroupSites)
                    .setNoOfDiscoveredTeams(noOfTeams);
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }

    /**
     * Builds one Ms365Account for each discovery item, in the order the items are returned, and
     * stores the list with the item count as the account total. An item with no type groups still
     * yields an account with nothing set on it.
     */
    @Override
    public void updateInventoryData(final InventoryData inventoryData) throws ProductUsageServiceException {
        try {
            List<Ms365Account> ms365AccountList = new ArrayList<>();
            List<Office365DiscoveryItem> office365DiscoveryItemList = gr.getAll(Office365DiscoveryItem.class);
            for (Office365DiscoveryItem office365DiscoveryItem : office365DiscoveryItemList) {
                Ms365Account ms365Account = new Ms365Account();
                List<Office365TypeGroup> office365TypeGroups = office365TypeGroupService.getByDiscoveryItem(office365DiscoveryItem);
                for (Office365TypeGroup office365TypeGroup : office365TypeGroups) {
                    switch (office365TypeGroup.getType()) {
                        // Mailbox, team and site kinds are set, not added: if one account had two
                        // groups of the same kind, only the last group's count would remain.
                        case USER_MAILBOX: {
                            ms365Account.setNoOfMS365UserMailboxes(exchangeMailboxService.getByTypeGroup(office365TypeGroup).size());
                            break;
                        }
                        case GROUP_MAILBOX: {
                            ms365Account.setNoOfMS365GroupMailboxes(exchangeMailboxService.getByTypeGroup(office365TypeGroup).size());
                            break;
                        }
                        case OTHER_MAILBOX: {
                            ms365Account.setNoOfMS365OtherMailboxes(exchangeMailboxService.getByTypeGroup(office365TypeGroup).size());
                            break;
                        }
                        case TEAM: {
                            ms365Account.setNoOfMS365Teams(teamService.getByTypeGroup(office365TypeGroup).size());
                            break;
                        }
                        case SHARE_POINT_GROUP: {
                            ms365Account.setNoOfMS365GroupSites(sharePointService.getTopLevelCountByTypeGroup(office365TypeGroup));
                            break;
                        }
                        case SHARE_POINT_PERSONAL: {
                            ms365Account.setNoOfMS365PersonalSites(sharePointService.getTopLevelCountByTypeGroup(office365TypeGroup));
                            break;
                        }
                        case SHARE_POINT_NON_PERSONAL: {
                            ms365Account.setNoOfMS365NonPersonalSites(sharePointService.getTopLevelCountByTypeGroup(office365TypeGroup));
                            break;
                        }
                        // Both drive kinds share one figure and add to it, so a user drive group
                        // of 5 and a group drive group of 2 add 7 to the account's starting
                        // OneDrive value.
                        case USER_DRIVE:
                        case GROUP_DRIVE: {
                            ms365Account.setNoOfMS365OneDrives(ms365Account.getNoOfMS365OneDrives() + oneDriveService.getByTypeGroup(office365TypeGroup).size());
                            break;
                        }
                        default:
                    }
                }
                ms365AccountList.add(ms365Account);
            }
            // Here the account total is the list size, unlike updateDiscoveredInventoryData, which
            // asks the discovery service for its count.
            inventoryData.setNoOfMS365Accounts(office365DiscoveryItemList.size()).setMs365Account(ms365AccountList);
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }

    /**
     * Tenant inventory data is left as passed; nothing is added for Office 365.
     */
    @Override
    public void updateTenantInventoryData(final TenantInventoryData tenantInventoryData) throws ProductUsageServiceException {

    }

    /**
     * Adds one job's figures onto the running totals held in jobInfo and records the job's basic
     * info in the shared Office 365 backup statistics. The context argument is not read, and the
     * method always returns null.
     */
    @Override
    public ProductUsageContext updateJobInfo(final JobInfo jobInfo, final Job job, ProductUsageContext context) throws ProductUsageServiceException {
        try {
            BasicJobInfo basicJobInfo;

            int noOfMS365BackupJobs = 0;
            int noOfUserMailboxesMS365BackupJobs = 0;
            int noOfGroupMailboxesMS365BackupJobs = 0;
            int noOfOtherMailboxesMS365BackupJobs = 0;
            int noOfOnedrivesMS365BackupJobs = 0;
            int noOfNonPersonalSitesMS365BackupJobs = 0;
            int noOfPersonalSitesMS365BackupJobs = 0;
            int noOfGroupSitesMS365BackupJobs = 0;
            int noOfTeamsMS365BackupJobs = 0;

            // Only BACKUP jobs raise the job count and inspect objects. Any other job type adds
            // zero to every total but still goes through getBasicJobInfo and the statistics step
            // below.
            switch (job.getType()) {
                case BACKUP:
                    noOfMS365BackupJobs++;
                    List<JobObject> jobObjectList = jobService.collectJobObjectsByJob(job);
                    // Each job object is classified by its source vid, checking mailbox, drive,
                    // team and site in that order, so the first matching check decides; objects
                    // that match none are not counted.
                    for (JobObject jobObject : jobObjectList) {
                        if (InventoryTypeService.isMailbox(jobObject.getSourceVid())) {
                            // A mailbox whose entity lookup returns null is skipped entirely, not
                            // counted as other; mailbox types besides GROUP and USER fall to the
                            // other-mailbox count.
                            ExchangeMailbox mb = (ExchangeMailbox) InventoryUtils.get(gr, jobObject.getSourceVid());
                            if (mb != null) {
                                switch (mb.getMailboxType()) {
                                    case GROUP:
                                        noOfGroupMailboxesMS365BackupJobs = noOfGroupMailboxesMS365BackupJobs + 1;
                                        break;
                                    case USER:
                                        noOfUserMailboxesMS365BackupJobs = noOfUserMailboxesMS365BackupJobs + 1;
                                        break;
                                    default:
                                        noOfOtherMailboxesMS365BackupJobs = noOfOtherMailboxesMS365BackupJobs + 1;
                                        break;
                                }
                            }
                        } else if (InventoryTypeService.isDrive(jobObject.getSourceVid())) {
                            // Drives and teams are counted from the vid check alone, without
                            // loading the entity.
                            noOfOnedrivesMS365BackupJobs = noOfOnedrivesMS365BackupJobs + 1;
                        } else if (InventoryTypeService.isTeam(jobObject.getSourceVid())) {
                            noOfTeamsMS365BackupJobs = noOfTeamsMS365BackupJobs + 1;
                        } else if (InventoryTypeService.isSite(jobObject.getSourceVid())) {
                            // Sites are split by the kind of their type group, which must be
                            // non-null; a site of any other kind, or one not found, is not
                            // counted. For example, a job with two user mailboxes, one drive and
                            // one personal site adds 1 job, 2 user mailboxes, 1 OneDrive and 1
                            // personal site.
                            SharePoint sp = (SharePoint) InventoryUtils.get(gr, jobObject.getSourceVid());
                            if (sp != null) {
                                switch (sp.getOffice365TypeGroup().getType()) {
                                    case SHARE_POINT_GROUP:
                                        noOfGroupSitesMS365BackupJobs = noOfGroupSitesMS365BackupJobs + 1;
                                        break;
                                    case SHARE_POINT_PERSONAL:
                                        noOfPersonalSitesMS365BackupJobs = noOfPersonalSitesMS365BackupJobs + 1;
                                        break;
                                    case SHARE_POINT_NON_PERSONAL:
                                        noOfNonPersonalSitesMS365BackupJobs = noOfNonPersonalSitesMS365BackupJobs + 1;
                                        break;
                                    default:
                                }
                            }
                        }
                    }
                    break;
                default:
            }

            // Basic info is requested for BACKUP and OFFICE365 whatever the job's own type; a null
            // result is tolerated below and simply not recorded.
            basicJobInfo = getBasicJobInfo(Job.TYPE.BACKUP, CommonConstants.HvType.OFFICE365, job);

            // Each figure is added to the value already in jobInfo, so repeated calls for
            // different jobs accumulate into one set of totals.
            jobInfo.setNoOfMS365BackupJobs(jobInfo.getNoOfMS365BackupJobs() + noOfMS365BackupJobs)
                    .setNoOfUserMailboxesInMS365BackupJobs(jobInfo.getNoOfUserMailboxesInMS365BackupJobs() + noOfUserMailboxesMS365BackupJobs)
                    .setNoOfGroupMailboxesInMS365BackupJobs(jobInfo.getNoOfGroupMailboxesInMS365BackupJobs() + noOfGroupMailboxesMS365BackupJobs)
                    .setNoOfOtherMailboxesInMS365BackupJobs(jobInfo.getNoOfOtherMailboxesInMS365BackupJobs() + noOfOtherMailboxesMS365BackupJobs)
                    .setNoOfOneDrivesInMS365BackupJobs(jobInfo.getNoOfOneDrivesInMS365BackupJobs() + noOfOnedrivesMS365BackupJobs)
                    .setNoOfNonPersonalSitesInMS365BackupJobs(jobInfo.getNoOfNonPersonalSitesInMS365BackupJobs() + noOfNonPersonalSitesMS365BackupJobs)
                    .setNoOfPersonalSitesInMS365BackupJobs(jobInfo.getNoOfPersonalSitesInMS365BackupJobs() + noOfPersonalSitesMS365BackupJobs)
                    .setNoOfGroupSitesInMS365BackupJobs(jobInfo.getNoOfGroupSitesInMS365BackupJobs() + noOfGroupSitesMS365BackupJobs)
                    .setNoOfTeamsInMS365BackupJobs(jobInfo.getNoOfTeamsInMS365BackupJobs() + noOfTeamsMS365BackupJobs);

            // The first call seeds the statistic record from getJobTypeAndHvTypeToJob, keyed by
            // the two enum names joined with no separator, or uses an empty record if the key is
            // absent. It then replaces the record's basic info list with a new one holding this
            // job. Later calls append to whatever list the existing record holds.
            if (jobInfo.getMs365BackupJobStatisticInfo() == null) {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob = getJobTypeAndHvTypeToJob(Collections.singletonList(Job.TYPE.BACKUP), Collections.singletonList(CommonConstants.HvType.OFFICE365));
                JobStatisticInfo jobStatisticInfo = jobTypeAndHvTypeToJob.getOrDefault(Job.TYPE.BACKUP.name() + CommonConstants.HvType.OFFICE365.name(), new JobStatisticInfo());
                List<BasicJobInfo> basicJobInfos = new ArrayList<>();
                if (basicJobInfo != null) {
                    basicJobInfos.add(basicJobInfo);
                }
                jobStatisticInfo.setBasicJobInfos(basicJobInfos);
                jobInfo.setMs365BackupJobStatisticInfo(jobStatisticInfo);
            } else if (basicJobInfo != null) {
                jobInfo.getMs365BackupJobStatisticInfo().getBasicJobInfos().add(basicJobInfo);
            }
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }

        return null;
    }

    /**
     * Installs an empty JobStatisticInfo only when none exists and leaves an existing one
     * untouched. If this runs before updateJobInfo, that method takes the append branch and never
     * loads statistics from getJobTypeAndHvTypeToJob.
     */
    @Override
    public void setDefaultStatisticInfo(final JobInfo jobInfo) throws ProductUsageServiceException {
        try {
            JobStatisticInfo jobStatisticInfo = new JobStatisticInfo();

            if (jobInfo.getMs365BackupJobStatisticInfo() == null) {
                jobInfo.setMs365BackupJobStatisticInfo(jobStatisticInfo);
            }

        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }
}
