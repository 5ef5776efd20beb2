/*
 * Decides whether a transporter host can be removed, and removes it. canRun collects every item
 * that stands in the way into one set: dependent and assigned jobs, repositories, tape devices,
 * tenants, discovery items and whatever the transporter's integration reports. The check passes
 * only when that set is empty. run does not repeat these checks. It takes an exclusive delete lock
 * and strips the transporter from jobs. It may schedule a destroy, then deletes the host in one
 * gr.write block and raises a removed event, or a failure alarm with the error rethrown.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.NonUniqueItemException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.core.event.TransporterRemovalFailedAlarm;
import com.company.product.services.transporter.core.event.TransporterRemovedEvent;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.loadBalancing.TransporterLoadManagerService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RemoveTransporterOperation extends AbstractTransporterOperation  {

    @Autowired
    private JobService jobService;

    @Autowired
    private BackupService backupService;

    @Autowired
    private TapeService tapeService;

    @Autowired
    private TransporterLoadManagerService transporterLoadManagerService;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    // ------- canRun -------

    public OperationCheckResponse canRun(final CanRemoveTransporterRequest request) throws TransporterServiceException {
        try {
            TransporterHost th = gr.reattach(request.getTransporterHost());

            // A HashSet, so items that are equal by their equals method are reported once even
            // when several checks find them; 10 is only the starting capacity.
            Set<Identifiable> blockingItems = new HashSet<>(10);

            // get all dependent jobs and identify which contain blocking items
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(th, Job.FILTER_TYPE.ALL));
            // Adds the dependent jobs that block; for the IO filter daemon type the method filters
            // them by realtime state.
            removeIfRealtimeIsNotRunningInBlockItems(th, blockingItems, response);

            // get all jobs that are using that transporter (are currently running on it)
            List<Long> runningJobIds = transporterLoadManagerService.getAssignedJobs(th);
            // The assigned job ids are loaded as Job entities so they can join the set as
            // Identifiable items.
            List<Job> runningJobs = gr.get(Job.class, runningJobIds);
            blockingItems.addAll(runningJobs);

            // get all repositories referencing the transporter
            List<BackupRepository> repositories = backupService.getRepositoriesReferencedBy(th);
            blockingItems.addAll(repositories);

            // get all tapedevices referencing the transporter
            List<TapeDevice> tapeDevices = tapeService.getDevicesReferencedBy(th);
            blockingItems.addAll(tapeDevices);

            // Tenant blockers apply only in multitenancy mode when running as the master tenant.
            // Other types are blocked by every linked tenant. The IO filter daemon type is blocked
            // only by disabled linked tenants, or by enabled tenants with a running realtime job
            // on the daemon's cluster.
            if (th.getType() !=  TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON && MultitenancyInfoService.isMultitenancyModeEnabled()
                    && MultitenancyInfoService.isMasterTenant()) {

                // get all tenants that have limited this transporter
                blockingItems.addAll(th.getTenants());

            } else if (TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON.equals(th.getType()) && MultitenancyInfoService.isMultitenancyModeEnabled()
                       && MultitenancyInfoService.isMasterTenant() ) {
                // block if related tenant is not in running
                blockTransporterIoFilterDaemonIfTenantIsDisable(th, blockingItems);

                // block if related tenant has realtime job in running
                Map<String, TenantInfo> enableLocalTenants = multitenancyInfoService.getEnabledLocalTenants();
                // Each enabled local tenant is searched in its own system context; a tenant found
                // more than once still appears once in the set.
                for (String tenantUuid : enableLocalTenants.keySet()) {
                    checkTransporterIoFilterDaemonUseByAnyJobs(tenantUuid, th, blockingItems);
                }
            }

                // The integration may add blockers of its own; a null response means it adds none.
                OperationCheckResponse checkResponse = getIntegration(th).canContinueRemoval(request);
            if (checkResponse != null) {
                blockingItems.addAll(checkResponse.getBlockingItems());
            }
            // get the proxy transporter dependencies
            if (th.getIsProxyTransporter()) {
                // A proxy transporter is also blocked by the discovery items reached through it,
                // on top of those that use it directly, which are added next for every type.
                List<DiscoveryItem> discoveryItems = hypervisorDiscoveryService.getDiscoveryItemsViaProxyTransporter(th);
                blockingItems.addAll(discoveryItems);
            }

            List<DiscoveryItem> discoveryItems = hypervisorDiscoveryService.getDiscoveryItemsUsingTransporter(th);
            blockingItems.addAll(discoveryItems);

            // check if we reached that removal of a transporter in a tenant context (like HC) is not allowed
            if (!request.isFromMasterTenant() && MultitenancyInfoService.isMultitenancyModeEnabled() && !MultitenancyInfoService.isMasterTenant() &&
                    th.getMasterTenantVid() != null) {
                // In a non-master tenant context, a transporter that carries a master tenant vid
                // cannot be removed here, so the transporter itself is listed as its own blocker.
                blockingItems.add(th);
            }

            // The third argument is true only when no blocker was found; the list copies the set
            // in its unspecified iteration order.
            return new OperationCheckResponse(new ArrayList<>(blockingItems), null, blockingItems.isEmpty());

        } catch (Throwable t) {
            // Any Throwable, unchecked errors included, is wrapped so callers see only
            // TransporterServiceException.
            throw new TransporterServiceException(t);
        }
    }

    // block cases:
    // case 1:  block tenant is not in running
    private void blockTransporterIoFilterDaemonIfTenantIsDisable(TransporterHost th, Set<Identifiable> blockingItems) throws Exception {

        // The linked tenants are read inside readAndReturnInNew, with th reattached there before
        // its tenants relation is read.
        List<Tenant> tenantsRelated = gr.readAndReturnInNew(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                TransporterHost transporter = gr.reattach(th);
                return (T) gr.reattach(transporter.getTenants());
            }
        });

        for (Tenant tenant : tenantsRelated) {
            if (!MultitenancyInfoService.isEnabled(tenant.getUuid())) {
                blockingItems.add(tenant);
            }
        }
    }

    // case2: block tenant has realtime job is running
    private void removeIfRealtimeIsNotRunningInBlockItems(final TransporterHost th, Set<Identifiable> blockingItems, GetDependentJobsResponse response) {

        // Any other type is blocked by every job the dependency lookup reports.
        if (th.getType() != TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON) {
            blockingItems.addAll(response.getBlockingJobs());

        } else {
            List<Job> blockingJobItems = response.getBlockingJobs();
            List<Job> blockingJobs = new ArrayList<>();

            for (Job job : blockingJobItems) {
                if (!jobService.isRealtimeJobRunning(job)) {
                    // a job whose realtime part is not running blocks the removal
                    blockingItems.add(job);
                    continue;
                }

                // Example: job A with realtime not running was added above; job B with realtime
                // running and status RUNNING is added here; job C with realtime running but
                // another status is skipped.
                if(job.getStatus() == Job.STATUS.RUNNING) {
                    blockingJobs.add(job);
                }
            }

            blockingItems.addAll(blockingJobs);
        }
    }

    /**
     * Adds the tenant for tenantUuid when that tenant's local copy of this daemon sits on a host
     * whose cluster also holds the source VM of a job with a running realtime part.
     */
    private void checkTransporterIoFilterDaemonUseByAnyJobs(String tenantUuid, final TransporterHost th, Set<Identifiable> blockingItems) throws Exception {

        // Only enabled tenants are searched; disabled linked tenants are handled by the other
        // check.
        if (!MultitenancyInfoService.isEnabled(tenantUuid)) {
            return ;
        }

        Tenant tenant = null;
        try {
            tenant = gr.getByUuid(Tenant.class, tenantUuid);
        } catch (NonUniqueItemException e) {
            // A duplicate uuid is reported and leaves tenant null; the search below still runs,
            // but a match then adds nothing.
            alerter.error(e);
        }

        // The vid is computed outside the tenant context and used to find the local copy by its
        // masterTenantVid attribute.
        final String masterTransporterHostVid = InventoryTypeService.toVid(th);
        // An effectively final copy, so the anonymous closures can capture it.
        Tenant finalTenant = tenant;
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                return gr.readAndReturnInNew(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        // Runs under runAsSystem for tenantUuid; null means that context holds no
                        // copy of this daemon, and nothing blocks.
                        final TransporterHost finalTranLocal = gr.getSingleByAttribute(TransporterHost.class, null, "masterTenantVid", masterTransporterHostVid);

                        if (finalTranLocal != null) {
                            EsxHost esxHostLocal = gr.reattach(finalTranLocal.getVmwareIoFilterDaemonInfo().getEsxHost());
                            List<Job> realtimeIsRunningJobs = jobService.getRealtimeIsRunningJobs();

                            for (Job job : realtimeIsRunningJobs) {
                                if (jobService.isRealtimeJobRunning(job)) {
                                    List<JobObject> jobObjects = job.getObjects();
                                    for (JobObject jobObject : jobObjects) {
                                        VirtualMachine sourceVm = (VirtualMachine) InventoryUtils.get(gr, jobObject.getSourceVid());

                                        // Example: a running realtime job whose source VM is in
                                        // cluster C blocks when the daemon's host is also in C; a
                                        // VM or host with no cluster never matches.
                                        if (esxHostLocal != null && sourceVm != null && sourceVm.getCluster() != null &&
                                                sourceVm.getCluster().equals(esxHostLocal.getCluster())) {
                                            if (finalTenant != null) {
                                                blockingItems.add(finalTenant);
                                            }
                                            // One match is enough, so the search stops at the
                                            // first.
                                            return (T) null;
                                        }
                                    }
                                }
                            }
                        }
                        return (T) null;
                    }

                });
            }
        }.runAsSystem(tenantUuid);
    }

    // ------- run -------
    
    public void run(final RemoveTransporterRequest request) throws TransporterServiceException {
        doRemoveTransporter(request);
    }
    private void doRemoveTransporter(final RemoveTransporterRequest request) throws TransporterServiceException {
        LockResult lock = null;
        TransporterHost th = gr.reattach(request.getInstance());

        boolean silent = request.isSilent();
        try {
            // If locking throws, lock stays null, which the catch uses to tell a lock failure from
            // a later one.
            lock = lockObjectOnlyExclusively(th,  toLockOwner(Lang.get("services.transporter.lock.removal")),
                    LockingConstants.LOCK_REASON.DELETE_TRANSPORTER);
            // Reattached again once the lock is held, before its alarms are cleared and the write
            // begins.
            th = gr.reattach(th);
            alerter.clearAlarmsForItem(th);
            final TransporterHost finalTh = th;
            // Jobs lose their reference to the transporter before it is deleted, all within one
            // gr.write block.
            gr.write(() -> {
                TransporterHost innerTh = gr.reattach(finalTh);

                jobService.removeTransporterInfoFromJobs(finalTh);
                boolean deployIsPending = finalTh.getStateInfo().getChangeStatus().deployIsPending();
                // Example: isDestroy false, isDestroyDeployIsPending true and a pending deploy
                // schedules the destroy; with no pending deploy, only isDestroy does.
                if ((request.isDestroyDeployIsPending() && deployIsPending) || request.isDestroy()) {
                    scheduleDestroy(innerTh);
                }
                gr.removeAndFlush(innerTh);
            });

            // Silent requests mark the event transient.
            alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER, new TransporterRemovedEvent(th).setTransient(silent));
        } catch(Throwable t) {
            // When locking itself failed and the request sets skipOnLockFail, the method ends
            // quietly with no alarm and no exception; the finally block still runs.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return;
            }
            // Any other failure raises a removal-failed alarm carrying the error's description,
            // then rethrows it wrapped.
            alerter.alarmWarning(EventConstants.SOURCE.TRANSPORTER, new TransporterRemovalFailedAlarm(th,Utils.getDescription(t)).setTransient(silent));
            throw new TransporterServiceException(t);
        } finally {
            // Runs on every path, including the quiet return above.
            lockService.unlock(lock);
        }
    }

    private void scheduleDestroy(TransporterHost th) throws Exception {
        getIntegration(th).scheduleDestroy(th);
    }
}
