/*
 * Adds a detach reason to the inherited attach-repository request, with chained setters.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.StateInfo;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Equality covers only detachReason, since callSuper = false drops inherited fields.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Accessors(chain = true)
public class DetachBackupRepositoryRequest extends AttachBackupRepositoryRequest {


    private StateInfo.DETACH_REASON detachReason;


}
