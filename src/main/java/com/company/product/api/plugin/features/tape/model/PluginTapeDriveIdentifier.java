/*
 * Names a tape drive by UUID and device path, adding the drive's index when the drive sits in a
 * library.
 */
package com.company.product.api.plugin.features.tape.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A tape drive by its UUID (written on the device by the product), its device path and, in a
 * library, its index.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class PluginTapeDriveIdentifier {

    private String uuid;
    private String path;
    /**
     * Stays null when built with the two-argument constructor, as for a standalone drive.
     */
    private Integer index;

    /**
     * Leaves index null; the three-argument form sets it too.
     */
    public PluginTapeDriveIdentifier(String uuid, String path) {
        this.uuid = uuid;
        this.path = path;
    }

    public PluginTapeDriveIdentifier(String uuid, String path, Integer index) {
        this.uuid = uuid;
        this.path = path;
        this.index = index;
    }
}
