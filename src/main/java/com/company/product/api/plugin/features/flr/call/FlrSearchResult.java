/*
 * Search result whose entries are typed as FlrFsObject, so they can be files or folders. The
 * hasMore flag tells the caller whether the search found more than it returned.
 */
package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.flr.model.FlrFsObject;
import com.company.product.api.plugin.features.itemrestore.call.Result;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The files and folders a search found, and whether it found more than were returned.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class FlrSearchResult implements Result {

    /**
     * false after the no-argument constructor, as with any primitive boolean field.
     */
    private boolean hasMore;
    private FlrFsObject[] objects;

    public FlrSearchResult(boolean hasMore, FlrFsObject[] objects) {
        this.hasMore = hasMore;
        this.objects = objects;
    }
}
