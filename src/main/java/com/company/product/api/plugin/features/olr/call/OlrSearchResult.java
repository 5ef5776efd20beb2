/*
 * Returns the found items along with a flag telling whether more matched than were returned.
 * Because the field is a primitive boolean, Lombok names its getter isHasMore().
 */
package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The items a search found, and whether it found more than were returned.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class OlrSearchResult implements Result {

    private boolean hasMore;
    private ApplicationItem[] objects;

    public OlrSearchResult(boolean hasMore, ApplicationItem[] objects) {
        this.hasMore = hasMore;
        this.objects = objects;
    }
}
