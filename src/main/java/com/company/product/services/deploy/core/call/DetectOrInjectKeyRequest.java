/*
 * Filled through chained setters. detectOnly and injectOnly are independent flags that both start
 * false. targetFile and the proxy info start null.
 */
package com.company.product.services.deploy.core.call;

import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks to read the key file of an installed service, or to write a new key into it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DetectOrInjectKeyRequest {

    private EndpointInfo endpointInfo;
    private String targetFile;
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;
    private boolean detectOnly;
    private boolean injectOnly;
}
