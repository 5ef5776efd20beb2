package com.company.product.hypervisors.hyperv.discovery.core.services.vm;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("HypervVirtualMachineDao")
public class VirtualMachineDao {
	
	@Autowired
	protected SessionFactory sessionFactory;

	/**
	 * Collects the non-null masterTenantVids of the VMs on the given hosts.
	 *
	 * @param hostIds ids of the hosts whose VMs are queried
	 */
	public List<String> getVmMastertenantVids(List<Long> hostIds) {
		// The fragments are fixed strings and the host ids are bound as a list parameter, so the
		// ids never become part of the SQL text.
		final String field = "masterTenantVid";
		final String table = "HYPERV_VIRTUALMACHINES vm";
		final String condition = "vm.HostId in (:hostIds)";
		final String condition2 = field + " IS NOT null";
		
		NativeQuery<?> q = sessionFactory.getCurrentSession().createSQLQuery(
				"SELECT vm." + field + 
				" FROM " + table +
				" WHERE " + condition +
				" AND vm." + condition2).setParameter("hostIds", hostIds);

		// Each row has only the single selected column, so list() gives those column values
		// directly.
		return (List<String>)q.list();
	}
}
