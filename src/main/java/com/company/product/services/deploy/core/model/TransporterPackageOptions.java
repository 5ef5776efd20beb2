package com.company.product.services.deploy.core.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What a transporter package is installed with: the package file and its dependencies, the port
 * it listens on, the names it shows, and whether a new key is put in.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TransporterPackageOptions {

    private File packageFile;
    private List<Dependency> dependencies = new ArrayList<>();
    private Integer port;
    private String productName;
    private String companyFull;
    private boolean injectKey;
}
