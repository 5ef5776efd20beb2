/*
 * Entry point of the tape feature. listDevices returns the standalone drives and libraries, each
 * as its own list. The two service getters take a device identifier, the transporter host, a block
 * size and a cartridge compression. Every call may fail with TapeException.
 */
package com.company.product.api.plugin.features.tape;

import com.company.product.api.plugin.features.tape.call.GetTapeDriveServiceRequest;
import com.company.product.api.plugin.features.tape.call.GetTapeLibraryServiceRequest;
import com.company.product.api.plugin.features.tape.call.ListDevicesRequest;
import com.company.product.api.plugin.features.tape.call.ListDevicesResponse;
import com.company.product.api.plugin.features.tape.drive.TapeDriveService;
import com.company.product.api.plugin.features.tape.library.TapeLibraryService;

/**
 * Tape feature of a plugin: lists the tape devices a transporter sees and hands out the service
 * that runs one of them.
 */
public interface TapeService {

    /**
     * The request can ask for a bus rescan before the devices are listed.
     */
    ListDevicesResponse listDevices(ListDevicesRequest request) throws TapeException;

    TapeDriveService getTapeDriveService(GetTapeDriveServiceRequest request) throws TapeException;

    TapeLibraryService getTapeLibraryService(GetTapeLibraryServiceRequest request) throws TapeException;
}
