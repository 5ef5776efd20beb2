/*
 * Shuts the product down in a fixed order: it stops the embedded Catalina server and, in
 * multitenancy mode, the MSP connections, then stops registered operations, then stops running
 * jobs. run is the single entry point and wraps any failure in a MaintenanceServiceException.
 * Because the port stage catches and only reports its own errors, a failure there never blocks the
 * later stages. An exception while stopping operations, however, skips stopAllJobs entirely.
 */
package com.company.product.services.util.maintenance.core.operations;

import com.company.product.bootstrap.Bootstrap;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.msp.msp.core.MspConnectionService;
import com.company.product.services.msp.msp.core.call.MSPConnectionRequest;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.MaintenanceServiceException;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.call.StopAllResponse;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class InitiateProductShutdownOperation {

    @Autowired
    private JobExecutionService jobExecutionService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    protected OperationService operationService;

    @Autowired
    private MspConnectionService mspConnectionService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Wait budget in milliseconds that OperationService.stopAll spends retrying before it reports
     * which operations are still alive.
     */
    private static final int TIMEOUT_WAIT_ACTIVITIES_SHUTDOWN = 1000;

    /**
     * Jobs get ten times the operations' budget: 10 * 1000 = 10000 ms.
     */
    private static final int TIMEOUT_WAIT_JOBS_SHUTDOWN = 10 * 1000;

    public void run() throws MaintenanceServiceException {
        try {
            stopListeningPorts();
            stopAllOperations();
            stopAllJobs();
        } catch (Throwable t) {
            throw new MaintenanceServiceException(t);
        }
    }

    /**
     * Each step has its own catch, so a failure stopping Catalina still lets the MSP shutdown run;
     * errors go to the alerter and are never rethrown.
     */
    private void stopListeningPorts() {
        try {
            Bootstrap.getCatalina().stop();
        } catch (Throwable t) {
            alerter.error(t);
        }

        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            try {
                mspConnectionService.shutdown(MSPConnectionRequest.MSPInstallmentType.OTHERS);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * In multitenancy mode operations are registered per tenant, so stopAll runs once for each
     * enabled local tenant inside RunAsClosure.runAs. That makes the service's tenant-local lookup
     * resolve to that tenant's registry.
     */
    private void stopAllOperations() throws Exception {
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            Map<String, TenantInfo> enabledTenants = multitenancyInfoService.getEnabledLocalTenants();
            for (String tid : enabledTenants.keySet()) {
                // The static isEnabled check is repeated per tenant id, so a tenant disabled after
                // the map was read is skipped.
                if (!MultitenancyInfoService.isEnabled(tid)) {
                    continue;
                }

                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        StopAllResponse response = operationService.stopAll(TIMEOUT_WAIT_ACTIVITIES_SHUTDOWN);
                        return (T) Boolean.valueOf(response.isSuccess());
                    }
                } .runAs(tid);
            }
        } else {
            // Without multitenancy there is a single registry, so one call covers every operation.
            operationService.stopAll(TIMEOUT_WAIT_ACTIVITIES_SHUTDOWN);
        }
    }

    /**
     * The stop reason enum and the localized message are passed along with the 10 s budget to the
     * job service.
     */
    private void stopAllJobs() {
        jobExecutionService.stopAll(
                TIMEOUT_WAIT_JOBS_SHUTDOWN,
                JobRunTask.STOP_REASON.PRODUCT_SHUTDOWN,
                Lang.get("services.maintenance.product.shutdown.reason"));
    }

}
