/*
 * Mutable change record: added tells an addition from a removal, and file tells a file from a
 * folder. Both are false by default.
 */
package com.company.product.api.plugin.features.indexing.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A file or folder that was added to or removed from a volume since the last index: its full
 * name, modification time (Unix seconds) and size in bytes.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class FileIndexingObject {

    private String fullName;
    /**
     * Boxed, so it can be null when the value is not set.
     */
    private Long modified;
    private Long size;
    private boolean added;
    private boolean file;
}
