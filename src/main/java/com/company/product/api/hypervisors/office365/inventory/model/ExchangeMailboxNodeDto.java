/*
 * Inventory node for an Exchange mailbox, holding the owner and user types, mailbox type, a set of
 * lids, the vid of its discovery item, size, guid, user principal name and a license flag.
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
public class ExchangeMailboxNodeDto extends InventoryNodeImpl {

    private String ownerType;

    private Set<String> lids;

    private String discoveryItemVid;

    private Long size;

    private String guid;

    private String userPrincipalName;

    private boolean hasLicense;

    private String userType;

    private String mailboxType;

    public ExchangeMailboxNodeDto() {
    }

    /**
     * Sets every field except ownerType, which stays null until setOwnerType is called, and keeps
     * lids by reference. Because hasLicense is primitive, Lombok names its getter isHasLicense.
     */
    public ExchangeMailboxNodeDto(Set<String> lids, String discoveryItemVid, Long size, String guid, String userPrincipalName, boolean hasLicense, String userType, String mailboxType) {
        this.lids = lids;
        this.discoveryItemVid = discoveryItemVid;
        this.size = size;
        this.guid = guid;
        this.userPrincipalName = userPrincipalName;
        this.hasLicense = hasLicense;
        this.userType = userType;
        this.mailboxType = mailboxType;
    }
}
