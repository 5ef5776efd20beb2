/*
 * Exposes three remotely callable operations: preparing an installer download, fetching an
 * installer file, and restarting the active direct connect server socket. Every method is gated by
 * a permission annotation and a licensing property, and hands the actual work to an injected
 * service. Any Throwable from that service is wrapped in ActiveDirectConnectException, so callers
 * handle one checked exception type.
 */
package com.company.product.services.directconnect.active.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.directconnect.active.ActiveDirectConnectException;
import com.company.product.api.services.directconnect.active.ActiveDirectConnectManagement;
import com.company.product.api.services.directconnect.active.dto.ActiveDirectConnectPayloadRequestDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.directconnect.active.socket.ActiveDirectConnectServerSocketService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.PrepareActiveDirectConnectInstallerForDownloadRequest;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(ActiveDirectConnectManagement.class)
public class ActiveDirectConnectFacade
		implements ActiveDirectConnectManagement {

	@Autowired
	private TransporterService transporterService;

	@Autowired
	private ActiveDirectConnectServerSocketService activeDirectConnectServerSocketService;

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_VIEW_TRANSPORTERS")
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, value = true)
	public String prepareDownload(
			ActiveDirectConnectPayloadRequestDto payload,
			boolean windowsOs)
			throws ActiveDirectConnectException {
		try {
			// Copies the payload's fields into the transporter request, except the OS flag, which
			// comes from the separate windowsOs argument. A null payload throws
			// NullPointerException here, and the catch below wraps it.
			PrepareActiveDirectConnectInstallerForDownloadRequest request =
					new PrepareActiveDirectConnectInstallerForDownloadRequest()
							.setEnable(payload.getEnable())
							.setIpAddress(payload.getIpAddress())
							.setPort(payload.getPort())
							.setWindowsOs(windowsOs)
							.setActiveDcAppPassword(payload.getActiveDcAppPassword())
							.setUserId(payload.getUserId());

			return transporterService.prepareActiveDirectConnectInstallerForDownload(request);
		} catch (Throwable t) {
			// Catching Throwable means even Errors reach the caller as
			// ActiveDirectConnectException.
			throw new ActiveDirectConnectException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_VIEW_TRANSPORTERS")
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, value = true)
	public File download(
			String filePath)
			throws ActiveDirectConnectException {
		try {
			// The path is handed to the transporter service unchanged, with no checks in this
			// method.
			return transporterService.getActiveDirectConnectInstaller(filePath);
		} catch (Throwable t) {
			throw new ActiveDirectConnectException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_TRANSPORTERS")
	@Licensed(property = LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, value = true)
	public void restart()
			throws ActiveDirectConnectException {
		try {
			// Passing MANUAL for both the stop and the start reason marks this as a user-triggered
			// restart.
			activeDirectConnectServerSocketService.restartServer(ActiveDirectConnectServerSocketService.STOP_REASON.MANUAL,
					ActiveDirectConnectServerSocketService.START_REASON.MANUAL);
		} catch (Throwable t) {
			throw new ActiveDirectConnectException(t);
		}
	}
}
