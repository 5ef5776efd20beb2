/*
 * Shared by exportToCifsShare and exportToNfsShare. It names the session, the items, the target
 * path, a boVid, options and a credential.
 */
package com.company.product.api.services.recovery.call;

import com.company.product.api.services.credential.dto.CredentialDto;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Exports the selected items of a recovery session to a share.
 */
@Data
@Accessors(chain = true)
public class FileExportRequest {

    private String sessionUuid;

    private List<String> paths;

    private List<FileRecoverPathObjects> pathObjects;

    private String path;

    private String boVid;

    private Map<String, String> advancedOptions;

    private CredentialDto credentialDto;

    /**
     * A boxed Integer, so it may be null, unlike the int offset in FileLevelRecoveryRequest.
     */
    private Integer clientTimeOffsetToUtc;
}
