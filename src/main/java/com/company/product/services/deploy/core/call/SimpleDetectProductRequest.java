/*
 * Filled through chained setters. Here the endpoint field is named endpoint, so its accessors are
 * getEndpoint and setEndpoint. The listener and proxy info start null.
 */
package com.company.product.services.deploy.core.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks whether the product's transporter is installed on a host.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SimpleDetectProductRequest {

    private EndpointInfo endpoint;
    private ProgressListener progressListener;
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;
}
