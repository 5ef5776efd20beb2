/*
 * lockReasons is a plain Collection of LOCK_REASON values, so its order and any duplicates depend
 * on the collection the sender supplies. incompleteBackups reads false unless set.
 */
package com.company.product.api.services.globalsearch.dto.backup.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.Collection;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The state of a backup on tape: whether backups are incomplete and why it is locked.
 */
@Data
@Accessors(chain = true)
public class TapeCartridgeStateDto {

    private boolean incompleteBackups;
    private Collection<ApiConstants.LOCK_REASON> lockReasons;
}
