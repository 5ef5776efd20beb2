/*
 * Finds the jobs that depend on any of a list of inventory vids. For each vid it builds one
 * matcher closure, chosen by what kind of item the vid resolves to. It then asks
 * CheckJobContainsReferencesOperation, once per candidate job, whether that job references the
 * vid, passing the matcher along as the callback. Each hit appends the job and the vid to two
 * parallel lists at the same index. Any failure is rethrown as a JobServiceException.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteClosure2;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.HasSavepoints;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.CheckJobContainsReferencesRequest;
import com.company.product.services.job.management.core.call.CheckJobContainsReferencesResponse;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.backup.core.TapeBackupServiceException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class GetDependentJobsOperation {

	@Autowired
	private GenericResolver gr;
	@Autowired
	private BackupObjectService backupObjectService;
	@Autowired
	private TapeBackupService tapeBackupService;
	@Autowired
	private CheckJobContainsReferencesOperation checkJobContainsReferencesOperation;

	/**
	 * Runs in a read-only transaction, and noRollbackFor = Throwable keeps a thrown exception from
	 * marking that transaction for rollback.
	 */
	@Transactional(readOnly = true, noRollbackFor = Throwable.class)
	public GetDependentJobsResponse run(GetDependentJobsRequest request) throws JobServiceException {
		try {
			// A null or empty vid list returns the empty response before any job or inventory
			// lookup is made.
			if (request.getVidList() == null || request.getVidList().isEmpty()) { return GetDependentJobsResponse.empty(); }
			// With a type filter, only jobs whose "type" property matches are loaded. Either way
			// the jobs come sorted by name, so hits for one vid appear in name order.
			final List<Job> allJobs = request.getFilterJobType() != null
					? gr.getSortedByName(Job.class, "type", request.getFilterJobType())
					: gr.getAllSortedByName(Job.class);
			final Job excludeJob = gr.reattach(request.getExcludeJob());
			Job.FILTER_TYPE filter = request.getFilter();
			// blockingJobs and blockingVids stay index-aligned, and 5 is only an initial capacity.
			final List<Job> blockingJobs = new ArrayList<>(5);
			final List<String> blockingVids = new ArrayList<>(request.getVidList().size());
			for (String vid : request.getVidList()) {
				// The closure is resolved once per vid and reused for every job. It may be null
				// when the item has nothing to match against.
				ExecuteClosure2<Collection<String>> closure = resolveFilterClosure(vid);
				for (final Job job : allJobs) {
					// The excluded job is matched by id, not by object identity, so a reattached
					// copy of it is still skipped.
					if (excludeJob != null && excludeJob.getId().equals(job.getId())) { continue; }
					// Current info is never requested, and schedule info is included unless the
					// request excludes it.
					final CheckJobContainsReferencesRequest checkRequest = new CheckJobContainsReferencesRequest()
							.setJob(job)
							.setVid(vid)
							.setIncludeCurrentInfo(false)
							.setIncludeScheduleInfo(!request.isExcludeScheduleInfo())
							.setFilter(filter)
							.setCallback(closure);
					final CheckJobContainsReferencesResponse checkResponse = checkJobContainsReferencesOperation.run(checkRequest);
					// One job can appear several times. For example, if vids [a, b] are both
					// referenced by job J, the response holds vids [a, b] and jobs [J, J].
					if (checkResponse.isContainsReferences()) {
						blockingJobs.add(job);
						blockingVids.add(vid);
					}
				}
			}
			return new GetDependentJobsResponse(blockingVids, blockingJobs);
		}
		catch (Throwable t) {
			// Every Throwable, runtime errors included, is wrapped into JobServiceException.
			throw new JobServiceException(t);
		}
	}

	/**
	 * The order of checks matters. Discovery items, backups/VMs and storage are recognised from
	 * the vid, and tape devices from the item's class. Any other resolved item falls through to
	 * the Lu matcher. An unresolved item that fits none of the vid checks yields a null closure.
	 */
	private ExecuteClosure2<Collection<String>> resolveFilterClosure(String vid) throws BackupObjectServiceException, TapeBackupServiceException {
		ExecuteClosure2<Collection<String>> closure = null;
		final Identifiable item = InventoryUtils.get(gr, vid);
		if (InventoryTypeService.isDiscoveryItem(vid)) {
			// If the lookup returned null, the cast passes null and the discovery factory returns
			// a null closure.
			closure = createFilterClosureForDiscoveryItem((DiscoveryItem) item);
		} else if (InventoryTypeService.isBackup(vid) || InventoryTypeService.isVm(vid)) {
			closure = createFilterClosureForItemWithSavepoints(item);
		} else if (InventoryTypeService.isStorage(vid)) {
			closure = createFilterClosureForStorage(item);
		} else if (item instanceof TapeDevice) {
			closure = createFilterClosureForTapeDevice((TapeDevice) item);
		} else if (item != null) {
			// This must be the last checked condition - it works only as a fallback condition (for Lu's)
			closure = createFilterClosureForLu(vid);
		}
		return closure;
	}

	/**
	 * Matches when any checked vid resolves to a Hierarchical item whose parent set contains this
	 * vid. Each entry of the list may itself hold several comma-separated vids; for example, "x,y"
	 * is checked as x and then y.
	 */
	private ExecuteClosure2<Collection<String>> createFilterClosureForLu(String vid) {
		final ExecuteClosure2<Collection<String>> closure = new ExecuteClosure2<Collection<String>>() {
			@Override
			public <T> T execute(final Collection<String> vidList) {
				for (String checkVid : vidList) {
					for (String item : checkVid.split(",")) {
						// Each execute call looks the items up again, so the result reflects the
						// inventory at call time.
						final Identifiable checkItem = InventoryUtils.get(gr, item);
						if (checkItem != null && checkItem instanceof Hierarchical) {
							final Set<String> parentVidSet = CommonUtils.getParents((Hierarchical) checkItem);
							if (parentVidSet.contains(vid)) {
								return (T) Boolean.TRUE;
							}
						}
					}
				}
				return (T) Boolean.FALSE;
			}
		};
		return closure;
	}

	/**
	 * Matches the vids of backup objects tied to this device, plus the vid of the device's default
	 * media pool. When neither exists it returns null rather than a closure that always says
	 * false.
	 */
	private ExecuteClosure2<Collection<String>> createFilterClosureForTapeDevice(TapeDevice device) throws TapeBackupServiceException {
		ExecuteClosure2<Collection<String>> closure = null;
		final List<String> boVidList = tapeBackupService.getListBoVidsByTapeDevice(device);
		final TapeMediaPool tapeMediaPool = device.getDefaultMediaPool();
		final String mpVid = tapeMediaPool != null ? InventoryTypeService.toVid(device.getDefaultMediaPool()) : null;
		if (!boVidList.isEmpty() || mpVid != null) {
			// The vid list is fetched once, when the closure is built, and copied into a set for
			// fast lookups across all jobs.
			final Set<String> boVidSet = new HashSet<>(boVidList);
			closure = new ExecuteClosure2<Collection<String>>() {
				@Override
				public <T> T execute(final Collection<String> vidList) {
					for (String vid : vidList) {
						if (boVidSet.contains(vid) || (mpVid != null && mpVid.equals(vid))) {
							return (T) Boolean.TRUE;
						}
					}
					return (T) Boolean.FALSE;
				}
			};
		}
		return closure;
	}

	/**
	 * Only backup repositories and tape cartridges get a matcher, built from the backup-object
	 * vids stored on them. Other storage kinds, and items with no backup objects, yield null.
	 */
	private ExecuteClosure2<Collection<String>> createFilterClosureForStorage(Identifiable item) throws BackupObjectServiceException {
		ExecuteClosure2<Collection<String>> closure = null;
		if (item instanceof BackupRepository || item instanceof TapeCartridge) {
			final List<String> boVidList;
			if (item instanceof TapeCartridge) {
				boVidList = tapeBackupService.getListBoVidsByTapeCartridge((TapeCartridge) item);
			} else {
				boVidList = backupObjectService.getVidsByRepository((BackupRepository) item);
			}

			if (!boVidList.isEmpty()) {
				final Set<String> boVidSet = new HashSet<>(boVidList);
				closure = new ExecuteClosure2<Collection<String>>() {
					@Override
					public <T> T execute(final Collection<String> vidList) {
						for (String vid : vidList) {
							if (boVidSet.contains(vid)) {
								return (T) Boolean.TRUE;
							}
						}
						return (T) Boolean.FALSE;
					}
				};
			}
		}
		return closure;
	}

	/**
	 * Matches any vid equal to one of the item's savepoint vids. It returns null when the item has
	 * no savepoints or does not implement HasSavepoints.
	 */
	private ExecuteClosure2<Collection<String>> createFilterClosureForItemWithSavepoints(Identifiable item) {
		ExecuteClosure2<Collection<String>> closure = null;
		if (item instanceof HasSavepoints) {
			final List<Savepoint> savepoints = ((HasSavepoints) item).getSavepoints();
			if (!savepoints.isEmpty()) {
				// The savepoint vids are collected eagerly, so savepoints added later are not seen
				// by this closure.
				final Set<String> savepointVidSet = savepoints.stream().map(InventoryTypeService::toVid).collect(Collectors.toSet());
				closure = new ExecuteClosure2<Collection<String>>() {
					@Override
					public <T> T execute(final Collection<String> vidList) {
						for (String vid : vidList) {
							if (savepointVidSet.contains(vid)) {
								return (T) Boolean.TRUE;
							}
						}
						return (T) Boolean.FALSE;
					}
				};
			}
		}
		return closure;
	}

	/**
	 * A null discovery item gives a null closure. Otherwise each vid is resolved on every call and
	 * matches when its item is Hierarchical and shares the same discovery item as di.
	 */
	private ExecuteClosure2<Collection<String>> createFilterClosureForDiscoveryItem(DiscoveryItem di) {
		final ExecuteClosure2<Collection<String>> closure = di == null ? null: new ExecuteClosure2<Collection<String>>() {
			@Override
			public <T> T execute(final Collection<String> vidList) {
				for (String vid : vidList) {
					final Identifiable childItem = InventoryUtils.get(gr, vid);
					if (childItem instanceof Hierarchical && di.sharesSameDiscoveryItem((Hierarchical) childItem)) {
						return (T) Boolean.TRUE;
					}
				}
				return (T) Boolean.FALSE;
			}
		};
		return closure;
	}

}
