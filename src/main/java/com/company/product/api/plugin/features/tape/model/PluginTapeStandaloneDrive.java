/*
 * Describes a standalone tape drive as the transporter finds it.
 */
package com.company.product.api.plugin.features.tape.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A standalone tape drive as the transporter sees it.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class PluginTapeStandaloneDrive {

    /**
     * Holds the UUID and device path; the index stays unset outside a library.
     */
    private PluginTapeDriveIdentifier identifier;
    private String name;
    private String serialNumber;
    private String scsiAddress;
}
