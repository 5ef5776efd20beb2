/*
 * Serves the bare-metal recovery ISO image as a download and reports its progress as events and
 * activity updates. getIso raises a start event, prepares the image and marks the activity
 * running. It then registers a stoppable operation and copies the Linux x86_64 ISO from package
 * storage into an output stream. For a remote MSP request the output is a local file that getIso
 * returns. Otherwise it is the HTTP response stream, and getIso returns null. Success, stop and
 * failure each raise an end event carrying the elapsed time. Streams are closed and the operation
 * is unregistered once it has been registered.
 */
package com.company.product.hypervisors.physical.bmr.core.operations;

import com.company.product.api.hypervisors.physical.bmr.dto.GetIsoRequestDto;
import com.company.product.direct.WrappedHttpRequestImpl;
import com.company.product.direct.WrappedHttpResponseImpl;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.direct.server.util.ExtDirectWebUtils;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEndGetIsoEvent;
import com.company.product.hypervisors.physical.bmr.core.events.BmrStartGetIsoEvent;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.integration.bmr.service.ActivityBmrService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.util.DownloadUtils;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.NetUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.web.WebUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.UUID;

import javax.servlet.ServletOutputStream;

import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class GetBmrIsoOperation {

	@Autowired
	@Qualifier("AlerterMain")
	protected Alerter alerter;

	@Autowired
	protected OperationService operationService;

	@Autowired
	private PatchBmrImageOperation patchBmrImageOperation;

	@Autowired
	private ActivityBmrService activityBmrService;

	@Autowired
	protected AuthenticationService authenticationService;

	@Autowired
	private ActivityService activityService;

	@Autowired
	private PackageStorageService packageStorageService;

	@Autowired
	private EventService eventService;

    /**
     * Returns a new random UUID on each call; it names the registered operation and prefixes the
     * MSP output file.
     */
    private String getOperationUuid() {
        return UUID.randomUUID().toString();
    }

	public String getImageFileNameToBrowser() {

		ProductVersion productVersion = VersionService.getProductVersion();
		String currentProductVersion = productVersion.getVersion();
		String host = NetUtils.getLocalIp().getIp();

		// A product name such as "A & B" becomes "A_B" before the name is passed through
		// renderFilename.
		String productName = productVersion.getProductName().replace(" & ", "_");
		return RenderingUtils.renderFilename(Lang.get("physical.bmr.get.iso.file.name", productName, currentProductVersion, host), "_");
	}

	public File getIso(GetIsoRequestDto getIsoRequestDto) throws Exception {
		final User authenticatedUser = this.authenticationService.getLoggedUser();
		String host = NetUtils.getLocalIp().getIp();
		// The start event first carries the patch operation's UUID; registerOperation later
		// replaces it with a new one.
		final BmrStartGetIsoEvent bmrStartGetIsoEvent = new BmrStartGetIsoEvent(authenticatedUser.getName(), host, getIsoRequestDto,
				patchBmrImageOperation.getOperationUuid());
		alerter.eventInfo(EventConstants.SOURCE.BMR, bmrStartGetIsoEvent);
		FileInputStream in = null;
		OutputStream stream = null;
		Operation operation = null;
		try {
			// Image preparation runs before the activity is marked running, so a failure here
			// still reaches the FAILED branch but leaves operation null and skips unregistering.
			patchBmrImageOperation.prepareImage();
			activityService.update(bmrStartGetIsoEvent.getActivityId(), Activity.STATUS.RUNNING,
					Lang.get("physical.bmr.get.iso.preparation.successful"), DatetimeUtils.getCurrentDatetime());
			operation = registerOperation(bmrStartGetIsoEvent);
			File imageFile = getBmrIsoFileForLinux();
			in = new FileInputStream(imageFile);
			File outputFile = getOutputFile();
			stream = createOutputStream(outputFile);
			// Copying through the operation's listener ties its progress to the registered
			// operation.
			StreamUtils.copyStream(in, stream, operation.getProgressListener());
			// A stop surfacing here as ExecutionStoppedException is reported as STOPPED in the
			// catch rather than as COMPLETED.
			operation.getProgressListener().assertNotStopped();
			// The success event passes null for the host, while both failure events pass the start
			// event's host. The duration is the whole seconds between the start event's time and
			// now.
			Event successEvent = alerter.eventInfo(EventConstants.SOURCE.BMR,
					new BmrEndGetIsoEvent(PhysicalConstants.OPERATION_STATUS.COMPLETED, bmrStartGetIsoEvent.getActivityId(), null, authenticatedUser.getName(),
							null, RenderingUtils.prettySeconds(Seconds.secondsBetween(bmrStartGetIsoEvent.getDateTime(), DatetimeUtils.getCurrentDatetime()).getSeconds())));
			eventService.updateProgressAndDescription(successEvent, 100, null);
			return outputFile;
		} catch (Exception ex) {
			if (ex instanceof ExecutionStoppedException) {
				alerter.eventError(EventConstants.SOURCE.BMR,
						new BmrEndGetIsoEvent(PhysicalConstants.OPERATION_STATUS.STOPPED, bmrStartGetIsoEvent.getActivityId(), bmrStartGetIsoEvent.getHost(),
								authenticatedUser.getName(), null, RenderingUtils.prettySeconds(Seconds.secondsBetween(bmrStartGetIsoEvent.getDateTime(),
										DatetimeUtils.getCurrentDatetime()).getSeconds())));
			} else {
				// A null message is treated as empty so the substring below cannot throw.
				final String exMessage = ex.getMessage() == null ? "" : ex.getMessage();
				// Keeps the text after the first colon, e.g. "IOException: disk full" gives " disk
				// full". With no colon, indexOf returns -1, so the whole message is kept.
				final String errorMessage = Lang.get("physical.bmr.internal.error",
						exMessage.substring(exMessage.indexOf(":") + 1));
				alerter.eventError(EventConstants.SOURCE.BMR,
						new BmrEndGetIsoEvent(PhysicalConstants.OPERATION_STATUS.FAILED, bmrStartGetIsoEvent.getActivityId(), bmrStartGetIsoEvent.getHost(),
								authenticatedUser.getName(), errorMessage, RenderingUtils.prettySeconds(Seconds
								.secondsBetween(bmrStartGetIsoEvent.getDateTime(), DatetimeUtils.getCurrentDatetime()).getSeconds())));
			}
			// The exception is rethrown after the end event, so callers still see the failure.
			throw ex;
		} finally {
			// Either stream may be null when the failure came before it was opened.
			if (in != null) {
				in.close();
			}
			if (stream != null) {
				stream.close();
			}
			// Unregistering runs on every path once this request has registered its operation.
			if (operation != null) {
				unregisterOperation(bmrStartGetIsoEvent);
			}
		}
	}

	private Operation registerOperation(BmrStartGetIsoEvent event) throws Exception {
		String operationUuid = getOperationUuid();
		// The activity and the start event both get the new UUID, so unregisterOperation removes
		// the same operation that was registered.
		activityBmrService.updateActivityBmrOperationUuid(event.getActivityId(), operationUuid);
		event.setOperationUuid(operationUuid);
		// The listener is created with bounds 0 and 100 and handed to the operation.
		ProgressListener progressListener = ProgressListener.create(0, 100, null);
		Operation operation = new Operation(operationUuid, Lang.get("physical.bmr.get.iso.operation.name"),
				progressListener);
		operationService.register(operation);
		return operation;
	}

	private void unregisterOperation(BmrStartGetIsoEvent event) {
		operationService.unregister(event.getOperationUuid());
	}

	//file only for requests from a remote MSP
	public File getOutputFile(){
		// Returns null for any other request, since createOutputStream then writes to the HTTP
		// response and never uses this file.
		if(!DownloadUtils.isRequestFromRemoteMsp()) {
			return null;
		}

		// The path is relative, so the file is created in the process working directory. Each request
		// writes a file of its own; the response still carries the image's name.
		String imageFileName = getImageFileNameToBrowser();
		CallContext.getCallMetadata().setResponseCustomFileName(imageFileName);
		// A name such as "<uuid>-<image name>" keeps concurrent requests from writing to the same
		// file.
		return new File(getOperationUuid() + "-" + imageFileName);
	}

	public OutputStream createOutputStream(File outputFile) throws IOException {
		// Must give the same answer as in getOutputFile, because this branch dereferences the file
		// that getOutputFile returned.
		if(DownloadUtils.isRequestFromRemoteMsp()) {
			return Files.newOutputStream(outputFile.toPath());
		} else {
			CallMetadata callMetadata = CallContext.getCallMetadata();
			// Prepares the response for a file named by getImageFileNameToBrowser, and the passed
			// file is ignored on this branch.
			ExtDirectWebUtils.prepareFileResponse((WrappedHttpResponseImpl) callMetadata.getResponse(),
					(WrappedHttpRequestImpl) callMetadata.getRequest(), getImageFileNameToBrowser(), null);
			return WebUtils.wrapResponseStreamToPreserveSecurityContext(
					(ServletOutputStream) ((WrappedHttpResponseImpl) callMetadata.getResponse()).getOutputStream());
		}
	}

	private File getBmrIsoFileForLinux() throws PackageStorageException {

		// Requests the bare-metal recovery image as an ISO for Linux on x86_64, with download set
		// to false, and returns the package's file.
		GetPackageRequest request = new GetPackageRequest().setPackageType(PackageStorageConstants.PACKAGE_TYPE.BARE_METAL_RECOVERY_IMAGE)
				.setPackageForm(PackageStorageConstants.PACKAGE_FORM.ISO).setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX)
				.setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64).setDownload(false);

		return packageStorageService.getPackage(request).getPackageFile();
	}
}
