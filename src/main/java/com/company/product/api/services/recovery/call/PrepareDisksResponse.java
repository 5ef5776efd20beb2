/*
 * Holds the disks as an untyped Object array that callers must cast.
 */
package com.company.product.api.services.recovery.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The disks a disk mount session found.
 */
@Data
@Accessors(chain = true)
public class PrepareDisksResponse {

    private Object[] objects;
}
