/*
 * Filled through chained setters. The script array is stored as given and starts null, as do the
 * endpoint, options and listener.
 */
package com.company.product.services.deploy.core.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.model.PackageOptions;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks to remove a package from a host.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UninstallPackageRequest {

    private EndpointInfo endpoint;
    private PackageOptions options;
    private ProgressListener progressListener;
    private String[] uninstallScripts;
}
