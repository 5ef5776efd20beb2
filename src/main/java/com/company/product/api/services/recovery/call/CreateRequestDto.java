/*
 * Names the source by type and id and the savepoint by spId, with options for app scanning, a
 * proxy transporter and an encryption password id.
 */
package com.company.product.api.services.recovery.call;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Opens a recovery session on a savepoint of a backup or VM.
 */
@Data
@Accessors(chain = true)
public class CreateRequestDto {

    private ApiConstants.HvType hvType;

    /**
     * Name of the resource type of the source (a backup object or a VM).
     */
    private String type;

    private Long id;

    private Long spId;

    /**
     * appScan is a boxed Boolean, so a request where it was never set carries null rather than
     * false.
     */
    private Boolean appScan;

    private ApiConstants.RECOVERY_APP_TYPE appType;

    private String proxyTransporterVid;

    private String[] originalDriveUuids;

    private Long spEncryptionPasswordId;
}
