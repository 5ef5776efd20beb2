/*
 * Names a drive inside a tape library and gives it a display name.
 */
package com.company.product.api.plugin.features.tape.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A drive inside a tape library.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class PluginTapeLibraryDrive {

    private String name;
    /**
     * Holds the drive's UUID, path and index.
     */
    private PluginTapeDriveIdentifier identifier;
}
