/*
 * Common base for turning a failed tape action into an ErrorInfoResponse of alarm event, alert
 * text and reason text. Subclasses implement getErrorInfo; the two protected handlers cover a
 * plugin TapeException and any other throwable. Every text is looked up through Lang, and the
 * helpers build message keys from enum names, so renaming a constant changes the key it reads.
 */
package com.company.product.services.tape.core;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.services.core.annotations.N;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.core.event.EventError178;
import com.company.product.services.tape.core.event.EventError184;
import com.company.product.services.tape.core.event.EventError228;
import com.company.product.services.tape.core.event.EventError257;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Turns a failure of an action on a tape device into an alarm, an alert text for the device and a
 * reason text. The device kinds handle their own failures and leave the rest to the common
 * handling here.
 */
public abstract class AbstractTapeExceptionProcessingService {

    /**
     * getReasonText lowercases these names into keys, so each new constant needs a matching
     * message entry.
     */
    public enum REASON_ERROR {
        DRIVE_BUSY,
        DRIVE_EMPTY,
        DRIVE_FULL,
        SLOT_BUSY,
        SLOT_EMPTY,
        SLOT_FULL,
        DRIVE_OR_SLOT_BUSY,
        CHANGER_BUSY,
        CHANGER_BAD_STATE,
        DEVICE_REQUIRE_CLEAN,
        MOVE_FAILED,
        CARTRIDGE_NOT_GRANTED,
        LIBRARY_NOT_GRANTED,
        TRANSPORTER_UNAVAILABLE,
        HARDWARE_FAILURE
    }

    /**
     * Only DRIVE and SLOT have their own case in getComponentName; CHANGER, like any constant
     * added later, takes the default changer text.
     */
    public enum COMPONENT {
        DRIVE,
        CHANGER,
        SLOT
    }

    public enum REASON_TYPE {
        EMPTY,
        FULL
    }

    /**
     * The tape Alerter bean, chosen by qualifier name; it is protected so subclasses reach it
     * directly.
     */
    @Autowired
    @Qualifier("AlerterTape")
    protected Alerter alerter;

    /**
     * Implemented per device kind; the common handlers below show the expected response, given as
     * alarm event, then alert text, then reason text.
     */
    public abstract ErrorInfoResponse getErrorInfo(ErrorInfoRequest request);

    /**
     * A plugin failure that the device kind does not handle itself: a lost transporter, or a
     * hardware failure of the device (with the cartridge, when the action had one).
     */
    protected ErrorInfoResponse handleCommonPluginException(ErrorInfoRequest request) {
        // The cast assumes the throwable is a TapeException; any other type throws
        // ClassCastException, so such failures belong in handleCommonException.
        TapeException t = (TapeException) request.getThrowable();
        Job job = request.getJob();
        TapeDevice device = request.getTapeDevice();
        TapeCartridge cartridge = request.getTapeCartridge();

        BasicEvent alarm;
        String alert;
        String reasonText;
        // A lost transporter is checked first and gets its own alarm with the transporter host,
        // whatever cartridge the action had.
        if (t.getReason() == TapeConstants.REASON.TRANSPORTER_UNAVAILABLE) {
            reasonText = getReasonText(REASON_ERROR.TRANSPORTER_UNAVAILABLE);
            alarm = new EventError184(job, device, request.getTransporterHost());
            // The host may be null: the alert then uses the common n/a text, while EventError184
            // receives the null as it is.
            alert = Lang.get("services.tape.alert.transporter.unavailable", device.getName(), getDeviceType(device),
                    request.getTransporterHost() == null ? Lang.get("common.na") : request.getTransporterHost().getName());
        } else {
            // Any other reason counts as a hardware failure; the exception's own message is
            // preferred, and the generic hardware-failure text is used only when that message is
            // null.
            reasonText = t.getMessage() != null ? t.getMessage() : getReasonText(REASON_ERROR.HARDWARE_FAILURE);
            // With a cartridge, both alarm and alert name it; without one, EventError178 gets no
            // reason text at all and the alert names only the device.
            if (cartridge != null) {
                alarm = new EventError228(job, device, cartridge, getActionName(request.getAction()), reasonText);
                alert = getHardwareFailureByCartridge(device, cartridge);
            } else {
                alarm = new EventError178(job, device, getActionName(request.getAction()));
                alert = getHardwareFailure(device);
            }
        }
        return new ErrorInfoResponse(alarm, alert, reasonText);
    }

    /**
     * Any other failure: its description is the reason, tied to the cartridge when the action had
     * one, else to the device.
     */
    protected ErrorInfoResponse handleCommonException(ErrorInfoRequest request) {
        // The throwable's description from Utils.getDescription serves as both alert and reason
        // text.
        String reasonText = Utils.getDescription(request.getThrowable());
        // With a cartridge the alarm is EventError228, which takes the job; without one it is
        // EventError257, which takes no job.
        BasicEvent alarm = request.getTapeCartridge() != null
                ? new EventError228(request.getJob(), request.getTapeDevice(), request.getTapeCartridge(), getActionName(request.getAction()), reasonText)
                : new EventError257(request.getTapeDevice(), getActionName(request.getAction()), reasonText);
        return new ErrorInfoResponse(alarm, reasonText, reasonText);
    }

    protected String getReasonText(REASON_ERROR reason) {
        // Builds the key from the lowercased constant name, so SLOT_EMPTY reads
        // services.tape.reason.error.slot_empty.
        return Lang.get("services.tape.reason.error." + reason.name().toLowerCase());
    }

    protected String getComponentName(COMPONENT component) {
        switch (component) {
            case DRIVE:
                return Lang.get("common.type.drive");
            case SLOT:
                return Lang.get("common.type.slot");
            default:
                return Lang.get("common.type.tapelibrarychanger");
        }
    }

    protected String getReasonType(REASON_TYPE type) {
        return Lang.get("services.tape.reason.type." + type.name().toLowerCase());
    }

    protected String getActionName(ErrorInfoRequest.ACTION action) {
        // Actions use the same key scheme: the lowercased constant name appended to
        // services.tape.action.
        return Lang.get("services.tape.action." + action.name().toLowerCase());
    }

    protected String getDeviceType(TapeDevice device) {
        // Only a TapeDrive is named a standalone drive; every other device type gets the library
        // name.
        return Lang.get(device instanceof TapeDrive ? "common.type.tapestandalonedrive" : "common.type.tapelibrary");
    }

    protected String getHardwareFailure(TapeDevice device) {
        return Lang.get("services.tape.alert.hardware.failure", device.getName(), getDeviceType(device));
    }

    protected String getHardwareFailureByCartridge(TapeDevice device, TapeCartridge cartridge) {
        // Device name, device type text and cartridge name fill the message in that order, so the
        // cartridge must be non-null.
        return Lang.get("services.tape.alert.hardware.failure.cartridge", device.getName(), getDeviceType(device), cartridge.getName());
    }

    /**
     * The drive could not rewind the cartridge: names the cartridge and the drive (a library's
     * drive, or the standalone drive itself).
     */
    protected String getUnableToRewindReasonText(TapeDevice device, @N TapeCartridge cartridge, @N TapeLibraryDrive drive) {
        // A null cartridge is shown with the common n/a text, and a null library drive falls back
        // to the device name.
        return Lang.get("services.tape.reason.unable.to.rewind",
                cartridge == null ? Lang.get("common.na") : cartridge.getName(),
                drive == null ? device.getName() : drive.getName());
    }
}
