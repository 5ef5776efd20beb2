/*
 * Base for the auto-update operations. A subclass calls ensureValidStateForCreate while holding
 * LOCK and then switches the service into an active state, so the check and the switch happen as
 * one step for every operation instance. The base also supplies a fresh 0–100 progress listener, a
 * lock owner built from an action name, and a free-space check that logs the measured space and
 * then refuses to continue when it is too low.
 */
package com.company.product.services.autoupdate.core.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.services.autoupdate.core.AutoUpdateService;
import com.company.product.services.autoupdate.core.AutoUpdateServiceException;
import com.company.product.services.autoupdate.core.dto.AutoUpdateState;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractOperation {

    @Autowired
    @Qualifier("AlerterAutoUpdate")
    protected Alerter alerter;

    @Autowired
    protected AutoUpdateService autoUpdateService;

    @Autowired
    protected OperationService operationService;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected LockService lockService;

    /**
     * Static, so every subclass and instance shares one monitor. Callers must hold it from the
     * state check until their own state update; otherwise two operations could both pass the
     * check.
     */
    protected static final Object LOCK = new Object();

    protected static String AUTO_UPDATE_VID = "auto_update-1";

    /**
     * Reads a copy of the current state; any of the three active states means another run already
     * owns the service. The tenant check comes second, so a running update is reported before a
     * tenant error.
     */
    protected void ensureValidStateForCreate() throws AutoUpdateServiceException {

        AutoUpdateState state = autoUpdateService.getStateCopy();

        if (AutoUpdateState.STATE.DOWNLOADING.equals(state.getState()) ||
        		AutoUpdateState.STATE.UPDATING_PRODUCT.equals(state.getState()) ||
        		AutoUpdateState.STATE.UPDATING_REMOTE_TRANSPORTERS.equals(state.getState())) {
            final String message = Lang.get("autoupdate.already.running");
            throw new AutoUpdateServiceException(message);
        }

        boolean isMasterTenant = MultitenancyInfoService.isMasterTenant();

        if (!isMasterTenant) {
            final String message = Lang.get("autoupdate.not.mt");
            throw new AutoUpdateServiceException(message);            
        }         
    }

    /**
     * Each call returns a new listener covering 0 to 100, and the caller keeps that instance to
     * report progress for one run.
     */
    protected ProgressListener getProgressListener() {
        return ProgressListener.create(0, 100, null);
    }

    protected LockOwner toLockOwner(final String actionName) {
        return LockOwner.create(Lang.get("selfbackup.backup.repo.lock.owner.base", actionName));
    }

    protected void checkFreeSpace(final File targetPath) throws AutoUpdateServiceException {

        // usable space in GB, rounded to two decimals
        final double freeSpaceGb = Math.round(targetPath.getUsableSpace() / 1.073741824E09 * 100.0) / 100.0;

        // The GB figure divides usable bytes by 1.073741824E09 (2^30) and rounds to hundredths;
        // for example, 5,905,580,032 bytes gives 5.5. It is logged with the raw free and usable
        // byte counts before the comparison, so the figures are recorded even when the check
        // fails.
        alerter.l7info("autoupdate.check.free.space", freeSpaceGb, targetPath.getFreeSpace(), targetPath.getUsableSpace(), CommonConstants.MIN_AUTO_UPDATE_FREE_SPACE);

        if (freeSpaceGb < CommonConstants.MIN_AUTO_UPDATE_FREE_SPACE) {
            throw new AutoUpdateServiceException(Lang.get("autoupdate.not.enough.free.space"));
        }
    }
}
