/*
 * Result of a key check: whether a key is on the host, and the key string.
 */
package com.company.product.services.transporter.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
public class DetectTransporterKeyOnHostResponse {

    private boolean presentOnHost;
    private String key;
}
