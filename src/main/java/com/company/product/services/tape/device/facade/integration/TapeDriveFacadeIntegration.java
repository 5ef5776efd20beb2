/*
 * Passes the facade's actions on standalone drives on to TapeDriveService. Devices and cartridges
 * are looked up by id through the shared base class. Refresh, erase and scan are sent as
 * asynchronous, user-initiated requests, while attach, detach and removal hand the drive entity
 * straight to the service.
 */
package com.company.product.services.tape.device.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.tape.device.TapeDeviceManagementException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;
import com.company.product.services.tape.device.drive.core.call.EraseTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.call.ScanTapeCartridgeRequest;
import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.drive.core.TapeDriveService;
import com.company.product.services.tape.device.drive.core.call.DiscoverAllTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.DiscoverTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The facade's actions on standalone tape drives. A standalone drive holds one cartridge, so a
 * full refresh is the same as a plain one.
 */
@Service("tapeDriveFacadeIntegration")
public class TapeDriveFacadeIntegration extends AbstractTapeDeviceFacadeIntegration<TapeDrive> {

    @Autowired
    private TapeDriveService tapeDriveService;

    @Override
    protected Class<TapeDrive> getDeviceClass() {
        return TapeDrive.class;
    }

    @Override
    public void attach(Long id) throws GenericServiceException {
        // Unlike the library path, attach and detach take the drive entity itself rather than a
        // request object.
        tapeDriveService.attach(getDevice(id));
    }

    @Override
    public void detach(Long id) throws GenericServiceException {
        // The detach reason USER marks this as a user's own action.
        tapeDriveService.detach(getDevice(id), StateInfo.DETACH_REASON.USER);
    }

    @Override
    public void refresh(Long id, boolean isFullRefresh) throws GenericServiceException {
        // isFullRefresh is never read, and the discover request carries no type to set.
        DiscoverTapeDriveRequest request = new DiscoverTapeDriveRequest().setTapeDrive(getDevice(id));
        // setAsync returns the request, so one chained line sets both the async flag and the
        // initiator.
        request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
        tapeDriveService.discover(request);
    }

    @Override
    public void refreshAll(boolean isFullRefresh) throws GenericServiceException {
        // Covers every standalone drive; there is no device lookup, so an unknown id cannot occur
        // here.
        DiscoverAllTapeDriveRequest request = new DiscoverAllTapeDriveRequest();
        request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
        tapeDriveService.discoverAll(request);
    }

    @Override
    public void eraseCartridge(Long cartridgeId, ApiConstants.TAPE_ERASE_TYPE type) throws TapeDeviceManagementException {
        try {
            // The API erase type is mapped onto the request's ERASE_TYPE. The cartridge, not a
            // drive, is looked up, so a missing cartridge id fails with the no-item message.
            EraseTapeCartridgeRequest request = new EraseTapeCartridgeRequest()
                    .setEraseType(DtoHelperService.convertTo(AbstractTapeDeviceRequest.ERASE_TYPE.class, type));
            request.setTapeCartridge(getCartridge(cartridgeId));
            request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
            tapeDriveService.erase(request);
        } catch (Throwable t) {
            // Every failure, lookups and service exceptions included, is wrapped in the API's
            // TapeDeviceManagementException.
            throw new TapeDeviceManagementException(t);
        }
    }

    @Override
    public void scanCartridge(Long cartridgeId) throws TapeDeviceManagementException {
        try {
            // Uses the drive package's ScanTapeCartridgeRequest, which shares its simple name with
            // the library one.
            ScanTapeCartridgeRequest request = new ScanTapeCartridgeRequest();
            request.setTapeCartridge(getCartridge(cartridgeId));
            request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
            tapeDriveService.scan(request);
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    @Override
    protected void removeDevice(TapeDrive device) throws GenericServiceException {
        // Reached from remove after the job check, and from rollback when the drive's creation is
        // still pending.
        tapeDriveService.remove(device);
    }
}
