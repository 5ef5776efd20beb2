/*
 * Exposes create, read, update and rollback of Proxmox discovery items over the remoting API,
 * adapting request DTOs into service requests and entities back into DTOs. Each public method
 * wraps any failure in ProxmoxDiscoveryException. Items are found by vid through the two getDi
 * overloads, which check type, existence and, for writes, the prevent-modification flag. After a
 * successful create, or an update that leaves changes or was already awaiting confirmation,
 * refreshAfterChange queues an asynchronous refresh. DTO conversion goes through the inventory
 * collector registered for the Proxmox hypervisor type.
 */
package com.company.product.hypervisors.proxmox.discovery.facade;

import com.company.product.api.hypervisors.proxmox.discovery.ProxmoxDiscovery;
import com.company.product.api.hypervisors.proxmox.discovery.ProxmoxDiscoveryException;
import com.company.product.api.hypervisors.proxmox.discovery.dto.CreateProxmoxDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.proxmox.discovery.dto.GetProxmoxDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.proxmox.discovery.dto.ProxmoxDiscoveryItemDto;
import com.company.product.api.hypervisors.proxmox.discovery.dto.UpdateProxmoxDiscoveryItemRequestDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.ProxmoxDiscoveryService;
import com.company.product.hypervisors.proxmox.discovery.core.call.CreateProxmoxDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.UpdateProxmoxDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.services.ProxmoxDiscoveryItemService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.integration.InventoryCollector;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(ProxmoxDiscovery.class)
public class ProxmoxDiscoveryFacade implements ProxmoxDiscovery {
	@Autowired
	private ProxmoxDiscoveryService proxmoxDiscoveryService;
	@Autowired
	private ProxmoxDiscoveryItemService proxmoxDiscoveryItemService;
	@Autowired
	private GenericResolver gr;
	@Autowired
	private IntegrationLocatorService integrationLocatorService;

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_VIEW_PROXMOX_DI")
	public GetProxmoxDiscoveryItemStatesResponseDto getDiscoveryItems() throws ProxmoxDiscoveryException {
		try {
			// The getAll result only sizes the list; the DTOs themselves are built in a separate
			// iterateAll pass.
			List<ProxmoxDiscoveryItem> items = this.gr.getAll(ProxmoxDiscoveryItem.class);
			List<ProxmoxDiscoveryItemDto> dtoList = new ArrayList<>(items.size());
			this.gr.iterateAll(ProxmoxDiscoveryItem.class, item -> {
				try {
					// Conversion errors are wrapped in RuntimeException so they can leave the
					// callback; the outer catch then turns them into ProxmoxDiscoveryException.
					dtoList.add(getProxmoxInventoryCollector().convertToDIDto(item));
				} catch (Exception exe) {
					throw new RuntimeException(exe);
				}
			});
			return new GetProxmoxDiscoveryItemStatesResponseDto().setItems(dtoList);
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryException(t);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_VIEW_PROXMOX_DI")
	public ProxmoxDiscoveryItemDto getDiscoveryItem(Long id) throws ProxmoxDiscoveryException {
		try {
			// Reading skips the prevent-modification check, so an item with that flag set is still
			// returned.
			ProxmoxDiscoveryItem di = getDi(id, false);
			return (ProxmoxDiscoveryItemDto) getProxmoxInventoryCollector().convertToDIDto(di);
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryException(t);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_VIEW_PROXMOX_DI")
	public void updateLastViewed(Long id) throws ProxmoxDiscoveryException {
		try {
			// Passes the raw id straight to the item service, without the type, existence or
			// prevent-modification checks that getDi applies.
			this.proxmoxDiscoveryItemService.updateLastViewed(id);
		} catch (Exception exe) {
			throw new ProxmoxDiscoveryException(exe);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_PROXMOX_DI")
	@Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_PROXMOX, value = true)
	public Long create(CreateProxmoxDiscoveryItemRequestDto request) throws ProxmoxDiscoveryException {
		try {
			// Copies every DTO field into the service request; the DTO type is converted to the
			// entity TYPE enum by DtoHelperService.
			CreateProxmoxDiscoveryItemRequest serviceRequest = new CreateProxmoxDiscoveryItemRequest()
					.setName(request.getName())
					.setType(DtoHelperService.convertTo(ProxmoxDiscoveryItem.TYPE.class,
							request.getType()))
					.setHost(request.getHost()).setUsername(request.getUsername()).setPassword(request.getPassword())
					.setPort(request.getPort()).setSshPort(request.getSshPort())
					.setTemporaryFileLocation(request.getTemporaryFileLocation())
					.setProxyTransporterVid(request.getProxyTransporterVid());

			ProxmoxDiscoveryItem di = this.proxmoxDiscoveryService.create(serviceRequest);
			// Runs only after create succeeds, so a failed create never queues a refresh.
			refreshAfterChange(di);
			return di.getId();
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryException(t);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_PROXMOX_DI")
	@Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_PROXMOX, value = true)
	public void update(UpdateProxmoxDiscoveryItemRequestDto request) throws ProxmoxDiscoveryException {
		try {
			// Passing true rejects items whose prevent-modification flag is set before any field
			// is touched.
			ProxmoxDiscoveryItem di = getDi(request.getVid(), true);
			// Read before the service update, which may change the item, so the later refresh
			// decision sees the value the item had beforehand.
			boolean confirmToProceed = di.getConfirmToProceed();
			// When the client sends this placeholder, the password becomes null before it is
			// copied into the service request.
			if ("$FAKE_PASSWORD$".equals(request.getPassword())) {
				request.setPassword(null);
			}

			// These two capability flags are set directly on the entity rather than through the
			// service request.
			di.setAllowRepositoryManagementCapability(request.getAllowRepositoryManagementCapability());
			di.setAllowVmwarevsphereCapability(request.getAllowVmwarevSphereCapability());

			UpdateProxmoxDiscoveryItemRequest serviceRequest = (UpdateProxmoxDiscoveryItemRequest) new UpdateProxmoxDiscoveryItemRequest()
					.setDiscoveryItem(di).setConfirmed(request.getConfirmed()).setName(request.getName())
					.setHost(request.getHost()).setUsername(request.getUsername()).setPassword(request.getPassword())
					.setPort(request.getPort()).setSshPort(request.getSshPort())
					.setTemporaryFileLocation(request.getTemporaryFileLocation())
					.setProxyTransporterVid(request.getProxyTransporterVid());
			// The type is forwarded only while the item's creation is still pending; otherwise the
			// request carries no type.
			if (di.getStateInfo().getChangeStatus().createIsPending()) {
				serviceRequest.setType(
						DtoHelperService.convertTo(ProxmoxDiscoveryItem.TYPE.class,
								request.getType()));
			}
			di = this.proxmoxDiscoveryService.update(serviceRequest);
			// Refreshes when the update left changes, or when the item was awaiting confirmation
			// before the update even if nothing changed now.
			if (di.getStateInfo().getChangeStatus().hasChanges() || confirmToProceed) {
				refreshAfterChange(di);
			}
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryException(t);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_PROXMOX_DI")
	@Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_PROXMOX, value = true)
	public void rollback(String vid) throws ProxmoxDiscoveryException {
		try {
			// Rollback also requires the prevent-modification flag to be clear.
			ProxmoxDiscoveryItem di = getDi(vid, true);

			this.proxmoxDiscoveryService.rollback(di);
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryException(t);
		}
	}

	/**
	 * Builds the vid from the Proxmox discovery item type and the numeric id, then applies the
	 * same checks as the vid overload.
	 */
	private ProxmoxDiscoveryItem getDi(Long id, boolean checkPreventModification) throws ProxmoxDiscoveryException {
		return getDi(
				InventoryTypeService.toVid(ProxmoxConstants.TYPE.PROXMOX_DISCOVERY_ITEM, id),
				checkPreventModification);
	}

	private ProxmoxDiscoveryItem getDi(String vid, boolean checkPreventModification) throws ProxmoxDiscoveryException {
		try {
			// Rejects a vid of any other inventory type before any lookup.
			if (!InventoryUtils.is(ProxmoxConstants.TYPE.PROXMOX_DISCOVERY_ITEM, vid)) {
				throw new ProxmoxDiscoveryException(Lang.get("common.error.invalid.type", new Object[0]));
			}

			ProxmoxDiscoveryItem di = (ProxmoxDiscoveryItem) InventoryUtils.get(this.gr, vid);
			ValidationUtils.assertNotNull(di, "common.no.item", new Object[0]);
			// The flag is checked only when the caller asks; reads pass false and writes pass
			// true.
			if ((checkPreventModification) && (di.getPreventModification())) {
				throw new ProxmoxDiscoveryException(Lang.get("common.prevent.modification", new Object[0]));
			}

			return di;
		} catch (Exception exe) {
			throw new ProxmoxDiscoveryException(exe);
		}
	}

	private void refreshAfterChange(ProxmoxDiscoveryItem di) throws ProxmoxDiscoveryServiceException {
		// The refresh is asynchronous, so callers return before it finishes, and its errors are
		// routed to the alert target.
		RefreshDiscoveryItemRequest request = (RefreshDiscoveryItemRequest) ((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest()
				.setDiscoveryItem(di).setAsync(true)).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);
		this.proxmoxDiscoveryService.refresh(request);
	}

	private InventoryCollector getProxmoxInventoryCollector() {
		// Picks the Proxmox entry from the inventory collector integrations, keyed by hypervisor
		// type.
		return this.integrationLocatorService.getIntegrations(InventoryCollector.class)
				.get(CommonConstants.HvType.PROXMOX);
	}
}
