/*
 * Inventory node for a team, holding its identifiers and web address, with channel details kept in
 * a separate TeamExtendedNodeInfo.
 */
package com.company.product.api.hypervisors.office365.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TeamNodeDto extends InventoryNodeImpl {

    /**
     * The four-argument constructor leaves this null; attach channels afterwards with
     * setTeamExtendedNodeInfo, which returns this for chaining.
     */
    private TeamExtendedNodeInfo teamExtendedNodeInfo;

    private Set<String> lids;

    private String discoveryItemVid;

    private String guid;

    private String webUrl;

    public TeamNodeDto() {
    }

    public TeamNodeDto(Set<String> lids, String discoveryItemVid, String guid, String webUrl) {
        this.lids = lids;
        this.discoveryItemVid = discoveryItemVid;
        this.guid = guid;
        this.webUrl = webUrl;
    }
}
