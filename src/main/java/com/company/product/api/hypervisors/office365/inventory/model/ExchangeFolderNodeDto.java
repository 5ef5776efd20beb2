/*
 * Exchange folder node, tied to its mailbox node by mailboxVid.
 */
package com.company.product.api.hypervisors.office365.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ExchangeFolderNodeDto extends InventoryNodeImpl {

    private String mailboxVid;

    public ExchangeFolderNodeDto() {
    }

    /**
     * Sets only mailboxVid; the base node fields are left to InventoryNodeImpl's setters.
     */
    public ExchangeFolderNodeDto(String mailboxVid) {
        this.mailboxVid = mailboxVid;
    }
}
