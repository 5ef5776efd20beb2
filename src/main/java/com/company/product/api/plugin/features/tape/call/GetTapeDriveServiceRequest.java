/*
 * A plain request with only the implicit constructor, so every field starts null until a chained
 * setter fills it. Block size and compression are boxed, so null stays a possible value.
 */
package com.company.product.api.plugin.features.tape.call;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Asks for the service that runs a standalone drive, reached through the given transporter.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class GetTapeDriveServiceRequest {

    private PluginTapeDriveIdentifier drive;
    private TransporterHostInfo hostInfo;
    private Integer blockSize;
    private TapeConstants.TAPE_CARTRIDGE_COMPRESSION cartridgeCompression;
}
