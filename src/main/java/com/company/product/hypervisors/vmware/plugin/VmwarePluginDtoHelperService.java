/*
 * Converts VMware model objects into plugin DTOs. Two static switches translate type enums in each
 * direction and must be kept in step when a type is added. The instance methods build host,
 * transporter and target descriptors from discovery items or host info. They read the ESXi SSH
 * port setting only for free ESX licenses and resolve proxy transporters through the
 * GenericResolver.
 */
package com.company.product.hypervisors.vmware.plugin;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.DatacenterAware;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@SuppressWarnings("Duplicates")
public class VmwarePluginDtoHelperService {

    /**
     * Supplies the ESXi SSH port setting, which is used only for free ESX hosts.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Resolves the proxy transporter of a discovery item or transporter host.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Maps each supported VmwareConstants type to its plugin counterpart. Any other constant
     * throws FeatureNotSupportedException, and a null type fails at the switch with
     * NullPointerException.
     */
    public static Constants.TYPE toPluginType(VmwareConstants.TYPE type) {
        switch (type) {
            case VMWARE_VC:
                return Constants.TYPE.VC;
            case VM:
                return Constants.TYPE.VM;
            case VMWARE_DATACENTER:
                return Constants.TYPE.DATACENTER;
            case VMWARE_SNAPSHOT:
                return Constants.TYPE.SNAPSHOT;
            case VMWARE_CLUSTER:
                return Constants.TYPE.CLUSTER;
            case VMWARE_RESOURCE_POOL:
                return Constants.TYPE.RESOURCE_POOL;
            case VMWARE_ESX:
                return Constants.TYPE.ESX;
            case VMWARE_FOLDER:
                return Constants.TYPE.FOLDER;
            case VMWARE_NETWORK:
                return Constants.TYPE.NETWORK;
            case VMWARE_DATASTORE:
                return Constants.TYPE.DATASTORE;
            case VMWARE_DATASTORE_CLUSTER:
                return Constants.TYPE.DATASTORE_CLUSTER;
            case VMWARE_VDISK:
                return Constants.TYPE.VDISK;

            default:
                throw new FeatureNotSupportedException("unknown type "+type);
        }
    }

    /**
     * This is the inverse of the static toPluginType, returning the constant as HasTypeId. For
     * example, DATASTORE_CLUSTER maps to VMWARE_DATASTORE_CLUSTER and back.
     */
    public static HasTypeId toVmwareType(Constants.TYPE type) {
        HasTypeId result;
        switch (type) {
            case VC:
                 result = VmwareConstants.TYPE.VMWARE_VC;
                 break;
            case VM:
                result = VmwareConstants.TYPE.VM;
                break;
            case DATACENTER:
                result = VmwareConstants.TYPE.VMWARE_DATACENTER;
                 break;
            case SNAPSHOT:
                result = VmwareConstants.TYPE.VMWARE_SNAPSHOT;
                break;
            case ESX:
                result = VmwareConstants.TYPE.VMWARE_ESX;
                break;
            case CLUSTER:
                result = VmwareConstants.TYPE.VMWARE_CLUSTER;
                break;
            case RESOURCE_POOL:
                result = VmwareConstants.TYPE.VMWARE_RESOURCE_POOL;
                break;
            case FOLDER:
                result = VmwareConstants.TYPE.VMWARE_FOLDER;
                break;
            case NETWORK:
                result = VmwareConstants.TYPE.VMWARE_NETWORK;
                break;
            case DATASTORE:
                result = VmwareConstants.TYPE.VMWARE_DATASTORE;
                break;
            case DATASTORE_CLUSTER:
                result = VmwareConstants.TYPE.VMWARE_DATASTORE_CLUSTER;
                break;
            case VDISK:
                result = VmwareConstants.TYPE.VMWARE_VDISK;
                break;

            default:
                throw new FeatureNotSupportedException("unknown type " + type);
        }
        return result;
    }

    public VmwareHypervisorHostInfo toPluginType(VmwareHostInfo hostInfo) {
        Integer sshPort = null;
        // The port is looked up only for free ESX and otherwise stays null, with the configured
        // value falling back to CommonConstants.DEFAULT_SSH_PORT.
        if (hostInfo.isFreeEsx()) {
            sshPort = settingsService.getIntegerValue("system.vmware.esxi.ssh.port", CommonConstants.DEFAULT_SSH_PORT);
        }
        // The host value fills both of the first two constructor arguments, and the proxy comes
        // from the host info's own proxy data.
        return new VmwareHypervisorHostInfo(hostInfo.getHost(), hostInfo.getHost(), hostInfo.getPort(), hostInfo.getUsername(),  hostInfo.getPassword(), hostInfo.isFreeEsx(), sshPort, PluginDtoHelperService.toPluginType(hostInfo.getProxyHostInfo()));
    }

    public VmwareHypervisorHostInfo toPluginType(VmwareDiscoveryItem di) {

        // Here freeness is derived from the item's license editions rather than from a stored
        // flag.
        boolean isFree = VmwareUtils.hasEsxFreeLicense(di.getLicenseEditions());
        Integer sshPort = null;
        if (isFree) {
            sshPort = settingsService.getIntegerValue("system.vmware.esxi.ssh.port", CommonConstants.DEFAULT_SSH_PORT);
        }

        TransporterHostInfo transporterHostInfo = null;
        // The proxy is optional. When none is found, the transporter info stays null and no
        // conversion runs.
        TransporterHost proxyTransporter = VmwareUtils.getProxyTransporter(gr, di);
        if (proxyTransporter != null) {
            transporterHostInfo = PluginDtoHelperService.toPluginType(proxyTransporter);
        }

        return new VmwareHypervisorHostInfo(di.getHost(), di.getHost(), di.getPort(),  di.getUsername(), di.getPassword(), isFree, sshPort, transporterHostInfo);
    }

    /**
     * hostInfo and vm may be null, and a null vm gives a null plugin identifier. getRuntimeInfo
     * must not be null, because the key, fingerprint and uuid are all read from it.
     */
    public VmwareTransporterHostInfo toPluginType(TransporterHost transporterHost, @N VmwareHypervisorHostInfo hostInfo, @N VirtualMachine vm) throws Exception {
        VmwareTransporterHostInfo transporterHostInfo =
                new VmwareTransporterHostInfo(
                        transporterHost.getName(),
                        vm == null ? null : vm.getPluginIdentifier(),
                        hostInfo,
                        transporterHost.getHostBaseOnActiveDirectConnect(),
                        transporterHost.getPort(),
                        transporterHost.getDataPortRangeStart(), transporterHost.getDataPortRangeEnd(),
                        transporterHost.getLoadFactor(),
                        DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
                        transporterHost.getRuntimeInfo().getKeyInBytes(),
                        transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                        transporterHost.getIsProxyTransporter(),
                        transporterHost.getPublicIp(),
                        transporterHost.getPublicPort(),
                        transporterHost.getRuntimeInfo().getUuid(),
                        transporterHost.isActiveDirectConnect(),
                        transporterHost.getInternalPort()
                        );
        // The proxy comes from the transporter's deployment info and is set only when one
        // resolves.
        TransporterHost proxytrans = transporterHost.getProxyTransporterFromDeploymentInfo(gr);
        if (proxytrans != null) {
            transporterHostInfo.setTransporterHostProxyInfo(proxytrans.toTransporterHostProxyInfo());
        }
        return transporterHostInfo;
    }

    public TargetHostInfo toPluginType(Identifiable targetLu, VmwareDiscoveryItem di) {
        boolean isTargetFreeEsx = VmwareUtils.hasEsxFreeLicense(di.getLicenseEditions());
        // Uses the same rule as above: the SSH port is set only when the target's discovery item
        // has a free ESX license.
        Integer sshPort = isTargetFreeEsx ? settingsService.getIntegerValue("system.vmware.esxi.ssh.port", CommonConstants.DEFAULT_SSH_PORT) : null;
        TransporterHost proxyTransporter = VmwareUtils.getProxyTransporter(gr, di);
        // The inventory type name must equal a VmwareConstants.TYPE constant name, or valueOf
        // below throws IllegalArgumentException. The result is then mapped to the plugin type.
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(targetLu);
        // An EsxHost is identified by its mor id, and any other target must be IdentifiableUuid.
        // Every target must also be DatacenterAware, or the casts throw ClassCastException. The
        // proxy transporter is passed on even when it is null.
        return new TargetHostInfo(targetLu.getName(), di.getHost(), di.getPort(),  di.getUsername(), di.getPassword(), toPluginType(VmwareConstants.TYPE.valueOf(typeInfo.getTypeName())),
                (targetLu instanceof EsxHost ? ((EsxHost)targetLu).getMorId() : ((IdentifiableUuid)targetLu).getUuid()), ((DatacenterAware)targetLu).getDatacenter().getUuid(), isTargetFreeEsx, sshPort, PluginDtoHelperService.toPluginType(proxyTransporter));
    }
}
