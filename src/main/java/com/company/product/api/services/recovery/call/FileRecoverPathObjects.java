/*
 * Pairs a path with a boxed Integer type, which may be null until set.
 */
package com.company.product.api.services.recovery.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A selected item of a recovery, with its type (3 for a folder).
 */
@Data
@Accessors(chain = true)
public class FileRecoverPathObjects {

    private String path;

    private Integer type;
}
