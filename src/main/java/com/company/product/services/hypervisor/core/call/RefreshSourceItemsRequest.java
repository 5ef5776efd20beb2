/*
 * Bundles the source items to refresh with a stop listener. The generated constructor takes them
 * in that order, and setters return this for chaining.
 */
package com.company.product.services.hypervisor.core.call;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.hypervisor.interfaces.SourceItem;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@AllArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
public class RefreshSourceItemsRequest {
    private Collection<SourceItem> sourceItems;
    private StopListener stopListener;
}
