/*
 * Runs direct-connect accept, reject and status updates on transporter hosts, wrapping any failure
 * in ActiveDirectConnectServiceException. It also finds active direct-connect transporters and the
 * jobs assigned to them, running each query as the system account of a given tenant.
 * canInstallNewCertificate gathers those jobs across all enabled tenants into one shared set and
 * reports the install as allowed only when the set is empty. The query helpers log errors and
 * return a fallback instead of throwing.
 */
package com.company.product.services.directconnect.active.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.directconnect.active.core.operation.AcceptActiveDirectConnectOperation;
import com.company.product.services.directconnect.active.core.operation.RejectActiveDirectConnectOperation;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.loadBalancing.TransporterLoadManagerService;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.nakivo.proxy.connection.AcceptResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ActiveDirectConnectService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDirectConnect")
    private Alerter alerter;

    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    @Autowired
    protected TransporterHostService transporterHostService;

    @Autowired
    private AcceptActiveDirectConnectOperation acceptActiveDirectConnectOperation;

    @Autowired
    private RejectActiveDirectConnectOperation rejectActiveDirectConnectOperation;

    @Autowired
    private TransporterLoadManagerService transporterLoadManagerService;
    
    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    /**
     * Any Throwable, errors included, is wrapped, so callers deal with a single exception type.
     */
    public AcceptResult accept(long id, String password)
            throws ActiveDirectConnectServiceException {
        try {
            return acceptActiveDirectConnectOperation.run(id, password);
        } catch (Throwable t) {
            throw new ActiveDirectConnectServiceException(t);
        }
    }

    public void reject(TransporterHost th)
            throws ActiveDirectConnectServiceException {
        try {
            rejectActiveDirectConnectOperation.run(th);
        } catch (Throwable t) {
            throw new ActiveDirectConnectServiceException(t);
        }
    }

    /**
     * Loads the host by id, sets and saves its status, then rechecks pending direct-connect
     * transporters; the recheck runs only after the save succeeds, and a failure in either step
     * reaches the caller wrapped.
     */
    public TransporterHost update(Long id, TransporterHost.DIRECT_CONNECT_STATUS status)
            throws ActiveDirectConnectServiceException {
        try {
            TransporterHost transporterHost = null;

            try {
                transporterHost = gr.get(TransporterHost.class, id);

                transporterHost.setDirectConnectStatus(status);
                gr.save(transporterHost);
            } catch (Throwable t) {
                throw new ActiveDirectConnectServiceException(t);
            }

            transporterHostService.checkAndNotifyPendingDirectConnectTransporters();

            return transporterHost;
        } catch (Throwable t) {
            throw new ActiveDirectConnectServiceException(t);
        }
    }

    @SuppressWarnings("unchecked")
	public List<TransporterHost> getLocalActiveTransporter(String uuid) {
        try {
            // The query runs as the system account of the tenant named by uuid and selects hosts
            // of type ACTIVE; the unchecked cast bridges execute's type parameter to the list.
            return (List<TransporterHost>) new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                	return (T) gr.getMultipleByAttribute(
                            TransporterHost.class, null,
                            "directConnectType",
                            TransporterHost.DIRECT_CONNECT_TYPE.ACTIVE, "masterTenantVid",
                            null);
                }
            }.runAsSystem(uuid);
        } catch (Throwable t) {
            //suppressing
            alerter.error(t);
            // Collections.EMPTY_LIST is immutable, so callers must not add to this fallback.
            return Collections.EMPTY_LIST;
        }
    }

    @SuppressWarnings("unchecked")
	public Set<Identifiable> getBlockingJobsByActiveTransporter(String uuid, Set<Identifiable> blockingItems) {
        try {
            return (Set<Identifiable>) new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    List<TransporterHost> activeList = gr.getMultipleByAttribute(
                            TransporterHost.class, null,
                            "directConnectType",
                            TransporterHost.DIRECT_CONNECT_TYPE.ACTIVE);
                    // For each active host, the ids of jobs the load manager assigns to it are
                    // loaded as Job entities; a job assigned to two hosts is kept once, since the
                    // set holds one copy of equal items.
                    for (TransporterHost th : activeList) {
                        List<Long> runningJobIds = transporterLoadManagerService.getAssignedJobs(th);
                        List<Job> runningJobs = gr.get(Job.class, runningJobIds);
                        blockingItems.addAll(runningJobs);
                    }
                    return (T) blockingItems;
                }
            }.runAsSystem(uuid);

        } catch (Throwable t) {
            //suppressing, keeping the items collected so far
            alerter.error(t);
            return blockingItems;
        }
    }
    
    @RunAsMasterTenant
    public OperationCheckResponse canInstallNewCertificate() {
        // Created here and passed through each tenant's lookup, which fills it in place.
        Set<Identifiable> blockingItems = new HashSet<>(10);
        // The master tenant is included with the local tenants, so its active transporters are
        // checked too.
        Map<String, TenantInfo> enabledTenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();

        for (String tid : enabledTenants.keySet()) {
            if (!MultitenancyInfoService.isEnabled(tid)) {
                //skip disabled tenants
                continue;
            }

            // A failing tenant is logged and skipped; the set keeps what earlier tenants added.
            try {
                blockingItems = getBlockingJobsByActiveTransporter(tid, blockingItems);
            } catch (Exception e) {
                alerter.error(e);
            }
        }

        // The last argument is true only when no blocking job was found, e.g. two active hosts
        // with no assigned jobs give an empty list and true.
        return new OperationCheckResponse(new ArrayList<>(blockingItems), null, blockingItems.isEmpty());
    }

}
