/*
 * Exports one or more backup sources to a local folder path by filling in the hooks of
 * AbstractExportBackupOperation, in the same shape as the CIFS export but with no credentials. run
 * stamps the start time, creates the parent ExportBackupOperation, logs the request, emits a
 * started event and passes control to runOperation in the base class. The overrides build one
 * plugin ExportToLocalRequest per source, send such a request to the plugin's exportToLocal, emit
 * finished events for stop, completion or failure, and build failure text. getFailReason first
 * searches the cause chain for an ExportBackupException and returns the bare exception message
 * when none is there.
 */
package com.company.product.services.exportbackup.core.operations;

import com.company.product.api.plugin.features.exportbackup.ExportBackupConstants;
import com.company.product.api.plugin.features.exportbackup.ExportBackupException;
import com.company.product.api.plugin.features.exportbackup.ExportBackupService;
import com.company.product.api.plugin.features.exportbackup.call.CommonExportRequest;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.repository.model.PluginLocalFolder;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.exportbackup.ExportBackupConstants.FORMAT;
import com.company.product.services.exportbackup.ExportBackupConstants.LOCATION;
import com.company.product.services.exportbackup.ExportBackupConstants.OPERATION_STATUS;
import com.company.product.services.exportbackup.core.ExportBackupServiceException;
import com.company.product.services.exportbackup.core.ExportBackupUtils;
import com.company.product.services.exportbackup.core.call.ExportSourceRequest;
import com.company.product.services.exportbackup.core.call.ExportToFolderRequest;
import com.company.product.services.exportbackup.core.call.ExportToLocalRequest;
import com.company.product.services.exportbackup.core.events.ExportToLocalFinishedEvent;
import com.company.product.services.exportbackup.core.events.ExportToLocalStartedEvent;
import com.company.product.services.exportbackup.core.events.dto.LocalExportJsonDto;
import com.company.product.services.exportbackup.core.model.ExportBackupOperation;
import com.company.product.services.exportbackup.core.model.ExportBackupVmOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

@Component
public class ExportToLocalOperation extends AbstractExportBackupOperation {
	public void run(ExportToLocalRequest request) throws ExportBackupServiceException {
		final DateTime begin = DatetimeUtils.getCurrentDatetime();
		final ExportBackupOperation operation = new ExportBackupOperation(Lang.get("exportbackup.operation.to.local.name"), getProgressListener());
		operation.setStarted(begin);
		alerter.l7info("exportbackup.operation.started", operation.getUuid(), operation.getName(), request.toString());
		// Unlike the CIFS export, the started event is built without an initiator argument.
		alerter.eventInfo(EventConstants.SOURCE.EXPORT_BACKUP,
				new ExportToLocalStartedEvent(operation.getUuid(), convertToLocalExportJsonDto(request.getExportSources(), request.getFormat(), request.getPath())));
		// Hands over to the shared flow in AbstractExportBackupOperation.
		runOperation(operation, request);
	}

	@Override
	protected List<ExportBackupVmOperation> createExportBackupVmOperations(ExportBackupOperation operation, ExportToFolderRequest request) throws ExportBackupServiceException {
		// One per-source operation is built for each export source, in list order; an empty source
		// list gives an empty result.
		final List<ExportBackupVmOperation> exportBackupVmOperations = new ArrayList<>(request.getExportSources().size());
		for (ExportSourceRequest sourceItem : request.getExportSources()) {
			final String boName = getBackupObjectName(sourceItem);
			// A fresh random id per source keeps each plugin request distinct.
			final String requestUuid = UUID.randomUUID().toString();
			final ExportBackupVmOperation exportBackupVmOperation = new ExportBackupVmOperation(boName, getVmOperationProgressListener(operation.getSourceObject(), boName));
			// Every source is exported to the same local folder path, with the format mapped to
			// the plugin's EXPORT_FORMAT.
			exportBackupVmOperation.setPluginRequest(new com.company.product.api.plugin.features.exportbackup.call.ExportToLocalRequest(
					requestUuid,
					convertToExportSourcePlugin(sourceItem),
					DtoHelperService.convertTo(ExportBackupConstants.EXPORT_FORMAT.class, request.getFormat()),
					new PluginLocalFolder(request.getPath()),
					getExportProgressListener(operation, exportBackupVmOperation)));
			exportBackupVmOperations.add(exportBackupVmOperation);
		}

		return exportBackupVmOperations;
	}

	@Override
	protected void runExport(CommonExportRequest request) throws PluginServiceException, GenericException  {
		final ExportBackupService exportBackupService = getPluginExportBackupService(request);
		// The cast expects the plugin ExportToLocalRequest built in
		// createExportBackupVmOperations.
		exportBackupService.exportToLocal((com.company.product.api.plugin.features.exportbackup.call.ExportToLocalRequest) request);
	}

	@Override
	protected void processOnStopOperation(ExportBackupOperation operation) {
		// A stop is reported at warning level, completion at info level and failure at error level
		// with the operation's reason.
		alerter.eventWarning(EventConstants.SOURCE.EXPORT_BACKUP,
				             new ExportToLocalFinishedEvent(operation.getUuid(), OPERATION_STATUS.STOPPED));
	}

	@Override
	protected void processOnCompleteOperation(ExportBackupOperation operation) {
		alerter.eventInfo(EventConstants.SOURCE.EXPORT_BACKUP,
			new ExportToLocalFinishedEvent(operation.getUuid(), OPERATION_STATUS.COMPLETED));
	}

	@Override
	protected void processOnFailOperation(ExportBackupOperation operation) {
		alerter.eventError(EventConstants.SOURCE.EXPORT_BACKUP,
			new ExportToLocalFinishedEvent(operation.getUuid(), OPERATION_STATUS.FAILED, operation.getReason()));
	}

	@Override
	protected String getFailReason(Throwable exportException, Request request, boolean isLinuxTransporter) {
		// The cast and the name and path lookups run before the try, so a request of another type
		// fails here instead of reaching the fallback.
		final com.company.product.api.plugin.features.exportbackup.call.ExportToLocalRequest localRequest = (com.company.product.api.plugin.features.exportbackup.call.ExportToLocalRequest) request;
		String transporterName = localRequest.getExportSource().getBr().getName();
		String path = localRequest.getFolder().getPath();
		try {
			// indexOfThrowable matches the exact ExportBackupException class anywhere in the cause
			// chain, not its subclasses, and returns -1 when none is present.
			final int index = ExceptionUtils.indexOfThrowable(exportException, ExportBackupException.class);
			// With no such exception, the short message is returned; for example, an IOException
			// with message disk full gives IOException: disk full.
			if (index == -1) return ExceptionUtils.getMessage(exportException);

			// getThrowableList walks the same cause chain in the same order, so the index picks
			// that exception; a RuntimeException wrapping an ExportBackupException gives index 1.
			final List<Throwable> throwableList = ExceptionUtils.getThrowableList(exportException);
			final ExportBackupException exportBackupException = (ExportBackupException) throwableList.get(index);
			// The plugin's own reason is logged with the transporter name, Linux flag and path
			// before the readable text is built.
			alerter.info(Lang.get("exportbackup.operation.fail.reason.local", exportBackupException.getReason(), transporterName, isLinuxTransporter, path));
			return ExportBackupUtils.getReasonTextByErrorCode(exportException, transporterName, path, LOCATION.LOCAL, isLinuxTransporter);
		} catch (Throwable t) {
			alerter.error(t);
			return ExportBackupUtils.getReasonTextByErrorCode(exportException, transporterName, path, LOCATION.LOCAL, isLinuxTransporter);
		}
	}

	@Override
	protected String getCommonFailedReason(Throwable exportException, Request request, boolean isLinuxTransporter) {
		final com.company.product.api.plugin.features.exportbackup.call.ExportToLocalRequest localRequest = (com.company.product.api.plugin.features.exportbackup.call.ExportToLocalRequest) request;
		String transporterName = localRequest.getExportSource().getBr().getName();
		String path = localRequest.getFolder().getPath();
		return ExportBackupUtils.getReasonTextByErrorCode(exportException, transporterName, path, LOCATION.LOCAL, isLinuxTransporter);
	}

	/**
	 * Unlike the CIFS DTO there are no credentials; only sources, format and path are set.
	 */
	private LocalExportJsonDto convertToLocalExportJsonDto(final List<ExportSourceRequest> sources, FORMAT format, String path) {
		return new LocalExportJsonDto().setSources(convertToExportSourceJsonDtos(sources)).setFormat(format).setPath(path);
	}
}
