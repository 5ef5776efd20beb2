/*
 * Mutable holder for one job object's progress while backups are restored from tape. It holds the
 * savepoints to recover, the savepoint currently in work, the cartridge being read and the one to
 * read next, and the transporter host serving the current cartridge. Setters return the instance
 * so calls can be chained. The two query methods let a caller tell whether another cartridge
 * follows and whether it is the one already in use.
 */
package com.company.product.services.job.run.processing.action.jobObject.tape.state;

import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

public class RecoveryBackupFromTapeJobObjectState {

    private List<Savepoint> savepointsForRecovery;
    private Savepoint currentSavepoint;
    private TapeCartridge currentCartridge;
    private TapeCartridge nextCartridge;
    private TransporterHost currentCartridgeTransporter;

    /**
     * Keeps the given list itself, not a copy, so later changes by the caller show through
     * getSavepointsForRecovery. The other fields start as null.
     */
    public RecoveryBackupFromTapeJobObjectState(List<Savepoint> savepointsForRecovery) {
        this.savepointsForRecovery = savepointsForRecovery;
    }

    public List<Savepoint> getSavepointsForRecovery() {
        return this.savepointsForRecovery;
    }

    public Savepoint getCurrentSavepoint() {
        return this.currentSavepoint;
    }

    public RecoveryBackupFromTapeJobObjectState setCurrentSavepoint(Savepoint currentSavepoint) {
        this.currentSavepoint = currentSavepoint;
        return this;
    }

    public TapeCartridge getCurrentCartridge() {
        return currentCartridge;
    }

    public RecoveryBackupFromTapeJobObjectState setCurrentCartridge(TapeCartridge currentCartridge) {
        this.currentCartridge = currentCartridge;
        return this;
    }

    public TapeCartridge getNextCartridge() {
        return nextCartridge;
    }

    public RecoveryBackupFromTapeJobObjectState setNextCartridge(TapeCartridge nextCartridge) {
        this.nextCartridge = nextCartridge;
        return this;
    }

    public TransporterHost getCurrentCartridgeTransporter() {
        return currentCartridgeTransporter;
    }

    public RecoveryBackupFromTapeJobObjectState setCurrentCartridgeTransporter(TransporterHost currentCartridgeTransporter) {
        this.currentCartridgeTransporter = currentCartridgeTransporter;
        return this;
    }

    /**
     * True only when a next cartridge has been set; it says nothing about whether that cartridge
     * differs from the current one.
     */
    public boolean hasNextCartridge() {
        return nextCartridge != null;
    }

    /**
     * Compares cartridges by id, not by object identity. It returns false when either cartridge is
     * unset, so a missing next cartridge never counts as a match.
     */
    public boolean theSameCurrentAndNextCartridge() {
        return (nextCartridge != null && currentCartridge != null) && nextCartridge.getId().equals(currentCartridge.getId());
    }
}
