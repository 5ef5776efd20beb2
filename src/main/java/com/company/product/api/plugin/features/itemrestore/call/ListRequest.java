/*
 * Holds the paging and filtering parameters of one list call. Chained setters return the request,
 * so fields can be changed after construction, and Lombok's toString prints all five fields.
 */
package com.company.product.api.plugin.features.itemrestore.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Lists the items under a path of a recovery session, from the start index and at most count
 * items, keeping only the items whose names match the mask and the kinds the filter admits. Any
 * of these may be null to list everything.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class ListRequest extends Request {

    public enum FILTER {ALL, CONTAINERS_ONLY, NON_CONTAINERS_ONLY}

    private String path;
    /**
     * Boxed so that null can stand for no start index or no limit; unboxing either without a null
     * check throws.
     */
    private Integer start;
    private Integer count;
    private String mask;
    private FILTER filter;

    public ListRequest(String path, Integer start, Integer count, String mask, FILTER filter) {
        this.path = path;
        this.start = start;
        this.count = count;
        this.mask = mask;
        this.filter = filter;
    }
}
