/*
 * Plain holder of one organization query record whose String fields are filled from attributes of
 * the same name; getLinkToDetails is another name for href.
 */
package com.company.product.libs.vcloud.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An organization of the vCloud Director, as the query service lists it. Every value is kept as the text the
 * service gives.
 */
@Getter
@Setter
@ToString
public class OrgRecord {

    private String name;

    private String displayName;

    private String isEnabled;

    private String isReadOnly;

    private String href;

    /**
     * The API link to the object's own document.
     */
    public String getLinkToDetails() {
        return href;
    }
}
