/*
 * Holds one page of a list together with the total size of the whole list, so a page can show
 * paging controls.
 */
package com.company.product.ui.api.filter;

import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A page of a list and the size of the whole list.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ListResponse<T> {

    private List<T> data = Collections.emptyList();
    private int total;

    /**
     * The whole list.
     */
    public ListResponse(List<T> data) {
        // With no total given, the list is taken as complete, so the total is its size, or 0 for
        // null.
        this(data, data == null ? 0 : data.size());
    }

    public static <T> ListResponse<T> empty() {
        return new ListResponse<>(Collections.emptyList(), 0);
    }

    public ListResponse(List<T> data, int total) {
        // Null data becomes an empty list, so callers can iterate without a null check.
        this.data = data == null ? Collections.emptyList() : data;
        this.total = total;
    }
}
