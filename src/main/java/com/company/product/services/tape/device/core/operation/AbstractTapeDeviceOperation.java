/*
 * Builds progress listeners and alarms for tape device operations. With an event, the full
 * progress listener pushes each progress value to the tape service for the device and then to that
 * event, all inside a closure run as the system account. The other helpers raise attach or detach
 * alarms and pick alarm severity and source.
 */
package com.company.product.services.tape.device.core.operation;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.event.EventError221;
import com.company.product.services.tape.core.event.EventError222;
import com.company.product.services.tape.core.operation.AbstractTapeOperation;
import com.company.product.services.tape.device.core.model.TapeDevice;

/**
 * Base type of *Operation classes used to process work of tape device.
 */
public abstract class AbstractTapeDeviceOperation extends AbstractTapeOperation {
    protected ProgressListener getProgressListener(@N AbstractEvent toCreate, TapeDevice tapeDevice,
            PlatformEventConstants.TYPE eventType) {
        // The event or alarm is created once, when the listener is built: EVENT type gives an info
        // event, any other type an info alarm. A null toCreate leaves event null, so later
        // callbacks update only the device progress.
        Event event = toCreate != null
                ? (eventType == PlatformEventConstants.TYPE.EVENT ? alerter.eventInfo(EventConstants.SOURCE.TAPE, toCreate)
                        : alerter.alarmInfo(EventConstants.SOURCE.TAPE, toCreate))
                : null;

        // The system account is resolved once here, and every progress callback runs under its
        // tenant identifier.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        return ProgressListener.create(0, 100, progress -> {
            RunAsClosure closure = new RunAsClosure() {
                @Override
                public <T> T execute() {
                    // A failure to set device progress is only reported, so the event update below
                    // still runs and the callback does not throw.
                    try {
                        tapeService.setProgress(tapeDevice, progress);
                    } catch (Throwable t) {
                        alerter.error(t);
                    }

                    if (event != null) {
                        try {
                            // The description argument is null; only the progress value changes on
                            // the event.
                            alerter.updateProgressAndDescription(event, progress, null);
                        } catch (EventServiceException e) {
                            alerter.error(e);
                        }
                    }

                    return null;
                }
            };

            // The closure always returns null, so the callback's result is null.
            return closure.runAsSystemNoException(accountInfo.getTenantIdentifier());
        });
    }

    /**
     * The callback here runs an empty closure as the system account, so progress values are
     * accepted and nothing is recorded.
     */
    protected ProgressListener getProgressListener() {
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        return ProgressListener.create(0, 100, progress -> {
            RunAsClosure closure = new RunAsClosure() {
                @Override
                public <T> T execute() {
                    return null;
                }
            };

            return closure.runAsSystemNoException(accountInfo.getTenantIdentifier());
        });
    }

    protected void createAlarmAttach(TapeDevice device, String reason, boolean silent) {
        // The silent flag marks the alarm transient; the detach variant below does the same with
        // the failure cause instead of a reason text.
        alerter.alarmWarning(EventConstants.SOURCE.TAPE, new EventError221(device, reason).setTransient(silent));
    }

    protected void createAlarmDetach(TapeDevice device, Throwable t, boolean silent) {
        alerter.alarmWarning(EventConstants.SOURCE.TAPE, new EventError222(device, t).setTransient(silent));
    }

    protected void createCartridgeAlarm(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO stateInfo, BasicEvent event,
            EventConstants.SOURCE source) {
        // Only the ERROR state raises an error alarm. Any other state, including null, raises a
        // warning.
        if (TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.ERROR == stateInfo) {
            alerter.alarmError(source, event);
        } else {
            alerter.alarmWarning(source, event);
        }
    }

    protected EventConstants.SOURCE getAlarmSource(Job job) {
        // A job routes the alarm to the job source; a null job routes it to the tape source.
        return (job != null) ? EventConstants.SOURCE.JOB : EventConstants.SOURCE.TAPE;
    }
}
