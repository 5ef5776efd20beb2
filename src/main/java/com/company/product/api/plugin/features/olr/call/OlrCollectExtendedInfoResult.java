/*
 * Serves as the result of OlrSession.collectExtendedInfo, wrapping one details object typed only
 * as ApplicationItemExtendedInfo. The concrete class, such as EmailExtendedInfo or
 * ContactExtendedInfo, depends on the item that was read.
 */
package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The details of an item.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class OlrCollectExtendedInfoResult implements Result {

    private ApplicationItemExtendedInfo info;

    public OlrCollectExtendedInfoResult(ApplicationItemExtendedInfo info) {
        this.info = info;
    }
}
