/*
 * Reconciles the stored Office 365 inventory of one discovery item against a discovery pass that
 * ran from the given timestamp. It loads each stored item kind through its service: type groups,
 * user and group mailboxes with their folders, OneDrives, teams with their channels, and
 * SharePoint sites. An item counts as stale when its updated time is null or earlier than the
 * timestamp; stale items are rechecked through the Graph service and set to NOT_FOUND through
 * their service when absent. A kind that is not selected or lacks permission has every item set to
 * INACCESSIBLE. The ids of all marked items are collected per type and returned to the caller.
 */
package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeFolder;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem.DISCOVERY_SERVICE;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.model.TeamChannel;
import com.company.product.hypervisors.office365.discovery.core.services.ExchangeFolderService;
import com.company.product.hypervisors.office365.discovery.core.services.ExchangeMailboxService;
import com.company.product.hypervisors.office365.discovery.core.services.Office365TypeGroupService;
import com.company.product.hypervisors.office365.discovery.core.services.OneDriveService;
import com.company.product.hypervisors.office365.discovery.core.services.SharePointService;
import com.company.product.hypervisors.office365.discovery.core.services.TeamChannelService;
import com.company.product.hypervisors.office365.discovery.core.services.TeamService;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical.CONDITION;
import com.company.product.utils.StringUtils;
import com.microsoft.graph.models.User;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import static com.company.product.hypervisors.office365.constants.Office365Constants.OWNER_TYPE.GROUP;
import static com.company.product.hypervisors.office365.constants.Office365Constants.OWNER_TYPE.USER;
import static com.company.product.hypervisors.office365.constants.Office365Constants.TYPE.OFFICE365_EXCHANGE_FOLDER;
import static com.company.product.hypervisors.office365.constants.Office365Constants.TYPE.OFFICE365_EXCHANGE_MAILBOX;
import static com.company.product.hypervisors.office365.constants.Office365Constants.TYPE.OFFICE365_ONE_DRIVE;
import static com.company.product.hypervisors.office365.constants.Office365Constants.TYPE.OFFICE365_SHARE_POINT;
import static com.company.product.hypervisors.office365.constants.Office365Constants.TYPE.OFFICE365_TEAM;
import static com.company.product.hypervisors.office365.constants.Office365Constants.TYPE.OFFICE365_TEAM_CHANNEL;
import static com.company.product.hypervisors.office365.constants.Office365Constants.TYPE.OFFICE365_TYPE_GROUP;
import static com.company.product.hypervisors.office365.util.Office365Utils.hasLicense;
import static com.company.product.hypervisors.office365.util.Office365Utils.isSupportedMailboxType;

/**
 * Spring bean registered under an explicit name; it holds no state besides the injected services,
 * so one instance can serve concurrent discovery runs.
 */
@Component("Office365MarkInventoryItemsOperation")
public class MarkInventoryItemsOperation {
    /**
     * Each injected service loads stored items for a discovery item, mailbox or team, and persists
     * condition changes through setCondition; no Graph calls go through these services.
     */
    @Autowired
    private ExchangeMailboxService exchangeMailboxService;
    @Autowired
    private ExchangeFolderService exchangeFolderService;
    @Autowired
    private OneDriveService oneDriveService;
    @Autowired
    private SharePointService sharePointService;
    @Autowired
    private Office365TypeGroupService typeGroupService;
    @Autowired
    private TeamService teamService;
    @Autowired
    private TeamChannelService teamChannelService;

    /**
     * Runs all condition writes in one read-write transaction and returns a map from item type to
     * the ids marked in this pass; the caller decides what to do with those ids, since nothing
     * here deletes items.
     */
    @Transactional(readOnly = false)
    public Map<HasTypeId, Set<Long>> run(Office365DiscoveryItem di,
                                                               ExchangeGraphService exchangeService,
                                                               List<DISCOVERY_SERVICE> discoveryServices,
                                                               DateTime timestamp) throws Office365DiscoveryServiceException {
        try {
            // check permissions
            boolean hasUserMailboxPermissions = exchangeService.hasUserMailboxPermissions();
            boolean hasGroupMailboxPermissions = exchangeService.hasGroupMailboxPermissions();
            boolean hasOneDrivePermissions = exchangeService.hasOneDrivePermissions();
            boolean hasTeamPermissions = exchangeService.hasTeamPermissions();
            boolean hasSharePointPermissions = exchangeService.hasSharePointPermissions();
            // A SharePoint admin account exists either with client secret auth plus a non-empty
            // username and password, or with certificate auth plus a stored certificate vid;
            // client secret auth with an empty password gives false.
            boolean hasSharePointAdminAccount = (di.getAuthType().isClientSecret()
                    && !StringUtils.isEmpty(di.getUsername())
                    && !StringUtils.isEmpty(di.getPassword()))
                    || (di.getAuthType().isCertificate() && di.getClientCertificateVid() != null);
            // Both the Graph SharePoint permission and the admin account are required; for
            // example, a permission of true with no admin account still sends every stored site to
            // the INACCESSIBLE branch.
            boolean shouldDiscoverSharePoint = hasSharePointPermissions && hasSharePointAdminAccount;
            // check which services are selected for discovery
            boolean allowDiscoverUserMailbox = discoveryServices.contains(DISCOVERY_SERVICE.EXCHANGE_ONLINE);
            boolean allowDiscoverGroupMailbox = discoveryServices.contains(DISCOVERY_SERVICE.EXCHANGE_ONLINE_GROUP);
            boolean allowDiscoverOneDrive = discoveryServices.contains(DISCOVERY_SERVICE.ONE_DRIVE);
            boolean allowDiscoverTeam = discoveryServices.contains(DISCOVERY_SERVICE.TEAM);
            boolean allowDiscoverSharePoint = discoveryServices.contains(DISCOVERY_SERVICE.SHARE_POINT);
            // All seven type keys are seeded with empty sets, so every later get(...).add call
            // finds a set, and the returned map always holds all seven keys even when nothing was
            // marked; the capacity of 2 is only an initial hint and the map grows as needed.
            Map<HasTypeId, Set<Long>> plannedForRemoval = new HashMap<>(2);
            plannedForRemoval.put(OFFICE365_EXCHANGE_MAILBOX, new HashSet<>());
            plannedForRemoval.put(OFFICE365_EXCHANGE_FOLDER, new HashSet<>());
            plannedForRemoval.put(OFFICE365_ONE_DRIVE, new HashSet<>());
            plannedForRemoval.put(OFFICE365_SHARE_POINT, new HashSet<>());
            plannedForRemoval.put(OFFICE365_TYPE_GROUP, new HashSet<>());
            plannedForRemoval.put(OFFICE365_TEAM, new HashSet<>());
            plannedForRemoval.put(OFFICE365_TEAM_CHANNEL, new HashSet<>());
            // mark previously discovered type groups that were not updated since the timestamp
            List<Office365TypeGroup> typeGroups= typeGroupService.getByDiscoveryItem(di);
            for (Office365TypeGroup typeGroup : typeGroups) {
                // Staleness rule used throughout: updated is null, or the timestamp is strictly
                // later; with a timestamp of 10:00, an item updated at 09:59 is stale while one
                // updated at exactly 10:00 compares as 0 and is kept. Type groups only have their
                // ids collected; no condition is set and no Graph check is made.
                if (typeGroup.getUpdated() == null || timestamp.compareTo(typeGroup.getUpdated()) > 0) {
                    plannedForRemoval.get(OFFICE365_TYPE_GROUP).add(typeGroup.getId());
                }
            }
            // update previously discovered exchange mailbox (check condition)
            List<ExchangeMailbox> mailboxList = exchangeMailboxService.getByDiscoveryItem(di);
            // Owner types are compared by identity, so a mailbox whose owner type is neither USER
            // nor GROUP lands in neither list and is left untouched by both mailbox passes.
            List<ExchangeMailbox> userMailboxList = mailboxList.stream().filter(m -> m.getOwnerType() == USER).collect(Collectors.toList());
            List<ExchangeMailbox> groupMailboxList = mailboxList.stream().filter(m -> m.getOwnerType() == GROUP).collect(Collectors.toList());
            if (allowDiscoverUserMailbox && hasUserMailboxPermissions) {
                for (ExchangeMailbox mailbox : userMailboxList) {
                    CONDITION mailboxCondition = mailbox.getCondition();
                    // Only stale mailboxes are rechecked against Graph by guid; fresh ones keep
                    // their stored condition and go straight to the folder check below.
                    if (mailbox.getUpdated() == null || timestamp.compareTo(mailbox.getUpdated()) > 0) {
                        // update mailbox
                        boolean isMailboxExist = exchangeService.isUserMailboxExist(mailbox.getGuid());
                        // An unsupported mailbox type is treated as absent even when Graph reports
                        // the mailbox, so it is still set to NOT_FOUND.
                        if (!isSupportedMailboxType(mailbox.getMailboxType())) {
                            isMailboxExist = false;
                        }
                        // A stale mailbox that still exists keeps its stored condition and is not
                        // added, although its stale folders can still be marked below.
                        if (!isMailboxExist) {
                            mailboxCondition = CONDITION.NOT_FOUND;
                            exchangeMailboxService.setCondition(mailbox, mailboxCondition);
                            plannedForRemoval.get(OFFICE365_EXCHANGE_MAILBOX).add(mailbox.getId());
                        }
                    }
                    else {
                        // A fresh mailbox with any condition other than INACCESSIBLE falls through
                        // to the folder check.
                        if (mailboxCondition == CONDITION.INACCESSIBLE) {
                            // recently updated but inaccessible mailbox:
                            // its folders are not checked
                            continue;
                        }
                    }
                    // update mailbox's folders
                    List<ExchangeFolder> folderList = exchangeFolderService.getByMailbox(mailbox, true);
                    // The local condition holds either the stored value or the NOT_FOUND just set,
                    // so a mailbox already stored as NOT_FOUND, stale or fresh, also has all its
                    // folder ids added, without the folders' own conditions being changed.
                    if (mailboxCondition == CONDITION.NOT_FOUND) {
                        // mailbox have been marked for future removing,
                        // so its folders should be marked for future removing too
                        plannedForRemoval.get(OFFICE365_EXCHANGE_FOLDER).addAll(
                                folderList.stream().map(ExchangeFolder::getId).collect(Collectors.toList())
                        );
                    } else {
                        // mailbox is valid
                        for (ExchangeFolder folder : folderList) {
                            // For a mailbox that was not marked, each folder is judged on its own
                            // with the same staleness rule; a folder not refreshed since the
                            // timestamp is set to NOT_FOUND.
                            if (folder.getUpdated() == null || timestamp.compareTo(folder.getUpdated()) > 0) {
                                // folder is invalid
                                CONDITION folderCondition = CONDITION.NOT_FOUND;
                                exchangeFolderService.setCondition(folder, folderCondition);
                                // put folder for future removing
                                plannedForRemoval.get(OFFICE365_EXCHANGE_FOLDER).add(folder.getId());
                            }
                        }
                    }
                }
            } else {
                // Without selection or permission, every user mailbox becomes INACCESSIBLE and is
                // added regardless of its updated time; its folders are all added too, but their
                // own conditions are left as stored.
                for (ExchangeMailbox mailbox : userMailboxList) {
                    // mailbox and its folders is inaccessible
                    exchangeMailboxService.setCondition(mailbox, CONDITION.INACCESSIBLE);
                    // put mailbox for future removing
                    plannedForRemoval.get(OFFICE365_EXCHANGE_MAILBOX).add(mailbox.getId());
                    // also put all folders for future removing
                    List<ExchangeFolder> folderList = exchangeFolderService.getByMailbox(mailbox, true);
                    plannedForRemoval.get(OFFICE365_EXCHANGE_FOLDER).addAll(
                            folderList.stream().map(ExchangeFolder::getId).collect(Collectors.toList())
                    );
                }
            }
            // update group mailbox
            if (allowDiscoverGroupMailbox && hasGroupMailboxPermissions) {
                // Group mailboxes follow the same steps as user mailboxes, except that existence
                // is checked with the group mailbox lookup and the gate uses the group selection
                // and permission.
                for (ExchangeMailbox mailbox : groupMailboxList) {
                    CONDITION mailboxCondition = mailbox.getCondition();
                    if (mailbox.getUpdated() == null || timestamp.compareTo(mailbox.getUpdated()) > 0) {
                        // update mailbox
                        boolean isMailboxExist = exchangeService.isGroupMailboxExist(mailbox.getGuid());
                        if (!isSupportedMailboxType(mailbox.getMailboxType())) {
                            isMailboxExist = false;
                        }
                        if (!isMailboxExist) {
                            mailboxCondition = CONDITION.NOT_FOUND;
                            exchangeMailboxService.setCondition(mailbox, mailboxCondition);
                            plannedForRemoval.get(OFFICE365_EXCHANGE_MAILBOX).add(mailbox.getId());
                        }
                    }
                    else {
                        if (mailboxCondition == CONDITION.INACCESSIBLE) {
                            // recently updated but inaccessible mailbox:
                            // its folders are not checked
                            continue;
                        }
                    }
                    // update mailbox's folders
                    List<ExchangeFolder> folderList = exchangeFolderService.getByMailbox(mailbox, true);
                    if (mailboxCondition == CONDITION.NOT_FOUND) {
                        // mailbox have been marked for future removing,
                        // so its folders should be marked for future removing too
                        plannedForRemoval.get(OFFICE365_EXCHANGE_FOLDER).addAll(
                                folderList.stream().map(ExchangeFolder::getId).collect(Collectors.toList())
                        );
                    } else {
                        // mailbox is valid
                        for (ExchangeFolder folder : folderList) {
                            if (folder.getUpdated() == null || timestamp.compareTo(folder.getUpdated()) > 0) {
                                // folder is invalid
                                CONDITION folderCondition = CONDITION.NOT_FOUND;
                                exchangeFolderService.setCondition(folder, folderCondition);
                                // put folder for future removing
                                plannedForRemoval.get(OFFICE365_EXCHANGE_FOLDER).add(folder.getId());
                            }
                        }
                    }
                }
            } else {
                // Same all-inaccessible handling as for user mailboxes, applied to the group
                // mailbox list.
                for (ExchangeMailbox mailbox : groupMailboxList) {
                    // mailbox and its folders is inaccessible
                    exchangeMailboxService.setCondition(mailbox, CONDITION.INACCESSIBLE);
                    // put mailbox for future removing
                    plannedForRemoval.get(OFFICE365_EXCHANGE_MAILBOX).add(mailbox.getId());
                    // also put all folders for future removing
                    List<ExchangeFolder> folderList = exchangeFolderService.getByMailbox(mailbox, true);
                    plannedForRemoval.get(OFFICE365_EXCHANGE_FOLDER).addAll(
                            folderList.stream().map(ExchangeFolder::getId).collect(Collectors.toList())
                    );
                }
            }
            // update previously discovered onedrive items (check condition)
            List<OneDrive> oneDrives = oneDriveService.getByDiscoveryItem(di);
            // OneDrives have no child items here, so each stale drive is decided on its own; fresh
            // drives are never rechecked.
            if (allowDiscoverOneDrive && hasOneDrivePermissions) {
                for (OneDrive oneDrive : oneDrives) {
                    if (oneDrive.getUpdated() == null || timestamp.compareTo(oneDrive.getUpdated()) > 0) {
                        // update onedrive
                        boolean onDriveExist;
                        // Any owner type other than USER, including GROUP, is checked with the
                        // group OneDrive lookup.
                        if (oneDrive.getOwnerType() == USER) {
                            onDriveExist = exchangeService.isUserOneDriveExist(oneDrive.getOwnerId());
                        } else {
                            onDriveExist = exchangeService.isGroupOneDriveExist(oneDrive.getOwnerId());
                        }
                        // Licensing defaults to true and only becomes false on positive evidence,
                        // so a drive is never dropped merely because its license status could not
                        // be determined.
                        boolean hasLicensed = true;
                        if (onDriveExist) {
                            // has to check licensed status.
                            ExchangeMailbox mb = exchangeMailboxService.getByDiscoveryItemAndGuid(di, oneDrive.getOwnerId());
                            if (mb != null) {
                                if (!mb.isHasLicense()) hasLicensed = false;
                            }
                            else {
                                // mailbox is not found
                                User user = exchangeService.getUserById(oneDrive.getOwnerId());
                                if (user != null && !hasLicense(user)) {
                                    hasLicensed = false;
                                }
                            }
                        }
                        // Either an absent drive or an unlicensed owner sets the drive to
                        // NOT_FOUND; for example, an existing drive whose stored mailbox has no
                        // license is marked.
                        if (!onDriveExist || !hasLicensed) {
                            oneDriveService.setCondition(oneDrive, CONDITION.NOT_FOUND);
                            plannedForRemoval.get(OFFICE365_ONE_DRIVE).add(oneDrive.getId());
                        }
                    }
                }
            } else {
                // Without selection or permission, every stored drive is set INACCESSIBLE and
                // added, whatever its updated time.
                for (OneDrive oneDrive : oneDrives) {
                    oneDriveService.setCondition(oneDrive, CONDITION.INACCESSIBLE);
                    plannedForRemoval.get(OFFICE365_ONE_DRIVE).add(oneDrive.getId());
                }
            }
            // update teams
            List<Team> teams = teamService.getByDiscoveryItem(di);
            // Teams mirror the mailbox flow: stale teams are rechecked by guid, and their channels
            // are then handled according to the team's condition.
            if (allowDiscoverTeam && hasTeamPermissions) {
                for (Team team : teams) {
                    if (team.getUpdated() == null || timestamp.compareTo(team.getUpdated()) > 0) {
                        // update team
                        if (!exchangeService.isTeamExist(team.getGuid())) {
                            teamService.setCondition(team, CONDITION.NOT_FOUND);
                            plannedForRemoval.get(OFFICE365_TEAM).add(team.getId());
                        }
                    }
                    else {
                        // This reads the condition straight from the team entity, whereas the
                        // mailbox passes read it from a local variable.
                        if (team.getCondition() == CONDITION.INACCESSIBLE) {
                            // recently updated but inaccessible team:
                            // its channels are not checked
                            continue;
                        }
                    }
                    // update team's channels
                    List<TeamChannel> channelList = teamChannelService.getByTeam(team);
                    // When the team's condition is NOT_FOUND, every channel id is added without
                    // changing the channels' own conditions; otherwise only stale channels are set
                    // NOT_FOUND one by one.
                    if (team.getCondition() == CONDITION.NOT_FOUND) {
                        // team have been marked for future removing,
                        // so its channels should be marked for future removing too
                        plannedForRemoval.get(OFFICE365_TEAM_CHANNEL).addAll(
                                channelList.stream().map(TeamChannel::getId).collect(Collectors.toList())
                        );
                    } else {
                        // team is valid
                        for (TeamChannel channel : channelList) {
                            // Channels use the same staleness rule as every other item: a null
                            // updated time or one earlier than the timestamp.
                            if (channel.getUpdated() == null || timestamp.compareTo(channel.getUpdated()) > 0) {
                                // channel is invalid
                                CONDITION condition = CONDITION.NOT_FOUND;
                                teamChannelService.setCondition(channel, condition);
                                // put channel for future removing
                                plannedForRemoval.get(OFFICE365_TEAM_CHANNEL).add(channel.getId());
                            }
                        }
                    }
                }
            } else {
                // Without team selection or permission, every team becomes INACCESSIBLE and all
                // its channel ids are added, with the channels' conditions left as stored.
                for (Team team : teams) {
                    // team and its channels is inaccessible
                    teamService.setCondition(team, CONDITION.INACCESSIBLE);
                    // put team for future removing
                    plannedForRemoval.get(OFFICE365_TEAM).add(team.getId());
                    // also put all channels for future removing
                    List<TeamChannel> channelList = teamChannelService.getByTeam(team);
                    plannedForRemoval.get(OFFICE365_TEAM_CHANNEL).addAll(
                            channelList.stream().map(TeamChannel::getId).collect(Collectors.toList())
                    );
                }
            }
            // update previously discovered sharepoint items (check condition)
            List<SharePoint> sharePointList = sharePointService.getByDiscoveryItem(di);
            // SharePoint needs three things together: selection, the Graph permission and an admin
            // account from the check above; sites have no child items here.
            if (allowDiscoverSharePoint && shouldDiscoverSharePoint) {
                for (SharePoint sharePoint : sharePointList) {
                    // Only stale sites are rechecked by guid; a site refreshed at or after the
                    // timestamp is left unchanged.
                    if (sharePoint.getUpdated() == null || timestamp.compareTo(sharePoint.getUpdated()) > 0) {
                        // update sharepoint site
                        if (!exchangeService.isSharePointSiteExist(sharePoint.getGuid())) {
                            sharePointService.setCondition(sharePoint, CONDITION.NOT_FOUND);
                            plannedForRemoval.get(OFFICE365_SHARE_POINT).add(sharePoint.getId());
                        }
                    }
                }
            } else {
                // When any of those three is missing, every stored site is set INACCESSIBLE and
                // added, whatever its updated time.
                for (SharePoint sharePoint : sharePointList) {
                    sharePointService.setCondition(sharePoint, CONDITION.INACCESSIBLE);
                    plannedForRemoval.get(OFFICE365_SHARE_POINT).add(sharePoint.getId());
                }
            }
            // The same map instance built above is returned, with the ids from every pass merged
            // into it; sets drop any id added twice.
            return plannedForRemoval;
        } catch (Throwable t) {
            // Every Throwable, including unchecked exceptions and errors from the services or
            // Graph calls, is rethrown as the discovery exception, so callers handle only that one
            // type.
            throw new Office365DiscoveryServiceException(t);
        }
    }
}
