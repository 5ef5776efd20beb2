/*
 * Plain Lombok bean for one datastore row; nothing is parsed, so storageMB stays text and callers
 * convert it themselves.
 */
package com.company.product.libs.vcloud.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A datastore of an attached vCenter, as the query service lists it; sizes in MB. Every value is kept as the text the
 * service gives.
 */
@Getter
@Setter
@ToString
public class DatastoreRecord {

    private String name;

    private String href;

    private String vc;

    private String vcName;

    private String moref;

    private String datastoreType;

    private String storageMB;

    private String storageUsedMB;

    private String isEnabled;

    /**
     * The API link to the object's own document.
     */
    public String getLinkToDetails() {
        // Gives the same value as getHref.
        return href;
    }
}
