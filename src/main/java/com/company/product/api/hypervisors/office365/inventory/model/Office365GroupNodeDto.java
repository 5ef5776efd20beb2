/*
 * Inventory node for an Office 365 group, built either empty and filled through chained setters or
 * in one call through the six-argument constructor.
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
public class Office365GroupNodeDto extends InventoryNodeImpl {

    private Set<String> lids;

    private String discoveryItemVid;

    private String guid;

    private String mail;

    private String mail4;

    /**
     * Boxed, so null stays distinct from false; Lombok names its getter getMailEnabled, not
     * isMailEnabled.
     */
    private Boolean mailEnabled;

    public Office365GroupNodeDto() {
    }

    /**
     * Stores each argument as given, with no null checks and no copy of the lids set.
     */
    public Office365GroupNodeDto(Set<String> lids, String discoveryItemVid, String guid, String mail, String mail4, Boolean mailEnabled) {
        this.lids = lids;
        this.discoveryItemVid = discoveryItemVid;
        this.guid = guid;
        this.mail = mail;
        this.mail4 = mail4;
        this.mailEnabled = mailEnabled;
    }
}
