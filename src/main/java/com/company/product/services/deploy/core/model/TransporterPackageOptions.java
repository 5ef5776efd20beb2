/*
 * Adds transporter settings to the common options. port is boxed, so an unset port stays null.
 * injectKey starts false.
 */
package com.company.product.services.deploy.core.model;

import java.io.File;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What a transporter package is installed with: besides the package file and its dependencies,
 * the port it listens on, the names it shows, and whether a new key is put in.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TransporterPackageOptions extends PackageOptions {

    private Integer port;
    private String productName;
    private String companyFull;
    private boolean injectKey;

    @Override
    public TransporterPackageOptions setPackageFile(File packageFile) {
        super.setPackageFile(packageFile);
        return this;
    }

    @Override
    public TransporterPackageOptions setDependencies(List<Dependency> dependencies) {
        super.setDependencies(dependencies);
        return this;
    }
}
