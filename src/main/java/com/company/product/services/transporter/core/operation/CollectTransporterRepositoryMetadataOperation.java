/*
 * Copies repository metadata from every accessible transporter host into the temp storage folder,
 * one host at a time, under a shared lock on each host. The response array has one slot per host
 * in the order they were fetched. Slots for skipped inaccessible hosts stay null, and a host whose
 * collection fails gets a holder with no file. A stop request or an unexpected failure deletes the
 * files gathered so far.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.core.progress.ProgressListener;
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

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CollectTransporterRepositoryMetadataOperation extends AbstractTransporterOperation {
	@Autowired
	private StorageFolderService storageFolderService;
    @Autowired 
    private TransporterDiscoveryService transporterDiscoveryService;
	public CollectTransporterFilesResponse run(CollectTransporterFilesRequest request) throws TransporterServiceException {
		return collectTransporterRepositoryMetadata(request.getProgressListener());
	}
	/**
	 * Collects the transporter repository logs in temp folder, they should be deleted when the usage is over.
	 */
	private CollectTransporterFilesResponse collectTransporterRepositoryMetadata(ProgressListener progressListener) throws TransporterServiceException {
		CollectedFileHolder[] collectedLogHolder = null;
		boolean doCleanup = false;
		try {
			List<TransporterHost> ths = gr.getAll(TransporterHost.class);
			// The array is sized to all hosts so that index i always matches host i. Slots left
			// after an early stop also remain null.
			collectedLogHolder = new CollectedFileHolder[ths.size()];
			File tempFolder = storageFolderService.getTempFolder();
			String tid = MultitenancyInfoService.getTenantIdentifier();
			for (int i = 0; i < ths.size(); i++) {
				TransporterHost th =ths.get(i);
				// Inaccessible hosts are skipped with a warning and leave their slot null.
				if (th.getState().isInaccessible()) {
					alerter.l7warn("services.support.bundle.inaccessible.transporter.logs", tid, th.getName());
					continue;
				}
				collectedLogHolder[i] = collect(tempFolder, th, progressListener);
				// On a stop, the loop ends and doCleanup makes the finally block delete the files
				// gathered so far before the response goes back to the caller.
				if (progressListener != null && progressListener.isStopped()) {
					doCleanup = true;
					break;
				}
			}
			return new CollectTransporterFilesResponse(collectedLogHolder);
		} catch (Throwable t) {
			doCleanup = true;
			throw new TransporterServiceException(t);
		} finally {
			// collectedLogHolder is still null only if the failure came before the array was
			// created, in which case there is nothing to delete.
			if (doCleanup && collectedLogHolder != null) {
				for (CollectedFileHolder logHolder: collectedLogHolder) {
					if (logHolder != null && logHolder.getFile() != null)
						FileUtils.deleteQuietly(logHolder.getFile());
				}
			}
		}
	}
	/**
	 * Any failure, including failure to take the lock, is logged and turned into a holder with a
	 * null file so that one host cannot fail the whole run. The lock is released in finally either
	 * way.
	 */
	private CollectedFileHolder collect(File tempFolder, TransporterHost th, ProgressListener progressListener) {
		LockResult lock = null;
		CollectedFileHolder response = null;
		try {
			lock = tryLockShared(th, AbstractManageTransporterOperation.LOCK_OWNER, LockingConstants.LOCK_REASON.COLLECT_TRANSPORTER_REPOSITORY_METADATA);
			File result = transporterDiscoveryService.collectTransporterRepositoryMetadata(th, tempFolder, progressListener);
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
