/*
 * Lombok generates chained accessors; if the caller sets nothing, listing uses NORMAL mode and
 * NORMAL filter, and start and limit stay null.
 */
package com.company.product.services.flr.core.call;

import com.company.product.services.flr.FlrConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Lists a path of a recovery session: a folder, the root file systems, the application databases or
 * the contents of one, optionally a window from start with up to limit items.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ListPathRequest {
    private String uuid;
    private String path;
    /**
     * These defaults hold only until a setter is called; setting null replaces them rather than
     * falling back to them.
     */
    private FlrConstants.LIST_MODE listMode = FlrConstants.LIST_MODE.NORMAL;
    private FlrConstants.LIST_FILTER listFilter = FlrConstants.LIST_FILTER.NORMAL;
    private Integer start;
    private Integer limit;
}
