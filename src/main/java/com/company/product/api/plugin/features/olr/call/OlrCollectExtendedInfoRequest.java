/*
 * Serves as the request of OlrSession.collectExtendedInfo and carries only the item path. toString
 * includes Request's fields through callSuper, and the no-argument constructor leaves path null.
 */
package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.itemrestore.call.Request;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Reads the details of the item at the path.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
@NoArgsConstructor
public class OlrCollectExtendedInfoRequest extends Request {

    private String path;

    public OlrCollectExtendedInfoRequest(String path) {
        this.path = path;
    }
}
