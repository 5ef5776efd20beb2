/*
 * Gathers current metric values for a request's VMware virtual machines so that alert templates
 * can be evaluated against them. collect sorts the requested metrics into three kinds:
 * performance-manager counters, property-collector properties, and the latest snapshot size, which
 * needs a datastore file search. It fetches each kind by its own vSphere route and then merges the
 * results per VM by sourceVid. Each result is a DTO whose dataMapping maps a metric enum name to a
 * string value. The request's morId-to-vid map is shared by every step, and collect removes
 * template VMs from it before any data is fetched.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.operation.collect;

import com.company.product.hypervisors.vmware.monitoring.alert.core.call.VmwareAlertTemplateDataCollectionRequest;
import com.company.product.hypervisors.vmware.monitoring.alert.core.exception.VmwareAlertTemplateServiceException;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertRule;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants.METRIC;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants.METRIC_TYPE;
import com.company.product.hypervisors.vmware.monitoring.util.common.VmwareMonitoringUtils;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.alert.core.operation.collect.dto.AlertTemplateCollectedDataDto;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.logging.Alerter;
import com.vmware.vim25.ArrayOfHostDatastoreBrowserSearchResults;
import com.vmware.vim25.FileInfo;
import com.vmware.vim25.FileQuery;
import com.vmware.vim25.FileQueryFlags;
import com.vmware.vim25.GuestDiskInfo;
import com.vmware.vim25.HostDatastoreBrowserSearchResults;
import com.vmware.vim25.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25.ManagedObjectNotFound;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfEntityMetricCSV;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricSeriesCSV;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.VmDiskFileInfo;
import com.vmware.vim25.VmDiskFileQuery;
import com.vmware.vim25.VmSnapshotFileInfo;
import com.vmware.vim25.VmSnapshotFileQuery;
import com.vmware.vim25.mo.ManagedObject;
import com.vmware.vim25.mo.PerformanceManager;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.PropertyCollectorUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class VmwareAlertTemplateVmDataCollectionOperation {

	/**
	 * Used only for informational log lines, and those lines are written only in debug mode.
	 */
	@Autowired
	@Qualifier("AlerterMonitoring")
	private Alerter alerter;

	/**
	 * Returns one DTO per VM, and perf entries have priority. When performance data exists,
	 * property and snapshot values are merged into those DTOs. Otherwise the property list, or the
	 * snapshot list, is returned as it is. Every Throwable is rethrown wrapped in
	 * VmwareAlertTemplateServiceException.
	 */
	public List<AlertTemplateCollectedDataDto> collect(VmwareAlertTemplateDataCollectionRequest request)
			throws VmwareAlertTemplateServiceException {
		try {
			DateTime startDate = request.getStartDate();
			List<AlertTemplateCollectedDataDto> collectedDataDtos = new ArrayList<AlertTemplateCollectedDataDto>();
			List<AlertTemplateCollectedDataDto> collectedDataPropertyDtos = new ArrayList<AlertTemplateCollectedDataDto>();
			List<METRIC> counterTypes = request.getCounterTypes();
			List<METRIC> perfCounterTypes = new ArrayList<METRIC>();
			List<METRIC> propertyCounterTypes = new ArrayList<>();
			
			// The snapshot size is kept out of propertyCounterTypes on purpose. The property
			// switch below would throw for it, and its value comes from a datastore search
			// instead.
			Boolean haveSnapshotSizeMetric = false;
			for (METRIC ct : counterTypes) {
				if (METRIC_TYPE.PERFORMANCE_MANAGER.equals(ct.getMetricType())) {
					perfCounterTypes.add(ct);
				} else if (METRIC_TYPE.PROPERTY_COLLECTOR.equals(ct.getMetricType())) {
					if (METRIC.VM_LATEST_SNAPSHOT_SIZE.equals(ct)) {
						haveSnapshotSizeMetric = true;
					} else {
						propertyCounterTypes.add(ct);
					}
				}
			}

			List<String> morIds = new ArrayList<String>();
			for (String morId : request.getMorIdList()) {
				VirtualMachine vmwareVm = VmwareUtils.createVm(morId, request.getSi());
				try {
					// A template is dropped from the request's morId-to-vid map, so the later
					// steps never see it and it gets no DTO.
					if (vmwareVm.getConfig().isTemplate()) {
						request.getMapMorIdVid().remove(morId);
					} else {
						morIds.add(morId);
					}
				} catch (Throwable t) {
					// A VM that can no longer be found still yields a NOT_RESPONDING entry, but
					// only when VM_STATE is the single property metric asked for. Any other
					// failure leaves the VM out of morIds and gives it no entry.
					if (t.getCause() instanceof ManagedObjectNotFound && propertyCounterTypes.size() == 1 && VmwareMntConstants.METRIC.VM_STATE.equals(propertyCounterTypes.get(0))) {
						// The numeric id passed to processVmNotResponding is the second part of
						// the parsed vid.
						Long vmId = InventoryTypeService.fromVid(request.getMapMorIdVid().get(morId)).getTwo();
						collectedDataPropertyDtos.add(this.processVmNotResponding(vmId, Long.valueOf(request.getAlertTemplateId()), startDate));
					}
				}
			}
			
			

			if (!perfCounterTypes.isEmpty() && !morIds.isEmpty()) {
				collectedDataDtos = processCollectDataForPerfCounterType(request.getAlertTemplateId(), request.getSi(), morIds, request.getMapMorIdVid(), perfCounterTypes,startDate);
			}
			
			if (!propertyCounterTypes.isEmpty() && !morIds.isEmpty()) {

				collectedDataPropertyDtos.addAll(processCollectDataForPropertyCounterTypes(Long.valueOf(request.getAlertTemplateId()), request.getSi(), morIds, request.getMapMorIdVid(), propertyCounterTypes, startDate));
				
			}
			
			// Runs even when morIds is empty, in which case it returns an empty list.
			if(haveSnapshotSizeMetric) {
				List<AlertTemplateCollectedDataDto> collectedSnapshotSizeDtos = processCollectDataForSnapshotSizeMetric(request.getAlertTemplateId(), request.getSi(), morIds, request.getMapMorIdVid(),startDate);
				// Snapshot values are added only to property DTOs with the same sourceVid. When
				// property DTOs exist, a snapshot entry for a VM without one is not carried over.
				if(!collectedDataPropertyDtos.isEmpty() && !collectedSnapshotSizeDtos.isEmpty()) {
					for (int i = 0; i < collectedDataPropertyDtos.size(); i++) {
						
						for (AlertTemplateCollectedDataDto dto : collectedSnapshotSizeDtos) {
							if (dto.getSourceVid().equals(collectedDataPropertyDtos.get(i).getSourceVid())) {
								collectedDataPropertyDtos.get(i).getDataMapping().putAll(dto.getDataMapping());
							}
						}
					}
				} else if (collectedDataPropertyDtos.isEmpty()) {
					collectedDataPropertyDtos = collectedSnapshotSizeDtos;
				}
			}
			
			
			// The same merge rule applies one level up. Property values are copied into the perf
			// DTO with the same sourceVid, so a VM that appears only in the property list is
			// dropped whenever perf data exists.
			if(!collectedDataDtos.isEmpty() && !collectedDataPropertyDtos.isEmpty()) {
				for (int i = 0; i < collectedDataDtos.size(); i++) {
					
					for (AlertTemplateCollectedDataDto dto : collectedDataPropertyDtos) {
						if (dto.getSourceVid().equals(collectedDataDtos.get(i).getSourceVid())) {
							collectedDataDtos.get(i).getDataMapping().putAll(dto.getDataMapping());
						}
					}
				}
			}else if(collectedDataDtos.isEmpty()) {
				collectedDataDtos = collectedDataPropertyDtos;
			}

			return collectedDataDtos;
		} catch (Throwable t) {
			throw new VmwareAlertTemplateServiceException(t);
		}
	}

	/**
	 * Looks up the numeric counter ids and asks the performance manager for all VMs in one query.
	 * It builds one DTO per returned entity, holding the newest sample of each requested counter.
	 */
	private List<AlertTemplateCollectedDataDto> processCollectDataForPerfCounterType(Long alertTemplateId, ServiceInstance si, List<String> vmMorIds, Map<String, String> vmMoridMap, List<VmwareMntConstants.METRIC> perfCounterTypes, DateTime startDate) throws VmwareAlertTemplateServiceException {
		try {
			List<AlertTemplateCollectedDataDto> collectedDatas = new ArrayList<AlertTemplateCollectedDataDto>();

			PerformanceManager perfMgr = si.getPerformanceManager();
			HashMap<String, Integer> countersIdMap = VmwareMonitoringUtils.buildCountersIdMap(perfMgr);

			List<PerfMetricId> perfMetricIds = VmwareMonitoringUtils.getPerfMetricIds(countersIdMap, perfCounterTypes);

			PerfQuerySpec[] perfQuerySpecs = VmwareMonitoringUtils.buildPerfQuerySpecs(perfMetricIds, 20, vmMorIds, "VirtualMachine");
			PerfEntityMetricBase[] perfEntityMetricBases = perfMgr.queryPerf(perfQuerySpecs);
			// A null answer from queryPerf means no data, and it returns an empty list rather than
			// failing.
			if (perfEntityMetricBases == null) {
				return Collections.emptyList();
			}
			for (PerfEntityMetricBase perfEntityMetricBase : perfEntityMetricBases) {
				String morid = perfEntityMetricBase.getEntity().getVal();
				String vid = vmMoridMap.get(morid);
				PerfEntityMetricCSV entityStatsCsv = (PerfEntityMetricCSV) perfEntityMetricBase;
				PerfMetricSeriesCSV[] metricsValues = entityStatsCsv.getValue();

				AlertTemplateCollectedDataDto collectedDataDto = new AlertTemplateCollectedDataDto().setSourceVid(vid).setAlertId(alertTemplateId).setCollectedDate(startDate);
				Map<String, String> dataMapping = new HashMap<>(1);
				for (PerfMetricSeriesCSV csv : metricsValues) {
					// Only aggregate series are used, meaning those with an empty instance. Series
					// with no value, an empty value, or the value "-1" are skipped.
					if (!csv.getId().getInstance().isEmpty() || csv.getValue() == null || csv.getValue().isEmpty() || csv.getValue().equals("-1")) {
						continue;
					}

					for (VmwareMntConstants.METRIC pct : perfCounterTypes) {
						Integer counterId = countersIdMap.get(pct.getMetricName());
						if (csv.getId().getCounterId() == counterId) {
							// The CSV series is ordered oldest to newest, so the last element is
							// taken. For "10,20,35" the stored value is "35".
							String[] sValues = csv.getValue().split(",");
							if (sValues.length > 0) {
								dataMapping.put(pct.name(), sValues[sValues.length - 1]);
							}
							// The mapping is attached only once a counter matches. An entity with
							// no usable series is still added below, but with the DTO's default
							// mapping.
							collectedDataDto.setDataMapping(dataMapping);
						}
					}
				}
				collectedDatas.add(collectedDataDto);
			}

			return collectedDatas;
		} catch (Throwable t) {
			throw new VmwareAlertTemplateServiceException(t);
		}
	}

	/**
	 * Reads the requested properties for all VMs in one PropertyCollectorUtil call. It turns each
	 * raw value into the string form its metric needs, and only VMs that end up with at least one
	 * value are returned.
	 */
	private List<AlertTemplateCollectedDataDto> processCollectDataForPropertyCounterTypes(Long alertTemplateId, ServiceInstance si, List<String> vmMorIds, Map<String, String> vmMoridMap, List<METRIC> propertyCounterTypes, DateTime startDate) throws VmwareAlertTemplateServiceException {
		try {
			List<AlertTemplateCollectedDataDto> collectedDataDtos = new ArrayList<>();
			List<ManagedObject> vms = new ArrayList<ManagedObject>();
			List<String> metricList = new ArrayList<>();
			for (String vmMorId : vmMorIds) {
				VirtualMachine vm = VmwareUtils.createVm(vmMorId, si);
				vms.add(vm);
			}
			for (METRIC metric : propertyCounterTypes) {
				metricList.add(metric.getMetricName());
			}
			
			Hashtable[] propertiesArrays = PropertyCollectorUtil.retrieveProperties(vms.toArray(new VirtualMachine[vms.size()]), "VirtualMachine", metricList.toArray(new String[metricList.size()]));
			if (propertiesArrays.length > 0) {
				// The i-th table is read as the properties of the i-th morId, so the result order
				// must match vmMorIds.
				for (int i = 0; i < vmMorIds.size(); i++) {
					String vid = vmMoridMap.get(vmMorIds.get(i));
					AlertTemplateCollectedDataDto dto = new AlertTemplateCollectedDataDto().setSourceVid(vid).setAlertId(alertTemplateId).setCollectedDate(startDate);
					Map<String, String> dataMapping = new HashMap<>();
					Hashtable properties = propertiesArrays[i];
					for (Object key : properties.keySet()) {
						Object value = properties.get(key);
						for (VmwareMntConstants.METRIC metric : propertyCounterTypes) {
							if (metric.getMetricName().equals(key)) {
								switch (metric) {
								case VM_GUEST_DISK_FREE_SPACE:
									// Free space is summed over all guest disks and turned into a
									// percentage. For 30 free of 120 capacity this gives 25.0.
									dataMapping.put(metric.name(), calculateVmGuestDiskFreeSpacePercent((GuestDiskInfo[]) value).toString());
									break;
								case VM_STATE:
									dataMapping.put(metric.name(), value.toString());
									break;
								case VM_NUMBER_OF_SNAPSHOT:
									// Roots plus all descendants are counted. One root with two
									// children, one of which has its own child, gives 1 + 2 + 1 =
									// 4.
									dataMapping.put(metric.name(), String.valueOf(countVmSnapshot((VirtualMachineSnapshotTree[]) value)));
									break;
								case VM_LATEST_SNAPSHOT_AGE: {
									Long lastedAgeSnapshot = getLastedAgeSnapshot(alertTemplateId, (VirtualMachineSnapshotTree[]) value, startDate);
									// The age is stored only when it is positive, so a snapshot
									// dated at or after startDate produces no entry.
									if (lastedAgeSnapshot != null && lastedAgeSnapshot > 0) {
										dataMapping.put(metric.name(), lastedAgeSnapshot.toString());
									}
									break;
								}
								default:
									// Any other property metric ends the whole collection, because
									// the exception is wrapped and rethrown by collect.
									throw new FeatureNotSupportedException("Unsupported metric: " + metric.getMetricName() + " for vm property collection.");
								}
							}
						}
					}
					// A VM whose properties gave no value is left out of the result instead of
					// being sent with an empty mapping.
					if (dataMapping.size() > 0) {
						dto.setDataMapping(dataMapping);
						collectedDataDtos.add(dto);
					}
				}
			}
			
			return collectedDataDtos;
		} catch (Throwable t) {
			throw new VmwareAlertTemplateServiceException(t);
		}
	}

	/**
	 * Runs one datastore search per VM, and only VMs with a snapshot get an entry.
	 */
	private List<AlertTemplateCollectedDataDto> processCollectDataForSnapshotSizeMetric(Long alertTemplateId, ServiceInstance si, List<String> vmMorIds, Map<String, String> vmMoridMap, DateTime startDate) throws VmwareAlertTemplateServiceException{
		try {
			List<AlertTemplateCollectedDataDto> collectedDataDtos = new ArrayList<>();
			for(String vmMorId : vmMorIds){
				String vid = vmMoridMap.get(vmMorId);
				AlertTemplateCollectedDataDto dto = new AlertTemplateCollectedDataDto().setSourceVid(vid).setAlertId(alertTemplateId).setCollectedDate(startDate);
				Map<String, String> dataMapping = getLatestSnapshotSize(alertTemplateId,vmMorId,si);
				if(dataMapping.size() > 0) {
					dto.setDataMapping(dataMapping);
					collectedDataDtos.add(dto);
				}
				
			}
			return collectedDataDtos;
		} catch (Throwable t) {
			throw new VmwareAlertTemplateServiceException(t);
		}
	}
	
	/**
	 * Returns a map holding only the snapshot-size key, or an empty map when the VM has no
	 * snapshot or the search does not succeed. The search blocks until its task finishes.
	 */
	private Map<String, String> getLatestSnapshotSize(Long alertTemplateId, String vmMorId, ServiceInstance si) throws VmwareAlertTemplateServiceException {
		try {
			boolean isDebugMode = GlobalSettingsService.isDebugMode();
			VirtualMachine vm = VmwareUtils.createVm(vmMorId, si);
			// The disk count decides how many disk files are picked below.
			int numDisk = vm.getSummary().getConfig().getNumVirtualDisks();
			Map<String,String> dataMapping = new HashMap<>();
			if(vm.getSnapshot() == null) {
				return dataMapping;
			}
			String snDirectory = vm.getConfig().getFiles().snapshotDirectory;
			FileQueryFlags fqf = new FileQueryFlags();

			fqf.setFileSize(true);
			fqf.setModification(true);
			fqf.setFileType(true);
			fqf.setFileOwner(true);
	    	    
			HostDatastoreBrowserSearchSpec hdbss = new HostDatastoreBrowserSearchSpec();
	    	    
			// Both query types are needed so that results come back as VmDiskFileInfo and
			// VmSnapshotFileInfo, which the filters further down depend on.
			hdbss.setQuery(new FileQuery[] {new VmDiskFileQuery(),new VmSnapshotFileQuery()});
			
			hdbss.setDetails(fqf);
			hdbss.setSearchCaseInsensitive(false);
			hdbss.setSortFoldersFirst(true);
			hdbss.setMatchPattern(new String[] {"*.vmsn","*.vmdk"});
			
			Task task = vm.getEnvironmentBrowser().getDatastoreBrowser().searchDatastoreSubFolders_Task(snDirectory, hdbss);
			// Any task state other than "success" leaves the map empty, so the VM gets no
			// snapshot-size entry.
			if ("success".equals(task.waitForMe())) {
			    Object obj = task.getTaskInfo().getResult();
			    if (obj instanceof ArrayOfHostDatastoreBrowserSearchResults) {
			        HostDatastoreBrowserSearchResults[] results = ((ArrayOfHostDatastoreBrowserSearchResults)obj).getHostDatastoreBrowserSearchResults();
			        for (int i = 0; i < results.length; i++) {
			            HostDatastoreBrowserSearchResults result = results[i];
			            FileInfo[] fis = result.getFile();
			            
			            if(fis != null && fis.length > 0) {
			            	Long lastedSnapshotSize = 0L;
			            	List<VmDiskFileInfo> lastVmDiskFileInfos = new ArrayList<>();
			            	VmSnapshotFileInfo lastVmSnapshotFileInfo = null;
			            	
			            	// Sorting by path makes the index arithmetic below depend only on file
			            	// names, not on the order the datastore returns them in.
			            	List<FileInfo> vmDisks = Arrays.stream(fis).filter(item -> item instanceof VmDiskFileInfo).sorted(Comparator.comparing(FileInfo::getPath)).collect(Collectors.toList());
			            	List<FileInfo> vmSnapshots = Arrays.stream(fis).filter(item -> item instanceof VmSnapshotFileInfo).sorted(Comparator.comparing(FileInfo::getPath)).collect(Collectors.toList());
			            	int snSize = vmSnapshots.size();
			            	if(snSize == 1) {
			            		for (int j = 0; j < numDisk; j++) {
				            		// The disk list is sorted by path and is read as groups of
				            		// snSize + 1 files per disk. With one snapshot file and two
				            		// disks this picks indices 0 and 2. Only disk sizes are summed
				            		// in this case, because lastVmSnapshotFileInfo stays null.
				            		lastVmDiskFileInfos.add((VmDiskFileInfo) vmDisks.get(j * (snSize + 1) + (snSize - 1)));
			            		}
			            	} else {
			            		// With several snapshot files, disk j is taken at index
			            		// j*(snSize+1)+(snSize-1), clamped to the last disk file. With
			            		// snSize 2 and two disks, this gives indices 1 and 4, and 4
			            		// becomes 3 if only four disk files exist.
			            		for (int j = 0; j < numDisk; j++) {
			            			int index = (j * (snSize + 1) + (snSize - 1));
			            			index = index < vmDisks.size() ? index : vmDisks.size() - 1;
				            		lastVmDiskFileInfos.add((VmDiskFileInfo) vmDisks.get(index));
			            		}
			            		// The snapshot file whose path sorts last is treated as the
			            		// latest, and its size is added to the total.
			            		lastVmSnapshotFileInfo = (VmSnapshotFileInfo) vmSnapshots.get(snSize - 1);
			            	}
			            	
			            	List<String> logFileInfo = new ArrayList<>();
			            	
			            	// Every disk and snapshot file is listed with its size and
			            	// modification time, but only in debug mode. This is the only place
			            	// logFileInfo is filled.
			            	if(isDebugMode) {
			            		for (int j = 0; j < vmDisks.size(); j++) {
			            			logFileInfo.add(Lang.get("monitoring.alerttemplate.log.collect.snapshotsize.file.info", vmDisks.get(j).getPath(), vmDisks.get(j).getFileSize().toString(), vmDisks.get(j).getModification().toString()));
			            		}
		            			
			            		for(int j = 0; j < vmSnapshots.size();j++) {
			            			logFileInfo.add(Lang.get("monitoring.alerttemplate.log.collect.snapshotsize.file.info",vmSnapshots.get(j).getPath(),vmSnapshots.get(j).getFileSize().toString(),vmSnapshots.get(j).getModification().toString()));
			            		}
			            	}
			            	if(!lastVmDiskFileInfos.isEmpty()) {
				            	for(VmDiskFileInfo lastVmDiskFileInfo : lastVmDiskFileInfos) {
				            		lastedSnapshotSize += lastVmDiskFileInfo.getFileSize();
				            	}
			            	}
			            	if(lastVmSnapshotFileInfo != null) {
			            		lastedSnapshotSize += lastVmSnapshotFileInfo.getFileSize();
			            	}
			            	// Since logFileInfo is filled only in debug mode, this log line is
			            	// written only then, and only when the folder held files.
			            	if(!logFileInfo.isEmpty()) {
			            		alerter.l7info("monitoring.alerttemplate.log.collect.snapshotsize.value",alertTemplateId,vmMorId, String.join(", ", logFileInfo),lastedSnapshotSize.toString());
			            	}
			            	// Each search result with files writes the same key, so when several
			            	// folders match, the last one processed sets the value.
			            	dataMapping.put(VmwareMntConstants.METRIC.VM_LATEST_SNAPSHOT_SIZE.name(), lastedSnapshotSize.toString());
			            }
			        }
			    }
			}
			
			return dataMapping;
		} catch (Throwable t) {
			throw new VmwareAlertTemplateServiceException(t);
		}
	}
	
	/**
	 * Counts descendants only, not the trees passed in. Each level adds its number of children
	 * plus whatever is under them.
	 */
	private int countNumberSnapshot(VirtualMachineSnapshotTree[] snapshotTrees) {
		int count = 0;
		for (VirtualMachineSnapshotTree sn : snapshotTrees) {
			if (sn.getChildSnapshotList() != null && sn.getChildSnapshotList().length > 0) {
				count += sn.getChildSnapshotList().length + countNumberSnapshot(sn.getChildSnapshotList());

			}
		}
		return count;
	}

	/**
	 * Walks the tree depth-first and returns the creation time of the newest snapshot at any
	 * depth. An empty array returns null.
	 */
	private DateTime ageLastedSnapshot(Long alertId, VirtualMachineSnapshotTree[] snapshotTrees) {
		Long time = null;
		DateTime lastedDate = null;

		for (int i = 0; i < snapshotTrees.length; i++) {
			DateTime dateTime = new DateTime(snapshotTrees[i].getCreateTime().getTime());
			Long valTime = dateTime.getMillis();
			if(GlobalSettingsService.isDebugMode()) {
				DateTime datetime = new DateTime(valTime);
				
				// Truncates the time to the whole minute for the log. For 12:34:56.789 the logged
				// value is 12:34:00.000.
				Long logTime = datetime.getMillis() - (datetime.getSecondOfMinute()*1000+datetime.getMillisOfSecond()); 
				alerter.l7info("monitoring.alerttemplate.log.collect.snapshotage.value",alertId, snapshotTrees[i].getVm().getVal(),logTime,datetime.toString()); 
			}
			if (time == null) {
				time = valTime;
				lastedDate = dateTime;
			} else if (time < valTime) {
				time = valTime;
				lastedDate = dateTime;
			}
			if (snapshotTrees[i].getChildSnapshotList() != null && snapshotTrees[i].getChildSnapshotList().length > 0) {
				DateTime valChildTime = ageLastedSnapshot(alertId, snapshotTrees[i].getChildSnapshotList());
				// A child's newest time replaces the current one only if it is later, so the
				// maximum holds across all levels.
				if (time < valChildTime.getMillis()) {
					time = valChildTime.getMillis();
					lastedDate = valChildTime;
				}
			}
		}
		return lastedDate;
	}

	/**
	 * Rounds to two decimals through Math.round on the value times 100. For instance, 1/3 becomes
	 * 33.33. With zero total capacity the result is 0.0.
	 */
	private Double calculateVmGuestDiskFreeSpacePercent(GuestDiskInfo[] guestDiskInfos) {
		Long freeSpace = 0L;
		Long capacity = 0L;
		for (GuestDiskInfo diskInfo : guestDiskInfos) {
			freeSpace += diskInfo.getFreeSpace();
			capacity += diskInfo.getCapacity();
		}
		Double percent = 0.0;
		if (capacity != 0) {
			percent = ((Double) ((double) freeSpace / capacity)) * 100;
			percent = Math.round(percent * 100.0) / 100.0;
		}
		return percent;

	}
	
	/**
	 * The age is startDate minus the newest snapshot's creation time, in milliseconds. For a start
	 * of 10:00 and a newest snapshot at 08:30, it returns 5,400,000. It returns null when the tree
	 * gives no date.
	 */
	private Long getLastedAgeSnapshot(Long alertId, VirtualMachineSnapshotTree[] snapshotTrees, @NN DateTime startDate) {
		if (snapshotTrees.length < 0) {
			return null;
		}
		DateTime createdLastedAgeSnapshot = ageLastedSnapshot(alertId, snapshotTrees);
		Long lastedAgeSnapshot = createdLastedAgeSnapshot != null ? startDate.getMillis() - createdLastedAgeSnapshot.getMillis() : null;
		
		if(GlobalSettingsService.isDebugMode() && snapshotTrees.length > 0) {
			alerter.l7info("monitoring.alerttemplate.log.collect.snapshotage.last.value", alertId, snapshotTrees[0].getVm().getVal(), createdLastedAgeSnapshot, createdLastedAgeSnapshot.toString(), startDate.getMillis(), startDate);
		}
		return lastedAgeSnapshot;
	}

	/**
	 * Adds the roots to the descendant count from countNumberSnapshot. An empty array gives 0.
	 */
	private int countVmSnapshot(VirtualMachineSnapshotTree[] rootSnapshotList) {
		return rootSnapshotList.length + (rootSnapshotList.length > 0 ? countNumberSnapshot(rootSnapshotList) : 0);
	}
	
	/**
	 * Builds the VM's vid from a discovery-model VirtualMachine that has only its id set. It
	 * reports VM_STATE as NOT_RESPONDING at the request's start date.
	 */
	private AlertTemplateCollectedDataDto processVmNotResponding(Long id, Long alertTemplateId, DateTime startDate) {
		com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine vm = new com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine();
		vm.setId(id);
		
		Map<String, String> dataMapping = new HashMap<>();
		dataMapping.put(VmwareMntConstants.METRIC.VM_STATE.name(),AlertRule.METRIC_UNIT.NOT_RESPONDING.toString());
		return new AlertTemplateCollectedDataDto().setSourceVid(InventoryTypeService.toVid(vm)).setAlertId(alertTemplateId).setCollectedDate(startDate).setDataMapping(dataMapping);
	}

}
