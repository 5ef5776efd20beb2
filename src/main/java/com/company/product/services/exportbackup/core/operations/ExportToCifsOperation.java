/*
 * Exports one or more backup sources to a CIFS share by filling in the CIFS-specific hooks of
 * AbstractExportBackupOperation. run stamps the start time, creates the parent
 * ExportBackupOperation, logs the request, emits a started event and passes control to
 * runOperation in the base class. The overrides build one plugin ExportToCifsRequest per source,
 * all sharing the same path and credentials, and send such a request to the plugin's exportToCifs.
 * They also emit a finished event for stop, completion or failure and turn export failures into
 * readable reason text.
 */
package com.company.product.services.exportbackup.core.operations;

import com.company.product.api.plugin.features.exportbackup.ExportBackupConstants;
import com.company.product.api.plugin.features.exportbackup.ExportBackupService;
import com.company.product.api.plugin.features.exportbackup.call.CommonExportRequest;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.repository.model.PluginCifsFolder;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.exportbackup.ExportBackupConstants.FORMAT;
import com.company.product.services.exportbackup.ExportBackupConstants.LOCATION;
import com.company.product.services.exportbackup.ExportBackupConstants.OPERATION_STATUS;
import com.company.product.services.exportbackup.core.ExportBackupServiceException;
import com.company.product.services.exportbackup.core.ExportBackupUtils;
import com.company.product.services.exportbackup.core.call.ExportSourceRequest;
import com.company.product.services.exportbackup.core.call.ExportToCifsRequest;
import com.company.product.services.exportbackup.core.call.ExportToFolderRequest;
import com.company.product.services.exportbackup.core.events.ExportToCifsFinishedEvent;
import com.company.product.services.exportbackup.core.events.ExportToCifsStartedEvent;
import com.company.product.services.exportbackup.core.events.dto.CifsExportJsonDto;
import com.company.product.services.exportbackup.core.model.ExportBackupOperation;
import com.company.product.services.exportbackup.core.model.ExportBackupVmOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

@Component
public class ExportToCifsOperation extends AbstractExportBackupOperation {
	public void run(ExportToCifsRequest request) throws ExportBackupServiceException {
		final DateTime begin = DatetimeUtils.getCurrentDatetime();
		// The localized name labels the operation, and the progress listener from the base class
		// tracks it.
		final ExportBackupOperation operation = new ExportBackupOperation(Lang.get("exportbackup.operation.to.cifs.name"), getProgressListener());
		operation.setStarted(begin);
		// The full request text goes to the log, while the started event below gets a DTO without
		// the password.
		alerter.l7info("exportbackup.operation.started", operation.getUuid(), operation.getName(), request.toString());
		alerter.eventInfo(EventConstants.SOURCE.EXPORT_BACKUP,
				new ExportToCifsStartedEvent(operation.getUuid(), convertToCifsExportJsonDto(request.getExportSources(),
																							 request.getFormat(),
						                                                                     request.getPath(), request.getUsername(), request.getPassword()), AbstractRequest.INITIATOR.USER));
		// Hands over to the shared flow in AbstractExportBackupOperation.
		runOperation(operation, request);
	}

	@Override
	protected List<ExportBackupVmOperation> createExportBackupVmOperations(ExportBackupOperation operation, ExportToFolderRequest request) throws ExportBackupServiceException {
		// The cast expects the CIFS-specific request; the path, username and password are read
		// only from it.
		final ExportToCifsRequest cifsRequest = (ExportToCifsRequest) request;
		// One per-source operation is built for each export source, in list order, so the list is
		// presized to that count; an empty source list yields an empty list.
		final List<ExportBackupVmOperation> exportBackupVmOperations = new ArrayList<>(request.getExportSources().size());
		for (ExportSourceRequest s : request.getExportSources()) {
			final String boName = getBackupObjectName(s);
			// A fresh random id per source keeps each plugin request distinct.
			final String requestUuid = UUID.randomUUID().toString();
			// The per-source listener is keyed by the parent's source object and this source's
			// name.
			final ExportBackupVmOperation exportBackupVmOperation = new ExportBackupVmOperation(boName, getVmOperationProgressListener(operation.getSourceObject(), boName));
			// Every source gets the same CIFS path and credentials; the format is mapped from the
			// service enum to the plugin's EXPORT_FORMAT.
			exportBackupVmOperation.setPluginRequest(new com.company.product.api.plugin.features.exportbackup.call.ExportToCifsRequest(requestUuid,
					convertToExportSourcePlugin(s),
					DtoHelperService.convertTo(ExportBackupConstants.EXPORT_FORMAT.class, request.getFormat()),
					new PluginCifsFolder(cifsRequest.getPath(), cifsRequest.getUsername(), cifsRequest.getPassword()),
					getExportProgressListener(operation, exportBackupVmOperation)));
			exportBackupVmOperations.add(exportBackupVmOperation);
		}
		return exportBackupVmOperations;
	}

	@Override
	protected void runExport(CommonExportRequest request) throws PluginServiceException, GenericException  {
		// The plugin service is resolved from the request being exported.
		final ExportBackupService exportBackupService = getPluginExportBackupService(request);
		// The cast expects the plugin ExportToCifsRequest built in createExportBackupVmOperations.
		exportBackupService.exportToCifs((com.company.product.api.plugin.features.exportbackup.call.ExportToCifsRequest) request);
	}

	@Override
	protected void processOnStopOperation(ExportBackupOperation operation) {
		// A stop is reported at warning level, completion at info level and failure at error level
		// with the operation's reason.
		alerter.eventWarning(EventConstants.SOURCE.EXPORT_BACKUP,
				             new ExportToCifsFinishedEvent(operation.getUuid(), OPERATION_STATUS.STOPPED));
	}

	@Override
	protected void processOnCompleteOperation(ExportBackupOperation operation) {
		alerter.eventInfo(EventConstants.SOURCE.EXPORT_BACKUP,
				new ExportToCifsFinishedEvent(operation.getUuid(), OPERATION_STATUS.COMPLETED));
	}

	@Override
	protected void processOnFailOperation(ExportBackupOperation operation) {
		alerter.eventError(EventConstants.SOURCE.EXPORT_BACKUP,
				new ExportToCifsFinishedEvent(operation.getUuid(), OPERATION_STATUS.FAILED, operation.getReason()));
	}

	/**
	 * Turns an export failure into readable text, using the transporter name and share path taken
	 * from the plugin request.
	 */
	@Override
	protected String getFailReason(Throwable exportException, Request request, boolean isLinuxTransporter) {

		final com.company.product.api.plugin.features.exportbackup.call.ExportToCifsRequest cifsRequest = (com.company.product.api.plugin.features.exportbackup.call.ExportToCifsRequest) request;
        // The name comes from getBr() on the request's export source and the path from its CIFS
        // folder; both are read before the try, so failures here are not caught.
        String transporterName = cifsRequest.getExportSource().getBr().getName();
        String path = cifsRequest.getFolder().getPath();

		try {
			return ExportBackupUtils.getReasonTextByErrorCode(exportException, transporterName, path,
														      LOCATION.CIFS, isLinuxTransporter);
		} catch (Throwable t) {
			// A failure in the error-code lookup is logged and the plain exception message is
			// returned in its place, so this path does not rethrow.
			alerter.error(t);
			return exportException.getMessage();
		}
	}

	@Override
	protected String getCommonFailedReason(Throwable exportException, Request request, boolean isLinuxTransporter) {
		final com.company.product.api.plugin.features.exportbackup.call.ExportToCifsRequest cifsRequest = (com.company.product.api.plugin.features.exportbackup.call.ExportToCifsRequest) request;
        String transporterName = cifsRequest.getExportSource().getBr().getName();
        String path = cifsRequest.getFolder().getPath();
		// Same conversion as getFailReason but with no fallback, so a failing lookup propagates to
		// the caller.
		return ExportBackupUtils.getReasonTextByErrorCode(exportException, transporterName, path,
												          LOCATION.CIFS, isLinuxTransporter);
	}

	/**
	 * The password argument is accepted but not copied into the DTO; the event carries sources,
	 * format, path and username only.
	 */
	private CifsExportJsonDto convertToCifsExportJsonDto(final List<ExportSourceRequest> sources, FORMAT format, String path, String username, String password) {
		return new CifsExportJsonDto().setSources(convertToExportSourceJsonDtos(sources)).setFormat(format).setPath(path).setUsername(username);
	}
}
