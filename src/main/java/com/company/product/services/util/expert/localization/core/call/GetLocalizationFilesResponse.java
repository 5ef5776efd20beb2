/*
 * Response listing localization files, each given as a path, a file type from
 * ExpertLocalizationConstants and a size.
 */
package com.company.product.services.util.expert.localization.core.call;

import com.company.product.services.util.expert.localization.core.ExpertLocalizationConstants;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetLocalizationFilesResponse {
    /**
     * Null until set through the chained setter.
     */
    private List<FileInfo> files;

    /**
     * Read-only entry whose three fields are set only by the all-arguments constructor.
     */
    @Getter
    @AllArgsConstructor
    public static class FileInfo {
        /** example: server */
        private String path;
        private ExpertLocalizationConstants.FILE_TYPE type;
        /** example: 5000 */
        private long size;
    }
}
