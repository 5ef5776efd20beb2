package com.company.product.services.rts.rts.core.call;

import com.company.product.api.plugin.features.itemrestore.call.Result;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The entries of a folder of the recovery target, as its listing script returned them.
 */
@Getter
@AllArgsConstructor
@ToString
public class ListItemsResult implements Result {

    /**
     * The entries a listing script returned, one per item.
     */
    private final List<?> items;
}
