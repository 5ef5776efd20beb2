/*
 * Immutable request to import one localization file: target identifier and path, the merge choice,
 * and the uploaded file itself.
 */
package com.company.product.services.util.expert.localization.core.call;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ImportLocalizationFileRequest {

    /** example: en.hungarian */
    private String identifier;

    /** example: server */
    private String path;

    /* example: WITH_CURRENT_LOCALIZATION */
    private MERGE_TYPE mergeType;

    private File file;

    public enum MERGE_TYPE {
        WITH_ENGLISH_LOCALIZATION,
        WITH_CURRENT_LOCALIZATION
    }
}
