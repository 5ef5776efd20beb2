/*
 * Keeps the stored Folder records of a virtual center in step with the vSphere inventory and
 * answers queries over them. Discovery calls store for each folder it meets, matching on the
 * managed object reference value within the virtual center, while refreshVmFolder re-reads one
 * folder's name live and records a condition instead of failing. Lookups and removals go through
 * the GenericResolver, filtering by virtual center, datacenter, parent folder, type or ids, and
 * each wraps any Throwable in FolderServiceException. countDescendants adds counts from the
 * datacenter, cluster, host and VM services to a recursive walk of subfolders.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.shared.vmware.util.CloseableServiceInstance;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.FolderServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.StringUtils;

import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FolderService {
	
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;
	
	@Autowired
	private GenericResolver gr;

	@Autowired
	private DatacenterService datacenterService;
	
	@Autowired
	private ClusterService clusterService;
	
	@Autowired
	private EsxHostService esxHostService;

	@Autowired
	private VirtualMachineService virtualMachineService;

	@Transactional(readOnly=false,rollbackFor=Throwable.class)
	public Folder refreshVmFolder(Folder vmFolder){
		// The service instance is opened from the folder as passed in, before reattaching, and
		// try-with-resources closes it before the save below.
		try (final CloseableServiceInstance si = VmwareUtils.createServiceInstance(gr,vmFolder)){
			
				// The reattached instance is what gets saved and returned; if anything throws
				// before this line completes, the catch sets the condition on the caller's
				// instance instead.
				vmFolder = gr.reattach(vmFolder);
				
				final com.vmware.vim25.mo.Folder folder = VmwareUtils.createFolder(vmFolder.getMorId(),si);
				vmFolder.setName(folder.getName());
				vmFolder.setCondition(Hierarchical.CONDITION.NORMAL);
							
		} catch (Throwable t) {
			// Any failure while connecting, reattaching or reading the folder becomes a condition
			// instead of an exception, so this path still saves and returns the folder and does
			// not roll the transaction back.
			final Hierarchical.CONDITION condition = VmwareUtils.resolveCondition(t);
			vmFolder.setCondition(condition);
		}
		gr.save(vmFolder);
		return vmFolder;
	}
	
	@Transactional(readOnly=false,rollbackFor=Throwable.class)
	public Folder store(DiscoveryContext context, Folder parentFolder, com.vmware.vim25.mo.Folder vmwareFolder, VmwareConstants.FOLDER_TYPE type) throws FolderServiceException
	{
		
		try
		{
			String uuid = vmwareFolder.getMOR().getVal();
			// Matching on both the MOR value and the virtual center lets a rediscovered folder
			// update its row instead of adding a second one.
			Folder folder = ObjectUtils.firstNonNull(getByUuidAndVirtualCenter(uuid,context.getVirtualCenter()),new Folder());
			final DateTime currentDatetime = DatetimeUtils.getCurrentDatetime();
			
			// These fields are overwritten on every pass, parent folder and datacenter included,
			// so a folder that moved in vSphere is re-parented here; the name passes through
			// unescapeVmwareUrlChars before it is stored.
			folder.setName(StringUtils.unescapeVmwareUrlChars(vmwareFolder.getName()))
			.setType(type)
			.setFolder(parentFolder)
			.setDatacenter(context.getDatacenter())
			.setUpdated(currentDatetime)
			.setCondition(Hierarchical.CONDITION.NORMAL);
						
			// Identity fields are written only for a new row (no id yet), so an existing folder
			// keeps its virtual center and added time; uuid and morId both take the MOR value.
			if(folder.getId()==null){
				folder.setVirtualCenter(context.getVirtualCenter())
				.setUuid(uuid)
				.setMorId(uuid)
				.setAdded(currentDatetime);
			}
			
			alerter.l7info("vmware.services.discovery.found.folder", folder.getName(), folder.getMorId());
			return gr.save(folder);
		} catch (Throwable t) {
		   throw new FolderServiceException(t);		
		}
	}
	
	public Folder getByUuidAndVirtualCenter(String uuid,VirtualCenter vc) throws FolderServiceException{
		try {
			// Filters on uuid and virtual center together and expects at most one match.
			return gr.getSingleByAttribute(Folder.class, null, "uuid",uuid, "virtualCenter",vc);
		} catch (Throwable t) {
	         throw new FolderServiceException(t);
	    }
	}

	public List<Folder> getByVc(final VirtualCenter vc) throws FolderServiceException{
		try{
			return gr.getMultipleByAttribute(Folder.class,Restriction.NAME_ASC_CI,"virtualCenter",vc);
		}catch (Throwable t) {
	         throw new FolderServiceException(t);
	      }
	}
	
	public List<Folder> getTopLevel(final VirtualCenter vc) throws FolderServiceException{
		try{
			// Passing null for datacenter and folder selects rows with neither set, which is what
			// top-level means here.
			return gr.getMultipleByAttribute(Folder.class,Restriction.NAME_ASC_CI,"virtualCenter",vc,"datacenter",null,"folder",null);
		}catch (Throwable t) {
	         throw new FolderServiceException(t);
	      }
	}
	
	
	public Collection<Folder> getAllTopLevel() throws FolderServiceException{
		try{
			// Same top-level filter as getTopLevel(VirtualCenter), but across every virtual
			// center.
			return gr.getMultipleByAttribute(Folder.class,Restriction.NAME_ASC_CI,"datacenter",null,"folder",null);
		}catch (Throwable t) {
	         throw new FolderServiceException(t);
	      }
	}
	
	public Collection<Folder> getVmFolderByDatacenter(final Datacenter dc) throws FolderServiceException{
		try{
			// Only the datacenter's root VM folders: no parent folder and type VM.
			return gr.getMultipleByAttribute(Folder.class,Restriction.NAME_ASC_CI,"datacenter",dc,"folder",null,"type",VmwareConstants.FOLDER_TYPE.VM);// TOP-LEVEL
		}catch (Throwable t) {
	         throw new FolderServiceException(t);
	      }
	}
	
	public List<Folder> getTopLevel(final Datacenter dc) throws FolderServiceException{
		try{
			// Root folders of the datacenter of any type, not just VM folders.
			return gr.getMultipleByAttribute(Folder.class,Restriction.NAME_ASC_CI,"datacenter",dc,"folder",null);// TOP-LEVEL
		}catch (Throwable t) {
	         throw new FolderServiceException(t);
	      }
	}
	
	public Collection<Folder> getByDatacenter(Datacenter dc) throws FolderServiceException{
		try {
			// Every folder of the datacenter at any depth, fetched with a null restriction instead
			// of NAME_ASC_CI.
			return gr.getMultipleByAttribute(Folder.class, null, "datacenter", dc);
		}catch (Throwable t) {
	         throw new FolderServiceException(t);
	      }
	}
	
	public Collection<Folder> getFolderContents(Folder folder) throws FolderServiceException{
		try {
			// Direct child folders only; deeper levels need repeated calls.
			return gr.getMultipleByAttribute(Folder.class,Restriction.NAME_ASC_CI,"folder",folder);
		}catch (Throwable t) {
	         throw new FolderServiceException(t);
	      }
	}
	
	public void removeAllByDatacenter(Datacenter dc) throws FolderServiceException{
		try {
			// Bulk delete by column value; the virtual center variant below differs only in the
			// column matched.
			gr.removeByAttribute(Folder.class, null, "datacenter",dc);
		} catch (Throwable t) {
	         throw new FolderServiceException(t);
		}
	}

	public void removeAllByVirtualCenter(VirtualCenter virtualCenter) throws FolderServiceException{
		try {
			gr.removeByAttribute(Folder.class, null, "virtualCenter",virtualCenter);
		} catch (Throwable t) {
	         throw new FolderServiceException(t);
		}
	}
	
	public void remove(Collection<Long> idList) throws FolderServiceException
	{
		try
		{
			gr.remove(Folder.class, idList);
		} catch (Throwable t) {
           throw new FolderServiceException(t);
       }
	}
	
	/**
	 * Sums descendants of every kind; the folder term recurses, so each subfolder adds one for
	 * itself plus its own countDescendants. Example: a folder whose only contents are two empty
	 * subfolders gives 2 from the folder term, with 0 from each subfolder's own count, assuming
	 * the other services report 0.
	 */
	public int countDescendants(@NN Folder folder) throws FolderServiceException{
		try{
			int total = 0;
			total += datacenterService.countDescendantsByFolder(folder);
			total += clusterService.countDescendantsByFolder(folder);
			total += esxHostService.countDescendantsByFolder(folder);
			total += countDescendantsByFolder(folder);
			total += virtualMachineService.countDescendantsByFolder(folder);

			return total;	
		}catch (Throwable t) {
	         throw new FolderServiceException(t);
	      }
	}

	/**
	 * Mutually recursive with countDescendants, so the recursion depth follows how deeply folders
	 * are nested.
	 */
	private int countDescendantsByFolder(@NN Folder folder)   throws FolderServiceException{
		try{
			int total = 0;
			final Collection<Folder> folders = gr.getMultipleByAttribute(Folder.class,Restriction.withAlias("folder"), "folder", folder);
			total += folders.size();
			if(folders.size()>0){
				for(final Folder f : folders)
					total += countDescendants(f);
			}
			return total;
		}catch (Throwable t) {
	         throw new FolderServiceException(t);
	      }
	}

	
	public int countDescendantsByDatacenter(@NN Datacenter datacenter) throws FolderServiceException{
		try{
			int total = 0;
			// The returned total is the number of folders whose datacenter matches.
			final Collection<Folder> folders = gr.getMultipleByAttribute(Folder.class,Restriction.withAlias("datacenter"), "datacenter", datacenter);
			total += folders.size();
			if(folders.size()>0){
				for(final Folder folder : folders)
					countDescendants(folder);
			}
			return total;
		}catch (Throwable t) {
	         throw new FolderServiceException(t);
	      }
	}
	
	public int countDescendantsByVirtualCenter(@NN VirtualCenter virtualCenter) throws FolderServiceException{
		try{
			int total = 0;
			// The returned total is the number of folders whose virtual center matches.
			final Collection<Folder> folders = gr.getMultipleByAttribute(Folder.class,Restriction.withAlias("virtualCenter"), "virtualCenter", virtualCenter);
			total += folders.size();
			if(folders.size()>0){
				for(final Folder f : folders)
					countDescendants(f);
			}
			return total;
		}catch (Throwable t) {
	         throw new FolderServiceException(t);
	      }
	}
}
