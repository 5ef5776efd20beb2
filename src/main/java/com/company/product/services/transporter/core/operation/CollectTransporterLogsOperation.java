/*
 * Gathers log files from every transporter host into the temp storage folder. Hosts that are
 * inaccessible or pending an active direct connect are left out with a warning. For a non-master
 * tenant that asks for it, assigned hosts are left out as well. Each remaining host is collected
 * by a queued task under a shared lock on that host, with up to five tasks at once in parallel
 * mode and one otherwise. A single host's failure yields a holder with no file, while a wider
 * failure or a stop request deletes the files gathered so far.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.transporter.core.call.CollectTransporterFilesRequest;
import com.company.product.services.transporter.core.call.CollectTransporterFilesResponse;
import com.company.product.services.transporter.core.call.CollectTransporterFilesResponse.CollectedFileHolder;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.task.TaskExecutorService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CollectTransporterLogsOperation extends AbstractTransporterOperation {
	@Autowired
	private StorageFolderService storageFolderService;
    @Autowired 
    private TransporterDiscoveryService transporterDiscoveryService;
    @Autowired 
    private TaskExecutorService taskExecutorService;
	public CollectTransporterFilesResponse run(CollectTransporterFilesRequest request) throws TransporterServiceException {
		return collectTransporterLogs(request);
	}
	/**
	 * Collects the transporter logs in temp folder, they should be deleted when the usage is over.
	 */
	private CollectTransporterFilesResponse collectTransporterLogs(CollectTransporterFilesRequest request) throws TransporterServiceException {
		ProgressListener progressListener = request.getProgressListener();
		// Worker tasks add holders from other threads, which is why the list is synchronized.
		// doCleanup is shared with those tasks, and once it is set the finally block deletes every
		// collected file.
		List<CollectedFileHolder> collectedLogHolder = Collections.synchronizedList(new ArrayList<>());
		AtomicBoolean doCleanup = new AtomicBoolean(false);
		try {
			List<TransporterHost> ths = gr.getAll(TransporterHost.class);
			File tempFolder = storageFolderService.getTempFolder();
			// Semaphore permits cap how many collection tasks run at once. Acquiring before
			// queueing blocks the loop until a slot frees, and each task releases its permit in
			// its own finally block.
			final int maxThreadCount = request.isRunParallelCollection() ? 5 : 1;
			final Semaphore maxCollectorCount = new Semaphore(maxThreadCount);
			// The tenant id is read once on the caller's thread and is used only in the skip
			// warnings.
			String tid = MultitenancyInfoService.getTenantIdentifier();
			for (TransporterHost th: ths) { 
				if (shouldSkipLogCollection(th, tid, request.isSkipAssignedTransporters()))
					continue;
				maxCollectorCount.acquire();
				String taskName = Lang.get("services.transporter.task.log.collection", th.getName());
				// To be able to restore tenant context
				taskExecutorService.queue(taskName, BasicAccountInfo.create(), factory -> {
					try {
						CollectedFileHolder holder = collect(tempFolder, th, progressListener, 
								request.getStartDateUnixTime(),  request.getEndDateUnixTime());
						synchronized (collectedLogHolder) {
							collectedLogHolder.add(holder);
						}
					} catch (Throwable t) {
						// Setting variable instead of rethrowing it, is required otherwise doCleanup is -> false, as threads are not joined!
						// See the 'finally' clause.
						alerter.error(t);
						// collect catches its own failures, so this path handles only failures
						// that escape it, such as adding the holder.
						doCleanup.set(true);
					} finally {
						maxCollectorCount.release();
					}
				});
				
				// Checking the stop flag after each queue call prevents new tasks from being
				// queued. Tasks already queued still run to the end.
				if (progressListener != null && progressListener.isStopped()) 
					break;
			}
			// Wait for all threads to complete 
			maxCollectorCount.acquire(maxThreadCount);
			// After a stop, the partial files are deleted and an empty response is returned rather
			// than a partial one.
			if (progressListener != null && progressListener.isStopped()) {
				doCleanup.set(true);
				return new CollectTransporterFilesResponse(new CollectedFileHolder[0]);
			}
			// Just get around the lambda expression and final stuff
			if (doCleanup.get()) {
				// This is thrown inside the try, so the catch below wraps it again in a
				// TransporterServiceException and the finally block deletes the collected files.
				throw new TransporterServiceException(Lang.get("services.transporter.log.collection.error"));
			}
			return new CollectTransporterFilesResponse(collectedLogHolder.toArray(new CollectedFileHolder[0]));
		} catch (Throwable t) {
			doCleanup.set(true);
			throw new TransporterServiceException(t);
		} finally {
			if (doCleanup.get()) {
				for (CollectedFileHolder logHolder: collectedLogHolder) {
					if (logHolder != null && logHolder.getFile() != null)
						FileUtils.deleteQuietly(logHolder.getFile());
				}
			}
		}
	}
	private boolean shouldSkipLogCollection(TransporterHost th, String tid, boolean skipAssignedTransporters) {
		// The checks run in order and the first match wins, so each skipped host produces exactly
		// one warning.
		if (th.getState().isInaccessible()) {
			alerter.l7warn("services.support.bundle.inaccessible.transporter.logs", tid, th.getName());
			return true;
		}
		// The assigned-host rule applies only when skipping was requested and the current tenant
		// is not the master, so the master always includes assigned hosts.
		if (skipAssignedTransporters && !MultitenancyInfoService.isMasterTenant(tid)) {
			if (MultiTenantUtils.isAssignedTransporter(th)) {
				alerter.l7warn("services.support.bundle.assigned.transporter.logs", tid, th.getName());
				return true;
			}
		}
		if (th.isPendingActiveDirectConnect()) {
			alerter.l7warn("services.support.bundle.active.dc.pending.transporter.logs", tid, th.getName());
			return true;
		}
		return false;
	}
	private CollectedFileHolder collect(File tempFolder, TransporterHost th, ProgressListener progressListener, 
			Long startDateUnixTime, Long endDateUnixTime) {
		// Any failure, including failure to take the lock, is logged and turned into a holder with
		// a null file so that one host cannot fail the whole collection. The lock is released in
		// finally either way.
		LockResult lock = null;
		CollectedFileHolder response = null;
		try {
			lock = tryLockShared(th, AbstractManageTransporterOperation.LOCK_OWNER, LockingConstants.LOCK_REASON.COLLECT_TRANSPORTER_LOGS);
			File result = transporterDiscoveryService.collectTransporterLogs(th, tempFolder, progressListener, startDateUnixTime, endDateUnixTime);
			response = new CollectedFileHolder(th.getId(), th.getName(), result);
			return response;
		} catch (Throwable t) {
			// Log it and do not fail the whole operation
			alerter.error(t);
			response = new CollectedFileHolder(th.getId(), th.getName(), null);
			return response;
		} finally {
			lockService.unlock(lock);
		}
	}
}
