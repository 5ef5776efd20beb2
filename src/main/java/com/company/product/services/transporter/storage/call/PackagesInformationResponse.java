/*
 * Immutable holder of package storage details: packageIdToName maps an id to a file name, which
 * packageNameToInfo then maps to its version and size; Lombok builds getters and constructors in
 * field order.
 */
package com.company.product.services.transporter.storage.call;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The package storage folder, the version and size of each package file by name, and the file
 * name of each package id.
 */
@Getter
@AllArgsConstructor
public class PackagesInformationResponse {

    private final String packageBasePath;

    private final Map<String, FileInfo> packageNameToInfo;

    private final Map<String, String> packageIdToName;

    @Getter
    @AllArgsConstructor
    public static class FileInfo {

        private final String version;

        private final Long size;
    }
}
