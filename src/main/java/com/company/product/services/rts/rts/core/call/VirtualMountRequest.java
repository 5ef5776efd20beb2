/*
 * Mount request parameters with chaining setters: a type pair, resource and sp IDs, a user
 * session, app scan options, drive UUIDs and an encryption password ID.
 */
package com.company.product.services.rts.rts.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.flr.FlrConstants;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class VirtualMountRequest {
    private CommonConstants.HvType hvType;
    private ResourceConstants.TYPE type;
    private Long id;
    private Long spId;
    private String userSessionId;
    /**
     * Defaults to true, whereas appScan is a Boolean that stays null until it is set.
     */
    private boolean async = true;
    private Boolean appScan;
    private FlrConstants.APP_TYPE appType;
    private List<String> originalDriveUuids;
    private Long spEncryptionPasswordId;
}
