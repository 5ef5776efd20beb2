/*
 * Supplies the vCloud module's part of the reporting engine: a storage card for datastore reports,
 * the job types it handles, protection coverage tables for VMs and vApps, and rows for machines
 * whose protection failed. collectProtectionCoverageInfo makes three passes through the
 * GenericResolver. It first builds one row per non-template VM and one per vApp, keyed by VID. It
 * then writes the names of backup and replication jobs and their savepoints into those rows.
 * Finally it splits the rows into protected and unprotected tables by whether the job cell still
 * reads "-". collectFailedProtectedMachine instead appends one row per call to a response the
 * caller keeps in a map, creating the table and its header on first use.
 */
package com.company.product.hypervisors.vcloud.reporting;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobObjectInfoDto;
import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.reporting.core.ReportingConstants.OUTPUT_TYPE;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.ProtectionInfoDto;
import com.company.product.services.reporting.core.dto.ReportStorageInfoDto;
import com.company.product.services.reporting.core.integration.AbstractReportingIntegration;
import com.company.product.services.reporting.core.integration.call.CollectProtectionCoverageInfoResponse;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.company.product.hypervisors.vcloud.util.VcloudJobUtils.isVapp;
import static com.company.product.hypervisors.vcloud.util.VcloudJobUtils.isVdcStorageProfile;
import static com.company.product.services.i18n.RenderingUtils.escapeHtml;
import static com.company.product.services.inventory.core.type.InventoryTypeService.isVm;

@Component
public class VcloudReportingIntegration extends AbstractReportingIntegration {
	/**
	 * Resolver used to count discovered vCloud items, to walk VMs, vApps and jobs in name order,
	 * and to load a single VM or vApp by numeric id.
	 */
	@Autowired
	private GenericResolver gr;

	/**
	 * Cell positions in the coverage rows. A VM row is vcloud, org, vdc, vapp, vm, job, savepoint,
	 * so its job and savepoint cells are 5 and 6. A vApp row has no VM name, so the same cells are
	 * 4 and 5.
	 */
	private static final int ARRAY_INDEX_4 = 4;
	private static final int ARRAY_INDEX_5 = 5;
	private static final int ARRAY_INDEX_6 = 6;

	/***
	 * Return storage info for the datastore to be displayed in the report
	 * @param storageInfo Source datastore
	 * @return Storage info for report
	 */
	@Override
	public ReportStorageInfoDto getReportStorageInfo(StorageInfoDto storageInfo) {
		// Localized text built from free bytes, free space as a percent of total size, and total
		// size, all formatted by RenderingUtils.
		String freeSpace = Lang.get("service.reporting.storage.free.info",
				RenderingUtils.prettyBytes(storageInfo.getFree()), RenderingUtils.percentToStr(storageInfo.getFree(),
						storageInfo.getSize()), RenderingUtils.prettyBytes(storageInfo.getSize()));
		Map<Object, Object> properties = CollectionUtils.lmap("service.reporting.storage.free", freeSpace);

		// The icon and its position come from the shared renderer, which is given getIconNameFor
		// as a callback so vApp and storage-profile VIDs get their own icons.
		Pair<String, Integer> iconInfo = com.company.product.services.i18n.RenderingUtils.getStorageIconAndPos(
				com.company.product.services.i18n.RenderingUtils.ICON_SIZE.SZ_24,
				storageInfo.getVid(), storageInfo.getState(), this::getIconNameFor, storageInfo.getLocation());

		return new ReportStorageInfoDto().setUuid(storageInfo.getVid()).setName(storageInfo.getName()).setProperties(
				properties).setIcon(iconInfo.getOne()).setIconPos(iconInfo.getTwo()).setStorageType(Lang.get(
						"vcloud.service.reporting.storage")).setStorageTypeName(Lang.get(
								"vcloud.service.reporting.storage.name"));
	}

	/***
	 * Called by the report engine to ask module if it handle jobs with specified type and settings
	 *
	 * @param jobType - Enumeration of ApiConstants.JOB_TYPE
	 * @param jobObjectInfoDto - Job object info to be verified
	 *
	 * @return boolean - is a transport mode supported
	 */
	@Override
	public boolean isTransportModeSupported(ApiConstants.JOB_TYPE jobType, JobObjectInfoDto jobObjectInfoDto) throws
			ReportingServiceException {
		// Only BACKUP and REPLICATION return true; every other job type returns false, and the job
		// object info is not consulted.
		boolean supported = false;
		switch (jobType) {
			case BACKUP:
			case REPLICATION:
				supported = true;
				break;

			default:
				break;
		}
		return supported;
	}

	/***
	 * The report engine calls this method to inquire protection coverage of vCloud VMs and vApps
	 *
	 * @param outputType Type of engine to use. it could be XLSX or HTML
	 * @return List of report entries
	 */
	@Override
	public List<CollectProtectionCoverageInfoResponse> collectProtectionCoverageInfo(OUTPUT_TYPE outputType) throws
			ReportingServiceException {

		try {
			List<CollectProtectionCoverageInfoResponse> responses = new ArrayList<>();
			CollectProtectionCoverageInfoResponse response = new CollectProtectionCoverageInfoResponse();

			// With no discovered vCloud items the response is only marked disabled and never added
			// to the list, so the caller gets an empty list.
			if (gr.getInstanceCount(VcloudDiscoveryItem.class) == 0) {
				response.setEnabled(false);
			} else {
				// Insertion-ordered maps keep the name-sorted order of the resolver walks, so
				// table rows come out sorted by name.
				Map<String, String[]> vAppVidToInfo = new LinkedHashMap<>(100);
				Map<String, String[]> vmVidToInfo = new LinkedHashMap<>(100);

				// Save all VMs, templates excluded
				gr.iterateAllSortedByName(VirtualMachine.class, obj -> {
					VirtualMachine item = obj;

					// Templates get no row, so jobs that reference them are skipped below by the
					// null lookup.
					if (item.getTemplate()) {
						return;
					}

					String vcloud = item.getVapp().getVirtualCenter().getVcloudDirector().getName();
					String org = item.getVapp().getVdc().getOrganization().getName();
					String vdc = item.getVapp().getVdc().getName();
					String vapp = item.getVapp().getName();

					// Job and savepoint columns start as "-" and are filled in for protected VMs
					String[] vmInfo = { vcloud, org, vdc, vapp, item.getName(), "-", "-" };
					// Keyed by the inventory VID so it can be matched against job objects' source
					// VIDs in the job pass.
					vmVidToInfo.put(InventoryTypeService.toVid(item), vmInfo);
				});

				// Save all VApps
				gr.iterateAllSortedByName(Vapp.class, obj -> {
					Vapp item = obj;

					String vcloud = item.getVirtualCenter().getVcloudDirector().getName();
					String org = item.getVdc().getOrganization().getName();
					String vdc = item.getVdc().getName();

					String[] vAppInfo = { vcloud, org, vdc, item.getName(), "-", "-" };
					vAppVidToInfo.put(InventoryTypeService.toVid(item), vAppInfo);
				});

				// Read once and reused for every savepoint cell filled during the job walk.
				String timestampFormat6 = LocaleUtils.getTimestampFormat6();

				gr.iterateAllSortedByName(Job.class, obj -> {
					Job job = obj;

					// Process only Backup and Replication jobs
					if (job.getType() != Job.TYPE.BACKUP && job.getType() != Job.TYPE.REPLICATION) {
						return;
					}

					List<JobObject> jobObjects = job.getObjects();
					for (JobObject jo : jobObjects) {
						// A VM added to the job directly; its source VID is looked up in the VM
						// rows.
						if (isVm(jo.getSourceVid())) {
							String sourceVm = jo.getSourceVid();

							String[] vmInfo = vmVidToInfo.get(sourceVm);
							// No row exists for templates or for VMs the walk did not list, so
							// such objects are skipped.
							if (vmInfo == null) {
								continue;
							}

							// The inherited helpers take the current cell value and return the new
							// one, so a VM that appears in several jobs goes through them once per
							// job.
							vmInfo[ARRAY_INDEX_5] = addJobName(vmInfo[ARRAY_INDEX_5], job.getName());
							vmInfo[ARRAY_INDEX_6] = addSavepointName(vmInfo[ARRAY_INDEX_6], jo.getTargetVid(),
									timestampFormat6);
						} else
						if (isVapp(jo.getSourceVid())) {
							String sourceVapp = jo.getSourceVid();

							String[] vAppInfo = vAppVidToInfo.get(sourceVapp);
							if (vAppInfo == null) {
								continue;
							}

							vAppInfo[ARRAY_INDEX_4] = addJobName(vAppInfo[ARRAY_INDEX_4], job.getName());
							vAppInfo[ARRAY_INDEX_5] = addSavepointName(vAppInfo[ARRAY_INDEX_5], jo.getTargetVid(),
									timestampFormat6);

							// Each child VM of a protected vApp gets the vApp job's name and the
							// vApp object's target VID as its savepoint, so a VM covered only
							// through its vApp still counts as protected in the VM table.
							for (ChildJobObject joJr : jo.getChildren()) {
								String sourceVm = joJr.getSourceVid();

								String[] vmInfo = vmVidToInfo.get(sourceVm);
								if (vmInfo == null) {
									continue;
								}

								vmInfo[ARRAY_INDEX_5] = addJobName(vmInfo[ARRAY_INDEX_5], job.getName());
								vmInfo[ARRAY_INDEX_6] = addSavepointName(vmInfo[ARRAY_INDEX_6], jo.getTargetVid(),
										timestampFormat6);
							}
						}
					}
				});


				// The protected table adds job and savepoint columns to the base header; the
				// unprotected table keeps only the base header.
				ProtectionInfoDto protectedItemInfo = new ProtectionInfoDto(ArrayUtils.addAll(getHeader(
						outputType), Lang.get("service.reporting.pc.job"), Lang.get(
						"service.reporting.pc.savepoint")), new ArrayList<>(50));
				ProtectionInfoDto unprotectedItemInfo = new ProtectionInfoDto(getHeader(outputType),
						new ArrayList<>(50));

				for (String[] vmInfo : vmVidToInfo.values()) {
					// A row whose job cell was never changed from its initial "-" goes to the
					// unprotected table; every other row is protected.
					ProtectionInfoDto targetItem = "-".equals(vmInfo[ARRAY_INDEX_5]) ? unprotectedItemInfo :
							protectedItemInfo;
					targetItem.getRows().add(vmInfo);
				}

				ProtectionInfoDto protectedParentItemInfo = new ProtectionInfoDto(ArrayUtils.addAll(
						getParentHeader(outputType), Lang.get("service.reporting.pc.job"),
						Lang.get("service.reporting.pc.savepoint")), new ArrayList<>(50));
				ProtectionInfoDto unprotectedParentItemInfo = new ProtectionInfoDto(getParentHeader(
						outputType), new ArrayList<>(50));

				for (String[] vAppInfo : vAppVidToInfo.values()) {
					// Same split for vApps, using the vApp row's job cell at index 4.
					ProtectionInfoDto targetItem = "-".equals(vAppInfo[ARRAY_INDEX_4]) ? unprotectedParentItemInfo :
							protectedParentItemInfo;
					targetItem.getRows().add(vAppInfo);
				}


				// VM tables go in the main slots and vApp tables in the parent slots, each with
				// its own localized title suffix.
				response.setEnabled(true).setTitleSuffix(Lang.get("vcloud.service.reporting.vms.suffix")).
						setProtectedItemsInfo(protectedItemInfo).setUnprotectedItemsInfo(unprotectedItemInfo).
						setParentTitleSuffix(Lang.get("vcloud.service.reporting.vapps.suffix")).
						setProtectedParentItemsInfo(protectedParentItemInfo).setUnprotectedParentItemsInfo(
								unprotectedParentItemInfo).setWeight(0);

				responses.add(response);
			}
			return responses;
		} catch (Throwable t) {
			// Any failure, including errors thrown inside the resolver callbacks, reaches the
			// caller only as a ReportingServiceException.
			throw new ReportingServiceException(t);
		}
	}

	/***
	 * Register failed protected machine
	 * @param map Aggregated results
	 * @param vid Target virtual machine object identifier
	 * @param jobName Job name
	 * @param error Error message
	 * @param started Date to display
	 * @param escapeHtml Should html be escaped
	 */
	@Override
	public void collectFailedProtectedMachine(Map<HvType, CollectProtectionCoverageInfoResponse> map, String vid,
			String jobName, String error, DateTime started, boolean escapeHtml) {

		// The caller must have put a VCLOUD entry in the map; rows collect in that shared response
		// across calls.
		CollectProtectionCoverageInfoResponse collectProtectionCoverageInfoResponse = map.get(HvType.VCLOUD);

		if (isVm(vid)) {
			// The failed-VM table is created on the first failed VM, with the failed-machine
			// header instead of the coverage header.
			if (collectProtectionCoverageInfoResponse.getProtectedItemsInfo() == null) {
				ProtectionInfoDto protectionInfoDto = new ProtectionInfoDto(getFailedMachineReportHeader(),
						new ArrayList<>());

				collectProtectionCoverageInfoResponse.setProtectedItemsInfo(protectionInfoDto);
			}

			collectProtectionCoverageInfoResponse.setTitleSuffix(Lang.get(
					"vcloud.service.reporting.failed.pc.vms.suffix"));

			// The second part of the parsed VID is the numeric id used to load the entity.
			Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
			VirtualMachine vm = gr.get(VirtualMachine.class, pair.getTwo());

			// This return comes after the table and title suffix have been set, so a template can
			// leave an empty table behind but never adds a row.
			if (vm.getTemplate()) {
				return;
			}

			String vcloud = vm.getVapp().getVirtualCenter().getVcloudDirector().getName();
			String org = vm.getVapp().getVdc().getOrganization().getName();
			String vapp = vm.getVapp().getName();
			String vdc = vm.getVapp().getVdc().getName();

			String startedDate = RenderingUtils.prettyDate(started, LocaleUtils.getTimestampFormat6());

			String[] vmInfo;
			// With escaping, the row has eight cells and the raw error is passed unescaped.
			// Without escaping, extractError splits the error into two cells, giving nine cells
			// that line up with the nine-column failed-machine header. Failed rows start with the
			// VM name, unlike coverage rows.
			if (escapeHtml) {
				vmInfo = new String[] {
						escapeHtml(vm.getName()), escapeHtml(vapp), escapeHtml(vcloud), escapeHtml(org),
						escapeHtml(vdc), escapeHtml(jobName), startedDate, error
				};
			} else {
				Pair<String, String> errorMessage = extractError(error);
				vmInfo = new String[] {
						vm.getName(), vapp, vcloud, org, vdc, jobName,
						startedDate, errorMessage.getOne(), errorMessage.getTwo()
				};
			}
			collectProtectionCoverageInfoResponse.getProtectedItemsInfo().getRows().add(vmInfo);

		} else if (isVapp(vid)) {
			// Same lazy creation for vApps, stored in the parent slot with the parent header.
			if (collectProtectionCoverageInfoResponse.getProtectedParentItemsInfo() == null) {
				ProtectionInfoDto protectionInfoDto = new ProtectionInfoDto(getFailedParentMachineReportHeader(),
						new ArrayList<>());

				collectProtectionCoverageInfoResponse.setProtectedParentItemsInfo(protectionInfoDto);
			}

			collectProtectionCoverageInfoResponse.setParentTitleSuffix(Lang.get(
					"vcloud.service.reporting.failed.pc.vapps.suffix"));

			Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
			Vapp vapp = gr.get(Vapp.class, pair.getTwo());

			String vcloud = vapp.getVirtualCenter().getVcloudDirector().getName();
			String org = vapp.getVdc().getOrganization().getName();
			String vdc = vapp.getVdc().getName();

			String startedDate = RenderingUtils.prettyDate(started, LocaleUtils.getTimestampFormat6());

			String[] vAppInfo;
			if (escapeHtml) {
				vAppInfo = new String[] {
						escapeHtml(vapp.getName()), escapeHtml(vcloud), escapeHtml(org), escapeHtml(vdc),
						escapeHtml(jobName), startedDate, error
				};
			} else {
				// The error is split into two cells here as well, after the vApp name, location,
				// job name and start date.
				Pair<String, String> errorMessage = extractError(error);
				vAppInfo = new String[] {
						vapp.getName(), vcloud, org, vdc, jobName, startedDate,
						errorMessage.getOne(), errorMessage.getTwo()
				};
			}
			collectProtectionCoverageInfoResponse.getProtectedParentItemsInfo().getRows().add(vAppInfo);
		}
	}

	/***
	 * Return icon name for the specified VID. Used in the datastore report page
	 * as it allows to display icons for the specific objects.
	 * @param vid Target object VID
	 * @return name for the icon
	 */
	@Override
	public String getIconNameFor(String vid) {
		// Returns "vapp" for vApps and "dsc" for vDC storage profiles; any other VID yields null.
		if (isVapp(vid)) {
			return "vapp";
		}

		if (isVdcStorageProfile(vid)) {
			return "dsc";
		}

		return null;
	}

	// Return header for server types supported by Vcloud module when protection failed
	private String[] getFailedMachineReportHeader() {
		// Nine columns starting with the VM name. The last column pairs with the second part of
		// the split error in rows built without escaping.
		return new String[] {
				Lang.get("vcloud.service.reporting.pc.vm"), Lang.get("vcloud.service.reporting.pc.vapp"),
				Lang.get("vcloud.service.reporting.pc.vcloud"),
				Lang.get("vcloud.service.reporting.pc.org"), Lang.get("vcloud.service.reporting.pc.vdc"),
				Lang.get("service.reporting.job.name"), Lang.get("service.reporting.job.date"),
				Lang.get("service.reporting.job.error"), Lang.get("service.reporting.job.empty") };
	}

	// Return header for parent items for the Vcloud module when protection failed
	private String[] getFailedParentMachineReportHeader() {
		// Seven columns, the failed-VM header without its first VM column and its final empty
		// column.
		return new String[] {
				Lang.get("vcloud.service.reporting.pc.vapp"), Lang.get("vcloud.service.reporting.pc.vcloud"),
				Lang.get("vcloud.service.reporting.pc.org"), Lang.get("vcloud.service.reporting.pc.vdc"),
				Lang.get("service.reporting.job.name"), Lang.get("service.reporting.job.date"),
				Lang.get("service.reporting.job.error") };
	}


	//Return the header for server types supported by the Vcloud module
	private String[] getHeader(OUTPUT_TYPE outputType) {
		// Column order matches the first five cells of each VM coverage row; the job and savepoint
		// columns are appended by the caller for the protected table only.
		return new String[] {
				Lang.get("vcloud.service.reporting.pc.vcloud"), Lang.get("vcloud.service.reporting.pc.org"),
				Lang.get("vcloud.service.reporting.pc.vdc"), Lang.get("vcloud.service.reporting.pc.vapp"),
				Lang.get("vcloud.service.reporting.pc.vm") };
	}

	//Return the parent header for server types supported by Vcloud module
	private String[] getParentHeader(OUTPUT_TYPE outputType) {
		// Column order matches the first four cells of each vApp coverage row.
		return new String[] {
				Lang.get("vcloud.service.reporting.pc.vcloud"), Lang.get("vcloud.service.reporting.pc.org"),
				Lang.get("vcloud.service.reporting.pc.vdc"), Lang.get("vcloud.service.reporting.pc.vapp") };
	}

}
