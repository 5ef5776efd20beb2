/*
 * Base for licensing operations: it injects the shared services that subclasses use and provides
 * two helpers. persistState saves a LicensingState through the status service and, for the master
 * tenant with a license installed, also to the hive, alerting on errors instead of throwing.
 * updateJobUsage hands each job of four chosen types to the licensing integration selected by its
 * getHvType value and wraps any failure in UpdateUsageStateInfoException. notifiedExpiresDays is
 * per-instance state exposed through Lombok accessors.
 */
package com.company.product.services.licensing.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.LicensedUnitsManagementService;
import com.company.product.services.licensing.core.exception.UpdateUsageStateInfoException;
import com.company.product.services.licensing.core.integration.LicensingIntegration;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.hive.SystemDataHive;
import com.company.product.services.licensing.jobStatus.LicensingJobStatusService;
import com.company.product.services.licensing.license.LicenseService;
import com.company.product.services.licensing.status.LicensingStatusService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * A base class for a licensing operation.
 *
 */
public abstract class AbstractLicensingOperation {

    @Autowired
    @Qualifier("AlerterLicensing")
    protected Alerter alerter;

    @Autowired
    protected LicensedUnitsManagementService licensedUnitsManagementService;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected LicensingJobStatusService licensingJobStatusService;

    @Autowired
    protected BrandingResolver brandingResolver;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    @Autowired
    protected LicensingStatusService licensingStatusService;

    @Autowired
    protected SystemDataHive hive;

    @Autowired
    protected MultitenancyInfoService multitenancyInfoService;

    @Autowired
    protected TaskExecutorService taskExecutorService;

    @Autowired
    protected LicenseService licenseService;

    /**
     * Starts as CommonConstants.NO_DATA until a subclass or caller sets it through the generated
     * setter.
     */
    @Getter
    @Setter
    private int notifiedExpiresDays = CommonConstants.NO_DATA;

    /**
     * saveState runs first. If it throws, the hive write is skipped and only the alert is raised.
     */
    protected void persistState(LicensingState licensingState) {
        try {
            licensingStatusService.saveState(licensingState);
            // The hive copy is kept only for the master tenant and only when a license is
            // installed, so other tenants' states never reach it.
            if (licensingState.hasLicenseInstalled() && MultitenancyInfoService.isMasterTenant()) {
                hive.save(licensingState);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Stops at the first failure and wraps it. Jobs handled before that point keep the state
     * already added to their integrations.
     */
    protected void updateJobUsage(List<Job> jobs) throws UpdateUsageStateInfoException {
        try {
            // only replication, backup, file-level and real-time replication jobs are added to the usage
            for (Job job : jobs) {
                if (job.getType() == Job.TYPE.REPLICATION || job.getType() == Job.TYPE.BACKUP
                    || job.getType() == Job.TYPE.FILE_LEVEL || job.getType() == Job.TYPE.REAL_TIME_REPLICATION) {
                    // Integrations are looked up in the map by the job's getHvType value. A
                    // missing entry returns null, which throws on the next line and is wrapped
                    // below.
                    LicensingIntegration integration = (LicensingIntegration) integrationLocatorService.getIntegrations(LicensingIntegration.class)
                        .get(job.getHvType());
                    integration.addJobState(job);
                }
            }
        } catch (Throwable t) {
            // Callers see one checked exception type, whether the failure came from the lookup,
            // the cast or addJobState.
            throw new UpdateUsageStateInfoException(t);
        }
    }
}
