/*
 * Carries a capacity and a consumed size in kilobytes, with chainable Lombok accessors.
 */
package com.company.product.services.backup.object.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class BackupObjectFields1 {
    private long capacityKb;
    private long consumedKb;
}
