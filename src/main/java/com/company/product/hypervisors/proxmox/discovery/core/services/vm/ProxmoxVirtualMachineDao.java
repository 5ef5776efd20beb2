/*
 * Runs Hibernate queries over Proxmox virtual machines through the injected SessionFactory's
 * current session, so callers need an active session. countVmTypes combines a non-template count
 * and a template count for the same vid list, and both convert vids to ids with
 * InventoryTypeService.getIdFromVid. getVmMastertenantVids runs native SQL that returns master
 * tenant vids for the given host ids.
 */
package com.company.product.hypervisors.proxmox.discovery.core.services.vm;

import com.company.product.hypervisors.proxmox.discovery.core.services.call.CountVmTypesResponse;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ProxmoxVirtualMachineDao {

  @Autowired
  protected SessionFactory sessionFactory;

  public CountVmTypesResponse countVmTypes(final List<String> vidList) {
    // The non-template count is the first constructor argument, the template count the second.
    return new CountVmTypesResponse(getVmCount(vidList), getVmTemplateCount(vidList));
  }

  private int getVmTemplateCount(final List<String> vidList) {
    final Query query = sessionFactory.getCurrentSession()
        .createQuery("SELECT COUNT(*) FROM ProxmoxVirtualMachine vm WHERE vm.isTemplate = true AND " +
            "vm.id IN (:idList)")
        .setParameter("idList", InventoryTypeService.getIdFromVid(vidList))
        .setReadOnly(true).setCacheable(true);
    final List result = query.list();
    // COUNT(*) yields one Long row, and an empty result counts as 0; toIntExact throws
    // ArithmeticException if the count exceeds int range.
    return Math.toIntExact(result.isEmpty() ? 0L : ((Long) result.get(0)));
  }

  private int getVmCount(final List<String> vidList) {
    final Query query = sessionFactory.getCurrentSession()
        .createQuery("SELECT COUNT(*) FROM ProxmoxVirtualMachine vm WHERE " +
            "(vm.isTemplate = false OR vm.isTemplate = null) AND " +
            "vm.id IN (:idList)")
        .setParameter("idList", InventoryTypeService.getIdFromVid(vidList))
        .setReadOnly(true).setCacheable(true);
    final List result = query.list();
    return Math.toIntExact(result.isEmpty() ? 0L : ((Long) result.get(0)));
  }

  public List<String> getVmMastertenantVids(List<Long> hostIds) {
    // Rows with a null masterTenantVid are excluded, so the list holds only non-null values.
    final NativeQuery nativeQuery = sessionFactory.getCurrentSession()
        .createSQLQuery("SELECT vm.masterTenantVid FROM VMWARE_VIRTUALMACHINES vm WHERE vm.esxHostId IN (:hostIds) AND vm.masterTenantVid IS NOT null")
        .setParameterList("hostIds", hostIds);
    return nativeQuery.list();
  }

}
