/*
 * Request holding an array of domain ids and a disable flag, with setters that return this so
 * calls chain.
 */
package com.company.product.services.security.ad.addomain.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class DisableADDomainsRequest {

    private Long[] ids;
    private boolean disable;
}
