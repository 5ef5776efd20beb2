/*
 * Serves the remote API for physical discovery items: listing, reading, creating, updating,
 * rolling back, refreshing, downloading the agent installer and browsing folders. Every public
 * method wraps any failure in a PhysicalDiscoveryException. Create and update turn the host string
 * into one or more hosts with extractHostnameOrIps, check the count is between 1 and 256, build
 * service requests from the DTO, and then start an asynchronous refresh for each item. Update and
 * rollback resolve the item through getDi with the prevent-modification check on, and reads
 * resolve it with the check off.
 */
package com.company.product.hypervisors.physical.discovery.facade;

import com.company.product.api.hypervisors.physical.discovery.PhysicalDiscovery;
import com.company.product.api.hypervisors.physical.discovery.PhysicalDiscoveryException;
import com.company.product.api.hypervisors.physical.discovery.dto.CreatePhysicalDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.physical.discovery.dto.FileLevelResponseDto;
import com.company.product.api.hypervisors.physical.discovery.dto.GetPhysicalDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.physical.discovery.dto.PhysicalDiscoveryItemDto;
import com.company.product.api.hypervisors.physical.discovery.dto.UpdatePhysicalDiscoveryItemRequestDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.discovery.core.PhysicalDiscoveryService;
import com.company.product.hypervisors.physical.discovery.core.call.CreatePhysicalDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.call.UpdatePhysicalDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.integration.InventoryCollector;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.utils.ValidationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Spring service registered as the remote action for PhysicalDiscovery; its only state is the
 * injected collaborators, though create and update do change the request DTO passed in.
 */
@Service
@RemotingApiAction(PhysicalDiscovery.class)
public class PhysicalDiscoveryFacade implements PhysicalDiscovery {

	/**
	 * Loads and iterates discovery items and resolves vids in getDi.
	 */
	@Autowired
	private GenericResolver gr;
	@Autowired
	private IntegrationLocatorService integrationLocatorService;
	@Autowired
	private PhysicalDiscoveryService physicalDiscoveryService;
	@Autowired
	private PhysicalDiscoveryItemService physicalDiscoveryItemService;
	@Autowired
	private TransporterService transporterService;

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_VIEW_PHYSICAL_DI")
	public GetPhysicalDiscoveryItemStatesResponseDto getDiscoveryItems() throws PhysicalDiscoveryException {
		try {
			// The list from getAll is used only to size the result; the DTOs are built from the
			// items passed to iterateAll.
			List<PhysicalDiscoveryItem> items = gr.getAll(PhysicalDiscoveryItem.class);

			List<PhysicalDiscoveryItemDto> dtoList = new ArrayList<>(items.size());
			// The lambda cannot throw checked exceptions, so conversion failures are wrapped in
			// RuntimeException and then caught by the outer Throwable handler and wrapped again.
			gr.iterateAll(PhysicalDiscoveryItem.class, (item) -> {
				try {
					// The cast relies on the physical collector returning PhysicalDiscoveryItemDto
					// for these items.
					dtoList.add((PhysicalDiscoveryItemDto) getPhysicalInvetoryCollector().convertToDIDto(item));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			return new GetPhysicalDiscoveryItemStatesResponseDto().setItems(dtoList);

		} catch (Throwable t) {
			throw new PhysicalDiscoveryException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_VIEW_PHYSICAL_DI")
	public PhysicalDiscoveryItemDto getDiscoveryItem(Long id) throws PhysicalDiscoveryException {
		try {
			// Reads skip the prevent-modification check, so a protected item can be fetched here.
			PhysicalDiscoveryItem di = getDi(id, false);

			return (PhysicalDiscoveryItemDto) getPhysicalInvetoryCollector().convertToDIDto(di);
		} catch (Throwable t) {
			throw new PhysicalDiscoveryException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_VIEW_PHYSICAL_DI")
	public void updateLastViewed(Long id) throws PhysicalDiscoveryException {
		try {
			// No getDi lookup here, so there is neither a type check nor a prevent-modification
			// check before the service call.
			physicalDiscoveryItemService.updateLastViewed(id);
		} catch (Throwable t) {
			throw new PhysicalDiscoveryException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_PHYSICAL_DI")
	@Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_PHYSICAL, value = true)
	public void create(CreatePhysicalDiscoveryItemRequestDto request) throws PhysicalDiscoveryException {
		try {
			List<String> hostnameOrIps = extractHostnameOrIps(request.getHost());

			ValidationUtils.assertInRange(hostnameOrIps, 1, 256, "common.error.not.in.valid.range",
					new Object[] { "hostnameOrIps" });

			List<PhysicalDiscoveryItem> diList = new ArrayList<>(hostnameOrIps.size());
			// A single host is created under the request's own name with no duplicate check.
			// Several hosts skip any host already in use and are named after the host.
			createDiForHostnameOrIps(hostnameOrIps, request, diList, (hostnameOrIps.size() > 1));

			// Refresh starts only after all items are created; hosts skipped as duplicates add
			// nothing to diList and are not refreshed.
			for (PhysicalDiscoveryItem di : diList) {
				refreshAfterChange(di);
			}
		} catch (Throwable t) {
			throw new PhysicalDiscoveryException(t);
		}
	}

	/**
	 * Commas take precedence: "a, ,b" gives [a, b], and a range inside a comma list is kept as one
	 * literal entry. Otherwise a range is expanded, and any other input is added as a single entry
	 * without trimming.
	 */
	private static List<String> extractHostnameOrIps(String hosts) {
		List<String> hostnameOrIps = new ArrayList<>(1);

		boolean isMultipleHostnameOrIp = hosts.contains(",");

		if (isMultipleHostnameOrIp) {
			String[] hostArray = hosts.split(",");

			for (String host : hostArray) {
				host = host.trim();
				if (!host.isEmpty()) {
					hostnameOrIps.add(host);
				}
			}
		} else if (isIpRange(hosts)) {
			hostnameOrIps.addAll(extractIpRange(hosts));
		} else {
			hostnameOrIps.add(hosts);
		}

		return hostnameOrIps;

	}

	private static boolean isIpRange(String candidate) {
		return ((candidate.contains("-")) && (candidate.split("-")[0].split("\\.").length == 4))
				&& (candidate.split("-")[1].split("\\.").length == 4);
	}

	/**
	 * Only the last octet may differ. If an earlier octet differs, the ends are reversed, or the
	 * ends are identical, the result is empty and the range check in the caller then rejects it.
	 */
	private static List<String> extractIpRange(String ipRange) {
		List<String> ipList = new ArrayList<>();

		String[] arrIpRange = ipRange.split("-");
		String[] separateIpFirst = arrIpRange[0].split("\\.");
		String[] separateIPLast = arrIpRange[1].split("\\.");

		for (int i = 0; i < 4; i++) {
			// Octets are compared as text, and only the first differing position is expanded.
			if (!(separateIpFirst[i].equals(separateIPLast[i]))) {
				if (i < 3)
					return ipList;
				int fromIp = Integer.parseInt(separateIpFirst[i]);
				int toIp = Integer.parseInt(separateIPLast[i]);
				if (fromIp > toIp)
					return ipList;
				for (int j = fromIp; j <= toIp; j++) {
					String ip = arrIpRange[0].substring(0, arrIpRange[0].lastIndexOf(".") + 1);
					ip += j;
					ipList.add(ip);
				}
			}
		}

		return ipList;
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_PHYSICAL_DI")
	@Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_PHYSICAL, value = true)
	public void update(UpdatePhysicalDiscoveryItemRequestDto request) throws PhysicalDiscoveryException {
		try {
			List<PhysicalDiscoveryItem> diList = new ArrayList<>();

			// The true flag makes the lookup reject items marked to prevent modification.
			PhysicalDiscoveryItem di = getDi(request.getVid(), true);

			// True once the item's create is no longer pending, i.e. after it has been discovered
			// at least once.
			boolean wasDiscoveredOnce = !di.getStateInfo().getChangeStatus().createIsPending();

			// password placeholder must be replaced to apply real pass
			if ("$FAKE_PASSWORD$".equals(request.getPassword()))
				request.setPassword(di.getPassword());

			// Before the first discovery the host may still become a list or range. The first host
			// updates this item, and the remaining hosts become new items, with a duplicate check
			// and named after their host.
			if (!wasDiscoveredOnce) {
				List<String> hostnameOrIps = extractHostnameOrIps(request.getHost());

				ValidationUtils.assertInRange(hostnameOrIps, 1, 256, "common.error.not.in.valid.range",
						new Object[] { "hostnameOrIps" });

				// Always true after the range check; the first host is removed so it is not
				// created again as a new item.
				if (hostnameOrIps.size() > 0) {
					request.setHost(hostnameOrIps.get(0));
					diList.add(updateDi(di, request));
					// remove item updated just above
					hostnameOrIps.remove(0);
				}

				// The update DTO is passed where a create DTO is expected, and its name and host
				// are overwritten for each host created.
				createDiForHostnameOrIps(hostnameOrIps, request, diList, true);
			} else {
				diList.add(updateDi(di, request));
			}

			// Run refresh for all changed discoveries
			for (PhysicalDiscoveryItem diToRefresh : diList) {
				// Items whose change status reports no changes are not refreshed, so an update
				// that changed nothing starts no refresh.
				if (diToRefresh.getStateInfo().getChangeStatus().hasChanges())
					refreshAfterChange(diToRefresh);
			}
		} catch (Throwable t) {
			throw new PhysicalDiscoveryException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_PHYSICAL_DI")
	@Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_PHYSICAL, value = true)
	public void rollback(String vid) throws PhysicalDiscoveryException {
		try {
			// Rollback uses the same type, existence and prevent-modification checks as update.
			PhysicalDiscoveryItem di = getDi(vid, true);
			physicalDiscoveryService.rollback(di);
		} catch (Throwable t) {
			throw new PhysicalDiscoveryException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_VIEW_PHYSICAL_DI")
	public void refreshAll() throws PhysicalDiscoveryException {
		try {
			// The cast is needed because the chained setters return a supertype.
			RefreshAllDiscoveryItemsRequest request = (RefreshAllDiscoveryItemsRequest) new RefreshAllDiscoveryItemsRequest()
					.setAsync(true).setSkipOnLockFail(true);
			physicalDiscoveryService.refreshAll(request);
		} catch (Throwable t) {
			throw new PhysicalDiscoveryException(t);
		}
	};

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_CREATE_PHYSICAL, value = true)
	@Secured("PERMISSION_MANAGE_PHYSICAL_DI")
	public File downloadPhysicalAgentInstaller(boolean isWindowsOs) throws PhysicalDiscoveryException {
		try {
			return transporterService.getPhysicalAgentInstaller(isWindowsOs);
		} catch (Throwable t) {
			throw new PhysicalDiscoveryException(t);
		}
	}

	/**
	 * Not marked as allowed for the master tenant, and only Exception is caught, so an Error
	 * reaches the caller unwrapped.
	 */
	@RemotingApiMethod()
	@Secured("PERMISSION_VIEW_PHYSICAL_DI")
	public FileLevelResponseDto getFolders(String sourceVid, String parentFolder) throws PhysicalDiscoveryException {
		try {
			return physicalDiscoveryService.getFolders(sourceVid, parentFolder);
		} catch (Exception e) {
			throw new PhysicalDiscoveryException(e);
		}
	}

	/* -------------------------------- PRIVATE ---------------------------------------- */

	private void refreshAfterChange(PhysicalDiscoveryItem di) throws PhysicalDiscoveryServiceException {
		// The refresh is asynchronous and prefers the alert target for its errors.
		RefreshDiscoveryItemRequest request = (RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest()
				.setDiscoveryItem(di).setAsync(true).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);
		physicalDiscoveryService.refresh(request);
	}

	private PhysicalDiscoveryItem getDi(Long id, boolean checkPreventModification) throws PhysicalDiscoveryException {
		// Turns the numeric id into a vid of the discovery-item type, so the id overload goes
		// through the same checks as the vid overload.
		return getDi(InventoryTypeService.toVid(PhysicalConstants.TYPE.PHYSICAL_DISCOVERY_ITEM, id),
				checkPreventModification);
	}

	private PhysicalDiscoveryItem getDi(String vid, boolean checkPreventModification) throws PhysicalDiscoveryException {
		try {
			// The type is checked before loading, so a vid of any other inventory type is rejected
			// without a lookup.
			if (!InventoryUtils.is(PhysicalConstants.TYPE.PHYSICAL_DISCOVERY_ITEM, vid)) {
				throw new PhysicalDiscoveryException(Lang.get("common.error.invalid.type"));
			}

			PhysicalDiscoveryItem di = (PhysicalDiscoveryItem) InventoryUtils.get(gr, vid);
			ValidationUtils.assertNotNull(di, "common.no.item");

			if (checkPreventModification) {
				if (di.getPreventModification()) {
					throw new PhysicalDiscoveryException(Lang.get("common.prevent.modification"));
				}
			}

			return di;

		} catch (Exception e) {
			// This also catches the PhysicalDiscoveryException thrown above, so callers receive it
			// nested inside another one.
			throw new PhysicalDiscoveryException(e);
		}
	}

	private PhysicalDiscoveryItem createDi(CreatePhysicalDiscoveryItemRequestDto request)
			throws PhysicalDiscoveryException {
		try {
			// Copies the DTO fields into a service request and converts the DTO type into the
			// PhysicalDiscoveryItem.TYPE enum.
			CreatePhysicalDiscoveryItemRequest serviceRequest = new CreatePhysicalDiscoveryItemRequest()
					.setName(request.getName())
					.setType(DtoHelperService.convertTo(PhysicalDiscoveryItem.TYPE.class, request.getType()))
					.setHost(request.getHost()).setSshPort(request.getSshPort()).setUsername(request.getUsername())
					.setPassword(request.getPassword()).setCredentialVid(request.getCredentialVid())
					.setProxyTransporterVid(request.getProxyTransporterVid())
					.setUseExistingAgent(request.getUseExistingAgent());
			return physicalDiscoveryService.create(serviceRequest);
		} catch (Exception e) {
			throw new PhysicalDiscoveryException(e);
		}
	}

	private PhysicalDiscoveryItem updateDi(PhysicalDiscoveryItem di, UpdatePhysicalDiscoveryItemRequestDto request)
			throws PhysicalDiscoveryException {
		try {
			// The cast is needed because setDiscoveryItem returns a supertype. Confirmed is passed
			// through here but has no counterpart on create.
			UpdatePhysicalDiscoveryItemRequest serviceRequest = (UpdatePhysicalDiscoveryItemRequest) new UpdatePhysicalDiscoveryItemRequest()
					.setDiscoveryItem(di).setConfirmed(request.getConfirmed()).setName(request.getName())
					.setHost(request.getHost()).setSshPort(request.getSshPort())
					.setType(DtoHelperService.convertTo(PhysicalDiscoveryItem.TYPE.class, request.getType()))
					.setUsername(request.getUsername()).setPassword(request.getPassword())
					.setProxyTransporterVid(request.getProxyTransporterVid())
					.setCredentialVid(request.getCredentialVid()).setUseExistingAgent(request.getUseExistingAgent());
			return physicalDiscoveryService.update(serviceRequest);
		} catch (Exception e) {
			throw new PhysicalDiscoveryException(e);
		}
	}

	private void createDiForHostnameOrIps(List<String> hostnameOrIps, CreatePhysicalDiscoveryItemRequestDto request,
			List<PhysicalDiscoveryItem> diList, boolean checkDuplicate) throws PhysicalDiscoveryException {
		try {
			for (String hostnameOrIp : hostnameOrIps) {
				// With checkDuplicate on, a host that any existing item already uses is skipped
				// rather than failing the call.
				if (checkDuplicate) {

					List<PhysicalDiscoveryItem> duplicatedCandidates = physicalDiscoveryItemService
							.getByHost(hostnameOrIp);

					if (!duplicatedCandidates.isEmpty())
						continue;
				}

				// The shared request is changed on each pass, so after the loop it holds the name
				// and host of the last item created.
				request.setName(!checkDuplicate ? request.getName() : hostnameOrIp);
				request.setHost(hostnameOrIp);
				diList.add(createDi(request));
			}

		} catch (Exception e) {
			throw new PhysicalDiscoveryException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private InventoryCollector getPhysicalInvetoryCollector() {
		// Picks the physical entry from the integrations found for InventoryCollector; the
		// unchecked suppression covers that untyped lookup.
		return integrationLocatorService.getIntegrations(InventoryCollector.class)
				.get(CommonConstants.HvType.PHYSICAL);
	}

}
