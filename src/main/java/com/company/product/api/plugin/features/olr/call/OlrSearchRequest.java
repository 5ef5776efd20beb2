/*
 * Extends the generic search with application criteria; path, limit and progress listener go to
 * SearchRequest unchanged. Each map entry holds its own SearchCriteria, which joins its conditions
 * by its own mode. There is no no-argument constructor, so all four values are needed.
 */
package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.itemrestore.call.SearchRequest;
import com.company.product.api.plugin.features.olr.call.search.SearchCriteria;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Searches the items under a path. The criteria are keyed by the name of the item class they
 * apply to.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class OlrSearchRequest extends SearchRequest {

    private Map<String, SearchCriteria> criteria;

    public OlrSearchRequest(String path, int limit, ItemProgressListener listener, Map<String, SearchCriteria> criteria) {
        super(path, limit, listener);
        this.criteria = criteria;
    }
}
