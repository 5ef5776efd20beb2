/*
 * Describes one package file; built only through describe, with equals, hashCode and toString over
 * both fields.
 */
package com.company.product.services.transporter.storage.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A package file in the package storage and the files it needs installed first.
 */
@Getter
@EqualsAndHashCode
@ToString
public class PackageInfo {

    public static PackageInfo describe(String fileName, DependencyInfo... dependencies) {
        // The list rejects changes but stays backed by the varargs array, so changes to an array
        // the caller passed show through.
        return new PackageInfo(fileName, Collections.unmodifiableList(Arrays.asList(dependencies)));
    }

    private final String fileName;

    private final List<DependencyInfo> dependencies;

    private PackageInfo(String fileName, List<DependencyInfo> dependencies) {
        this.fileName = fileName;
        this.dependencies = dependencies;
    }
}
