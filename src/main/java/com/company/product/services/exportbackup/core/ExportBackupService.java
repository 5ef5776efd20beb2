/*
 * Runs export-backup jobs to a local folder, CIFS share or NFS path, and checks share
 * connectivity, by handing each request to the matching injected operation bean. Each export
 * method either runs its operation on the calling thread or queues it on the task executor,
 * depending on the request's async flag. Running operations are later looked up by UUID in the
 * operation service to stop them, read their progress or test their state. Every public method
 * except isStartedOperation wraps any Throwable in ExportBackupServiceException.
 */
package com.company.product.services.exportbackup.core;

import com.company.product.api.plugin.features.repository.model.PluginCifsFolder;
import com.company.product.api.plugin.features.repository.model.PluginNfsFolder;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.exportbackup.core.call.ConnectionCheckingResponse;
import com.company.product.services.exportbackup.core.call.ExportToCifsRequest;
import com.company.product.services.exportbackup.core.call.ExportToLocalRequest;
import com.company.product.services.exportbackup.core.call.ExportToNfsRequest;
import com.company.product.services.exportbackup.core.model.ExportBackupOperation;
import com.company.product.services.exportbackup.core.operations.CheckConnectionOperation;
import com.company.product.services.exportbackup.core.operations.ExportToCifsOperation;
import com.company.product.services.exportbackup.core.operations.ExportToLocalOperation;
import com.company.product.services.exportbackup.core.operations.ExportToNfsOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.task.TaskExecutorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ExportBackupService {

	@Autowired
	protected GenericResolver gr;

	@Autowired
	private ExportToLocalOperation exportToLocalOperation;

	@Autowired
	private ExportToCifsOperation exportToCifsOperation;
	
	@Autowired
	private ExportToNfsOperation exportToNfsOperation;

	@Autowired
	private CheckConnectionOperation checkConnectionOperation;

	@Autowired
	protected OperationService operationService;

	@Autowired
	private TaskExecutorService taskExecutorService;

	@Autowired
	@Qualifier("AlerterExportBackup")
	protected Alerter alerter;

	/**
	 * When request.isAsync() is true, this method returns once the operation is queued, and the
	 * outcome reaches the caller only through request.success() or request.failure(thr). Otherwise
	 * the operation runs on the calling thread, neither callback is invoked, and a failure
	 * surfaces as ExportBackupServiceException.
	 */
	public void exportToLocal(ExportToLocalRequest request) throws ExportBackupServiceException {
		try {
			if (request.isAsync()) {

				taskExecutorService.queue(Lang.get("exportbackup.local.task"), (f) -> {
					try {
						// success() is reached only when run returns normally; any Throwable,
						// including an Error, goes to failure() and does not escape the queued
						// task.
						exportToLocalOperation.run(request);
						request.success();
					} catch (Throwable thr) {
						request.failure(thr);
					}
				});

			} else {

				exportToLocalOperation.run(request);

			}

		} catch (Throwable t) {
			// Catches failures of the synchronous run and of queueing itself; errors inside the
			// queued lambda are handled there and never reach this block.
			throw new ExportBackupServiceException(t);
		}
	}

	/**
	 * Same sync/async split as exportToLocal, using the CIFS operation and its own task label key.
	 */
	public void exportToCifs(ExportToCifsRequest request) throws ExportBackupServiceException {
		try {
			if (request.isAsync()) {

				taskExecutorService.queue(Lang.get("exportbackup.cifs.task"), (f) -> {
					try {
						exportToCifsOperation.run(request);
						request.success();
					} catch (Throwable thr) {
						request.failure(thr);
					}
				});

			} else {

				exportToCifsOperation.run(request);

			}

		} catch (Throwable t) {
			throw new ExportBackupServiceException(t);
		}
	}

	/**
	 * Same sync/async split as exportToLocal, using the NFS operation and its own task label key.
	 */
	public void exportToNfs(ExportToNfsRequest request) throws ExportBackupServiceException {
		try {
			if (request.isAsync()) {

				taskExecutorService.queue(Lang.get("exportbackup.nfs.task"), (f) -> {
					try {
						exportToNfsOperation.run(request);
						request.success();
					} catch (Throwable thr) {
						request.failure(thr);
					}
				});

			} else {

				exportToNfsOperation.run(request);

			}

		} catch (Throwable t) {
			throw new ExportBackupServiceException(t);
		}
	}

	public void stopOperation(String uuid, String reason) throws ExportBackupServiceException {
		try {

			// The cast assumes that any operation stored under this UUID is an
			// ExportBackupOperation; any other type throws ClassCastException, which is wrapped
			// below.
			ExportBackupOperation exportBackupOperation = (ExportBackupOperation) operationService.get(uuid);

			if (exportBackupOperation != null) {
				// Stopping only passes the reason to the operation's progress listener and does
				// not wait for the operation to end.
				exportBackupOperation.getProgressListener().stop(reason);
			} else {
				// An unknown UUID is logged as a warning rather than thrown as an error.
				alerter.l7warn("exportbackup.operation.not.exist", uuid);
			}

		} catch (Throwable t) {

			throw new ExportBackupServiceException(t);
		}
	}

	public int getExportBackupOperationProgress(String uuid) throws ExportBackupServiceException {
		try {

			ExportBackupOperation exportBackupOperation = (ExportBackupOperation) operationService.get(uuid);

			if (exportBackupOperation == null) {
				// -1 is returned to mean that no operation is registered for the UUID, as distinct
				// from a progress value read from the listener.
				return -1;
			} else {
				return exportBackupOperation.getProgressListener().getCurrentProgress();
			}

		} catch (Throwable t) {

			throw new ExportBackupServiceException(t);
		}
	}

	/**
	 * True only when an operation exists for the UUID and its state equals STARTED; unlike the
	 * other methods, an exception here, such as a failed cast, propagates unwrapped.
	 */
	public boolean isStartedOperation(String uuid) {
		ExportBackupOperation exportBackupOperation = (ExportBackupOperation) operationService
			.get(uuid);

		return ((exportBackupOperation != null) && (ExportBackupOperation.STATE.STARTED.equals(exportBackupOperation.getState())));
	}

	public ConnectionCheckingResponse checkCifsConnection(final TransporterHost transporterHost,
		final String cifsShare, final String username, final String password, ExportBackupConstants.EXPORT_TYPE exportType)
		throws ExportBackupServiceException {
		try {

			// The connection check receives a folder built from the share, user name and password,
			// with null as the fourth constructor argument.
			return checkConnectionOperation.run(transporterHost,
				new PluginCifsFolder(cifsShare, username, password, null), exportType);

		} catch (Throwable t) {

			throw new ExportBackupServiceException(t);

		}
	}
	
	public ConnectionCheckingResponse checkNfsConnection(final TransporterHost transporterHost,
			final String nfsPath, ExportBackupConstants.EXPORT_TYPE exportType,String advancedMountOption)
		throws ExportBackupServiceException {
		try {

		    // The NFS folder carries only the path and the advanced mount options; no credentials
		    // are passed.
		    return checkConnectionOperation.run(transporterHost, new PluginNfsFolder(nfsPath, advancedMountOption), exportType);

		} catch (Throwable t) {

			throw new ExportBackupServiceException(t);

		}
	}
}
