/*
 * Builds plugin-side tape drive services from stored drive records. A drive is loaded by id, and
 * its uuid, path, assigned transporter, block size and compression go into a
 * GetTapeDriveServiceRequest answered by the tape service's plugin. One builder reads the current
 * values and the other the desired values. The public accessors go through the parent's getService
 * and wrap any failure in TapeDriveServiceException. The class also builds cartridge
 * initialization requests from a drive's settings.
 */
package com.company.product.services.tape.device.drive.core;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.call.GetTapeDriveServiceRequest;
import com.company.product.api.plugin.features.tape.drive.call.InitializeCartridgeRequest;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.core.TapeServiceException;
import com.company.product.services.tape.device.core.TapeDevicePluginServiceCacheable;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.StringUtils;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TapeDrivePluginService extends TapeDevicePluginServiceCacheable {

    @Autowired
    @Qualifier("AlerterTape")
    protected Alerter alerter;

    /**
     * Used to load the TapeDrive entity for the given id in both builders.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private TapeService tapeService;

    @Override
    protected com.company.product.api.plugin.features.tape.drive.TapeDriveService getSpecificService(Long id)
            throws TapeServiceException {
        // Everything, including the entity lookup, sits inside the try, so any Throwable reaches
        // the caller as a TapeServiceException.
        try {
            TapeDrive tapeDrive = gr.get(TapeDrive.class, id);
            String uuid = tapeDrive.getUuid();
            String path = tapeDrive.getPath();
            TransporterHost th = tapeDrive.getAssignedTransporter();
            Integer blockSize = tapeDrive.getBlockSize();
            // The drive's compression setting is converted to the plugin constant type before it
            // goes into the request.
            TapeConstants.TAPE_CARTRIDGE_COMPRESSION compression = DtoHelperService.convertTo(
                    TapeConstants.TAPE_CARTRIDGE_COMPRESSION.class, tapeDrive.getTapeCompression());
            // The plugin identifies the drive by its uuid and device path.
            PluginTapeDriveIdentifier drive = new PluginTapeDriveIdentifier(uuid, path);
            GetTapeDriveServiceRequest request = new GetTapeDriveServiceRequest();
            request.setDrive(drive);
            request.setHostInfo(PluginDtoHelperService.toPluginType(th));
            request.setBlockSize(blockSize);
            request.setCartridgeCompression(compression);
            // The plugin tape service returns the service for this request; it is logged with the
            // drive as prefix and then returned unchanged.
            com.company.product.api.plugin.features.tape.drive.TapeDriveService pluginService = tapeService
                    .getPluginTapeService().getTapeDriveService(request);
            alerter.l7info(Options.prefixedBy(new Identifiable[]{tapeDrive}), "services.tape.drive.plugin.service",
                    StringUtils.toString(pluginService));
            return pluginService;
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    /**
     * Same steps as the current-value builder, but uuid, path, transporter and compression come
     * from the desired fields. Block size still comes from getBlockSize.
     */
    @Override
    protected com.company.product.api.plugin.features.tape.drive.TapeDriveService getDesiredValueSpecificService(Long id)
            throws TapeServiceException {
        try {
            TapeDrive tapeDrive = gr.get(TapeDrive.class, id);
            String uuid = tapeDrive.getUuidDesired();
            String path = tapeDrive.getPathDesired();
            TransporterHost th = tapeDrive.getAssignedTransporterDesired();
            Integer blockSize = tapeDrive.getBlockSize();
            TapeConstants.TAPE_CARTRIDGE_COMPRESSION compression = DtoHelperService.convertTo(
                    TapeConstants.TAPE_CARTRIDGE_COMPRESSION.class, tapeDrive.getCompressionDesired());
            PluginTapeDriveIdentifier drive = new PluginTapeDriveIdentifier(uuid, path);
            GetTapeDriveServiceRequest request = new GetTapeDriveServiceRequest();
            request.setDrive(drive);
            request.setHostInfo(PluginDtoHelperService.toPluginType(th));
            request.setBlockSize(blockSize);
            request.setCartridgeCompression(compression);
            com.company.product.api.plugin.features.tape.drive.TapeDriveService pluginService = tapeService
                    .getPluginTapeService().getTapeDriveService(request);
            alerter.l7info(Options.prefixedBy(new Identifiable[]{tapeDrive}), "services.tape.drive.plugin.service",
                    StringUtils.toString(pluginService));
            return pluginService;
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    /**
     * Asks the parent's getService for current values, not new. Any failure, including the cast,
     * is wrapped in TapeDriveServiceException.
     */
    public com.company.product.api.plugin.features.tape.drive.TapeDriveService getPluginTapeDriveService(Long id)
            throws TapeDriveServiceException {
        try {
            return (com.company.product.api.plugin.features.tape.drive.TapeDriveService) getService(id, false, false);
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    /**
     * When desiredValue is true, the desired-value fields are requested; isNew is false.
     */
    public com.company.product.api.plugin.features.tape.drive.TapeDriveService getPluginTapeDriveService(Long id,
            boolean desiredValue) throws TapeDriveServiceException {
        try {
            return (com.company.product.api.plugin.features.tape.drive.TapeDriveService) getService(id, desiredValue,
                    false);
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    /**
     * Passes both flags through unchanged to getService.
     */
    public com.company.product.api.plugin.features.tape.drive.TapeDriveService getPluginTapeDriveService(Long id,
            boolean desiredValue, boolean isNew) throws TapeDriveServiceException {
        try {
            return (com.company.product.api.plugin.features.tape.drive.TapeDriveService) getService(id, desiredValue,
                    isNew);
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    public InitializeCartridgeRequest createTapeInitiatingRequest(TapeDrive tapeDrive, String preUuid) {
        // Each call gets a fresh random UUID, and a null preUuid becomes an empty string. Erase
        // type is always QUICK, and compression and block size come from the drive. For example, a
        // null preUuid on a drive with block size 65536 gives a request with "", QUICK and 65536.
        return new InitializeCartridgeRequest(UUID.randomUUID().toString(), preUuid == null ? "" : preUuid,
                TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE.QUICK,
                DtoHelperService.convertTo(TapeConstants.TAPE_CARTRIDGE_COMPRESSION.class, tapeDrive.getTapeCompression()),
                tapeDrive.getBlockSize());
    }
}
