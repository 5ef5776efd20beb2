/*
 * Builds disk data for one Nutanix VM in three separate ways. collect turns the VM's disk config
 * DTOs into DiskInfo entries and decides whether the VM is supported, looking up each disk's
 * storage container through StorageContainerService within the given discovery item. update takes
 * the DiskInfo list that collect produced and reconciles it, by uuid, against the VirtualDisk list
 * held on a VirtualMachine, logging removals through the alerter. getDiskInfo maps a single disk
 * DTO to a savepoint Disk.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CollectDisksResponse;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CollectDisksResponse.DiskInfo;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.util.logging.Alerter;

import io.swagger.client.model.GetDtoAcropolisVMDiskAddressDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;
import io.swagger.client.model.GetDtoUhuraVmDiskInfoDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("NutanixVirtualDiskService")
public class VirtualDiskService {

   @Autowired
   @Qualifier("AlerterDiscovery")
   private Alerter alerter;

   @Autowired
   private StorageContainerService storageContainerService;

   /**
    * Any Throwable raised while reading the DTO, such as a null disk list or a null disk address,
    * is rethrown wrapped in NutanixDiscoveryServiceException.
    */
   public CollectDisksResponse collect(GetDtoUhuraVmConfigDTO nutanixVm, NutanixDiscoveryItem di) throws NutanixDiscoveryServiceException {
      try {
         List<GetDtoUhuraVmDiskInfoDTO> physicalDisks = nutanixVm.getVmDiskInfo();
         List<DiskInfo> diskList = new ArrayList<>(physicalDisks.size());
         boolean vmSupported = true;

         for (GetDtoUhuraVmDiskInfoDTO  physicalDisk : physicalDisks) {
            // CD-ROM entries are dropped here, so they never reach the result list and never
            // affect the support decision below.
            if(physicalDisk.isIsCdrom())
               // ignore cd rom
               continue;

            GetDtoAcropolisVMDiskAddressDTO diskAddress = physicalDisk.getDiskAddress();

            StorageContainer storageContainer = null;
            // The container is looked up only for a non-empty uuid; the first match is used, and
            // the container stays null if the uuid is absent or unmatched.
            if(physicalDisk.getStorageContainerUuid()!=null && !physicalDisk.getStorageContainerUuid().isEmpty()) {
               List<StorageContainer> storageContainers = storageContainerService.getByUuid(di, physicalDisk.getStorageContainerUuid());
               if (!storageContainers.isEmpty())
                  storageContainer = storageContainers.get(0);
            }

            // Integer division by 1024 truncates, e.g. 1073741824 becomes 1048576 and 1023 becomes
            // 0; a null size also yields 0.
            Long sizeKb = physicalDisk.getSize()==null ? 0 : (physicalDisk.getSize() / 1024L);

            boolean onVolumeGroup = diskAddress.getVolumeGroupUuid()!=null && !diskAddress.getVolumeGroupUuid().isEmpty();
            boolean shared = Boolean.TRUE.equals(physicalDisk.isShared());
            // A disk on a volume group takes the group's uuid, so disks on the same group share a
            // uuid; if two entries share one, the map built in update keeps only the last.
            String diskUuid = onVolumeGroup ? diskAddress.getVolumeGroupUuid() : diskAddress.getVmdiskUuid();

            DiskInfo diskInfo = new DiskInfo()
                  .setUuid(diskUuid)
                  .setName(diskAddress.getDiskLabel())
                  .setStorageContainer(storageContainer)
                  .setSizeKb(sizeKb)
                  .setShared(shared)
                  .setOnVolumeGroup(onVolumeGroup)
                  .setValid(!shared && !onVolumeGroup);

            diskList.add(diskInfo);
         }

         boolean hasValid = false;
         boolean hasAllSharedDisk = true;
         boolean hasAllVolumeGroupDisk = true;

         for(DiskInfo diskInfo : diskList) {
            if(!diskInfo.isShared())
               hasAllSharedDisk = false;

            if(!diskInfo.isOnVolumeGroup())
               hasAllVolumeGroupDisk = false;

            if(diskInfo.isValid())
               hasValid = true;
         }

         hasAllVolumeGroupDisk = hasValid && hasAllVolumeGroupDisk;
         hasAllSharedDisk = hasValid && hasAllSharedDisk;

         // The VM is unsupported unless at least one disk is valid, e.g. a VM with one shared and
         // one plain disk is supported, while a VM with only volume-group disks, or with only
         // CD-ROMs, is not.
         if(!hasValid || hasAllSharedDisk || hasAllVolumeGroupDisk)
            vmSupported = false; // has not any valid disk

         return new CollectDisksResponse(vmSupported, diskList);
      }
      catch(Throwable t) {
         throw new NutanixDiscoveryServiceException(t);
      }
   }

   /**
    * Updates the VM's disk list in place. Existing disks with no matching collected uuid are
    * logged and removed, matched disks are overwritten and stamped with timestamp, and unmatched
    * collected entries are appended as new disks.
    */
   public void update(VirtualMachine vm, List<CollectDisksResponse.DiskInfo> collectedDiskList, DateTime timestamp) {
      Map<String, DiskInfo> collectedDiskMap = new HashMap<>(collectedDiskList.size());

      for(CollectDisksResponse.DiskInfo diskInfo : collectedDiskList)
         collectedDiskMap.put(diskInfo.getUuid(), diskInfo);

      // A null list is replaced first so that the iteration and the later add calls work on a real
      // list.
      if(vm.getVirtualDisks()==null) vm.setVirtualDisks(new ArrayList<>());

      Iterator<VirtualDisk> iterator = vm.getVirtualDisks().iterator();

      while(iterator.hasNext()) {
         VirtualDisk disk = iterator.next();

         DiskInfo diskInfo = collectedDiskMap.get(disk.getUuid());

         if(diskInfo==null) {
            alerter.l7info("nutanix.services.disk.removing.disk", disk.getUuid());
            // Removing through the iterator avoids a ConcurrentModificationException while walking
            // the same list.
            iterator.remove();
            continue;
         }

         disk.setInstalledInVm(vm)
               .setName(diskInfo.getName())
               .setUuid(diskInfo.getUuid())
               .setCapacityInKb(diskInfo.getSizeKb())
               .setShared(diskInfo.isShared())
               .setOnVolumeGroup(diskInfo.isOnVolumeGroup())
               .setValid(diskInfo.isValid())
               .setStorageContainer(diskInfo.getStorageContainer())
               .setUpdated(timestamp);

         // Taking matched entries out of the map leaves only new disks for the loop below, which
         // prevents duplicates.
         collectedDiskMap.remove(disk.getUuid());
      }

      for(DiskInfo diskInfo : collectedDiskMap.values()) {
         VirtualDisk disk = new VirtualDisk()
               .setInstalledInVm(vm)
               .setName(diskInfo.getName())
               .setUuid(diskInfo.getUuid())
               .setCapacityInKb(diskInfo.getSizeKb())
               .setShared(diskInfo.isShared())
               .setOnVolumeGroup(diskInfo.isOnVolumeGroup())
               .setValid(diskInfo.isValid())
               .setStorageContainer(diskInfo.getStorageContainer())
               .setUpdated(timestamp);

         vm.getVirtualDisks().add(disk);
      }
   }

   /**
    * Uses the disk label as both identifier and name, leaves storage vid and path null, and
    * converts size with the same truncating division by 1024 as collect.
    */
   public Disk getDiskInfo(GetDtoUhuraVmDiskInfoDTO diskInfo) {
      GetDtoAcropolisVMDiskAddressDTO diskAddress = diskInfo.getDiskAddress();

      Disk disk = new Disk()
            .setIdentifier(diskAddress.getDiskLabel())
            .setName(diskAddress.getDiskLabel()) // TODO correggere
            .setStorageVid(null)
            .setStoragePath(null)
            .setCapacityInKb(diskInfo.getSize()==null ? 0 : diskInfo.getSize() / 1024);

      return disk;
   }
}
