/*
 * Builds NIC data for one Nutanix VM, identifying each NIC by its MAC address. collect skips
 * adapters of unsupported type and NICs with no MAC, logging each skip, and resolves each
 * remaining NIC's network through NetworkService within the discovery item. update reconciles the
 * resulting NicInfo list against the VirtualNic list held on a VirtualMachine. getNicInfo maps a
 * single NIC spec to a savepoint Nic.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CollectNicsResponse;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CollectNicsResponse.NicInfo;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.savepoint.core.model.Nic;
import com.company.product.services.util.logging.Alerter;

import io.swagger.client.model.GetDtoAcropolisVMNicSpecDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("NutanixVirtualNicService")
public class VirtualNicService {

   @Autowired
   @Qualifier("AlerterDiscovery")
   private Alerter alerter;

   @Autowired
   private NetworkService networkService;

   /**
    * Any Throwable, such as a null NIC list, is rethrown wrapped in
    * NutanixDiscoveryServiceException.
    */
   public CollectNicsResponse collect(GetDtoUhuraVmConfigDTO nutanixVm, NutanixDiscoveryItem di) throws NutanixDiscoveryServiceException {
      try {
         List<GetDtoAcropolisVMNicSpecDTO> physicalNics = nutanixVm.getVmNics();
         List<NicInfo> nicInfoList = new ArrayList<>(physicalNics.size());

         for (GetDtoAcropolisVMNicSpecDTO  physicalNic : physicalNics) {
            // The adapter type is checked before the MAC, so an unsupported NIC is logged with
            // whatever MAC it has, including null.
            if(physicalNic.getAdapterType() == GetDtoAcropolisVMNicSpecDTO.AdapterTypeEnum.UNSUPPORTED) {
               alerter.l7info("nutanix.services.nic.skip.not.supported", RenderingUtils.obfuscate(physicalNic.getMacAddress()));
               continue;
            }

            if(physicalNic.getMacAddress()==null || physicalNic.getMacAddress().isEmpty()) {
               alerter.l7info("nutanix.services.nic.skip.no.mac", RenderingUtils.obfuscate(physicalNic.getMacAddress()));
               continue;
            }

            // The first network returned for the NIC's network uuid is attached, or null when the
            // lookup finds none.
            List<Network> networks = networkService.getByUuid(di, physicalNic.getNetworkUuid());

            NicInfo nicInfo = new NicInfo(physicalNic.getMacAddress(), networks.isEmpty()? null : networks.get(0));

            nicInfoList.add(nicInfo);
         }

         return new CollectNicsResponse(nicInfoList);
      }
      catch(Throwable t) {
         throw new NutanixDiscoveryServiceException(t);
      }
   }

   /**
    * Mirrors the disk reconciliation, keyed by MAC. If two collected NICs share a MAC, the map
    * keeps only the last.
    */
   public void update(VirtualMachine vm, List<CollectNicsResponse.NicInfo> collectedNicList, DateTime timestamp) {
      Map<String, NicInfo> collectedNicMap = new HashMap<>(collectedNicList.size());

      for(CollectNicsResponse.NicInfo nicInfo : collectedNicList)
         collectedNicMap.put(nicInfo.getMac(), nicInfo);

      if(vm.getVirtualNics()==null) vm.setVirtualNics(new ArrayList<>());

      Iterator<VirtualNic> iterator = vm.getVirtualNics().iterator();

      while(iterator.hasNext()) {
         VirtualNic nic = iterator.next();

         // Looking up by uuid matches the MAC-keyed map because both branches below set a NIC's
         // uuid to its MAC.
         NicInfo nicInfo = collectedNicMap.get(nic.getUuid());

         if(nicInfo==null) {
            // The MAC is passed through RenderingUtils before logging, as in collect.
            alerter.l7info("nutanix.services.nic.removing.nic", RenderingUtils.obfuscate(nic.getMac()));
            iterator.remove();
            continue;
         }

         nic.setInstalledInVm(vm)
               .setName(nicInfo.getMac())
               .setMac(nicInfo.getMac())
               .setUuid(nicInfo.getMac())
               .setNetwork(nicInfo.getNetwork())
               .setUpdated(timestamp);

         // Removing matched entries leaves only new NICs for the append loop, so none is added
         // twice.
         collectedNicMap.remove(nic.getUuid());
      }

      // Every remaining entry becomes a new VirtualNic, with name, MAC and uuid all set to the
      // MAC.
      for(NicInfo nicInfo : collectedNicMap.values()) {
         VirtualNic nic = new VirtualNic()
               .setInstalledInVm(vm)
               .setName(nicInfo.getMac())
               .setMac(nicInfo.getMac())
               .setUuid(nicInfo.getMac())
               .setNetwork(nicInfo.getNetwork())
               .setUpdated(timestamp);

         vm.getVirtualNics().add(nic);
      }
   }

   /**
    * Uses the MAC as both name and identifier and leaves the network vid null.
    */
   public Nic getNicInfo(GetDtoAcropolisVMNicSpecDTO nicInfo) {
      Nic nic = new Nic()
            .setName(nicInfo.getMacAddress()) // TODO richiedere ipV4 e V6
            .setNetworkVid(null)
            .setIdentifier(nicInfo.getMacAddress());

      return nic;
   }
}
