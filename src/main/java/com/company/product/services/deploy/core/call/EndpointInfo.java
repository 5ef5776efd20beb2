/*
 * Describes one target host and is filled through chained setters. The port is boxed, so an unset
 * port stays null rather than 0. os and endpointType take the enums declared in
 * PackageDeploymentService. credentials holds the abstract EntranceCredentials, so either the
 * password kind or the key kind can be set.
 */
package com.company.product.services.deploy.core.call;

import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The host a package is deployed to: its address, the way in (SSH or CIFS), its system, the
 * credentials and the proxy transporter that reaches it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class EndpointInfo {

    private String hostname;
    private Integer port;
    private PackageDeploymentService.OS os;
    private PackageDeploymentService.ENDPOINT_TYPE endpointType;
    private EntranceCredentials credentials;
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;
}
