/*
 * Collects everything one install call needs, filled through chained setters that return the
 * request. The endpoint, target, options, listener, folders and proxy info start null. The force
 * and update flags start false. The target is the TARGET enum declared in
 * PackageDeploymentService.
 */
package com.company.product.services.deploy.core.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.core.model.PackageOptions;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks to install (or update) a package on a host.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DeployPackageRequest {

    private EndpointInfo endpointInfo;
    private PackageDeploymentService.TARGET target;
    private PackageOptions options;
    private ProgressListener progressListener;
    private boolean force;
    private boolean update;
    private String targetFolder;
    private String tempFolder;
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;
}
