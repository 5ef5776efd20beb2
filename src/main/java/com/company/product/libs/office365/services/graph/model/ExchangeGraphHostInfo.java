package com.company.product.libs.office365.services.graph.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * How a Graph client signs in as an Azure application of a tenant: with the client secret, or with
 * the client certificate when one is given.
 */
@Getter
@AllArgsConstructor
public class ExchangeGraphHostInfo {

    private final String tenantId;
    private final String clientId;
    private final String clientSecret;
    private final CertificateInfo certificateInfo;
}
