/*
 * Names a tape library by UUID and changer path, together with the device paths of its drives.
 */
package com.company.product.api.plugin.features.tape.model;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A tape library by its UUID, its changer path and the device paths of its drives.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class PluginTapeLibraryIdentifier {

    private String uuid;
    private String path;
    /**
     * Stored by reference as passed, so later changes to the given list show through here.
     */
    private List<String> drivePaths;

    public PluginTapeLibraryIdentifier(String uuid, String path, List<String> drivePaths) {
        this.uuid = uuid;
        this.path = path;
        this.drivePaths = drivePaths;
    }
}
