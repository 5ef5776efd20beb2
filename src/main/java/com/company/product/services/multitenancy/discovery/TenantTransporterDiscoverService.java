/*
 * Assigns master transporter hosts to a tenant. It first copies any changed public IP and port
 * from the request DTOs onto the stored hosts and saves them. It then asks each registered
 * transporter tenant-discovery integration to assign the transporters of its own type, and
 * collects one response per type. Afterwards it reads, as system for the tenant, which hosts are
 * assigned and links the tenant to exactly those. It rolls back IP edits on hosts that did not end
 * up assigned and pushes the new address of assigned ones to their local tenants through
 * doUpdateLocalTransporters. A separate method raises a non-transient alarm naming transporters
 * from a given failure list.
 */
package com.company.product.services.multitenancy.discovery;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.integration.HypervisorTransporterTenantDiscoveryIntegration;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.call.TransporterTenantDiscoveryRequest;
import com.company.product.services.multitenancy.core.call.UpdateTenantTransporterRequest;
import com.company.product.services.multitenancy.core.event.TenantTranAssignedFailedAlarm;
import com.company.product.services.multitenancy.discovery.call.AssignTransporterTenantRequest;
import com.company.product.services.multitenancy.discovery.call.AssignTransportersPerTypeResponse;
import com.company.product.services.multitenancy.discovery.call.AssignTransportersResponse;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TenantTransporterDiscoverService {

	@Autowired
	private GenericResolver gr;

	@Autowired
	private IntegrationLocatorService integrationLocatorService;

	@Autowired
	@Qualifier("AlerterTenantDiscovery")
	private Alerter alerter;

	/**
	 * Any failure outside the per-integration loop is logged and rethrown wrapped in
	 * HypervisorDiscoveryServiceException; a failure of a single integration only marks that
	 * type's response.
	 */
	public AssignTransportersResponse assignTransporters(final AssignTransporterTenantRequest request) throws HypervisorDiscoveryServiceException {
		try {
			AssignTransportersResponse res = new AssignTransportersResponse();

			final Tenant tenant = gr.reattach(request.getTenant());
			final List<TransporterHostDto> transporters = request.getTransporters();
			// Ids of the requested transporters, used to load their stored host entities in one
			// call.
			final List<Long> transporterId = transporters.stream().map(t -> t.getId()).collect(Collectors.toList());
			final List<TransporterHost> masterThs = gr.get(TransporterHost.class, transporterId);
			
			//Compare and update Public Ip if needed to update
			List<TransporterHost> needUpdatePublicIp = new ArrayList<>();
			for(TransporterHost th : masterThs) {
				// Picks the first request DTO with the same id whose public IP or port differs
				// from the stored host; hosts that are unchanged or have no matching DTO are left
				// untouched.
				TransporterHostDto needUpdateTh = transporters.stream().filter(i -> i.getId() == th.getId() 
						&& !th.samePublicIpAndPort(i.getPublicIp(), i.getPublicPort())).findFirst().orElse(null);
				if(needUpdateTh != null) {
					th.setPublicIp(needUpdateTh.getPublicIp());
					th.setPublicPort(needUpdateTh.getPublicPort());
					needUpdatePublicIp.add(th);
				}
			}
		
			if(!needUpdatePublicIp.isEmpty()) {
				// The changed addresses are persisted before any integration is called, and are
				// reverted later for hosts that end up unassigned.
				gr.save(needUpdatePublicIp);
			}

			if (transporters != null) {
				Collection<HypervisorTransporterTenantDiscoveryIntegration> integrations = integrationLocatorService
						.getIntegrations(HypervisorTransporterTenantDiscoveryIntegration.class).getIntegrations();
				alerter.l7info("services.mt.assigned.transporter.start", new Object[] { tenant.getUuid() });
				for (HypervisorTransporterTenantDiscoveryIntegration integration : integrations) {
					try {
						// Each integration receives only the vids of transporters whose type
						// equals its own; an integration with no matching transporter is still
						// called, with an empty list.
						List<String> collect = transporters.stream()
								.filter(t -> integration.getType().equals(t.getType())).map(t -> t.getVid())
								.collect(Collectors.toList());
						TransporterTenantDiscoveryRequest assignRequest = new TransporterTenantDiscoveryRequest().setTenantUuid(tenant.getUuid())
								.setTransMasterVid(collect).setUnassignedRepositoryIDs(request.getUnassignedRepositoryIDs());
						AssignTransportersPerTypeResponse subResponse = integration
								.assignTransporterToLocalTenant(assignRequest);
						res.addResponse(integration.getType(), subResponse);
					} catch (Throwable t) {
						res.addResponse(integration.getType(),
								new AssignTransportersPerTypeResponse().setHasCriticalError(true));
					}
				}

				// Reads every host as system for this tenant and keeps the ids, derived from the
				// master tenant vid, of those MultiTenantUtils reports as assigned; these ids
				// drive both the tenant link and the rollback below.
				final List<Long> ids = (List<Long>) new RunAsClosure() {

					@Override
					public <T> T execute() {
						List<TransporterHost> all = gr.getAll(TransporterHost.class);
						return (T) all.stream().filter(t -> MultiTenantUtils.isAssignedTransporter(t))
								.map(t1 -> InventoryTypeService.getIdFromVid(t1.getMasterTenantVid()))
								.collect(Collectors.toList());
					}

				}.runAsSystem(tenant.getUuid());

				alerter.l7info("services.mt.assigned.transporter.save.reference", new Object[] { tenant.getUuid(), ids });

				// Replaces the tenant's whole host list, so hosts absent from ids are no longer
				// linked to the tenant.
				tenant.setTransporterHosts(gr.get(TransporterHost.class, ids));

				//rollback any transporter were edit public ip but not assign to local tenant
				if(!needUpdatePublicIp.isEmpty()) {
					// Hosts whose address was edited but whose id is not in ids have their edits
					// rolled back and are saved again. For example, if hosts 5 and 7 were edited
					// and ids holds only 7, then 5 is reverted and 7 is kept.
					List<TransporterHost> rollbackThs = needUpdatePublicIp.stream().filter(i -> !ids.contains(i.getId())).map(i -> i.rollbackEditChanges()).collect(Collectors.toList());
					gr.save(rollbackThs);
					
					List<TransporterHost> updateIpThs = needUpdatePublicIp.stream().filter(i -> ids.contains(i.getId())).collect(Collectors.toList());
					
					for(TransporterHost th : updateIpThs) {
						// Edited hosts that did get assigned have their new address sent to each
						// tenant linked to them, with a refresh alarm requested.
						doUpdateLocalTransporters(th, true);
					}
				}
				
				gr.save(tenant);

				alerter.l7info("services.mt.assigned.transporter.end", new Object[] { tenant.getUuid() });

			}
			return res;
		} catch (Throwable t) {
			alerter.l7error("services.mt.assigned.transporter.end.with.error");
			throw new HypervisorDiscoveryServiceException(t);
		}
	}
	
	/**
	 * Reads the uuids of the tenants linked to the host inside a read closure, so the host is
	 * reattached to a session first. It then sends one update request per tenant, carrying the
	 * host's vid, to the integration registered for the host's type. Errors are only logged and
	 * never reach the caller.
	 */
	public void doUpdateLocalTransporters(final TransporterHost transporterHost, boolean generateRefreshAlarm) {
		try {
			List<String> tenantUuids = (List<String>) gr.readAndReturn(new ExecuteAndReturnClosure() {

				@Override
				public <T> T execute() {
					List<String> tenantUuids = gr.reattach(transporterHost).getTenants().stream()
							.map(item -> item.getUuid()).collect(Collectors.toList());
					return (T) tenantUuids;
				}
			});

			// With no linked tenants, no integration is looked up and nothing is sent.
			if (CollectionUtils.isNotEmpty(tenantUuids)) {
				String transporterMasterVid = InventoryTypeService.toVid(transporterHost);

				HypervisorTransporterTenantDiscoveryIntegration integration;
				integration = integrationLocatorService.getIntegrations(HypervisorTransporterTenantDiscoveryIntegration.class).get(transporterHost.getType());

				for (String tenantUuid : tenantUuids) {
					UpdateTenantTransporterRequest request = new UpdateTenantTransporterRequest(transporterMasterVid,
							tenantUuid, generateRefreshAlarm);
					integration.updateTenantTransporterToLocal(request);
				}
			}
		} catch (Throwable t) {
			alerter.error(t);
		}
	}
	
	public void generateEventsForTransporterIssues(List<TransporterHostDto> transporterUnassignedFailed, Tenant tenant) {
		// Does nothing for a null or empty list; otherwise one alarm lists all the transporter
		// names together.
		if (CollectionUtils.isNotEmpty(transporterUnassignedFailed)) {

			List<String> trNames = transporterUnassignedFailed.stream().map(TransporterHostDto::getName)
					.collect(Collectors.toList());
			alerter.alarmError(EventConstants.SOURCE.MT,
					new TenantTranAssignedFailedAlarm(tenant, trNames).setTransient(false));
		}
	}
}
