/*
 * Reads and writes the licensing status row through the generic resolver. getStatus returns the
 * first stored row, and saveState copies a LicensingState onto that row, creating the row when
 * none exists.
 */
package com.company.product.services.licensing.status;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.status.model.LicensingStatus;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the tenant's licensing state in its database; the tenant has one status row.
 */
@Service
public class LicensingStatusService {

    @Autowired
    private GenericResolver gr;

    /**
     * The stored status, or null when none was stored yet.
     */
    @Transactional(readOnly = true)
    public LicensingStatus getStatus() {
        // Every row is loaded and only the first is kept, so if several rows exist, the order
        // getAll returns them in decides which one is used.
        List<LicensingStatus> list = gr.getAll(LicensingStatus.class);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Runs in a transaction of its own, which commits even when the caller's transaction later
     * rolls back, and rolls back on any throwable, checked ones included.
     */
    @Transactional(rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void saveState(LicensingState licensingState) {
        LicensingStatus status = getStatus();
        if (status == null) {
            status = new LicensingStatus();
        }
        // A missing time worked is stored as zero, because the WorkTime column is non-null and the
        // field is a primitive long.
        Long timeWorked = licensingState.getTimeWorkedMillis();
        status.setLicenseUuid(licensingState.getLicense() == null ? null : licensingState.getLicense().getUuid())
                .setLicenseInstallDate(licensingState.getLicenseInstallDate())
                .setWorkTime(timeWorked == null ? 0L : timeWorked);
        gr.save(status);
    }
}
