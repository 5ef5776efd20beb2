/*
 * Base job-summary integration that gathers the transporter hosts a job uses and the disk size
 * totals of its marked components, with hooks that subclasses override per job kind.
 * collectUsedTransporters records transporters into the shared SummaryContext from four places:
 * the current run, the job's transporter options, each source object's fixed transporters and the
 * proxy. Which of these apply depends on areSourceTransportersFixed and
 * areTargetTransportersFixed. collectComponentsInfo sums capacity and allocation from a savepoint,
 * from the source itself or from the mapped disks, depending on whether component mappings exist.
 * Inventory objects are resolved through the injected GenericResolver.
 */
package com.company.product.services.job.summary.facade.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.HasSavepoints;
import com.company.product.services.hypervisor.interfaces.HasSize;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.services.job.summary.facade.dao.JobSummaryDao;
import com.company.product.services.job.summary.facade.dao.dto.ComponentMappingFields;
import com.company.product.services.job.summary.facade.dao.dto.SourceObjectFields;
import com.company.product.services.job.summary.facade.integration.dto.SourceObjectCountDto;
import com.company.product.services.job.summary.facade.integration.dto.TransporterHostSummaryDto;
import com.company.product.services.job.summary.facade.util.GetMarkedComponentsInfoResponse;
import com.company.product.services.job.summary.facade.util.JobObjectSummaryService;
import com.company.product.services.job.summary.facade.util.SummaryContext;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.TransporterLoadResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Its defaults assume that transporters are used, that no fixed transporter ids are known, that
 * there is no source type and that no allocated size is reported; subclasses override these hooks.
 */
@Component
public abstract class AbstractJobSummaryIntegration implements JobSummaryIntegration {
	
	@Autowired
	protected GenericResolver gr;
	@Autowired
	protected JobObjectSummaryService jobObjectSummaryService;
	@Autowired
	private TransporterService transporterService;
	@Autowired
	protected JobService jobService;
	@Autowired
	private BackupObjectService backupObjectService;
	@Autowired
	protected JobSummaryDao jobSummaryDao;

	/**
	 * Any exception raised here, including ones from the context, the DAO or the inventory, is
	 * wrapped in JobSummaryServiceException. In every accountTransporter call, true marks the
	 * source side and false the target side, matching the run's source and target node lists.
	 */
	@Override
	public void collectUsedTransporters(Job job, SummaryContext context, @N JobExecution currentRun)
			throws JobSummaryServiceException {
		try {
			boolean useTransporters = isJobUsesTransporters(job);
			// Returns before touching the context when the job uses no transporters.
			if (!useTransporters) {
				return;
			}

			boolean sourceTransportersFixed = areSourceTransportersFixed(job);
			boolean targetTransportersFixed = areTargetTransportersFixed(job);

			// These flags record whether the current run reported nodes for each side. An empty
			// node list, or no run at all, leaves a flag false, so the configured hosts are
			// accounted instead.
			boolean currentRunHasSTransporters = false;
			boolean currentRunHasTTransporters = false;

			if (null != currentRun) {

				for (Long id : currentRun.getSummary()
						.getUsedSourceNodes()) {
					context.accountTransporter(id, true);
					currentRunHasSTransporters = true;
				}

				for (Long id : currentRun.getSummary()
						.getUsedTargetNodes()) {
					context.accountTransporter(id, false);
					currentRunHasTTransporters = true;
				}
			}

			JobOptions jobOptions = job.getJobOptions();
			// With one transporter choice for all objects, the configured host on a non-fixed side
			// is counted in two cases. The first is when the run reported no nodes for that side.
			// The second is when a host is set and its replacement mode is neither AUTO nor
			// CUSTOM, so the run could not have swapped it. For example, if the run used source
			// nodes 5 and 7 and the source host has mode AUTO, only 5 and 7 are counted. Under any
			// other mode, the configured host is counted as well.
			if (JobOptions.TRANSPORTER_TYPE.ALL.equals(jobOptions.getTransporterType())) {
				if (!sourceTransportersFixed) {
					if (!currentRunHasSTransporters ||
							(null != jobOptions.getSourceTransporterHost()
									&& !canUseReplacementTransporter(
											jobOptions.getSourceReplacementTransporterMode()))) {
						context.accountTransporter(CommonUtils.getId(jobOptions.getSourceTransporterHost()), true);
					}
				}

				if (!targetTransportersFixed) {
					if (!currentRunHasTTransporters ||
							(null != jobOptions.getTargetTransporterHost()
									&& !canUseReplacementTransporter(
											jobOptions.getTargetReplacementTransporterMode()))) {
						context.accountTransporter(CommonUtils.getId(jobOptions.getTargetTransporterHost()), false);
					}
				}
			} else if (JobOptions.TRANSPORTER_TYPE.CUSTOM.equals(jobOptions.getTransporterType())) {
				Pair<Set<String>, Set<String>> sourceAndTargetLuVidSets = collectSourceAndTargetLuVidSets(job);
				Set<String> sourceLuVidSet = sourceAndTargetLuVidSets.getOne();
				Set<String> targetLuVidSet = sourceAndTargetLuVidSets.getTwo();
				for (TransporterMapping tm : jobOptions.getTransporterMapping()) {
					if (TransporterMapping.KIND.SOURCE.equals(tm.getKind())) {
						if (sourceLuVidSet.contains(tm.getSourceVid())
								&& (!currentRunHasSTransporters || (null != tm.getTransporterHost()
										&& !canUseReplacementTransporter(tm.getReplacementTransporterMode())))) {
							context.accountTransporter(CommonUtils.getId(tm.getTransporterHost()), true);
						}
					} else {
						if (targetLuVidSet.contains(tm.getSourceVid())
								&& (!currentRunHasTTransporters || (null != tm.getTransporterHost()
										&& !canUseReplacementTransporter(tm.getReplacementTransporterMode())))) {
							context.accountTransporter(CommonUtils.getId(tm.getTransporterHost()), false);
						}
					}
				}
			} else {
				// For any other transporter type, a null id is accounted for each non-fixed side
				// that the run did not cover.
				if (!sourceTransportersFixed && !currentRunHasSTransporters) {
					context.accountTransporter(null, true);
				}
				if (!targetTransportersFixed && !currentRunHasTTransporters) {
					context.accountTransporter(null, false);
				}
			}
			// Fixed sides take their transporters from each source object rather than from the job
			// options.
			List<SourceObjectFields> sourceObjectFields = jobSummaryDao.getSourceObjectFields(job);

			for (SourceObjectFields fields : sourceObjectFields) {
				String sourceVid = fields.getSourceVid();
				String savepointVid = fields.getSavepointVid();
				String targetLuVid = fields.getTargetLuVid();
				String targetStorageCurrentVid = fields.getTargetStorageCurrentVid();

				if (sourceTransportersFixed) {
					// A backup object gives its transporters for the object's savepoint. Any other
					// source goes to the subclass hook, whose default null adds nothing.
					Identifiable sourceItem = (Identifiable) InventoryUtils.get(gr, sourceVid);
					if (sourceItem instanceof BackupObject) {
						BackupObject bo = (BackupObject) sourceItem;
						backupObjectService.getTransporters(bo, savepointVid)
								.forEach(transporterHost -> context.accountTransporter(CommonUtils.getId(transporterHost),
										true));
					} else {
						Long sourceTransporterId = getFixedSourceTransporterId(sourceItem, targetStorageCurrentVid);
						if (sourceTransporterId != null) {
							context.accountTransporter(sourceTransporterId, true);
						}
					}
				}

				if (targetTransportersFixed) {
					// A backup-repository target has the context account that repository's
					// transporters. Otherwise the target LU is resolved, when its vid is present,
					// and passed to the hook.
					Identifiable targetStorage = (Identifiable) InventoryUtils.get(gr, targetStorageCurrentVid);
					if (targetStorage instanceof BackupRepository) {
						context.accountTransporterFromBackupRepository((BackupRepository) targetStorage, false);
					} else {
						if (targetLuVid != null) {
							Identifiable targetLu = (Identifiable) InventoryUtils.get(gr, targetLuVid);
							Long targetTransporterId = getFixedTargetTransporterId(targetLu);
							if (targetTransporterId != null) {
								context.accountTransporter(targetTransporterId, false);
							}
						}
					}
				}
			}

			// The proxy transporter is accounted separately, whatever the transporter type.
			TransporterHost proxyTransporter = jobService.getProxyTransporter(job.getJobOptions());
			if (proxyTransporter != null) {
				context.accountProxyTransporter(proxyTransporter.getId());
			}
		} catch (Exception e) {
			throw new JobSummaryServiceException(e);
		}
	}

	/**
	 * Returns the disk count together with capacity and allocated KB. Without component mappings
	 * the whole source is measured; with mappings, only virtual disks mapped with type NORMAL are
	 * counted.
	 */
	@Override
	public GetMarkedComponentsInfoResponse collectComponentsInfo(String vid, String sourceVid, String targetVid,
			String savepointVid, Job.TYPE jobType, BackupObject.SOURCE_TYPE sourceType) {
		long capacityKb = 0L;
		long allocatedKb = 0L;
		int diskCount = 0;
		List<String> skippedDisks = new ArrayList<>();
		List<ComponentMappingFields> componentMappingFields = jobSummaryDao.getComponentMappingFields(vid);

		// With no mappings, a valid savepoint vid is used only if the source supports savepoints.
		// Otherwise a sized source contributes its own totals, and any other source throws
		// FeatureNotSupportedException. A source that resolves to null leaves every total at zero.
		if (componentMappingFields.isEmpty()) {
			Identifiable source = (Identifiable) InventoryUtils.get(gr, sourceVid);
			if (source != null) {
				if (ValidationUtils.isValidVid(savepointVid) && (source instanceof HasSavepoints)) {
					Savepoint savepoint = (Savepoint) InventoryUtils.get(gr, savepointVid);
					if (savepoint != null) {
						for (Disk disk : savepoint.getVirtualDisks()) {
							capacityKb += disk.getCapacityInKb();
							allocatedKb += disk.getAllocatedInKb();
							diskCount++;
						}
					}
				} else if (source instanceof HasSize) {
					capacityKb += ((HasSize) source).getCapacityKb();
					allocatedKb += ((HasSize) source).getAllocatedKb();
					// The disk count is taken only for virtual machines; other sized sources
					// report zero disks while still adding capacity.
					if (source instanceof VirtualMachine) {
						diskCount = ((VirtualMachine) source).getVirtualDisks().size();
					}
				} else {
					throw new FeatureNotSupportedException("unsupported source");
				}
			}
		} else {
			// Keeps the source vids of mappings that point at a virtual disk with type NORMAL.
			// Because the result is a set, a disk mapped twice is counted once. For example,
			// mappings {disk A NORMAL, disk B of another type, a VM NORMAL} yield {A}.
			Set<String> mappedDiskVidSet = componentMappingFields.stream()
					.filter(componentMapping -> InventoryTypeService.isVirtualDisk(componentMapping.getSourceVid())
							&& componentMapping.getType() == ComponentMapping.MAPPING_TYPE.NORMAL)
					.map(ComponentMappingFields::getSourceVid)
					.collect(Collectors.toSet());

			// With a savepoint, a source without savepoint support is an error, whereas the
			// no-mapping branch falls back to the source's size. Savepoint disks count only if
			// their vid is in the mapped set.
			if (ValidationUtils.isValidVid(savepointVid)) {
				Identifiable source = (Identifiable) InventoryUtils.get(gr, sourceVid);
				if (source != null) {
					if (!(source instanceof HasSavepoints)) {
						throw new FeatureNotSupportedException(
								"target savepoint is specified, but the source does not support savepoints");
					}

					Savepoint savepoint = (Savepoint) InventoryUtils.get(gr, savepointVid);
					if (savepoint != null) {
						for (Disk disk : savepoint.getVirtualDisks()) {
							if (mappedDiskVidSet.contains(InventoryTypeService.toVid(disk))) {
								capacityKb += disk.getCapacityInKb();
								allocatedKb += disk.getAllocatedInKb();
								diskCount++;
							}
						}
					}
				}
			} else {
				// Without a savepoint, each mapped disk vid is resolved to the live disk. Vids
				// that no longer resolve are skipped and add nothing to the count.
				for (String diskVid : mappedDiskVidSet) {
						VmVirtualDisk virtualDisk = (VmVirtualDisk) InventoryUtils.get(gr, diskVid);
						if (virtualDisk != null) {
							capacityKb += virtualDisk.getCapacityInKb();
							allocatedKb += virtualDisk.getAllocatedInKb();
							diskCount++;
						}
				}
			}
		}

		return new GetMarkedComponentsInfoResponse(diskCount, capacityKb, allocatedKb, skippedDisks);
	}

	/**
	 * Builds two sets: the vids of the hosts of the job's VM sources, and the non-null target LU
	 * vids of its objects. These sets decide which custom transporter mappings apply. Non-VM
	 * sources, and VMs without a host, add nothing to the source set.
	 */
	private Pair<Set<String>, Set<String>> collectSourceAndTargetLuVidSets(Job job) {
		Set<String> sourceLuVidSet = new HashSet<>();
		Set<String> targetLuVidSet = new HashSet<>();
		for (JobObject jobObject : job.getObjects()) {
			Identifiable sourceItem = (Identifiable) InventoryUtils.get(gr, jobObject.getSourceVid());
			if (sourceItem instanceof VirtualMachine) {
				VirtualHost sourceHost = ((VirtualMachine) sourceItem).getHost();
				if (null != sourceHost) {
					sourceLuVidSet.add(InventoryTypeService.toVid(sourceHost));
				}
			}

			if (jobObject.getTargetLuVid() != null) {
				targetLuVidSet.add(jobObject.getTargetLuVid());
			}
		}

		return new ImmutablePair<Set<String>, Set<String>>(sourceLuVidSet, targetLuVidSet);
	}

	/**
	 * Only AUTO and CUSTOM allow a run to replace a configured transporter; null or any other mode
	 * counts as not replaceable.
	 */
	private boolean canUseReplacementTransporter(CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode) {
		return (CommonConstants.REPLACEMENT_TRANSPORTER_MODE.AUTO.equals(replacementTransporterMode)
				|| CommonConstants.REPLACEMENT_TRANSPORTER_MODE.CUSTOM.equals(replacementTransporterMode));
	}

	/**
	 * This hook gives the transporter id for a fixed source side; the default null means nothing
	 * is accounted.
	 */
	protected Long getFixedSourceTransporterId(Identifiable sourceItem, String targetStorageCurrentVid) {
		return null;
	}

	/**
	 * This hook gives the transporter id on a fixed target LU; the default null means nothing is
	 * accounted.
	 */
	protected Long getFixedTargetTransporterId(Identifiable targetLu) {
		return null;
	}

	/**
	 * Returning false here makes collectUsedTransporters return without accounting anything.
	 */
	protected boolean isJobUsesTransporters(Job job) {
		return true;
	}

	/**
	 * The source side is fixed for backup copy, VM recovery and flash boot jobs. The job type must
	 * be non-null, since equals is called on it.
	 */
	protected boolean areSourceTransportersFixed(Job job) {
		return job.getType().equals(Job.TYPE.BACKUP_COPY) ||
				job.getType().equals(Job.TYPE.RECOVERY_VMS) ||
				job.getType().equals(Job.TYPE.FLASH_BOOT);
	}

	/**
	 * The target side is fixed for backup, backup copy and flash boot jobs, so backup copy and
	 * flash boot fix both sides.
	 */
	protected boolean areTargetTransportersFixed(Job job) {
		return job.getType().equals(Job.TYPE.BACKUP) ||
				job.getType().equals(Job.TYPE.BACKUP_COPY) ||
				job.getType().equals(Job.TYPE.FLASH_BOOT);
	}

	/**
	 * Resolves an existing transporter host from a vid pair and copies its hostname, load factors
	 * and state. Job count and current load are copied only when the load response is valid;
	 * otherwise both are set to zero.
	 */
	protected TransporterHostSummaryDto createTransporterHostSummary(Pair<String, Long> vidInfo) {
		TransporterHost th = (TransporterHost) InventoryUtils.getExisting(gr, vidInfo);

		TransporterHostSummaryDto dto = new TransporterHostSummaryDto();

		TransporterLoadResponse response = transporterService.getTransporterLoadStats(th);

		dto.setHostname(th.getHost())
				.setMaxLoadFactor(th.getLoadFactor())
				.setAdditionalLoadFactor(th.getAdditionalLoadFactor())
				.setState(th.getState());

		if (response.isValid()) {
			dto.setJobs(response.getJobCount())
					.setCurrentTotalLoad(response.getCurrentLoad());
		} else {
			dto.setJobs(0).setCurrentTotalLoad(0);
		}
		return dto;
	}

	@Override
	public String getSourceType(SourceObject sourceObject) {
		return null;
	}

	/**
	 * Counts the JobObject instances whose job property equals this job; the second count is
	 * always zero here.
	 */
	@Override
	public SourceObjectCountDto getSourceObjectCount(Job job) {
		int vmCount = gr.getInstanceCount(JobObject.class, null, new Object[] { "job", job });
		return new SourceObjectCountDto(vmCount, 0);
	}

	@Override
	public boolean hasAllocatedSize(Job job) {
		return false;
	}

}
