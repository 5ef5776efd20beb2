/*
 * Holds the BackupObject that results from accounting a tape backup object, in its single field bo
 * with a Lombok chained getter and setter.
 */
package com.company.product.services.tape.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The backup object stored for a tape cartridge.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AccountTapeBackupObjectResponse {

    private BackupObject bo;
}
