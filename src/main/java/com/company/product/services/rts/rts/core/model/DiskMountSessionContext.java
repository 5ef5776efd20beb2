/*
 * Holds the state of one disk mount session, which code may read and change from several threads.
 * Each field is therefore volatile, and each setter returns the context so calls chain.
 */
package com.company.product.services.rts.rts.core.model;

import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.services.flr.core.model.AbstractFlrSessionContext;

/**
 * Context of one disk mount session: the savepoint disks prepared by the plugin, which are then
 * mounted to an agent.
 */
public class DiskMountSessionContext extends AbstractFlrSessionContext<DiskMountSessionContext> {

    private volatile VirtualMountSession virtualMountSession;

    /**
     * The plugin request id shared by the prepare and the mount of the disks.
     */
    private volatile String requestId;

    /**
     * Keeps the session from expiring while disks are mounted for a recovery or a scan.
     */
    private volatile boolean recoveryInProgress;

    /**
     * Only the uuid is set here. The mount session, request id and flag start as null, null and
     * false until set.
     */
    public DiskMountSessionContext(String uuid) {
        this.uuid = uuid;
    }

    @Override
    protected DiskMountSessionContext me() {
        return this;
    }

    public VirtualMountSession getVirtualMountSession() {
        return virtualMountSession;
    }

    public DiskMountSessionContext setVirtualMountSession(VirtualMountSession virtualMountSession) {
        this.virtualMountSession = virtualMountSession;
        return this;
    }

    public String getRequestId() {
        return requestId;
    }

    public DiskMountSessionContext setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public boolean isRecoveryInProgress() {
        return recoveryInProgress;
    }

    /**
     * Each field is volatile on its own, but setting several in a row is not one step, so a reader
     * may see only some of them updated.
     */
    public DiskMountSessionContext setRecoveryInProgress(boolean recoveryInProgress) {
        this.recoveryInProgress = recoveryInProgress;
        return this;
    }
}
