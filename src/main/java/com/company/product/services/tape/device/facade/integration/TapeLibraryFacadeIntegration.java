/*
 * Passes the facade's actions on tape libraries on to TapeLibraryService. Every action resolves
 * its library or cartridge by id through the shared base class, then sends a request built for it,
 * marked async and USER-initiated; only removal passes the library entity itself. Erase and scan
 * use the library package's request classes. These have the same simple names as the drive ones,
 * so the imports decide which service contract the requests meet.
 */
package com.company.product.services.tape.device.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.tape.device.TapeDeviceManagementException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;
import com.company.product.services.tape.device.library.core.call.EraseTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.ScanTapeCartridgeRequest;
import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.tape.device.library.core.call.AttachTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.DetachTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.DiscoverAllTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.DiscoverTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The facade's actions on tape libraries; attaching, detaching and refreshing run as tasks.
 */
@Service("tapeLibraryFacadeIntegration")
public class TapeLibraryFacadeIntegration extends AbstractTapeDeviceFacadeIntegration<TapeLibrary> {

    @Autowired
    private TapeLibraryService tapeLibraryService;

    @Override
    protected Class<TapeLibrary> getDeviceClass() {
        return TapeLibrary.class;
    }

    @Override
    public void attach(Long id) throws GenericServiceException {
        // Attach and detach go through request objects here, whereas the drive facade hands the
        // entity to its service.
        AttachTapeLibraryRequest request = new AttachTapeLibraryRequest().setTapeLibrary(getDevice(id));
        request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
        tapeLibraryService.attach(request);
    }

    @Override
    public void detach(Long id) throws GenericServiceException {
        DetachTapeLibraryRequest request = new DetachTapeLibraryRequest().setTapeLibrary(getDevice(id));
        request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
        tapeLibraryService.detach(request);
    }

    @Override
    public void refresh(Long id, boolean isFullRefresh) throws GenericServiceException {
        // Maps the flag to the discovery type: true gives FULL, false gives SIMPLE.
        DiscoverTapeLibraryRequest request = new DiscoverTapeLibraryRequest().setTapeLibrary(getDevice(id))
                .setType(isFullRefresh ? DiscoverTapeLibraryRequest.TYPE.FULL : DiscoverTapeLibraryRequest.TYPE.SIMPLE);
        request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
        tapeLibraryService.discover(request);
    }

    @Override
    public void refreshAll(boolean isFullRefresh) throws GenericServiceException {
        // Covers all libraries with no lookup; the type enum comes from the single-library request
        // class.
        DiscoverAllTapeLibraryRequest request = new DiscoverAllTapeLibraryRequest()
                .setType(isFullRefresh ? DiscoverTapeLibraryRequest.TYPE.FULL : DiscoverTapeLibraryRequest.TYPE.SIMPLE);
        request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
        tapeLibraryService.discoverAll(request);
    }

    @Override
    public void eraseCartridge(Long cartridgeId, ApiConstants.TAPE_ERASE_TYPE type) throws TapeDeviceManagementException {
        try {
            // The API erase type is converted to ERASE_TYPE before the cartridge is resolved, so a
            // bad cartridge id is reported only after the conversion.
            EraseTapeCartridgeRequest request = new EraseTapeCartridgeRequest()
                    .setEraseType(DtoHelperService.convertTo(AbstractTapeDeviceRequest.ERASE_TYPE.class, type));
            request.setTapeCartridge(getCartridge(cartridgeId));
            request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
            tapeLibraryService.erase(request);
        } catch (Throwable t) {
            // Any failure, including the no-item lookup error, leaves as
            // TapeDeviceManagementException.
            throw new TapeDeviceManagementException(t);
        }
    }

    @Override
    public void scanCartridge(Long cartridgeId) throws TapeDeviceManagementException {
        try {
            ScanTapeCartridgeRequest request = new ScanTapeCartridgeRequest();
            // The cartridge is looked up by its own id; finding the library that holds it is left
            // to the service.
            request.setTapeCartridge(getCartridge(cartridgeId));
            request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
            tapeLibraryService.scan(request);
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    @Override
    protected void removeDevice(TapeLibrary device) throws GenericServiceException {
        // Called only after remove's job check, or from rollback for a library whose creation is
        // pending.
        tapeLibraryService.remove(device);
    }
}
