/*
 * Built through the all-arguments constructor in order file, successOn, optional, and changeable
 * later through chained setters. successOn holds the accepted exit codes as an array.
 */
package com.company.product.services.deploy.core.model;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A file installed before the package, the exit codes that count as its success, and whether
 * the package may go on without it.
 */
@Getter
@Setter
@Accessors(chain = true)
@AllArgsConstructor
public class Dependency {

    private File file;
    private int[] successOn;
    private boolean optional;
}
