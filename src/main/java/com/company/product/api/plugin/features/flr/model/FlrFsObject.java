/*
 * Abstract base with the fields every file-system entry shares, extended by FlrFile and FlrFolder.
 * Identifier and name are separate fields, although FlrFile's constructor fills both with the same
 * value.
 */
package com.company.product.api.plugin.features.flr.model;

import com.company.product.api.plugin.features.itemrestore.model.PathableRestorableItem;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An object of a backed-up file system: a file or a folder, with the path of the folder it is
 * in.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public abstract class FlrFsObject implements PathableRestorableItem {

    private String identifier;
    private String name;
    private String path;
    private Long size;
    private Long modified;
}
