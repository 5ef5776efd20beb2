/*
 * Describes one module and its files, each file tagged with a FILE_TYPE and a byte size.
 */
package com.company.product.api.services.util.expert.localization.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A localization module with its files.
 */
@Data
@Accessors(chain = true)
public class ExpertLocalizationModuleDto {

    public enum FILE_TYPE {
        JAVASCRIPT,
        JAVA_PROPERTIES
    }

    private String identifier;

    private List<FileInfo> files;

    /**
     * A file of a localization module, with its size in bytes.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class FileInfo {

        /**
         * FileInfo has no chained accessors, so its setters return void; its all-args constructor
         * takes path, type and size in field order.
         */
        private String path;

        private FILE_TYPE type;

        private long size;
    }
}
