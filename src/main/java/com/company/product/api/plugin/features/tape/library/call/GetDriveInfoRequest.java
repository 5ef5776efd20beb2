/*
 * Asks the library for the cartridge in one of its drives, which is named by its identifier.
 */
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Reads the cartridge in a drive of the library.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class GetDriveInfoRequest {

    /**
     * Names the drive by UUID, device path and, in a library, by index.
     */
    private PluginTapeDriveIdentifier drive;

    public GetDriveInfoRequest(PluginTapeDriveIdentifier drive) {
        this.drive = drive;
    }
}
