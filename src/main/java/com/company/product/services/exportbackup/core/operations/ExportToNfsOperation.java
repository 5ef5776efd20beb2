/*
 * Runs a backup export to an NFS share as a subclass of AbstractExportBackupOperation. run stamps
 * a start time, logs and emits a started event built from the request, then hands the operation
 * and request to the inherited runOperation. The overrides build one plugin-level NFS request per
 * export source and send it to the plugin service's exportToNfs. They emit a finished event tagged
 * stopped, completed or failed, and turn export errors into reason text from the transporter name
 * and share path. The plugin request type shares its simple name with the service-level request,
 * so it is always written fully qualified.
 */
package com.company.product.services.exportbackup.core.operations;

import com.company.product.api.plugin.features.exportbackup.ExportBackupConstants;
import com.company.product.api.plugin.features.exportbackup.ExportBackupService;
import com.company.product.api.plugin.features.exportbackup.call.CommonExportRequest;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.repository.model.PluginNfsFolder;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.exportbackup.core.ExportBackupServiceException;
import com.company.product.services.exportbackup.core.ExportBackupUtils;
import com.company.product.services.exportbackup.core.call.ExportSourceRequest;
import com.company.product.services.exportbackup.core.call.ExportToFolderRequest;
import com.company.product.services.exportbackup.core.call.ExportToNfsRequest;
import com.company.product.services.exportbackup.core.events.ExportToNfsFinishedEvent;
import com.company.product.services.exportbackup.core.events.ExportToNfsStartedEvent;
import com.company.product.services.exportbackup.core.events.dto.NfsExportJsonDto;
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
public class ExportToNfsOperation extends AbstractExportBackupOperation {

	/**
	 * The started event always carries the USER initiator, whoever calls this. The log and event
	 * are sent before runOperation, so they go out even if the run fails at once.
	 */
	public void run(ExportToNfsRequest request) throws ExportBackupServiceException {
		DateTime begin = DatetimeUtils.getCurrentDatetime();
		ExportBackupOperation operation = new ExportBackupOperation(Lang.get("exportbackup.operation.to.nfs.name"),
                getProgressListener());
		operation.setStarted(begin);
		alerter.l7info("exportbackup.operation.started", operation.getUuid(), operation.getName(), request.toString());
		alerter.eventInfo(EventConstants.SOURCE.EXPORT_BACKUP,
				new ExportToNfsStartedEvent(operation.getUuid(), convertToNfsExportJsonDto(request.getExportSources(),
						request.getFormat(), request.getPath()), AbstractRequest.INITIATOR.USER));
		runOperation(operation, request);
	}

	@Override
	protected List<ExportBackupVmOperation> createExportBackupVmOperations(ExportBackupOperation operation,
			ExportToFolderRequest request) throws ExportBackupServiceException {
		// One VM operation per export source, in source order, with the list presized to the
		// source count. Each gets its own random request UUID and a progress listener keyed by the
		// operation's source object and the backup object name.
		List<ExportBackupVmOperation> exportBackupVmOperations = new ArrayList<>(request.getExportSources().size());
		for (ExportSourceRequest s : request.getExportSources()) {
			String boName = getBackupObjectName(s);
			String requestUuid = UUID.randomUUID().toString();
			ExportBackupVmOperation exportBackupVmOperation = new ExportBackupVmOperation(boName,
					getVmOperationProgressListener(operation.getSourceObject(), boName));
			// The format is converted to the plugin EXPORT_FORMAT enum and the path is wrapped in
			// a PluginNfsFolder. The export progress listener is bound to both the parent and this
			// VM operation, so the VM operation must exist before its request is built.
			exportBackupVmOperation.setPluginRequest(
					new com.company.product.api.plugin.features.exportbackup.call.ExportToNfsRequest(requestUuid,
							convertToExportSourcePlugin(s),
							DtoHelperService.convertTo(ExportBackupConstants.EXPORT_FORMAT.class, request.getFormat()),
							new PluginNfsFolder(request.getPath(), null), getExportProgressListener(operation,
									exportBackupVmOperation)));

			exportBackupVmOperations.add(exportBackupVmOperation);
		}
		return exportBackupVmOperations;
	}

	@Override
	protected void runExport(CommonExportRequest request) throws PluginServiceException, GenericException {
		// The cast means a request of any other CommonExportRequest type fails with
		// ClassCastException.
		ExportBackupService exportBackupService = getPluginExportBackupService(request);
		exportBackupService
				.exportToNfs((com.company.product.api.plugin.features.exportbackup.call.ExportToNfsRequest) request);
	}

	/**
	 * The three finished hooks differ only in severity and status: stopped is a warning, completed
	 * is info, and failed is an error that also carries the operation's reason.
	 */
	@Override
	protected void processOnStopOperation(ExportBackupOperation operation) {
		alerter.eventWarning(EventConstants.SOURCE.EXPORT_BACKUP, new ExportToNfsFinishedEvent(operation.getUuid(),
				com.company.product.services.exportbackup.ExportBackupConstants.OPERATION_STATUS.STOPPED));
	}

	@Override
	protected void processOnCompleteOperation(ExportBackupOperation operation) {
		alerter.eventInfo(EventConstants.SOURCE.EXPORT_BACKUP, new ExportToNfsFinishedEvent(operation.getUuid(),
				com.company.product.services.exportbackup.ExportBackupConstants.OPERATION_STATUS.COMPLETED));
	}

	@Override
	protected void processOnFailOperation(ExportBackupOperation operation) {
		alerter.eventError(EventConstants.SOURCE.EXPORT_BACKUP, new ExportToNfsFinishedEvent(operation.getUuid(),
				com.company.product.services.exportbackup.ExportBackupConstants.OPERATION_STATUS.FAILED,
				operation.getReason()));
	}

	@Override
	protected String getFailReason(Throwable exportException, Request request, boolean isLinuxTransporter) {
		// Localized reason text for the NFS location is built from the getBr() name of the export
		// source and the folder path. If that lookup throws, the error is logged and the raw
		// exception message is returned, so a reason is still produced.
		com.company.product.api.plugin.features.exportbackup.call.ExportToNfsRequest nfsRequest = (com.company.product.api.plugin.features.exportbackup.call.ExportToNfsRequest) request;
		String transporterName = nfsRequest.getExportSource().getBr().getName();
		String path = nfsRequest.getFolder().getPath();
		try {
			return ExportBackupUtils.getReasonTextByErrorCode(exportException, transporterName, path,
					com.company.product.services.exportbackup.ExportBackupConstants.LOCATION.NFS, isLinuxTransporter);
		} catch (Throwable t) {
			alerter.error(t);
			return exportException.getMessage();
		}
	}

	@Override
	protected String getCommonFailedReason(Throwable exportException, Request request, boolean isLinuxTransporter) {
		// Same lookup as getFailReason but without the fallback: any error from building the
		// reason propagates to the caller.
		com.company.product.api.plugin.features.exportbackup.call.ExportToNfsRequest nfsRequest = (com.company.product.api.plugin.features.exportbackup.call.ExportToNfsRequest) request;
		String transporterName = nfsRequest.getExportSource().getBr().getName();
		String path = nfsRequest.getFolder().getPath();
		return ExportBackupUtils.getReasonTextByErrorCode(exportException, transporterName, path,
				com.company.product.services.exportbackup.ExportBackupConstants.LOCATION.NFS, isLinuxTransporter);
	}

	private NfsExportJsonDto convertToNfsExportJsonDto(List<ExportSourceRequest> sources,
			com.company.product.services.exportbackup.ExportBackupConstants.FORMAT format, String path) {
		return new NfsExportJsonDto().setSources(convertToExportSourceJsonDtos(sources)).setFormat(format)
				.setPath(path);
	}
}
