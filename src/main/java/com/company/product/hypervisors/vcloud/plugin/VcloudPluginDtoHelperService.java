/*
 * Converts between the vcloud inventory model and the plugin API model. Two static switches
 * translate type enums in both directions. Each switch covers the same 15 kinds, so a round trip
 * returns the starting constant. The toPluginType overloads turn directors, virtual centers,
 * discovery items and transporter hosts into the host-info objects the plugin receives; these
 * objects carry host, port, username and password. The target overload chooses its connection
 * source depending on whether the target is a virtual datacenter.
 */
package com.company.product.hypervisors.vcloud.plugin;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.api.plugin.plugins.vcloud.common.Constants;
import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vcloud.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vcloud.transporter.model.VcloudTransporterHostInfo;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenterHostInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.stereotype.Service;

@Service
public class VcloudPluginDtoHelperService {
   /**
    * Any constant without a case throws FeatureNotSupportedException, and a null argument fails
    * when the switch runs. A new VcloudConstants.TYPE value needs a case here and a matching case
    * in toVcloudType.
    */
   public static Constants.TYPE toPluginType(VcloudConstants.TYPE type) {
      switch (type) {
         case VCLOUD_VC:
            return Constants.TYPE.VC;
         case VCLOUD_VM:
            return Constants.TYPE.VM;
         case VCLOUD_DATASTORE:
            return Constants.TYPE.DATASTORE;
         case VCLOUD_DIRECTOR:
            return Constants.TYPE.DIRECTOR;
         case VCLOUD_HOST:
            return Constants.TYPE.HOST;
         case VCLOUD_ORG:
            return Constants.TYPE.ORG;
         case VCLOUD_VAPP:
            return Constants.TYPE.VAPP;
         case VCLOUD_VAPP_NETWORK:
            return Constants.TYPE.VAPP_NETWORK;
         case VCLOUD_VAPP_STORAGE:
            return Constants.TYPE.VAPP_STORAGE;
         case VCLOUD_VDC:
            return Constants.TYPE.VDC;
         case VCLOUD_VDC_NETWORK:
            return Constants.TYPE.VDC_NETWORK;
         case VCLOUD_VDC_STORAGE_PROFILE:
            return Constants.TYPE.VDC_STORAGE_PROFILE;
         case VCLOUD_VIRTUAL_DISK:
            return Constants.TYPE.VIRTUAL_DISK;
         case VCLOUD_VIRTUAL_NIC:
            return Constants.TYPE.VIRTUAL_NIC;
         case VCLOUD_SNAPSHOT:
            return Constants.TYPE.SNAPSHOT;
         default:
            throw new FeatureNotSupportedException("unknown type " + type);
      }
   }

   /**
    * The declared return type is HasTypeId, but every branch yields a VcloudConstants.TYPE
    * constant. For example, VDC maps to VCLOUD_VDC, and toPluginType maps that back to VDC.
    */
   public static HasTypeId toVcloudType(Constants.TYPE type) {
      HasTypeId result;
      switch (type) {
         case VC:
            result = VcloudConstants.TYPE.VCLOUD_VC;
            break;
         case VM:
            result = VcloudConstants.TYPE.VCLOUD_VM;
            break;
         case DIRECTOR:
            result = VcloudConstants.TYPE.VCLOUD_DIRECTOR;
            break;
         case HOST:
            result = VcloudConstants.TYPE.VCLOUD_HOST;
            break;
         case ORG:
            result = VcloudConstants.TYPE.VCLOUD_ORG;
            break;
         case VAPP:
            result = VcloudConstants.TYPE.VCLOUD_VAPP;
            break;
         case VAPP_NETWORK:
            result = VcloudConstants.TYPE.VCLOUD_VAPP_NETWORK;
            break;
         case VAPP_STORAGE:
            result = VcloudConstants.TYPE.VCLOUD_VAPP_STORAGE;
            break;
         case VDC:
            result = VcloudConstants.TYPE.VCLOUD_VDC;
            break;
         case DATASTORE:
            result = VcloudConstants.TYPE.VCLOUD_DATASTORE;
            break;
         case VDC_NETWORK:
            result = VcloudConstants.TYPE.VCLOUD_VDC_NETWORK;
            break;
         case VDC_STORAGE_PROFILE:
            result = VcloudConstants.TYPE.VCLOUD_VDC_STORAGE_PROFILE;
            break;
         case VIRTUAL_DISK:
            result = VcloudConstants.TYPE.VCLOUD_VIRTUAL_DISK;
            break;
         case VIRTUAL_NIC:
            result = VcloudConstants.TYPE.VCLOUD_VIRTUAL_NIC;
            break;
         case SNAPSHOT:
            result = VcloudConstants.TYPE.VCLOUD_SNAPSHOT;
            break;
         default:
            throw new FeatureNotSupportedException("unknown type " + type);
      }
      return result;
   }

   /**
    * Returns the same instance unchanged, so callers can pass an already-converted value through
    * the same overload set.
    */
   public VcloudHypervisorHostInfo toPluginType(VcloudHypervisorHostInfo hostInfo) {
      return hostInfo;
   }

   public VcloudHypervisorHostInfo toPluginType(VirtualCenterHostInfo hostInfo) {
      // The host name fills both of the first two constructor arguments; port and credentials are
      // copied as they are.
      return new VcloudHypervisorHostInfo(hostInfo.getHost(), hostInfo.getHost(), hostInfo.getPort(), hostInfo.getUsername(), hostInfo.getPassword());
   }

   public VcloudHypervisorHostInfo toPluginType(VcloudDiscoveryItem di) {
      return new VcloudHypervisorHostInfo(di.getHost(), di.getHost(), di.getPort(), di.getUsername(), di.getPassword());
   }

   public VcloudHypervisorHostInfo toPluginType(VirtualCenter vc) {
      // The virtual center's short host name, not a full name, fills both host arguments.
      return new VcloudHypervisorHostInfo(vc.getShortHostName(), vc.getShortHostName(), vc.getPort(), vc.getUsername(), vc.getPassword());
   }

   /**
    * A null vm yields a null plugin identifier, and hostInfo is passed through as given.
    * transporterHost and its runtime info are dereferenced, so neither may be null.
    * getIsProxyTransporter is unboxed, so a null flag throws NullPointerException.
    */
   public static VcloudTransporterHostInfo toPluginType(TransporterHost transporterHost, @N VcloudHypervisorHostInfo hostInfo, @N VirtualMachine vm) {
      return new VcloudTransporterHostInfo(
         transporterHost.getName(),
         vm == null ? null : vm.getPluginIdentifier(),
         hostInfo,
         transporterHost.getHostBaseOnActiveDirectConnect(),
         transporterHost.getPort(),
         transporterHost.getDataPortRangeStart(),
         transporterHost.getDataPortRangeEnd(),
         transporterHost.getLoadFactor(),
         DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
         transporterHost.getRuntimeInfo().getKeyInBytes(),
         transporterHost.getRuntimeInfo().getFingerprintInBytes(),
         Boolean.valueOf(transporterHost.getIsProxyTransporter().booleanValue()),
         transporterHost.getPublicIp(),
         transporterHost.getPublicPort(),
         transporterHost.getRuntimeInfo().getUuid(),
         transporterHost.isActiveDirectConnect(),
         transporterHost.getInternalPort()
      );
   }

   /**
    * This overload builds the same 17-argument object as the one above, from the generic HostInfo
    * and VirtualMachine interfaces. A change to the field list has to be made in both.
    */
   public static VcloudTransporterHostInfo toPluginType(TransporterHost transporterHost, @N HostInfo hostInfo, @N com.company.product.services.hypervisor.interfaces.VirtualMachine vm) {
      return new VcloudTransporterHostInfo(
         transporterHost.getName(),
         vm == null ? null : vm.getPluginIdentifier(),
         hostInfo,
         transporterHost.getHostBaseOnActiveDirectConnect(),
         transporterHost.getPort(),
         transporterHost.getDataPortRangeStart(),
         transporterHost.getDataPortRangeEnd(),
         transporterHost.getLoadFactor(),
         DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
         transporterHost.getRuntimeInfo().getKeyInBytes(),
         transporterHost.getRuntimeInfo().getFingerprintInBytes(),
         Boolean.valueOf(transporterHost.getIsProxyTransporter().booleanValue()),
         transporterHost.getPublicIp(),
         transporterHost.getPublicPort(),
         transporterHost.getRuntimeInfo().getUuid(),
         transporterHost.isActiveDirectConnect(),
         transporterHost.getInternalPort()
      );
   }

   public static TargetHostInfo toPluginType(Identifiable targetLu, VcloudDiscoveryItem di) {
      // The type name must exactly match a VcloudConstants.TYPE constant, or valueOf throws
      // IllegalArgumentException. Only if it matches is the constant mapped to the plugin type;
      // for instance, a type name of VCLOUD_VDC would become Constants.TYPE.VDC.
      TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(targetLu);
      // A virtual datacenter takes its connection details from its own virtual center and passes
      // its resource pool reference; di is not used in this branch.
      if (targetLu instanceof VirtualDatacenter) {
         VirtualCenter vc = ((VirtualDatacenter) targetLu).getVirtualCenter();
         return new TargetHostInfo(
            vc.getShortHostName(),
            vc.getShortHostName(),
            vc.getPort(),
            vc.getUsername(),
            vc.getPassword(),
            toPluginType(VcloudConstants.TYPE.valueOf(typeInfo.getTypeName())),
            ((VirtualDatacenter) targetLu).getResourcePoolMorId()
         );
      } else {
         // Other targets use their own name with the discovery item's connection details. The
         // target must implement IdentifiableUuid, or the cast below throws ClassCastException.
         return new TargetHostInfo(
            targetLu.getName(),
            di.getHost(),
            di.getPort(),
            di.getUsername(),
            di.getPassword(),
            toPluginType(VcloudConstants.TYPE.valueOf(typeInfo.getTypeName())),
            ((IdentifiableUuid) targetLu).getUuid()
         );
      }
   }
}
