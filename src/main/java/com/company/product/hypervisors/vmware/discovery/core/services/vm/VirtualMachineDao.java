/*
 * Repository that runs queries in the Hibernate session bound to the current context, so callers
 * need an active current session. countVmTypes runs two HQL count queries over the same VID list,
 * turning the VIDs into numeric ids with InventoryTypeService, and packs the results into a
 * CountVmTypesResponse. getVmMastertenantVids reads master-tenant VIDs by host id with native SQL.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.vm;

import com.company.product.hypervisors.vmware.discovery.core.services.call.CountVmTypesResponse;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class VirtualMachineDao {
	@Autowired
	protected SessionFactory sessionFactory;

	public CountVmTypesResponse countVmTypes(List<String> vidList) {
		return new CountVmTypesResponse(getVmCount(vidList),getVmTemplateCount(vidList));
	}

	/**
	 * COUNT(*) comes back as a single Long row; an empty result is read as 0. Math.toIntExact
	 * throws ArithmeticException if the count does not fit in an int.
	 */
	private int getVmTemplateCount(List<String> vidList) {
		final Query query = sessionFactory.getCurrentSession()
				.createQuery(
						"SELECT COUNT(*) FROM VmwareVirtualMachine vm WHERE vm.isTemplate = true AND vm.id IN (:idList)")
				.setParameter("idList", InventoryTypeService.getIdFromVid(vidList)).setReadOnly(true)
				.setCacheable(true);
		final List<Long> result = query.list();
		return Math.toIntExact(result.isEmpty() ? 0 : result.get(0));
	}

	/**
	 * Counts rows whose template flag is false or compared with null, using the same id list,
	 * read-only and cache settings as the template count.
	 */
	private int getVmCount(List<String> vidList) {
		final Query query = sessionFactory.getCurrentSession()
				.createQuery(
						"SELECT COUNT(*) FROM VmwareVirtualMachine vm WHERE (vm.isTemplate = false OR vm.isTemplate = null) AND vm.id IN (:idList)")
				.setParameter("idList", InventoryTypeService.getIdFromVid(vidList)).setReadOnly(true)
				.setCacheable(true);
		final List<Long> result = query.list();
		return Math.toIntExact(result.isEmpty() ? 0 : result.get(0));
	}

	/**
	 * Returns one entry for each VM on the given hosts that has a non-null masterTenantVid;
	 * setParameterList expands hostIds into the IN clause.
	 */
	public List<String> getVmMastertenantVids(List<Long> hostIds) {
		NativeQuery nativeQuery = sessionFactory.getCurrentSession()
				.createSQLQuery("SELECT vm.masterTenantVid" + " FROM VMWARE_VIRTUALMACHINES vm"
						+ " WHERE vm.esxHostId IN (:hostIds) AND vm.masterTenantVid IS NOT null")
				.setParameterList("hostIds", hostIds);
		return nativeQuery.list();
	}
}
