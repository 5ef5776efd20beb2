/*
 * Holds the steps shared by tape drive operations: refreshing a drive, attaching and detaching it
 * through the plugin-side drive service, raising drive alerts, and turning failures into error
 * info. Both discoverTapeDrive and attachTapeDrive end in discoverCartridgeInTapeDrive. That step
 * reconciles the cartridge the plugin reports with the cartridge recorded as inserted in the
 * drive. Each step reports progress on the listener it is given. Attach and detach also route
 * plugin progress through that listener's withSpan(40, 80).
 */
package com.company.product.services.tape.device.drive.core.operation;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.drive.call.AttachDriveRequest;
import com.company.product.api.plugin.features.tape.drive.call.AttachDriveResponse;
import com.company.product.api.plugin.features.tape.drive.call.DetachDriveRequest;
import com.company.product.api.plugin.features.tape.drive.call.DetachDriveResponse;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.state.Alert;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.exception.TapeCartridgeDuplicatedException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.core.operation.AbstractTapeDeviceOperation;
import com.company.product.services.tape.device.drive.core.TapeDriveExceptionProcessingService;
import com.company.product.services.tape.device.drive.core.TapeDrivePluginService;
import com.company.product.services.tape.device.drive.core.TapeDriveService;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.StringUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import static org.apache.commons.lang3.StringUtils.isNotEmpty;

public class AbstractTapeDriveOperation extends AbstractTapeDeviceOperation
{
    /**
     * Collaborators set by Spring field injection and used directly by subclasses such as
     * DiscoverTapeDriveOperation.
     */
    @Autowired
    protected AuthenticationService authenticationService;

    @Autowired
    protected TapeDriveService tapeDriveService;

    @Autowired
    protected TapeDrivePluginService tapeDrivePluginService;

    @Autowired
    protected TapeDriveExceptionProcessingService tapeDriveExceptionProcessingService;

    @Autowired
    protected TapeCartridgeService tapeCartridgeService;

    /**
     * Builds an alert whose text is the drive name, a colon and a localised title chosen by change
     * status, then hands it to tapeDriveService.attachAlert with reason passed through.
     * CREATE_PENDING and RECREATE_PENDING share a title. Any status other than those,
     * CHANGE_PENDING and NONE throws FeatureNotSupportedException before any alert is built.
     */
    protected void createAlert(final TapeDrive tapeDrive, final StateInfo.CHANGE_STATUS changeStatus,
                               final String reason)
    {
        String title;

        switch (changeStatus) {
            case CREATE_PENDING:
            case RECREATE_PENDING:
                title = "services.tape.drive.alert.title1";
                break;
            case CHANGE_PENDING:
                title = "services.tape.drive.alert.title2";
                break;
            case NONE:
                title = "services.tape.drive.alert.title3";
                break;
            default:
                throw new FeatureNotSupportedException("unsupported status " + changeStatus);
        }

        final Alert alert = new Alert(0l, tapeDrive.getName() + ": " + Lang.get(title), reason);

        tapeDriveService.attachAlert(tapeDrive, alert);
    }

    /**
     * Refreshes a drive from the plugin in four steps: fetch drive info, reconcile the stored
     * UUID, stop with TAPE_DEVICE_CONFIG_CHANGED if tapeService reports a config change, then
     * reconcile the cartridge. Progress is reported at 30 before the info call, 90 before
     * cartridge work and 100 at the end. The plugin service lookup passes false where
     * attachTapeDrive passes its useDesiredValues flag.
     */
    protected void discoverTapeDrive(TapeDrive tapeDrive, final ProgressListener progressListener) throws Throwable
    {
        tapeDrive = gr.reattach(tapeDrive);

        TapeCartridge cartridge = null;

        final com.company.product.api.plugin.features.tape.drive.TapeDriveService pluginService =
                tapeDrivePluginService.getPluginTapeDriveService(tapeDrive.getId(), false, true);

        progressListener.report(30);
        final GetDriveInfoResponse response = tapeDriveService.getDriveInfo(pluginService, tapeDrive);

        // The returned drive replaces the local one, because updateTapeDriveInfo returns the saved
        // instance when it saves.
        tapeDrive = updateTapeDriveInfo(tapeDrive, response);

        // The check runs after UUID reconciliation and before cartridge discovery, so a config
        // change leaves cartridge records untouched.
        if (tapeService.isConfigChangedOnRefresh(tapeDrive.getId()))
            throw new TapeException().setReason(TapeConstants.REASON.TAPE_DEVICE_CONFIG_CHANGED);

        progressListener.report(90);
        cartridge = discoverCartridgeInTapeDrive(tapeDrive, response.getCartridge());
        progressListener.report(100);

        alerter.l7info(Options.prefixedBy(tapeDrive), "services.tape.drive.discover.finished",
                StringUtils.toString(cartridge));
    }

    /**
     * Compares the stored UUID with the one the plugin reports. When they differ, the reported
     * UUID becomes the drive's UUID, the old one goes into uuidDesired, and the drive is saved and
     * the change logged. Example: stored A and reported B give uuid B and uuidDesired A. The
     * stored UUID must not be null, since equals is called on it. When the two match, the drive is
     * returned without saving.
     */
    @Transactional(readOnly = false)
    public TapeDrive updateTapeDriveInfo(TapeDrive tapeDrive, final GetDriveInfoResponse response)
    {
        tapeDrive = gr.reattach(tapeDrive);

        final String deviceUuid = tapeDrive.getUuid();
        if (!deviceUuid.equals(response.getDrive().getIdentifier().getUuid())) {
            tapeDrive.setUuid(response.getDrive().getIdentifier().getUuid());

            tapeDrive.setUuidDesired(deviceUuid);
            tapeDrive = gr.saveAndFlush(tapeDrive);

            alerter.l7info(Options.prefixedBy(tapeDrive), "services.tape.drive.discover.update.uuid.drive", deviceUuid,
                    tapeDrive.getUuid());
        }

        return tapeDrive;
    }

    /**
     * Returns the cartridge record matching what the plugin sees in the drive, or null for an
     * empty drive. Cartridges displaced from the drive are marked offline at the drive's default
     * offline location, which may be null.
     */
    @SuppressWarnings("OverlyComplexMethod")
    private TapeCartridge discoverCartridgeInTapeDrive(TapeDrive tapeDrive,
                                                       final PluginTapeCartridge pluginTapeCartridge) throws Throwable
    {
        tapeDrive = gr.reattach(tapeDrive);

        final TapeLocation defaultOfflineLocation =
                tapeDrive.getDefaultOfflineLocation() == null ? null :
                        gr.reattach(tapeDrive.getDefaultOfflineLocation());

        // For an empty drive, a recorded cartridge that can be identified is marked offline, and
        // one that cannot goes through removeOrMarkAsOffline. Nothing is created.
        if (tapeCartridgeDiscoverService.isEmptyDrive(pluginTapeCartridge)) {
            // expect on empty drive
            final TapeCartridge cartridge = tapeCartridgeService.getInsertedCartridgeInDrive(tapeDrive);

            if (cartridge != null) {
                if (tapeCartridgeService.canIdentify(cartridge)) {
                    tapeCartridgeService.markCartridgeAsOffline(cartridge, defaultOfflineLocation);
                } else {
                    tapeCartridgeService.removeOrMarkAsOffline(cartridge, defaultOfflineLocation);
                }
            }

            return null;
        }

        final String cartridgeUuid = pluginTapeCartridge.getIdentifier().getUuid();
        final String barcode = pluginTapeCartridge.getIdentifier().getBarcode();

        // A cartridge still recorded in the drive is kept only if it matches the reported one by
        // UUID or by barcode. For example, a stored barcode X1 with no UUID matches a reported
        // barcode X1. A non-matching identifiable cartridge is marked offline. An unidentifiable
        // one is passed to gr.remove whether it matches or not.
        final TapeCartridge insertedCartridge = tapeCartridgeService.getInsertedCartridgeInDrive(tapeDrive);

        if (insertedCartridge != null) {
            if (tapeCartridgeService.canIdentify(insertedCartridge)) {
                final boolean sameCartridge =
                        insertedCartridge.getUuid() != null && insertedCartridge.getUuid().equals(cartridgeUuid) ||
                                (insertedCartridge.getBarcode() != null &&
                                        insertedCartridge.getBarcode().equals(barcode));

                if (!sameCartridge)
                    tapeCartridgeService.markCartridgeAsOffline(insertedCartridge, defaultOfflineLocation);
            } else {
                gr.remove(insertedCartridge);
            }
        }

        // Duplicate checks run only for non-empty identifiers, after the reconciliation above and
        // before the lookup.
        if (isNotEmpty(cartridgeUuid)) {
            tapeCartridgeDiscoverService.checkDuplicatedItem(TapeCartridgeDuplicatedException.TYPE.UUID, tapeDrive,
                    cartridgeUuid, null);
        }

        if (isNotEmpty(barcode)) {
            tapeCartridgeDiscoverService.checkDuplicatedItem(TapeCartridgeDuplicatedException.TYPE.BARCODE, tapeDrive,
                    barcode, null);
        }

        TapeCartridge cartridge = null;

        // The lookup prefers the UUID and uses the barcode only when the UUID is null. With no
        // match, a new cartridge is created in the drive; otherwise the found one is updated as
        // staying in it.
        if (cartridgeUuid != null) {
            cartridge = tapeCartridgeService.getByUuid(cartridgeUuid);
        } else if (barcode != null) {
            cartridge = tapeCartridgeService.getByBarcode(barcode);
        }

        if (cartridge == null) {
            cartridge = tapeCartridgeDiscoverService.createNewInTapeDrive(tapeDrive, pluginTapeCartridge);
        } else {
            cartridge = tapeCartridgeDiscoverService.updateCartridgeByStayInTapeDrive(cartridge, tapeDrive,
                    pluginTapeCartridge);
        }

        return cartridge;
    }

    /**
     * Attaches through the plugin service, with useDesiredValues passed to its lookup, then
     * reconciles the cartridge from the attach response. Progress is reported at 30, then plugin
     * progress through withSpan(40, 80), then 90 and 100. Unlike detachTapeDrive, this method
     * needs a non-null listener.
     */
    protected void attachTapeDrive(TapeDrive tapeDrive, final ProgressListener progressListener,
                                   final boolean useDesiredValues) throws Throwable
    {
        final com.company.product.api.plugin.features.tape.drive.TapeDriveService pluginService = tapeDrivePluginService
                .getPluginTapeDriveService(tapeDrive.getId(), useDesiredValues, true);

        progressListener.report(30);

        final AttachDriveRequest attachDriveRequest = new AttachDriveRequest();
        final ProgressListener pluginPl = progressListener.withSpan(40, 80);
        attachDriveRequest.setProgressListener(pluginPl::report);

        final AttachDriveResponse attachDriveResponse = pluginService.attach(attachDriveRequest);

        alerter.l7info(Options.prefixedBy(tapeDrive), "services.tape.drive.attach.response",
                StringUtils.toString(attachDriveResponse));

        progressListener.report(90);

        discoverCartridgeInTapeDrive(tapeDrive, attachDriveResponse.getCartridge());

        progressListener.report(100);
    }

    /**
     * Detaches through the plugin, then has tapeCartridgeService update the drive's cartridges. A
     * null progressListener is accepted; every report and the plugin progress hook are then
     * skipped. The cartridge update runs only after detach returns, so an exception from the
     * plugin skips it.
     */
    public void detachTapeDrive(TapeDrive tapeDrive, final ProgressListener progressListener) throws Throwable
    {
        final com.company.product.api.plugin.features.tape.drive.TapeDriveService pluginService =
                tapeDrivePluginService.getPluginTapeDriveService(tapeDrive.getId(), false, true);

        if (progressListener != null)
            progressListener.report(30);

        final DetachDriveRequest request = new DetachDriveRequest();

        alerter.l7info(Options.prefixedBy(tapeDrive), "services.tape.drive.detach.request",
                StringUtils.toString(request));

        if (progressListener != null) {
            final ProgressListener pluginPl = progressListener.withSpan(40, 80);
            request.setProgressListener(pluginPl::report);
        }

        final DetachDriveResponse response = pluginService.detach(request);

        alerter.l7info(Options.prefixedBy(tapeDrive), "services.tape.drive.detach.response",
                StringUtils.toString(response));

        if (progressListener != null)
            progressListener.report(100);

        tapeCartridgeService.updateCartridgesOnDeviceDetachedOrRemoved(tapeDrive);
    }

    /**
     * Packs the failure with its context, including the drive's assigned transporter, for
     * TapeDriveExceptionProcessingService. Job and cartridge may be null; the refresh path passes
     * a null cartridge and the request's job, which may itself be null.
     */
    protected ErrorInfoResponse getErrorInfo(final Throwable t, @N final Job job, final TapeDrive tapeDrive,
                                             @N final TapeCartridge cartridge, final ErrorInfoRequest.ACTION action)
    {
        final ErrorInfoRequest request
                = new ErrorInfoRequest(t, job, tapeDrive, tapeDrive.getAssignedTransporter(), cartridge, action);

        return tapeDriveExceptionProcessingService.getErrorInfo(request);
    }
}
