/*
 * Polls a realtime replication session on its own thread while a job object's step actions run.
 * The loop runs as the given account, sleeps in five-second ticks and checks after each tick
 * whether it must stop. Once thirty seconds have built up, it reloads the job object and asks the
 * replication service for the session status. It stops when setStopped is called, when the run
 * context is stopped, or when the last status response was unsuccessful. Callers then read that
 * last response through getResponse.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions;

import com.company.product.api.plugin.features.realtime.replication.call.GetSessionStatusResponse;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.utils.Utils;

/**
 * Class for constant checking session status while running step actions and sending progress
 */
public class CheckStatusThread extends Thread {

    /**
     * A status query runs every sixth tick: 5000 added six times reaches 30000.
     */
    private static final long CHECK_STATE_INTERVAL = 5000;
    private static final long GET_SESSION_STATUS_INTERVAL = 30000;

    /**
     * Volatile so setStopped on another thread is seen by this loop at its next check.
     */
    private volatile boolean exit = false;
    private RunJobObjectActionRequest runJobObjectActionRequest;
    private RunAsService runAsService;
    private RealtimeReplicationJobService realtimeReplicationJobService;
    private BasicAccountInfo accountInfo;
    private GenericResolver gr;
    private GetSessionStatusResponse response;

    public CheckStatusThread(RunJobObjectActionRequest runJobObjectActionRequest,
                             RunAsService runAsService,
                             RealtimeReplicationJobService realtimeReplicationJobService,
                             BasicAccountInfo accountInfo,
                             GenericResolver gr) {
        this.runJobObjectActionRequest = runJobObjectActionRequest;
        this.runAsService = runAsService;
        this.realtimeReplicationJobService = realtimeReplicationJobService;
        this.accountInfo = accountInfo;
        this.gr = gr;
    }

    @Override
    public void run() {
        // Runs the loop under the given account, and the no-exception variant keeps failures from
        // escaping the thread.
        runAsService.runAsNoException(() -> {
            long slept = 0;
            do {
                Utils.sleepPeacefully(CHECK_STATE_INTERVAL);

                // Checked right after each sleep, so a stop request is honoured within about one
                // tick and before any status query.
                if (shouldStop()) {
                    return;
                }

                slept += CHECK_STATE_INTERVAL;
                if (slept >= GET_SESSION_STATUS_INTERVAL) {
                    try {
                        JobObject jobObject = gr.get(JobObject.class, runJobObjectActionRequest.getContext().getSourceObject().getId());
                        // A job object that is missing or has no realtime session id is skipped
                        // quietly, and the previous response stays in place.
                        if (jobObject != null && jobObject.getRealtimeSessionId() != null) {
                            VirtualMachine sourceItem = (VirtualMachine) InventoryUtils.getExisting(gr, jobObject.getSourceVid());
                            response = realtimeReplicationJobService.getSessionStatus(jobObject, sourceItem, runJobObjectActionRequest.getJobObjectRunListener().getProgressListener());
                        }
                    } catch (Exception e) {
                        // A failed query is only printed, so polling goes on; the counter below is
                        // reset anyway, so the next try waits another full interval.
                        e.printStackTrace();
                    }
                    slept = 0;
                }

            } while (!shouldStop());
        }, accountInfo);
    }

    private boolean shouldStop() {
        // An unsuccessful response ends polling for good, since nothing clears that stored
        // response afterwards.
        return exit || runJobObjectActionRequest.getContext().isStopped() || (response != null && !response.isSuccessful());
    }

    public void setStopped() {
        this.exit = true;
    }

    public GetSessionStatusResponse getResponse() {
        return response;
    }
}
