/*
 * Adds only an id to CreateBackupRepositoryRequest. Because callSuper is false, Lombok's equals
 * and hashCode here compare that id alone and ignore every inherited setting.
 */
package com.company.product.services.backup.core.call;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Changes a repository: the settings of a create, for the repository with the given id.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Accessors(chain = true)
public class UpdateBackupRepositoryRequest extends CreateBackupRepositoryRequest {
    private Long id;
}
