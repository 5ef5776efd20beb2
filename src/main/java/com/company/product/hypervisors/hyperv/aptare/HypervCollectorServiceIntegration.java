/*
 * Exposes the Hyper-V inventory and job settings to the Aptare collector as protection sources and
 * readable option summaries. collect walks every Hyper-V discovery item and builds a source for
 * the item itself. It then asks the inventory node service for the VMs under that item's cluster,
 * first host or the item itself, and converts each one. The job-summary methods read a job's
 * options and join the non-null localized fragments that the base-class helpers return. The public
 * entry points other than the summaries wrap any failure in
 * HypervisorCollectorServiceIntegrationException.
 */
package com.company.product.hypervisors.hyperv.aptare;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.hyperv.inventory.model.VirtualMachineNodeDto;
import com.company.product.api.services.aptare.dto.ProtectionSourceDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.ClusterService;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.services.aptare.core.integration.AbstractHypervisorCollectorServiceIntegration;
import com.company.product.services.aptare.core.integration.HypervisorCollectorServiceIntegrationException;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobOptions.APP_AWARE_AGENT_MODE;
import com.company.product.services.job.management.core.model.JobOptions.NAMING_TYPE;
import com.company.product.services.job.management.core.model.JobOptions.THIN_DISK_MODE;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class HypervCollectorServiceIntegration extends AbstractHypervisorCollectorServiceIntegration {
	
	@Autowired
	private GenericResolver gr;

	@Autowired
	private InventoryNodeService inventoryNodeService;
	
	@Autowired
	private ClusterService clusterService;
	
	@Autowired
	private HostService hostService;
	
	/**
	 * Label key for the object kind, passed to the Exchange and SQL log truncation text and to VM
	 * naming.
	 */
	private final static String VM_KEY = "common.vm";
	
	// get the mapping for JobOptions.THIN_DISK_MODE
	private final static Map<THIN_DISK_MODE, String> THIN_DISK_MAP =
	        CollectionUtils.<THIN_DISK_MODE, String> map(
				THIN_DISK_MODE.AUTO, "aptare.hypervisors.hyperv.joboption.vmdisk.option1",
				THIN_DISK_MODE.FORCE_THIN, "aptare.hypervisors.hyperv.joboption.vmdisk.option2");
	
	// get VM naming mapping
	private final static Map<NAMING_TYPE, String> VM_NAMING_MAP =
			CollectionUtils.<NAMING_TYPE, String> map(
					NAMING_TYPE.APPEND_AFTER, "aptare.hypervisors.hyperv.joboption.vmnaming.option1",
					NAMING_TYPE.ASIS, "aptare.hypervisors.hyperv.joboption.vmnaming.option2",
					NAMING_TYPE.USE_FROM_REPLICA_INFO, "aptare.hypervisors.hyperv.joboption.vmnaming.option3");

	/**
	 * Runs in a read-only transaction, and noRollbackFor=Throwable keeps any error from marking it
	 * for rollback before it is wrapped below.
	 */
	@Override
	@Transactional(readOnly=true, noRollbackFor=Throwable.class)
	public String getContainerName(Identifiable item)	throws HypervisorCollectorServiceIntegrationException {
		try {
			// The item is reattached first so that the lazy discovery-item link can be loaded
			// inside this transaction.
			item = gr.reattach(item);
        
	        String name;
	        
            // A null item, whether passed in or returned by reattach, gives a null name rather
            // than an error.
            if (item == null) {
            	name = null;
            } else if (item instanceof DiscoveryItemAware) {
                    name = ((DiscoveryItemAware) item).getDiscoveryItem().getName();
            } else
                throw new FeatureNotSupportedException("unsupported class: " + item.getClass().getSimpleName());

	        return name;
		} catch (Throwable t) {
			throw new HypervisorCollectorServiceIntegrationException(t);
		}
	}

	/**
	 * Builds a comma-separated list of backup option labels; each helper returns null when its
	 * option should not appear, and those entries are skipped.
	 */
	@Override
	@Transactional(readOnly=true, noRollbackFor=Throwable.class)
    public String getBackupJobOptionsSummary(Job job) {
        List<String> lst = new ArrayList<>();
        JobOptions jobOpt = gr.reattach(job.getJobOptions());
        
		// get the destination device of the job
        List<JobObject> jos = gr.getMultipleByAttribute(JobObject.class, 
        				Restriction.asc("id").max(1), 
        				new Object[]{"job", job});
        
        // A job with no objects has no destination, so the summary is empty rather than partial.
        if ( jos.isEmpty() ) { return ""; }
		BackupRepository br = InventoryUtils.getExisting(gr, jos.get(0).getTargetStorageVid());

        /**********************************************************************
            Generic Options
        **********************************************************************/      
		String result = getDisplayJobPriority(jobOpt.getJobPriority());
		if ( result != null ) { lst.add(result); }
		
		result = getUseInstalledVmAgents(jobOpt.getUseInstalledVmAgents());
		if ( result != null ) { lst.add(result); }

		result = getDisplayAppAwareMode(jobOpt.getApplicationAwareMode());
		if ( result != null ) { lst.add(result); }

		result = getDisplayApplicationAwareAgentMode(jobOpt.getApplicationAwareAgentMode());
		if ( result != null ) { lst.add(result); }

        result = getDisplayDifferentialTrackingMode(jobOpt.getDifferentialTrackingMode(),
            "aptare.hypervisors.hyperv.joboption.cbtname");
		if ( result != null ) { lst.add(result); }

		result = getDisplayNetworkAccelerationMode(jobOpt.getNetworkAccelerationMode());
		if ( result != null ) { lst.add(result); }
		
		result = getDisplayNetworkEncryptionMode(jobOpt.getEncryptionMode());
		if ( result != null ) { lst.add(result); }
		
        result = getDisplayBackupEncryptionMode(jobOpt.getBackupEncryptionMode());
		if ( result != null ) { lst.add(result); }

		result = getDisplayVmVerificationType(jobOpt.getVmVerificationType()); 
		if ( result != null ) { lst.add(result); }

        result = getExcludeSwapFilesPartitions(jobOpt.getSkipSwapFilesPartitions());
        if ( result != null ) { lst.add(result); }
        
        result = getExcludeUnusedBlocks(jobOpt.getSkipUnusedBlocks());
        if ( result != null ) { lst.add(result); }

        /**********************************************************************
            Scheduling Tab Options
        **********************************************************************/
        if ( !BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL.equals( br.getDataStorageType()) ) {
    		
	        result = getCreateFullBackup(
	                jobOpt.getFullBackupRunSettingsType(), 
	                jobOpt.getFullBackupDayOfWeek(), 
	                jobOpt.getFullBackupDayOfMonth(false), 
	                jobOpt.getFullBackupEveryJobRuns());
	        if ( result != null ) { lst.add(result); }
	        
	        result = getFullBackupMode(jobOpt.getFullBackupMode());
	        if ( result != null ) { lst.add(result); }
	        
	        result = getRunFullOnPreFullFailed(jobOpt.getRunFullOnPreFullFailed());
	        if ( result != null ) { lst.add(result); }        
	        
        }

        /**********************************************************************
            Advanced Tab Options
        **********************************************************************/
        result = getDisplaySendJobRunReportOption(jobOpt.getSendReports(), jobOpt.getRecipientList());
        if ( result != null ) { lst.add(result); }
        
		result = getDisplayTruncateExchangeLog(jobOpt.getExchangeLogTruncationMode(), VM_KEY);
		if ( result != null ) { lst.add(result); }

		result = getDisplayTruncateSQLServerLog(jobOpt.getSqlLogTruncationMode(), VM_KEY);
		if ( result != null ) { lst.add(result); }

		result = getDisplayFileIndexing(jobOpt.getFileIndexing() );
		if ( result != null ) { lst.add(result); }

        result = getDisplayScriptExecution(true, jobOpt);
        if ( result != null ) { lst.add(result); }
        
        result = getDisplayScriptExecution(false, jobOpt);
        if ( result != null ) { lst.add(result); }

		result = getDisplayLimitTransporterOption(jobOpt);
		if ( result != null ) { lst.add(result); }

		result = getDisplayBandwidthThrottling(InventoryTypeService.toVid(job));
		if ( result != null ) { lst.add(result); }

		result = getDisplayBottleneckDetection(jobOpt.isProfilingEnabled());
		if ( result != null ) { lst.add(result); }
		
        // Entries keep the order they were added, so two results "A" and "B" give "A, B"; an empty
        // list gives an empty string.
        return StringUtils.joinWith(", ", lst.toArray());
    }

    /**
     * Unlike the backup summary, this one does not look up the target repository, and it adds
     * malware detection and restore-specific settings such as naming, disk mode, power-on and MAC
     * handling.
     */
    @Override
	@Transactional(readOnly=true, noRollbackFor=Throwable.class)
	public String getRecoveryJobOptionsSummary(Job job) {

        List<String> lst = new ArrayList<>();
        JobOptions jobOpt = gr.reattach(job.getJobOptions());
        
        /**********************************************************************
            General
        **********************************************************************/

		String result = getDisplayJobPriority(jobOpt.getJobPriority());
		if ( result != null ) { lst.add(result); }
		
		result = getDisplayNetworkAccelerationMode(jobOpt.getNetworkAccelerationMode());
		if ( result != null ) { lst.add(result); }

		result = getDisplayNetworkEncryptionMode(jobOpt.getEncryptionMode());
		if ( result != null ) { lst.add(result); }
        
        result = getDisplayMalwareDetectionMode(jobOpt);
        if ( result != null ) { lst.add(result); }

		/**********************************************************************
            Recovery
        **********************************************************************/

		result = getDisplayRecoveryMode(jobOpt.getRecoveryType());
		if ( result != null ) { lst.add(result); }

		// The naming type is turned into text through VM_NAMING_MAP, so a new NAMING_TYPE needs an
		// entry there to be shown.
		result = getDisplayRecoveredVmNames(jobOpt.getNamingType(), VM_KEY, VM_NAMING_MAP);
		if ( result != null ) { lst.add(result); }
		
		// Disk mode text comes from THIN_DISK_MAP, which covers only AUTO and FORCE_THIN.
		result = getDisplayVmDisks(jobOpt.getThinDiskMode(), THIN_DISK_MAP);
		if ( result != null ) { lst.add(result); }
		
		result = getDisplayVmPowerOn(jobOpt.getPowerVmsOn(), "common.vm");
		if ( result != null ) { lst.add(result); }
		
		result = getDisplayVmMacAddresses(jobOpt.getGenerateMac());
		if ( result != null ) { lst.add(result); }

        /**********************************************************************
            Report Tab
        **********************************************************************/
        result = getDisplaySendJobRunReportOption(jobOpt.getSendReports(), jobOpt.getRecipientList());
        if ( result != null ) { lst.add(result); }

        /**********************************************************************
            Advanced Tab
        **********************************************************************/
        result = getDisplayScriptExecution(true, jobOpt);
        if ( result != null ) { lst.add(result); }
        
        result = getDisplayScriptExecution(false, jobOpt);
        if ( result != null ) { lst.add(result); }
        
		result = getDisplayLimitTransporterOption(jobOpt);
		if ( result != null ) { lst.add(result); }
		
		result = getDisplayBandwidthThrottling(InventoryTypeService.toVid(job));
		if ( result != null ) { lst.add(result); }
        
		result = getDisplayBottleneckDetection(jobOpt.isProfilingEnabled());
		if ( result != null ) { lst.add(result); }

        return StringUtils.joinWith(", ", lst.toArray());
	}

	/**
	 * The returned list is flat: each discovery item's source is followed directly by the VM
	 * sources found beneath it, and each VM points back to it through its parent id.
	 */
	@Override
	@Transactional(readOnly=true, noRollbackFor=Throwable.class)
	public List<ProtectionSourceDto> collect(String tid) throws HypervisorCollectorServiceIntegrationException {
		try {
			List<ProtectionSourceDto> psds = new ArrayList<>();

			// Every Hyper-V discovery item becomes a root source, whether it is a standalone
			// server or a cluster.
			List<HypervDiscoveryItem> hypervItems = gr.getAll(HypervDiscoveryItem.class);

			for(HypervDiscoveryItem hyperv : hypervItems){
				String vid = InventoryTypeService.toVid(hyperv);
				DateTime added = hyperv.getAdded();
				// The Aptare id combines the item vid, the tenant id and the time the item was
				// added, and the same id is later used as parentId for its VMs.
				String aptareId = convertToAptareId(vid, tid, added);

				ProtectionSourceDto psd = new ProtectionSourceDto()
				.setSourceId(aptareId)
				.setDisplayName(hyperv.getName())
				.setName(hyperv.getName())
				.setEnvironment(ProtectionSourceDto.ENV.HYPERV)
				.setPath(hyperv.getName());

				// Cluster and host lookups decide both the root type and the inventory node to
				// expand.
				HypervCluster cluster = clusterService.getByDiscoveryItem(hyperv);
				List<HypervHost> hosts = hostService.getByDiscoveryItem(hyperv);
				HypervHost host = hosts.isEmpty() ? null : hosts.get(0);
				
				// The root node is chosen in order cluster, then first host, then the discovery
				// item itself, so a clustered item is expanded from its cluster node.
				String targetVid = InventoryTypeService.toVid(cluster != null ? cluster : host == null ? hyperv : host);

				// Only the presence of a cluster decides the type; an item with no cluster and no
				// hosts is still reported as a VM server.
				if (cluster != null) {
					psd.setSourceType(CLUSTER).setType(CLUSTER);
				} else {
					psd.setSourceType(VM_SERVER).setType(VM_SERVER);
				}
				psds.add(psd);

				CollectInventoryRequest request = new CollectInventoryRequest();
				request.setViewType(ApiConstants.INVENTORY_VIEW_TYPE.HYPERV_VIRTUAL_ENVIRONMENT);
				request.setRootNodeVid(targetVid);
				// The request uses the Hyper-V virtual environment view rooted at targetVid, and
				// the returned nodes are converted one by one.
				List<InventoryNode> childNodes = inventoryNodeService.collect(request);
				for(InventoryNode childNode : childNodes){
					// Each child's parent type is set from the root's type after conversion,
					// replacing the VM_SERVER value set in convertToProtectionSourceDto.
					psds.add(convertToProtectionSourceDto(childNode, aptareId, hyperv.getName(), tid)
							.setParentType(psd.getType()));
				}
			}
			return psds;
		} catch (Throwable t) {
			throw new HypervisorCollectorServiceIntegrationException(t);
		}
	}

	/**
	 * Only virtual machine nodes are supported; any other node type throws
	 * FeatureNotSupportedException, which makes collect fail as a whole.
	 */
	private ProtectionSourceDto convertToProtectionSourceDto(InventoryNode node, String parentId, String parentName, String tid) {
		ProtectionSourceDto dto = new ProtectionSourceDto();
		if(node instanceof VirtualMachineNodeDto){

			// The host and VM entities are loaded by vid so the path can use the host name and the
			// id can use the VM's added time.
			HypervHost hypervHost = InventoryUtils.get(gr, ((VirtualMachineNodeDto)node).getHostVid());
			VirtualMachineNodeDto vmNode = (VirtualMachineNodeDto) node;
			VirtualMachine vm = InventoryUtils.get(gr, vmNode.getVid());
			// The path is host/VM, and a clustered host adds the cluster in front, so VM "vm1" on
			// host "h1" in cluster "c1" gives "c1/h1/vm1".
			String path = hypervHost.getName() + "/" +vmNode.getName();
			if (hypervHost.getCluster() != null) {
				// The cluster is reattached before reading its name, since the host's cluster link
				// may not be loaded yet.
				HypervCluster clu = gr.reattach(hypervHost.getCluster());
				path = clu.getName() + "/" + path;
			}

			dto.setSourceId(convertToAptareId(vmNode.getVid(), tid, vm.getAdded()))
			.setDisplayName(vmNode.getName())
			.setName(vmNode.getName())
			.setSourceType(VM)
			.setType(VM)
			.setEnvironment(ProtectionSourceDto.ENV.HYPERV)
			.setParentId(parentId)
			.setParentName(parentName)
			.setParentType(VM_SERVER)
			.setPath(path);
			return dto;
		}
		throw new FeatureNotSupportedException();
	}
	
	/**
	 * Returns null for any vid that does not resolve to a virtual machine; otherwise only the
	 * added time and the path are filled in.
	 */
	@Override
	public ProtectionSourceDto getSourceInfo(String sourceVid)
			throws HypervisorCollectorServiceIntegrationException {
		try {
			Identifiable sourceObject = InventoryUtils.getExisting(gr, sourceVid);
			if(!(sourceObject instanceof VirtualMachine)){
				return null;
			}
			VirtualMachine vm = (VirtualMachine) sourceObject;
			
			ProtectionSourceDto dto = new ProtectionSourceDto();
			HypervHost hypervHost = gr.reattach(vm.getHost());
			// Builds the same cluster/host/VM path as convertToProtectionSourceDto, so both give
			// the same path for the same VM.
			String path = hypervHost.getName() + "/" +vm.getName();
			if (hypervHost.getCluster() != null) {
				HypervCluster clu = gr.reattach(hypervHost.getCluster());
				path = clu.getName() + "/" + path;
			}
			dto.setAdded(vm.getAdded());
			dto.setPath(path);
			
			return dto;
		}  catch (Throwable t) {
			throw new HypervisorCollectorServiceIntegrationException(t);
		}
	}
	
	/**
	 * Only ENABLED and DISABLED produce text; any other mode throws, and a null mode fails at the
	 * switch with a NullPointerException.
	 */
	private String getDisplayApplicationAwareAgentMode(APP_AWARE_AGENT_MODE mode) {
		String key;
		switch (mode) {
		case ENABLED:
			key = "aptare.job.display.enabled";
			break;
		case DISABLED:
			key = "aptare.job.display.disabled";
			break;
		default:
			throw new FeatureNotSupportedException("unsupported app aware agent mode: " + mode);
		}
		// The chosen enabled or disabled word is localized first and then placed into the labelled
		// message.
		return Lang.get("aptare.job.display.appawareagentmode.name", Lang.get(key));
	}
}
