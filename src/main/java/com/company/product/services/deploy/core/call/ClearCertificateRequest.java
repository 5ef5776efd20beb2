/*
 * A mutable request whose setters each return the request itself, so it can be filled in one
 * chained expression. Every field starts null until it is set.
 */
package com.company.product.services.deploy.core.call;

import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks to remove the certificate file of an installed service, so that it makes a new one.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ClearCertificateRequest {

    private EndpointInfo endpointInfo;
    private String targetFile;
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;
}
