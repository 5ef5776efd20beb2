/*
 * Holds one flag for a self backup target; as a wrapper it is null when unset, not false.
 */
package com.company.product.api.services.selfbackup.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Whether a self backup target is attached.
 */
@Data
@Accessors(chain = true)
public class SelfBackupTargetAttachmentDto {

    private Boolean attached;
}
