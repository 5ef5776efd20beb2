/*
 * Exclusive lock on a transporter host, built on AbstractExclusiveLock. createLock uses the host's
 * runtime UUID as the identifier and sets the owner to one created from a localized text. The
 * public constructor accepts any owner and identifier.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;

public class TransporterExclusiveLock extends AbstractExclusiveLock {


    public static TransporterExclusiveLock createLock(LockService lockService, TransporterHost th,
                                                      LockingConstants.LOCK_REASON lockReason) {
        // The owner is fixed by createLock, so every lock made this way shares one owner
        // description.
        return new TransporterExclusiveLock(lockService, lockReason,
                LockOwner.create(Lang.get("services.transporter.lock.plugin.api")),
                getLockIdentifier(th));
    }

    public TransporterExclusiveLock(LockService lockService, LockingConstants.LOCK_REASON lockReason, LockOwner lockOwner,
                                String lockIdentifier) {
        super(lockService, lockReason, lockOwner, lockIdentifier);
    }

    private static String getLockIdentifier(TransporterHost th) {
        // Unlike ReplicaExclusiveLock, no prefix is added: the identifier is the raw UUID from the
        // host's runtime info, which must be non-null.
        return th.getRuntimeInfo().getUuid();
    }

}
