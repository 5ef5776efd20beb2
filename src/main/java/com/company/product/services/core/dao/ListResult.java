/*
 * The fields are final, but the list is kept as given and not copied, so changes the caller makes
 * to it show here too.
 */
package com.company.product.services.core.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a query's result, with the number of all the items that the query matches.
 */
public class ListResult<T> {

    private final Integer totalCount;
    private final List<T> list;

    public ListResult(Integer totalCount, List<T> list) {
        this.totalCount = totalCount;
        // A null list becomes an empty list, so the other methods never meet null; totalCount may
        // still be null.
        this.list = list == null ? new ArrayList<>() : list;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public List<T> getList() {
        return list;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public String toString() {
        // Shows the list size and not the items, so large pages stay short in logs.
        return "ListResult{totalCount=" + totalCount + ", size=" + list.size() + "}";
    }
}
