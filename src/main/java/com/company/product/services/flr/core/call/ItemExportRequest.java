/*
 * Lombok generates chained getters and setters and a toString covering every field. location
 * chooses between the two share kinds, while path, credentialDto and advancedOptions describe the
 * export itself.
 */
package com.company.product.services.flr.core.call;

import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.call.FileRecoverPathObjects;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Exports recovered items of a session to a share.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class ItemExportRequest {

    /**
     * The kinds of share an export can target; any other value cannot be expressed.
     */
    public enum LOCATION {
        CIFS,
        NFS
    }

    private String sessionUuid;
    private LOCATION location;
    private String boVid;
    private List<String> paths;
    private List<String> originPaths;
    private List<FileRecoverPathObjects> pathObjects;
    private String path;
    private CredentialDto credentialDto;
    private Map<String, String> advancedOptions;
    private String resultingFilename;
    private Integer clientTimeOffsetToUtc;
    private boolean linuxTransporter;
    private String transporterName;
}
