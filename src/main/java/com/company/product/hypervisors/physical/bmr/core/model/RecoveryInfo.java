/*
 * Holds the mutable state of one recovery session. Lombok generates getters for every field and
 * setters for the non-final ones. The session uuid and the transporter host info are therefore
 * fixed by the constructor, while the other fields change as the session runs. Fields the
 * constructor does not set stay null until their setters are called.
 */
package com.company.product.hypervisors.physical.bmr.core.model;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.hypervisors.physical.bmr.core.listeners.BmrProgressListener;
import com.company.product.services.event.core.model.AbstractEvent;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import org.joda.time.DateTime;

/**
 * The state of one bare metal recovery session, kept in the ephemeral data under "BMR" and the
 * session uuid: the target transporter, what is recovered, the progress and the last event that
 * says what went wrong.
 */
@Getter
@Setter
public class RecoveryInfo {

    /**
     * The constructor takes any of these states, and isRunning treats only RUNNING as running.
     */
    public enum STATE {
        CREATED,
        RUNNING,
        SUCCEEDED,
        FAILED,
        STOPPED
    }

    /**
     * Volatile, so a state written by one thread is visible to other threads that read it.
     */
    private volatile STATE state;
    private final String sessionUuid;
    private final TransporterHostInfo transporterHostInfo;
    private String backupObjectVid;
    private String backupObjectName;
    private String savepointVid;
    /**
     * Source disk vid to target device name, for example "sda".
     */
    private Map<String, String> disksMapping;
    private BmrProgressListener progressListener;
    /**
     * Volatile for the same reason as state.
     */
    private volatile AbstractEvent lastEvent;
    private DateTime executionStartTime;
    private DateTime executionEndTime;
    /**
     * Null until set, since the constructor leaves it unassigned.
     */
    private String pluginUuid;
    /**
     * The state the plugin reported for the recovery job, handed back to it on the next run.
     */
    private byte[] customState;

    public RecoveryInfo(STATE state, String sessionUuid, TransporterHostInfo transporterHostInfo) {
        this.state = state;
        this.sessionUuid = sessionUuid;
        this.transporterHostInfo = transporterHostInfo;
    }

    public boolean isRunning() {
        // CREATED, SUCCEEDED, FAILED and STOPPED all return false, and so does a null state.
        return state == STATE.RUNNING;
    }
}
