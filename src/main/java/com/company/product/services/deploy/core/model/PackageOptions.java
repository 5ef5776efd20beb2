/*
 * The common base of the package options, filled through chained setters.
 */
package com.company.product.services.deploy.core.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What any package is installed with: the package file and the files it depends on.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PackageOptions {

    private File packageFile;
    /**
     * Starts as an empty list, so dependencies can be added without setting a list first.
     */
    private List<Dependency> dependencies = new ArrayList<>();
}
