/*
 * Holds the settings of an export of recovered items for the recovery activity. Lombok provides
 * getters, a toString of every field, and chaining setters that return this. Every field,
 * including the boxed offset, stays null until set, so readers must handle null for anything the
 * caller skipped.
 */
package com.company.product.services.flr.core.events.dto;

import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.call.FileRecoverPathObjects;
import com.company.product.services.flr.core.call.ItemExportRequest;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An export of recovered items to a share, as the recovery activity keeps it.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class ExportRequestDto {

    private ItemExportRequest.LOCATION location;
    private String sessionUuid;
    private String boVid;
    private List<String> paths;
    /**
     * Kept next to the paths list; the two fields are independent and either may be set.
     */
    private String path;
    private CredentialDto credentialDto;
    private Map<String, String> advancedOptions;
    private String resultingFilename;
    /**
     * Boxed, so a missing value is null rather than zero.
     */
    private Integer clientTimeOffsetToUtc;
    private List<FileRecoverPathObjects> pathObjects;
}
