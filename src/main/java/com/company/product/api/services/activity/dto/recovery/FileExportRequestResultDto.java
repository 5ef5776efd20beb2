/*
 * Records an export to a CIFS or NFS share: session id, type, location, paths and a single target
 * path, advanced options, the client's UTC offset and a credential.
 */
package com.company.product.api.services.activity.dto.recovery;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.credential.dto.CredentialDto;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A stored export of recovered items to a share, bound to the session opened to rerun it.
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class FileExportRequestResultDto extends AbstractActivityDetailDto {

    private String sessionUuid;
    private ApiConstants.ACTIVITY_RECOVERY_TYPE type;
    private LOCATION location;
    private String boVid;
    private List<String> paths;
    private String path;
    private Map<String, String> advancedOptions;
    /**
     * Boxed, unlike the int offset of the file-level DTO, so it can be null.
     */
    private Integer clientTimeOffsetToUtc;
    private CredentialDto credentialDto;

    /**
     * Has no LOCAL value, so this export only targets a share.
     */
    public enum LOCATION {
        CIFS,
        NFS
    }
}
