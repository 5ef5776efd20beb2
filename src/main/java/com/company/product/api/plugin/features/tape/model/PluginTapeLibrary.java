/*
 * Describes a tape library as the transporter finds it: identity, name, SCSI address, serial
 * number and drives.
 */
package com.company.product.api.plugin.features.tape.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A tape library as the transporter sees it, with its drives.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class PluginTapeLibrary {

    private PluginTapeLibraryIdentifier identifier;
    private String name;
    private String scsiAddress;
    private String serialNumber;
    /**
     * Each drive is kept in the same form as a standalone drive.
     */
    private List<PluginTapeStandaloneDrive> drives;
}
