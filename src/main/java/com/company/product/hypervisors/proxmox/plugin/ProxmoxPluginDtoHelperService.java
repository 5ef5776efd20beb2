/*
 * Converts between the product's Proxmox type constants and the plugin API's type constants, and
 * builds the host descriptions the Proxmox plugin receives. The two type mappings are static and
 * mirror each other. Host builders take ports, credentials and the temporary file location from a
 * ProxmoxDiscoveryItem and host identity from a ProxmoxHost. They attach the item's proxy
 * transporter when one exists. Transporter builders copy a TransporterHost's network settings and
 * runtime key data, and add proxy info resolved through a GenericResolver.
 */
package com.company.product.hypervisors.proxmox.plugin;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.lock.Lock;
import com.company.product.api.plugin.plugins.proxmox.common.Constants;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.proxmox.transporter.model.ProxmoxTransporterHostInfo;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProxmoxPluginDtoHelperService {

    @Autowired
    private GenericResolver gr;

    /**
     * Maps each of nine product types to the plugin type of the same kind; for example,
     * PROXMOX_DISK becomes VDISK, and the other names drop the PROXMOX_ prefix. Any other value
     * throws FeatureNotSupportedException.
     */
    public static PluginConstants.PluginType toPluginType(ProxmoxConstants.TYPE type) {
        Constants.TYPE pluginType;
        switch (type) {
            case PROXMOX_VM:
                pluginType = Constants.TYPE.VM;
                break;
            case PROXMOX_HOST:
                pluginType = Constants.TYPE.HOST;
                break;
            case PROXMOX_DIRTY_BITMAP:
                pluginType = Constants.TYPE.DIRTY_BITMAP;
                break;
            case PROXMOX_OVERLAY_FILE:
                pluginType = Constants.TYPE.OVERLAY_FILE;
                break;
            case PROXMOX_SNAPSHOT:
                pluginType = Constants.TYPE.SNAPSHOT;
                break;
            case PROXMOX_DISK:
                pluginType = Constants.TYPE.VDISK;
                break;
            case PROXMOX_VM_STATE_FROZEN:
                pluginType = Constants.TYPE.VM_STATE_FROZEN;
                break;
            case PROXMOX_VM_STATE_LOCKED:
                pluginType = Constants.TYPE.VM_STATE_LOCKED;
                break;
            case PROXMOX_VM_STATE_POWERED_ON:
                pluginType = Constants.TYPE.VM_STATE_POWERED_ON;
                break;
            default:
                throw new FeatureNotSupportedException("unknown type " + type);
        }
        // The Constants.TYPE value is returned as a PluginType through a cast via Object, which
        // the compiler accepts without relating the two types; the type is checked only at
        // runtime.
        return (PluginConstants.PluginType) (Object) pluginType;
    }


    /**
     * Inverse of the type-mapping toPluginType: each of the nine plugin types maps back to its
     * product type, so PROXMOX_DISK to VDISK and back gives PROXMOX_DISK. Unmapped values throw
     * FeatureNotSupportedException.
     */
    public static HasTypeId toProxmoxType(Constants.TYPE type) {
        HasTypeId result;
        switch (type) {
            case HOST:
                result = ProxmoxConstants.TYPE.PROXMOX_HOST;
                break;
            case VM:
                result = ProxmoxConstants.TYPE.PROXMOX_VM;
                break;
            case VM_STATE_FROZEN:
                result = ProxmoxConstants.TYPE.PROXMOX_VM_STATE_FROZEN;
                break;
            case VM_STATE_LOCKED:
                result = ProxmoxConstants.TYPE.PROXMOX_VM_STATE_LOCKED;
                break;
            case VM_STATE_POWERED_ON:
                result = ProxmoxConstants.TYPE.PROXMOX_VM_STATE_POWERED_ON;
                break;
            case VDISK:
                result = ProxmoxConstants.TYPE.PROXMOX_DISK;
                break;
            case OVERLAY_FILE:
                result = ProxmoxConstants.TYPE.PROXMOX_OVERLAY_FILE;
                break;
            case DIRTY_BITMAP:
                result = ProxmoxConstants.TYPE.PROXMOX_DIRTY_BITMAP;
                break;
            case SNAPSHOT:
                result = ProxmoxConstants.TYPE.PROXMOX_SNAPSHOT;
                break;
            default:
                throw new FeatureNotSupportedException("unknown type " + type);
        }
        return result;
    }

    /**
     * Builds the Proxmox-specific transporter description, which also carries the supplied lock.
     * The address comes from getHostBaseOnActiveDirectConnect, and the key, fingerprint and UUID
     * come from the host's runtime info.
     */
    public static TransporterHostInfo toPluginType(final GenericResolver gr, final TransporterHost transporterHost, final Lock lock) throws Exception {

        ProxmoxTransporterHostInfo proxmoxTransporterHostInfo = new ProxmoxTransporterHostInfo(
                transporterHost.getName(), transporterHost.getHostBaseOnActiveDirectConnect(),
                transporterHost.getPort(), transporterHost.getDataPortRangeStart(), transporterHost.getDataPortRangeEnd(),
                transporterHost.getLoadFactor(), DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
                transporterHost.getRuntimeInfo().getKeyInBytes(), transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                lock, transporterHost.getIsProxyTransporter(), transporterHost.getPublicIp(),
                transporterHost.getPublicPort(), transporterHost.getRuntimeInfo().getUuid(),
                transporterHost.isActiveDirectConnect(), transporterHost.getInternalPort());
        // Proxy details are added only when the deployment info names a proxy transporter;
        // otherwise they stay unset.
        final TransporterHost proxytrans = transporterHost.getProxyTransporterFromDeploymentInfo(gr);
        if (proxytrans != null) {
            proxmoxTransporterHostInfo.setTransporterHostProxyInfo(proxytrans.toTransporterHostProxyInfo());
        }
        return proxmoxTransporterHostInfo;
    }

    /**
     * Builds the hypervisor host description: host.getHostNameOrIp() fills both the name and the
     * address slots, while the ports, username, password and temporary file location come from the
     * discovery item. A proxy transporter, if present, is converted by the core
     * PluginDtoHelperService, not by this class's transporter overloads.
     */
    public ProxmoxHypervisorHostInfo toPluginType(ProxmoxDiscoveryItem di, ProxmoxHost host, GenericResolver gr) throws Exception {
        TransporterHost proxyTransporter = ProxmoxUtils.getProxyTransporter(gr, di);
        return new ProxmoxHypervisorHostInfo(host.getHostNameOrIp(), host.getHostNameOrIp(), di.getPort(), di.getSshPort(), di.getUsername(),
                di.getPassword(), proxyTransporter != null ? PluginDtoHelperService.toPluginType(proxyTransporter) : null, host.getApiHostId(),
                di.getTemporaryFileLocation());
    }

    /**
     * Takes the same inputs as the hypervisor host builder but produces a TargetHostInfo marked
     * Constants.TYPE.HOST, which also includes the host's version.
     */
    public TargetHostInfo toPluginTargetHostType(ProxmoxDiscoveryItem di, ProxmoxHost host, GenericResolver gr) throws Exception {
        TransporterHost proxyTransporter = ProxmoxUtils.getProxyTransporter(gr, di);
        return new TargetHostInfo(host.getHostNameOrIp(), host.getHostNameOrIp(), di.getPort(), di.getSshPort(), di.getUsername(),
                di.getPassword(), Constants.TYPE.HOST, host.getVersion(), host.getApiHostId(), di.getTemporaryFileLocation(),
                proxyTransporter != null ? PluginDtoHelperService.toPluginType(proxyTransporter) : null);
    }

    /**
     * Looks up the ProxmoxHost by the target's id, so that id must identify a ProxmoxHost. The
     * name comes from the target, and the address is host.getHostname() instead of
     * getHostNameOrIp().
     */
    public TargetHostInfo toPluginType(Identifiable targetLu, ProxmoxDiscoveryItem di, GenericResolver gr) throws Exception {
        TransporterHost proxyTransporter = ProxmoxUtils.getProxyTransporter(gr, di);
        ProxmoxHost host = gr.get(ProxmoxHost.class, targetLu.getId());
        return new TargetHostInfo(targetLu.getName(), host.getHostname(), di.getPort(), di.getSshPort(), di.getUsername(),
                di.getPassword(), Constants.TYPE.HOST, host.getVersion(), host.getApiHostId(), di.getTemporaryFileLocation(),
                proxyTransporter != null ? PluginDtoHelperService.toPluginType(proxyTransporter) : null);
    }

    /**
     * Counterpart of the lock-taking overload: it builds a plain TransporterHostInfo with the same
     * fields but no lock, boxing the proxy flag with Boolean.valueOf, and attaches proxy info the
     * same way.
     */
    public static TransporterHostInfo toPluginType(final GenericResolver gr, final TransporterHost transporterHost) throws Exception {

        TransporterHostInfo ti = new TransporterHostInfo(
         transporterHost.getName(), transporterHost.getHostBaseOnActiveDirectConnect(), transporterHost.getPort(),
        transporterHost.getDataPortRangeStart(), 
        transporterHost.getDataPortRangeEnd(), 
        
        transporterHost.getLoadFactor(),  DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
        transporterHost.getRuntimeInfo().getKeyInBytes(), transporterHost.getRuntimeInfo().getFingerprintInBytes(),
        Boolean.valueOf(transporterHost.getIsProxyTransporter()), transporterHost.getPublicIp(),
        transporterHost.getPublicPort(), transporterHost.getRuntimeInfo().getUuid(),transporterHost.isActiveDirectConnect(),transporterHost.getInternalPort());
        
        final TransporterHost proxytrans = transporterHost.getProxyTransporterFromDeploymentInfo(gr);
        if (proxytrans != null) {
            ti.setTransporterHostProxyInfo(proxytrans.toTransporterHostProxyInfo());
        }
       
        return ti;
    }
}
