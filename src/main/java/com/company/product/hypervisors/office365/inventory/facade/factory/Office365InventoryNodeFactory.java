/*
 * Builds inventory nodes from Office 365 discovery models, with one overloaded create per model
 * type: discovery item, Exchange mailbox and folder, type group, OneDrive, SharePoint site, group,
 * team and team channel. Each overload constructs the matching DTO from fields specific to that
 * type, then chains the common setters for identifier, vid, name and accessibility; every overload
 * except the type-group one also marks the node replicable with flags 0. Vids and sub-types come
 * from the static InventoryTypeService helpers, so a parent reference, such as the owning
 * discovery item, is stored as that parent's vid and not as an object. Only the SharePoint and
 * team overloads read fillInExtendedInfo, and only they call the two injected services, which load
 * sub-sites and a team's channels.
 */
package com.company.product.hypervisors.office365.inventory.facade.factory;

import com.company.product.api.hypervisors.office365.inventory.model.ExchangeFolderNodeDto;
import com.company.product.api.hypervisors.office365.inventory.model.ExchangeMailboxNodeDto;
import com.company.product.api.hypervisors.office365.inventory.model.Office365DiscoveryItemNodeDto;
import com.company.product.api.hypervisors.office365.inventory.model.Office365GroupNodeDto;
import com.company.product.api.hypervisors.office365.inventory.model.Office365TypeGroupNodeDto;
import com.company.product.api.hypervisors.office365.inventory.model.OneDriveNodeDto;
import com.company.product.api.hypervisors.office365.inventory.model.SharePointExtendedNodeInfo;
import com.company.product.api.hypervisors.office365.inventory.model.SharePointNodeDto;
import com.company.product.api.hypervisors.office365.inventory.model.TeamChannelNodeDto;
import com.company.product.api.hypervisors.office365.inventory.model.TeamExtendedNodeInfo;
import com.company.product.api.hypervisors.office365.inventory.model.TeamNodeDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeFolder;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365Group;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.model.TeamChannel;
import com.company.product.hypervisors.office365.discovery.core.services.SharePointService;
import com.company.product.hypervisors.office365.discovery.core.services.TeamChannelService;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;
import com.company.product.services.licensing.utils.LicensingUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Office365InventoryNodeFactory extends AbstractInventoryNodeFactory {
    /**
     * Queried only when SharePoint extended info is requested, to list the sites that share a
     * node's top-level site.
     */
    @Autowired
    private SharePointService sharePointService;

    /**
     * Queried only when team extended info is requested, to load the team's channels so each can
     * be embedded as a channel node.
     */
    @Autowired
    private TeamChannelService teamChannelService;

    /**
     * The discovery item is the node that the others point back to through its vid; besides the
     * common fields, its node carries whether the Teams export API is enabled.
     */
    protected InventoryNode create(Office365DiscoveryItem discoveryItem, boolean fillInExtendedInfo) {
        return new Office365DiscoveryItemNodeDto()
                .setEnabledTeamsExportApi(discoveryItem.isEnabledTeamsExportApi())
                .setIdentifier(discoveryItem.getId())
                .setVid(InventoryTypeService.toVid(discoveryItem))
                .setName(discoveryItem.getName())
                .setAccessible(discoveryItem.isAccessible())
                .setReplicable(true)
                .setFlags(0);
    }

    protected InventoryNode create(ExchangeMailbox mailbox, boolean fillInExtendedInfo) throws Office365DiscoveryServiceException {
        // Licensed-unit identifiers become UUID strings. A null collection yields an empty set,
        // and identifiers that map to the same UUID collapse into one entry because a set is used.
        Set<String> lids = new HashSet<>();
        if (mailbox.getLicensedUnitIdentifiers() != null) {
            for (LicensedUnitIdentifier identifier : mailbox.getLicensedUnitIdentifiers()) {
                lids.add(identifier.toUuid());
            }
        }
        // The owning discovery item is stored by its vid, and the user type and mailbox type are
        // passed as their toString forms, as the owner type is just below.
        ExchangeMailboxNodeDto node = new ExchangeMailboxNodeDto(lids,
                InventoryTypeService.toVid(mailbox.getDiscoveryItem()),
                mailbox.getSize(),
                mailbox.getGuid(),
                mailbox.getUserPrincipalName(),
                mailbox.isHasLicense(),
                mailbox.getUserType().toString(),
                mailbox.getMailboxType().toString());

        node.setOwnerType(mailbox.getOwnerType().toString());
        // The sub-type is derived from the mailbox's Office 365 type group, not from the mailbox
        // itself.
        return node
                .setIdentifier(mailbox.getId())
                .setVid(InventoryTypeService.toVid(mailbox))
                .setName(mailbox.getName())
                .setAccessible(mailbox.isAccessible())
                .setReplicable(true)
                .setFlags(0)
                .setSubType(InventoryTypeService.getSubType(mailbox.getOffice365TypeGroup()));
    }

    /**
     * Beyond the common fields, a folder node records only its mailbox's vid, which is what links
     * the folder back to its mailbox.
     */
    protected InventoryNode create(ExchangeFolder folder, boolean fillInExtendedInfo) {
        ExchangeFolderNodeDto node = new ExchangeFolderNodeDto(InventoryTypeService.toVid(folder.getMailbox()));
        return node
                .setIdentifier(folder.getId())
                .setVid(InventoryTypeService.toVid(folder))
                .setName(folder.getName())
                .setAccessible(folder.isAccessible())
                .setReplicable(true)
                .setFlags(0);
    }

    /**
     * Id and name go in through the constructor, and only vid, sub-type and accessibility are
     * chained; this overload sets neither replicable nor flags.
     */
    protected InventoryNode create(Office365TypeGroup typeGroup, boolean fillInExtendedInfo) {
        Office365TypeGroupNodeDto node = new Office365TypeGroupNodeDto(typeGroup.getId(), typeGroup.getName());
        return node
                .setVid(InventoryTypeService.toVid(typeGroup))
                .setSubType(InventoryTypeService.getSubType(typeGroup))
                .setAccessible(typeGroup.isAccessible());
    }

    /**
     * Licensed-unit handling matches the mailbox overload: a null identifier collection gives an
     * empty lid set.
     */
    protected InventoryNode create(OneDrive oneDrive, boolean fillInExtendedInfo) throws Office365DiscoveryServiceException {
        Set<String> lids = new HashSet<>();
        if (oneDrive.getLicensedUnitIdentifiers() != null) {
            for (LicensedUnitIdentifier identifier : oneDrive.getLicensedUnitIdentifiers()) {
                lids.add(identifier.toUuid());
            }
        }

        // Storage state is optional, so null is passed when it is missing, while the drive type is
        // converted with name() directly.
        OneDriveNodeDto node = new OneDriveNodeDto(lids,
                InventoryTypeService.toVid(oneDrive.getDiscoveryItem()),
                oneDrive.getGuid(),
                oneDrive.getWebUrl(),
                oneDrive.getOwnerId(),
                oneDrive.getOwnerName(),
                oneDrive.getDriveType().name(),
                oneDrive.getStorageState() != null ? oneDrive.getStorageState().name() : null,
                oneDrive.getTotalSize(),
                oneDrive.getDeletedSize(),
                oneDrive.getUsedSize(),
                oneDrive.getRemainingSize()
                );


        return node
                .setIdentifier(oneDrive.getId())
                .setVid(InventoryTypeService.toVid(oneDrive))
                .setName(oneDrive.getName())
                .setAccessible(oneDrive.isAccessible())
                .setReplicable(true)
                .setFlags(0)
                .setSubType(InventoryTypeService.getSubType(oneDrive.getOffice365TypeGroup()));
    }

    /**
     * Unlike the other overloads, this one can trigger a service query, and only when
     * fillInExtendedInfo is true.
     */
    protected InventoryNode create(SharePoint sharePoint, boolean fillInExtendedInfo) throws Office365DiscoveryServiceException {
        Set<String> lids = new HashSet<>();
        if (sharePoint.getLicensedUnitIdentifiers() != null) {
            for (LicensedUnitIdentifier identifier : sharePoint.getLicensedUnitIdentifiers()) {
                lids.add(identifier.toUuid());
            }
        }
        // A site with no top-level site counts as its own top level. A top-level site A therefore
        // stores its own vid as the top-level vid and looks up sub-sites by A itself, while a
        // sub-site B under A stores A's vid and gets A's sub-site list.
        SharePoint topLevelSite = sharePoint.getTopLevelSite() == null ? sharePoint : sharePoint.getTopLevelSite();

        SharePointNodeDto node = new SharePointNodeDto(lids,
                InventoryTypeService.toVid(sharePoint.getDiscoveryItem()),
                sharePoint.getGuid(),
                sharePoint.getSiteId(),
                sharePoint.getSiteUrl(),
                sharePoint.getWebId(),
                sharePoint.getDriveId(),
                sharePoint.getSize(),
                InventoryTypeService.toVid(topLevelSite));

        // When the flag is false, this method attaches no SharePointExtendedNodeInfo to the node.
        if (fillInExtendedInfo) {
            SharePointExtendedNodeInfo extendedNodeInfo = new SharePointExtendedNodeInfo();
            // Sub-sites are looked up by the top-level site, so every site under one top-level
            // site reports the same list, as vids in the order the service returns them.
            List<SharePoint> subSites = sharePointService.getByTopLevelSite(topLevelSite);
            List<String> subSiteVids = new ArrayList<>();
            for (SharePoint site : subSites) {
                subSiteVids.add(InventoryTypeService.toVid(site));
            }
            extendedNodeInfo.setSubSites(subSiteVids);
            // The type group is added as a vid here, in addition to the sub-type derived from it
            // in the chain below.
            extendedNodeInfo.setTypeGroupVid(InventoryTypeService.toVid(sharePoint.getOffice365TypeGroup()));

            node.setSharePointExtendedNodeInfo(extendedNodeInfo);
        }

        return node
                .setIdentifier(sharePoint.getId())
                .setVid(InventoryTypeService.toVid(sharePoint))
                .setName(sharePoint.getName())
                .setAccessible(sharePoint.isAccessible())
                .setReplicable(true)
                .setFlags(0)
                .setSubType(InventoryTypeService.getSubType(sharePoint.getOffice365TypeGroup()));
    }

    /**
     * Lid collection is delegated to LicensingUtils here, where the other overloads use an inline
     * loop; this is also the only node type that gets a description.
     */
    protected InventoryNode create(Office365Group group, boolean fillInExtendedInfo) throws Office365DiscoveryServiceException {
        Set<String> lids = LicensingUtils.collectLidSet(group.getLicensedUnitIdentifiers());

        Office365GroupNodeDto node = new Office365GroupNodeDto(lids,
                InventoryTypeService.toVid(group.getDiscoveryItem()),
                group.getGuid(),
                group.getMail(),
                group.getMail(),
                group.getMailEnabled());
        return node
                .setIdentifier(group.getId())
                .setVid(InventoryTypeService.toVid(group))
                .setName(group.getName())
                .setDescription(group.getDescription())
                .setAccessible(group.isAccessible())
                .setReplicable(true)
                .setFlags(0);
    }

    /**
     * Lids are gathered the same way as for mailboxes. The channel list is attached only when
     * fillInExtendedInfo is true.
     */
    protected InventoryNode create(Team team, boolean fillInExtendedInfo) throws Office365DiscoveryServiceException {
        Set<String> lids = new HashSet<>();
        if (team.getLicensedUnitIdentifiers() != null) {
            for (LicensedUnitIdentifier identifier : team.getLicensedUnitIdentifiers()) {
                lids.add(identifier.toUuid());
            }
        }
        TeamNodeDto node = new TeamNodeDto(lids,
                InventoryTypeService.toVid(team.getDiscoveryItem()),
                team.getGuid(),
                team.getWebUrl());
        if (fillInExtendedInfo) {
            TeamExtendedNodeInfo extendedNodeInfo = new TeamExtendedNodeInfo();
            // Channels are loaded through the service and each one is converted with the
            // TeamChannel overload of create.
            List<TeamChannel> channels = teamChannelService.getByTeam(team);
            List<TeamChannelNodeDto> channelNodeDtos = new ArrayList<>();
            for (TeamChannel channel : channels) {
                // Passing false asks for no nested extended info. The cast relies on the
                // TeamChannel overload returning the TeamChannelNodeDto that it builds.
                TeamChannelNodeDto teamChannelNodeDto = (TeamChannelNodeDto) create(channel, false);
                channelNodeDtos.add(teamChannelNodeDto);
            }
            extendedNodeInfo.setChannels(channelNodeDtos);
            node.setTeamExtendedNodeInfo(extendedNodeInfo);
        }
        return node
                .setIdentifier(team.getId())
                .setVid(InventoryTypeService.toVid(team))
                .setName(team.getName())
                .setAccessible(team.isAccessible())
                .setReplicable(true)
                .setFlags(0);
    }

    /**
     * A channel node carries its GUID plus the common fields; the flag is not read.
     */
    protected InventoryNode create(TeamChannel channel, boolean fillInExtendedInfo) throws Office365DiscoveryServiceException {
        TeamChannelNodeDto node = new TeamChannelNodeDto(channel.getGuid());
        return node
                .setIdentifier(channel.getId())
                .setVid(InventoryTypeService.toVid(channel))
                .setName(channel.getName())
                .setAccessible(channel.isAccessible())
                .setReplicable(true)
                .setFlags(0);
    }
}
