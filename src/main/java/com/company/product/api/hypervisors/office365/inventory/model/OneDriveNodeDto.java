/*
 * Inventory node describing a OneDrive drive: identity and location strings, owner, drive type and
 * storage state, plus four size figures, set either through chained setters or the twelve-argument
 * constructor.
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
public class OneDriveNodeDto extends InventoryNodeImpl {

    private Set<String> lids;

    private String discoveryItemVid;

    private String guid;

    private String webUrl;

    private String ownerId;

    private String ownerName;

    private String driveType;

    private String storageState;

    /**
     * The four sizes are boxed Longs, so any of them may be null when not reported; nothing here
     * checks that they add up.
     */
    private Long totalSize;

    private Long deletedSize;

    private Long usedSize;

    private Long remainingSize;

    public OneDriveNodeDto() {
    }

    /**
     * Parameter order must match the field list exactly; swapping two String or two Long arguments
     * compiles but stores values in the wrong fields.
     */
    public OneDriveNodeDto(Set<String> lids, String discoveryItemVid, String guid, String webUrl, String ownerId, String ownerName, String driveType, String storageState, Long totalSize, Long deletedSize, Long usedSize, Long remainingSize) {
        this.lids = lids;
        this.discoveryItemVid = discoveryItemVid;
        this.guid = guid;
        this.webUrl = webUrl;
        this.ownerId = ownerId;
        this.ownerName = ownerName;
        this.driveType = driveType;
        this.storageState = storageState;
        this.totalSize = totalSize;
        this.deletedSize = deletedSize;
        this.usedSize = usedSize;
        this.remainingSize = remainingSize;
    }
}
