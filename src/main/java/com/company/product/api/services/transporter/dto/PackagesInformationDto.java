/*
 * Bean that can be made empty and filled by setters, or made in one call by the all-arguments
 * constructor. That constructor's parameters follow field order: base path, then the name map,
 * then the id map.
 */
package com.company.product.api.services.transporter.dto;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The transporter packages in the package storage: where they are, their versions and sizes by
 * name, and their names by id.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PackagesInformationDto {

    private String packageBasePath;

    private Map<String, FileInfo> packageNameToInfo;

    private Map<String, String> packageIdToName;

    /**
     * Version and size of a package file.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class FileInfo {

        /**
         * FileInfo's all-arguments constructor takes version first and size second. size is a
         * boxed Long and may be null.
         */
        private String version;

        private Long size;
    }
}
