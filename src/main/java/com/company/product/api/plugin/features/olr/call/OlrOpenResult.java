/*
 * Returns the application's top-level items found at open time, as an array. The no-argument
 * constructor leaves items null until setItems is called.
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
 * The top items of the application found when the session was opened.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class OlrOpenResult implements Result {

    private ApplicationItem[] items;

    public OlrOpenResult(ApplicationItem[] items) {
        this.items = items;
    }
}
