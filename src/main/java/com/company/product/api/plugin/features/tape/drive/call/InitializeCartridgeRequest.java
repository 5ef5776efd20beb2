/*
 * Carries what a standalone drive needs to start a new cartridge: the UUID to write, the UUID of
 * the cartridge before it, how to erase first, and the compression and block size to use from then
 * on. It is built with the five-argument constructor or with chained setters on an empty instance.
 */
package com.company.product.api.plugin.features.tape.drive.call;

import com.company.product.api.plugin.features.tape.TapeConstants;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Writes a new identity on the cartridge in the drive: its UUID and the UUID of the cartridge
 * before it, after erasing it as asked, with the compression and block size to use.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class InitializeCartridgeRequest {

    private String cartridgeUuid;
    /**
     * Links this cartridge to the one before it, so a chain of cartridges can be followed back.
     */
    private String previousCartridgeUuid;
    private TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE eraseType;
    private TapeConstants.TAPE_CARTRIDGE_COMPRESSION cartridgeCompression;
    /**
     * Boxed, so it stays null when not set; no range check is made here.
     */
    private Integer blockSize;

    /**
     * Copies all five values as given, in the order the fields are declared, with no checks.
     */
    public InitializeCartridgeRequest(String cartridgeUuid, String previousCartridgeUuid,
            TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE eraseType,
            TapeConstants.TAPE_CARTRIDGE_COMPRESSION cartridgeCompression, Integer blockSize) {
        this.cartridgeUuid = cartridgeUuid;
        this.previousCartridgeUuid = previousCartridgeUuid;
        this.eraseType = eraseType;
        this.cartridgeCompression = cartridgeCompression;
        this.blockSize = blockSize;
    }
}
