/*
 * Decides whether a transporter host's capabilities can be switched off by looking for things that
 * still depend on it. It returns one localized reason per capability, or null where nothing blocks
 * it. run picks the scope from the tenancy mode. Single tenancy and ordinary tenants check only
 * the given host. The master tenant checks repository references on its own host, then visits each
 * tenant to check that tenant's linked transporter record in the tenant's context. Repository use
 * comes from the backup service, and vSphere use comes from jobs on the host or from an
 * automatic-selection VMware job left with no other capable host.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.api.services.transporter.TransporterManagementException;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.transporter.core.call.CheckCapabilitiesResponse;
import com.company.product.services.transporter.loadBalancing.TransporterLoadManagerService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CheckCapabilitiesInUseOperation {
    @Autowired
    private GenericResolver gr;
    @Autowired
    private BackupService backupService;
    @Autowired
    private JobService jobService;
    @Autowired
    private TenantService tenantService;
    @Autowired
    private TransporterLoadManagerService transporterLoadManagerService;

    public CheckCapabilitiesResponse run(TransporterHost transporterHost) throws TransporterManagementException {
        try {
            // One-element arrays hold the two reasons so that the anonymous RunAsClosure below can
            // assign them, since a plain local would have to be effectively final. Null means no
            // blocker has been found yet.
            String[] repositoryReason = { null };
            String[] vmwareVsphereSupportReason = { null };

            if (!MultitenancyInfoService.isMultitenancyModeEnabled()) {
                // Single tenancy.
                repositoryReason[0] = checkRepositoryReferenceInUse(transporterHost, null);
                vmwareVsphereSupportReason[0] = checkJobReferenceInUse(transporterHost, null);
            } else if (MultitenancyInfoService.isMasterTenant()) {
                // Multi tenancy, master.
                repositoryReason[0] = checkRepositoryReferenceInUse(transporterHost, null);

                List<Tenant> tenants = tenantService.getAllTenant(false);
                // Each tenant pass only fills reasons that are still null, so the first tenant
                // found for each capability supplies that reason. Once both reasons are set, later
                // tenants cannot change anything and the loop stops.
                outer:
                for (Tenant tenant : tenants) {
                    // No need to continue checking among other tenants as even one entity being referenced is enough to not allow certain capability deactivation.
                    if (repositoryReason[0] != null && vmwareVsphereSupportReason[0] != null) {
                        break outer;
                    }

                    // The closure's execute body runs for the tenant identified by its UUID, so
                    // the lookups and checks inside it work on that tenant's data.
                    new RunAsClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            // The tenant's transporter record is the one whose masterTenantVid
                            // attribute equals the VID of the master's host. A tenant without such
                            // a record is passed over, and both reasons stay unchanged.
                            final TransporterHost tenantTransporter = gr.<TransporterHost>getSingleByAttribute(TransporterHost.class, null, "masterTenantVid", InventoryTypeService.toVid(transporterHost));
                            if (tenantTransporter != null) {
                                if (repositoryReason[0] == null) {
                                    repositoryReason[0] = checkRepositoryReferenceInUse(tenantTransporter, tenant);
                                }

                                if (vmwareVsphereSupportReason[0] == null) {
                                    vmwareVsphereSupportReason[0] = checkJobReferenceInUse(tenantTransporter, tenant);
                                }
                            }
                            return null;
                        }
                    }.runAsSystemNoException(tenant.getUuid());
                }
            } else {
                // Multi-tenancy, tenant.
                repositoryReason[0] = checkRepositoryReferenceInUse(transporterHost, null);
                vmwareVsphereSupportReason[0] = checkJobReferenceInUse(transporterHost, null);
            }

            // Either reason may be null, and a null reason means that capability is not blocked.
            return new CheckCapabilitiesResponse()
                    .setRepositoryReason(repositoryReason[0])
                    .setVmwareVsphereSupportReason(vmwareVsphereSupportReason[0]);
        } catch (Throwable t) {
            // Any failure, including checked service exceptions and errors, reaches the caller
            // wrapped in TransporterManagementException.
            throw new TransporterManagementException(t);
        }
    }

    /**
     * Returns a reason when the backup service reports at least one repository referencing the
     * host, and null for a null or empty list. Only the first repository is used. With no tenant
     * the message names that repository; with a tenant it names the tenant instead, so a
     * master-side caller learns which tenant holds the reference.
     */
    private String checkRepositoryReferenceInUse(TransporterHost transporterHost, final @N Tenant localTenant) throws BackupServiceException {
        String repositoryReason = null;

        List<BackupRepository> repositories = backupService.getRepositoriesReferencedBy(transporterHost);
        if (repositories != null && !repositories.isEmpty()) {
            for (BackupRepository repository : repositories) {
                if (localTenant == null) {
                    repositoryReason = Lang.get("service.transporter.check.capabilities.in.use.by.repository", repository.getName());
                } else {
                    repositoryReason = Lang.get("service.transporter.check.capabilities.in.use.by.tenant", localTenant.getName());
                }
                break; // No need to process further.
            }
        }
        return repositoryReason;
    }

    /**
     * Looks for a VMware job that keeps the host's vSphere support in use. It merges the jobs the
     * load manager has assigned to the host with the jobs the job service reports as blocking for
     * it, and stops at the first one that qualifies. If none qualifies, a global check follows.
     * Tenant naming of the message works as in the repository check.
     */
    private String checkJobReferenceInUse(TransporterHost transporterHost, final @N Tenant localTenant) throws JobServiceException {
        String vmwareVsphereSupportReason = null;

        GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(transporterHost, Job.FILTER_TYPE.ALL));
        List<Long> runningJobIds = transporterLoadManagerService.getAssignedJobs(transporterHost);
        List<Job> runningJobs = gr.get(Job.class, runningJobIds);

        // Assigned jobs are added first, so a job running on the host is named ahead of a merely
        // dependent one.
        List<Job> checkingJobs = new ArrayList<>();
        checkingJobs.addAll(runningJobs);
        checkingJobs.addAll(response.getBlockingJobs());

        for (Job job : checkingJobs) {
            if (!isVmwareJobThatHasTransporterSelection(job)) {
                continue;
            }

            if (localTenant == null) {
                vmwareVsphereSupportReason = Lang.get("service.transporter.check.capabilities.in.use.by.job", job.getName());
            } else {
                vmwareVsphereSupportReason = Lang.get("service.transporter.check.capabilities.in.use.by.tenant", localTenant.getName());
            }
            break; // No need to process further.
        }

        if (vmwareVsphereSupportReason != null) {
            return vmwareVsphereSupportReason;
        }

        // Example: none of the host's jobs qualify, but some VMware job uses AUTO transporter
        // selection. If another host reports vSphere support and allows it, the result stays null.
        // If no such host exists, the reason names that AUTO job.
        Job vmwareJobWithAutomaticTransporterSelection = hasOneVmwareJobWithAutomaticTransporterSelection();
        if (vmwareJobWithAutomaticTransporterSelection != null && isLastVmwareVsphereSupportTransporter(transporterHost)) {
            if (localTenant == null) {
                vmwareVsphereSupportReason = Lang.get("service.transporter.check.capabilities.in.use.by.job", vmwareJobWithAutomaticTransporterSelection.getName());
            } else {
                vmwareVsphereSupportReason = Lang.get("service.transporter.check.capabilities.in.use.by.tenant", localTenant.getName());
            }
        }

        return vmwareVsphereSupportReason;
    }

    /**
     * Whether there is one VMWARE job with 'automatic transporter selection'.
     *
     * @return the VMWARE job instance.
     */
    private Job hasOneVmwareJobWithAutomaticTransporterSelection() {
        // Scans every job visible in the current context and returns the first VMware job with
        // transporter selection whose transporter type is AUTO, or null if there is none.
        List<Job> allJobs = gr.getAll(Job.class);
        for (Job job : allJobs) {
            if (isVmwareJobThatHasTransporterSelection(job) && JobOptions.TRANSPORTER_TYPE.AUTO.equals(job.getJobOptions().getTransporterType())) {
                return job;
            }
        }
        return null;
    }

    /**
     * Checks whether the transporter is the only transporter capable of supporting a VMWware vSphere job.
     *
     * @return true if it is the only one - or false otherwise.
     */
    private boolean isLastVmwareVsphereSupportTransporter(TransporterHost th) {
        // The host being checked is removed by id so that only the other hosts are considered.
        // With no other hosts the method returns true.
        List<TransporterHost> transporterHosts = gr.getAll(TransporterHost.class);
        transporterHosts.removeIf(transporterHost -> {
            return transporterHost.getId().equals(th.getId());
        });

        for (TransporterHost transporterHost : transporterHosts) {
            // A null allow flag counts as allowed. Any other host that reports vSphere support in
            // its runtime info and has the flag unset or true makes the method return false.
            boolean allowVmwarevSphereCapability = transporterHost.getAllowVmwarevSphereCapability() == null || transporterHost.getAllowVmwarevSphereCapability().booleanValue();
            if (transporterHost.getRuntimeInfo().isVmwarevSphereSupport() && allowVmwarevSphereCapability) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks whether the job is VMWARE and has transporter selection.
     *
     * @param job the job instance.
     *
     * @return whether the job is VMWARE and has transporter selection.
     */
    private boolean isVmwareJobThatHasTransporterSelection(Job job) {
        // Example: a VMware backup job qualifies, while a VMware backup-copy, replica failover or
        // real-time replica failover job does not. Jobs of any other hypervisor type never
        // qualify.
        return CommonConstants.HvType.VMWARE.equals(job.getHvType()) &&
                job.getType() != Job.TYPE.BACKUP_COPY &&
                job.getType() != Job.TYPE.REPLICA_FAILOVER &&
                job.getType() != Job.TYPE.REAL_TIME_REPLICA_FAILOVER;
    }
}
