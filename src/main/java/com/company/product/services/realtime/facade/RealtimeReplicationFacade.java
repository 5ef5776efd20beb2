/*
 * Exposes real-time replication files to remote callers: each of the three methods asks
 * RealtimeReplicationJobService for a file and turns any Throwable into a
 * RealtimeReplicationException, so callers only ever get that checked exception. The class
 * annotations make it a Spring service that acts for the RealtimeReplicationManagement remoting
 * interface. Each method is guarded by the same license property, the same permission and the same
 * master-tenant flag.
 */
package com.company.product.services.realtime.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.realtimereplication.RealtimeReplicationException;
import com.company.product.api.services.realtimereplication.RealtimeReplicationManagement;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.licensing.instrumentation.Licensed;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Real-time Replication remote facade implementation.
 *
 */
@Service
@RemotingApiAction(RealtimeReplicationManagement.class)
public class RealtimeReplicationFacade implements RealtimeReplicationManagement {
    /**
     * The only collaborator here; it supplies both the journal service installer and the IO filter
     * bundle.
     */
    @Autowired
    private RealtimeReplicationJobService realtimeReplicationJobService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_CREATE_REAL_TIME_REPLICATION, value = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    public File downloadJournalServiceInstaller() throws RealtimeReplicationException {
        try {
            return this.realtimeReplicationJobService.getJournalServiceInstaller();
        } catch (Throwable t) {
            // Catching Throwable rather than Exception also wraps Errors, so the remote caller
            // gets the declared exception type for any failure.
            throw new RealtimeReplicationException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_CREATE_REAL_TIME_REPLICATION, value = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    public File downloadIoFilterBundle() throws RealtimeReplicationException {
        try {
            return this.realtimeReplicationJobService.getIoFilterBundleVaio7();
        } catch (Throwable t) {
            throw new RealtimeReplicationException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_CREATE_REAL_TIME_REPLICATION, value = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    public String getIoFilterBundleName() throws RealtimeReplicationException {
        try {
            // Gets the same file as downloadIoFilterBundle and returns only File.getName, the last
            // element of its path, so a failure to get the file shows up here too, wrapped the
            // same way.
            return this.realtimeReplicationJobService.getIoFilterBundleVaio7().getName();
        } catch (Throwable t) {
            throw new RealtimeReplicationException(t);
        }
    }
}
