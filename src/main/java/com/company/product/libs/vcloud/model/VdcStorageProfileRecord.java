/*
 * Plain holder; limit and use are parsed to Long from the profile's own document, not from the
 * datacenter listing.
 */
package com.company.product.libs.vcloud.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A storage profile of a virtual datacenter: its name, link, and its limit and use in MB (a limit
 * of 0 means unlimited).
 */
@Getter
@Setter
@ToString
public class VdcStorageProfileRecord {

    private String name;

    private String href;

    private Long limitMb;

    private Long usedMb;
}
