/*
 * Has the same shape as the drive request, but holds a library identifier instead of a drive
 * identifier. Every field starts null until a chained setter fills it, and block size and
 * compression may stay null.
 */
package com.company.product.api.plugin.features.tape.call;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryIdentifier;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Asks for the service that runs a tape library, reached through the given transporter.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class GetTapeLibraryServiceRequest {

    private PluginTapeLibraryIdentifier library;
    private TransporterHostInfo hostInfo;
    private Integer blockSize;
    private TapeConstants.TAPE_CARTRIDGE_COMPRESSION cartridgeCompression;
}
