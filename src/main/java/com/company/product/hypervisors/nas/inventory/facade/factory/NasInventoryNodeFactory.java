/*
 * Turns NAS discovery objects into inventory tree nodes, with one overload each for discovery
 * items, groups and file shares. Every node is given the vid that InventoryTypeService computes
 * for its source object. The share node also carries capacity, licensing ids and the vid of its
 * transporter host.
 */
package com.company.product.hypervisors.nas.inventory.facade.factory;

import com.company.product.api.hypervisors.nas.inventory.model.NasDiscoveryItemNodeDto;
import com.company.product.api.hypervisors.nas.inventory.model.NasGroupNodeDto;
import com.company.product.api.hypervisors.nas.inventory.model.NasShareNodeDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.model.NasGroup;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;
import com.company.product.services.licensing.utils.LicensingUtils;

import org.springframework.stereotype.Component;

@Component
public class NasInventoryNodeFactory extends AbstractInventoryNodeFactory {

    /**
     * Discovery item nodes are always marked replicable with zero flags, and their id, name and
     * accessibility come from the item.
     */
    protected InventoryNode create(NasDiscoveryItem discoveryItem, boolean fillInExtendedInfo) {
        return new NasDiscoveryItemNodeDto()
                .setIdentifier(discoveryItem.getId())
                .setVid(InventoryTypeService.toVid(discoveryItem))
                .setName(discoveryItem.getName())
                .setAccessible(discoveryItem.isAccessible())
                .setReplicable(true)
                .setFlags(0L);
    }

    protected InventoryNode create(NasGroup group, boolean fillInExtendedInfo) {
        // The node's name is the localized text for nas.fileshare.all, not the group's own name.
        NasGroupNodeDto node = new NasGroupNodeDto(group.getId(), Lang.get("nas.fileshare.all"));
        node.setVid(InventoryTypeService.toVid(group));
        return node;
    }

    protected InventoryNode create(NasFileShare nasFileShare, boolean fillInExtendedInfo) {
        // The transporter vid comes from the share's discovery item, so that item and its
        // transporter host must be set. The node is keyed by the share's uuid, and its licensed
        // unit identifiers are collected into a set.
        NasShareNodeDto node = new NasShareNodeDto(
                nasFileShare.getUuid(),
                nasFileShare.getCapacity(),
                LicensingUtils.collectLidSet(nasFileShare.getLicensedUnitIdentifiers()),
                InventoryTypeService.toVid(nasFileShare.getDiscoveryItem().getTransporterHost())
        );

        // Id, vid, name, subtype and accessibility are set after construction through chained
        // setters.
        node.setIdentifier(nasFileShare.getId())
                .setVid(InventoryTypeService.toVid(nasFileShare))
                .setName(nasFileShare.getName())
                .setSubType(InventoryTypeService.getSubType(nasFileShare))
                .setAccessible(nasFileShare.isAccessible());
        return node;
    }

}
