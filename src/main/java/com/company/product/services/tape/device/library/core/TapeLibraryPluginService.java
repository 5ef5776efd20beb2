/*
 * Turns persisted tape library, drive and slot entities into the plugin API's service handles and
 * request objects. The two overridden lookups load a TapeLibrary by id and fill a
 * GetTapeLibraryServiceRequest. One uses the library's current identity, host and compression, the
 * other its desired ones, and each then asks the plugin tape service for a library service. The
 * public getPluginTapeLibraryService overloads pass the desired-values and new flags to the
 * inherited getService and cast the result to the plugin library service type. The other helpers
 * build drive identifiers, cartridge initialization requests and slot requests without any lookup.
 */
package com.company.product.services.tape.device.library.core;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.call.GetTapeLibraryServiceRequest;
import com.company.product.api.plugin.features.tape.library.call.GetSlotInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.InitializeCartridgeRequest;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.core.TapeServiceException;
import com.company.product.services.tape.device.core.TapeDevicePluginServiceCacheable;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.util.logging.Alerter;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TapeLibraryPluginService extends TapeDevicePluginServiceCacheable {
    /**
     * The qualifier selects the Alerter bean named AlerterTape rather than any other bean of that
     * type.
     */
    @Autowired
    @Qualifier("AlerterTape")
    protected Alerter alerter;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private TapeService tapeService;
    @Autowired
    private TapeLibraryService tapeLibraryService;


    /**
     * Builds the plugin service from the library's current values: uuid, path, the drive paths
     * tapeLibraryService prepares for the plugin, and the assigned transporter converted to plugin
     * host info. Catching Throwable means a failed lookup, conversion or plugin call all surface
     * as TapeServiceException with the cause attached.
     */
    @Override
    protected com.company.product.api.plugin.features.tape.library.TapeLibraryService getSpecificService(final Long id)
            throws TapeServiceException {
        try {
            final TapeLibrary library = gr.get(TapeLibrary.class, id);
            final PluginTapeLibraryIdentifier libraryIdentifier = new PluginTapeLibraryIdentifier(
                    library.getUuid(), library.getPath(), tapeLibraryService.getDrivePathsForPluginService(library));
            final GetTapeLibraryServiceRequest serviceRequest = new GetTapeLibraryServiceRequest();
            serviceRequest.setLibrary(libraryIdentifier);
            serviceRequest.setHostInfo(PluginDtoHelperService.toPluginType(library.getAssignedTransporter()));
            // Block size comes from the same getter in both variants; only identity, host and
            // compression switch between current and desired.
            serviceRequest.setBlockSize(library.getBlockSize());
            // DtoHelperService.convertTo maps the library's compression value onto the plugin's
            // cartridge compression enum.
            serviceRequest.setCartridgeCompression(DtoHelperService.convertTo(
                    TapeConstants.TAPE_CARTRIDGE_COMPRESSION.class, library.getTapeCompression()));
            return tapeService.getPluginTapeService().getTapeLibraryService(serviceRequest);
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    /**
     * Mirror of getSpecificService that reads the desired uuid, path, drive paths, transporter and
     * compression, so a plugin service can be built for settings not yet applied; the block size
     * is still the current one.
     */
    @Override
    protected com.company.product.api.plugin.features.tape.library.TapeLibraryService getDesiredValueSpecificService(
            final Long id) throws TapeServiceException {
        try {
            final TapeLibrary library = gr.get(TapeLibrary.class, id);
            final PluginTapeLibraryIdentifier libraryIdentifier = new PluginTapeLibraryIdentifier(
                    library.getUuidDesired(), library.getPathDesired(), tapeLibraryService.getDesiredDrivePaths(library));
            final GetTapeLibraryServiceRequest serviceRequest = new GetTapeLibraryServiceRequest();
            serviceRequest.setLibrary(libraryIdentifier);
            serviceRequest.setHostInfo(PluginDtoHelperService.toPluginType(
                    library.getAssignedTransporterDesired()));
            serviceRequest.setBlockSize(library.getBlockSize());
            serviceRequest.setCartridgeCompression(DtoHelperService.convertTo(
                    TapeConstants.TAPE_CARTRIDGE_COMPRESSION.class, library.getCompressionDesired()));
            return tapeService.getPluginTapeService().getTapeLibraryService(serviceRequest);
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    /**
     * Same as the three-argument overload with useDesiredValues and isNew both false, i.e. current
     * values. The cast relies on getService returning what the overrides above create, and any
     * failure, including a failed cast, becomes TapeLibraryServiceException.
     */
    public com.company.product.api.plugin.features.tape.library.TapeLibraryService getPluginTapeLibraryService(
            final Long id) throws TapeLibraryServiceException {
        try {
            return (com.company.product.api.plugin.features.tape.library.TapeLibraryService) getService(id, false,
                    false);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public com.company.product.api.plugin.features.tape.library.TapeLibraryService getPluginTapeLibraryService(
            final Long id, final boolean useDesiredValues)
            throws TapeLibraryServiceException {
        try {
            return (com.company.product.api.plugin.features.tape.library.TapeLibraryService) getService(id,
                    useDesiredValues, false);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Both flags go to getService unchanged; isNew is interpreted there.
     */
    public com.company.product.api.plugin.features.tape.library.TapeLibraryService getPluginTapeLibraryService(
            final Long id, final boolean useDesiredValues,
                                                          final boolean isNew)
            throws TapeLibraryServiceException {
        try {
            return (com.company.product.api.plugin.features.tape.library.TapeLibraryService) getService(id,
                    useDesiredValues, isNew);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public PluginTapeDriveIdentifier getPluginTapeDriveIdentifier(final TapeLibraryDrive tapeDrive) {
        return new PluginTapeDriveIdentifier(tapeDrive.getUuid(), tapeDrive.getPath(), tapeDrive.getIndex());
    }

    /**
     * Each call draws a fresh random UUID for the second argument, so two requests for the same
     * drive and cartridge never share it. A null cartridgeUuid is sent as an empty string and the
     * erase type is always QUICK. Compression and block size come from the library's current
     * values, not the desired ones.
     */
    public InitializeCartridgeRequest createTapeInitiatingRequest(TapeLibrary library,
                                                                  TapeLibraryDrive tapeDrive,
                                                                  String cartridgeUuid) {
        return new InitializeCartridgeRequest(getPluginTapeDriveIdentifier(tapeDrive),
                UUID.randomUUID().toString(),
                null == cartridgeUuid ? "" : cartridgeUuid,
                TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE.QUICK,
                DtoHelperService.convertTo(TapeConstants.TAPE_CARTRIDGE_COMPRESSION.class, library.getTapeCompression()),
                library.getBlockSize());
    }

    /**
     * Copies the slot index and maps the slot type onto the plugin's slot type enum.
     */
    public PluginTapeLibrarySlot getPluginTapeLibrarySlot(TapeLibrarySlot tapeLibrarySlot) {
        return new PluginTapeLibrarySlot(tapeLibrarySlot.getIndex(),
                DtoHelperService.convertTo(TapeConstants.TAPE_SLOT_TYPE.class, tapeLibrarySlot.getType()));
    }

    /**
     * Wraps the result of getPluginTapeLibrarySlot, so both carry the same index and type.
     */
    public GetSlotInfoRequest getPluginGetSlotInfoRequest(TapeLibrarySlot tapeLibrarySlot) {
        return new GetSlotInfoRequest(getPluginTapeLibrarySlot(tapeLibrarySlot));
    }

}
