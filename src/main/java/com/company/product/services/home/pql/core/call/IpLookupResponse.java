/*
 * A plain data holder for the lookup reply; Lombok's @Data generates accessors, equals, hashCode
 * and toString from the four fields.
 */
package com.company.product.services.home.pql.core.call;

import lombok.Data;

/**
 * The answer of the IP lookup service: where this installation's public address is.
 */
@Data
public class IpLookupResponse {

    private String status;
    private String country;
    private String countryCode;
    private String query;
}
