/*
 * Holds the path, result limit and progress listener of a search. Concrete subclasses pass these
 * to the protected constructor, and toString leaves the listener out.
 */
package com.company.product.api.plugin.features.itemrestore.call;

import com.company.product.api.plugin.misc.progress.ItemProgressListener;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Searches the items under a path of a recovery session, returning at most limit items and
 * reporting how many were found so far.
 */
@Getter
@Setter
@ToString(exclude = {"listener"})
@Accessors(chain = true)
public abstract class SearchRequest extends Request {

    private String path;
    // A primitive int, so unlike ListRequest's count it cannot be null; nothing here checks its
    // range.
    private int limit;
    private ItemProgressListener listener;

    protected SearchRequest(String path, int limit, ItemProgressListener listener) {
        this.path = path;
        this.limit = limit;
        this.listener = listener;
    }
}
