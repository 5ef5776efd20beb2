/*
 * SearchRequest with a name token added; path, limit and listener go to the parent, and the
 * generated toString includes the parent's output.
 */
package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.itemrestore.call.SearchRequest;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Searches the file system under a path for names matching the token.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class FlrSearchRequest extends SearchRequest {

    private String token;

    /**
     * limit is stored by the parent, and the token is the only state this class adds.
     */
    public FlrSearchRequest(String path, int limit, ItemProgressListener listener, String token) {
        super(path, limit, listener);
        this.token = token;
    }
}
