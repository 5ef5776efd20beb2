/*
 * Plain Lombok bean for one host row; CPU counts, memory and flags such as isConnected stay text,
 * and callers convert them.
 */
package com.company.product.libs.vcloud.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An ESXi host of an attached vCenter, as the query service lists it. Every value is kept as the text the
 * service gives.
 */
@Getter
@Setter
@ToString
public class HostRecord {

    private String name;

    private String href;

    private String vc;

    private String vcName;

    private String moref;

    private String numOfCpusLogical;

    private String numOfCpusPackages;

    private String memoryInstalled;

    private String osVersion;

    private String state;

    private String isEnabled;

    private String isConnected;

    /**
     * The API link to the object's own document.
     */
    public String getLinkToDetails() {
        // Gives the same value as getHref, under the name DatastoreRecord also uses.
        return href;
    }
}
