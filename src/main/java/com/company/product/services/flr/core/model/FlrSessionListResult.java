/*
 * Carries one answer to a list or search request and is returned as an operation result. The
 * items, path, flags and window are fixed at construction; only the search flag is set afterwards.
 * isHasMore compares the end of the window with the total.
 */
package com.company.product.services.flr.core.model;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.services.flr.FlrConstants;

/**
 * One listing of a recovery session: the items of a path, or a window of them starting at start
 * with up to count items out of total, whether they are application (OLR) items and whether they
 * are search hits.
 */
public class FlrSessionListResult implements Result {

    /**
     * May be null; getObjectCount then reports 0 rather than throwing.
     */
    private final RestorableItem[] objects;
    private final String path;
    private final boolean olrSupport;
    private final boolean olrResult;
    private final FlrConstants.LIST_RESULT result;
    /**
     * Start and count stay null when the result is not a window; isHasMore then treats the start
     * as 0.
     */
    private final Integer start;
    private final Integer count;
    private final int total;
    /**
     * Not final, because it is set through setSearch after construction, as the search-result path
     * does.
     */
    private boolean search;

    public FlrSessionListResult(RestorableItem[] objects, String path, boolean olrSupport, boolean olrResult,
                                FlrConstants.LIST_RESULT result, Integer start, Integer count, int total) {
        this.objects = objects;
        this.path = path;
        this.olrSupport = olrSupport;
        this.olrResult = olrResult;
        this.result = result;
        this.start = start;
        this.count = count;
        this.total = total;
    }

    public RestorableItem[] getObjects() {
        return objects;
    }

    public int getObjectCount() {
        return objects == null ? 0 : objects.length;
    }

    public String getPath() {
        return path;
    }

    public boolean isOlrSupport() {
        return olrSupport;
    }

    public boolean isOlrResult() {
        return olrResult;
    }

    public FlrConstants.LIST_RESULT getResult() {
        return result;
    }

    public Integer getStart() {
        return start;
    }

    public Integer getCount() {
        return count;
    }

    public int getTotal() {
        return total;
    }

    /**
     * Whether more items follow the window.
     */
    public boolean isHasMore() {
        // Example: start 20 with 10 items and a total of 50 gives 30 < 50, so more follow; start
        // null with 5 items and a total of 5 gives 5 < 5, which is false.
        int first = start == null ? 0 : start;
        return first + getObjectCount() < total;
    }

    public boolean isSearch() {
        return search;
    }

    public FlrSessionListResult setSearch(boolean search) {
        this.search = search;
        return this;
    }
}
