/*
 * Plain holder of one virtual center query record; its String fields are filled from attributes of
 * the same name, an attribute read as null leaves its field untouched, and getLinkToDetails
 * returns href.
 */
package com.company.product.libs.vcloud.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A vCenter attached to the vCloud Director, as the query service lists it. Every value is kept as the text the
 * service gives.
 */
@Getter
@Setter
@ToString
public class VirtualCenterRecord {

    private String name;

    private String url;

    private String uuid;

    private String vcVersion;

    private String isEnabled;

    private String isConnected;

    private String status;

    private String href;

    /**
     * The API link to the object's own document.
     */
    public String getLinkToDetails() {
        return href;
    }
}
