/*
 * Operations on one standalone drive. Each takes its own request type, returns its own response
 * type, and may fail with TapeException. Attach and detach take only a progress listener. Eject
 * and erase name the cartridge they expect in the drive.
 */
package com.company.product.api.plugin.features.tape.drive;

import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.drive.call.AttachDriveRequest;
import com.company.product.api.plugin.features.tape.drive.call.AttachDriveResponse;
import com.company.product.api.plugin.features.tape.drive.call.DetachDriveRequest;
import com.company.product.api.plugin.features.tape.drive.call.DetachDriveResponse;
import com.company.product.api.plugin.features.tape.drive.call.EjectCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.EjectCartridgeResponse;
import com.company.product.api.plugin.features.tape.drive.call.EraseCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.EraseCartridgeResponse;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.drive.call.InitializeCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.InitializeCartridgeResponse;
import com.company.product.api.plugin.features.tape.drive.call.ScanCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.ScanCartridgeResponse;

/**
 * Runs one standalone tape drive.
 */
public interface TapeDriveService {

    /**
     * Takes its own request and returns its own response type, like every method here.
     */
    GetDriveInfoResponse getDriveInfo(GetDriveInfoRequest request) throws TapeException;

    /**
     * The request names the cartridge the caller expects to be loaded. The response holds no
     * fields, so returning without TapeException is the only sign of success.
     */
    EjectCartridgeResponse ejectCartridge(EjectCartridgeRequest request) throws TapeException;

    /**
     * @return the scan result, or null when the scan was stopped
     */
    ScanCartridgeResponse scanCartridge(ScanCartridgeRequest request) throws TapeException;

    /**
     * The request gives the cartridge identifier together with a QUICK or FULL erase type.
     */
    EraseCartridgeResponse eraseCartridge(EraseCartridgeRequest request) throws TapeException;

    /**
     * Has request and response types of its own, separate from those of erase.
     */
    InitializeCartridgeResponse initializeCartridge(InitializeCartridgeRequest request) throws TapeException;

    /**
     * Returns the drive together with the cartridge it holds, in one response.
     */
    AttachDriveResponse attach(AttachDriveRequest request) throws TapeException;

    /**
     * Its response holds no fields, so returning without TapeException is the only sign of
     * success.
     */
    DetachDriveResponse detach(DetachDriveRequest request) throws TapeException;
}
