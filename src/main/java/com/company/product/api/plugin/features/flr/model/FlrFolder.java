/*
 * Folder entry that reuses FlrFile's fields and adds the child files. Lombok generates getters,
 * chainable setters and a toString that includes the parent's output.
 */
package com.company.product.api.plugin.features.flr.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A folder of a backed-up file system, with the files found in it when it was read.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
@NoArgsConstructor
public class FlrFolder extends FlrFile {

    /**
     * Null after the no-argument constructor; when set, the array is stored as given rather than
     * copied.
     */
    private FlrFile[] files;

    public FlrFolder(String name, Long size, Long modified, FlrFile[] files) {
        super(name, size, modified);
        this.files = files;
    }
}
