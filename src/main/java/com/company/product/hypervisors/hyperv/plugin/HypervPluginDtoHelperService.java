/*
 * Converts between Hyper-V model objects and plugin-side DTOs. Two static switches map type enums
 * in each direction over the same five kinds: VM, host, reference point, snapshot and disk. A
 * static overload turns a transporter host into TransporterHostInfo and attaches proxy details
 * when deployment info names a proxy. The two instance methods build host connection info from a
 * discovery item and host, and reuse that overload for the item's proxy transporter, if any.
 */
package com.company.product.hypervisors.hyperv.plugin;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.hyperv.common.Constants;
import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.common.TargetHostInfo;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.stereotype.Service;

@Service
public class HypervPluginDtoHelperService {

    /**
     * Any type outside the five handled cases throws FeatureNotSupportedException; a null type
     * fails with NullPointerException at the switch, as with any enum switch.
     */
    public static PluginConstants.PluginType toPluginType(HypervConstants.TYPE type) {
        PluginConstants.PluginType result;

        switch (type) {
            case HYPERV_VM: {
                result = Constants.TYPE.VM;

                break;
            }

            case HYPERV_HOST: {
                result = Constants.TYPE.HOST;

                break;
            }

            case HYPERV_REFERENCE_POINT: {
                result = Constants.TYPE.REFERENCE_POINT;

                break;
            }

            case HYPERV_SNAPSHOT: {
                result = Constants.TYPE.SNAPSHOT;

                break;
            }

            case HYPERV_DISK: {
                result = Constants.TYPE.VDISK;

                break;
            }

            default: {
                throw new FeatureNotSupportedException(("unknown type " + type));
            }
        }

        return result;
    }

    /**
     * Mirrors the mapping above case by case, for example VDISK maps back to HYPERV_DISK; any
     * other value throws FeatureNotSupportedException.
     */
    public static HasTypeId toHypervType(Constants.TYPE type) {
        HasTypeId result;

        switch (type) {
            case VM: {
                result = HypervConstants.TYPE.HYPERV_VM;

                break;
            }

            case HOST: {
                result = HypervConstants.TYPE.HYPERV_HOST;

                break;
            }

            case REFERENCE_POINT: {
                result = HypervConstants.TYPE.HYPERV_REFERENCE_POINT;

                break;
            }

            case SNAPSHOT: {
                result = HypervConstants.TYPE.HYPERV_SNAPSHOT;

                break;
            }

            case VDISK: {
                result = HypervConstants.TYPE.HYPERV_DISK;

                break;
            }

            default: {
                throw new FeatureNotSupportedException(("unknown type " + type));
            }
        }

        return result;
    }

    /**
     * Copies address, ports, data port range, load factor, logging level and the runtime key,
     * fingerprint and uuid into TransporterHostInfo, so getRuntimeInfo() must be non-null here.
     * The logging level is converted to the plugin enum through DtoHelperService.
     */
    public static TransporterHostInfo toPluginType(GenericResolver gr, TransporterHost transporterHost) throws Exception {

        TransporterHostInfo transporterHostInfo =
                new TransporterHostInfo(transporterHost.getName(), transporterHost.getHostBaseOnActiveDirectConnect(),
                        transporterHost.getPort(), transporterHost.getDataPortRangeStart(),
                        transporterHost.getDataPortRangeEnd(), transporterHost.getLoadFactor(),
                        DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
                        transporterHost.getRuntimeInfo().getKeyInBytes(),
                        transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                        Boolean.valueOf(transporterHost.getIsProxyTransporter()).booleanValue(),
                        transporterHost.getPublicIp(), transporterHost.getPublicPort(),
                        transporterHost.getRuntimeInfo().getUuid(), transporterHost.isActiveDirectConnect(),
                        transporterHost.getInternalPort());

        // The proxy is resolved through the resolver; without one, the returned info carries no
        // proxy details.
        TransporterHost proxytrans = transporterHost.getProxyTransporterFromDeploymentInfo(gr);

        if (proxytrans != null) {
            transporterHostInfo.setTransporterHostProxyInfo(proxytrans.toTransporterHostProxyInfo());
        }

        return transporterHostInfo;
    }

    /**
     * Builds connection info for the hypervisor host: the host name or IP is passed as both of the
     * first two arguments, while port and credentials come from the discovery item.
     */
    public HypervHypervisorHostInfo toPluginType(HypervDiscoveryItem di, HypervHost host, GenericResolver gr)
            throws Exception {
        TransporterHost proxyTransporter = HypervUtils.getProxyTransporter(gr, di);

        // A discovery item without a proxy transporter yields null transporter info instead of a
        // conversion.
        return new HypervHypervisorHostInfo(host.getHostNameOrIp(), host.getHostNameOrIp(), di.getPort(), di.getUsername(), di.getPassword(), proxyTransporter != null ? toPluginType(gr, proxyTransporter) : null);
    }

    /**
     * Like the method above but for a job target: it also tags the target as Constants.TYPE.HOST
     * and passes the host version.
     */
    public TargetHostInfo toPluginTargetHostType(HypervDiscoveryItem di, HypervHost host, GenericResolver gr)
            throws Exception {
        TransporterHost proxyTransporter = HypervUtils.getProxyTransporter(gr, di);

        return new TargetHostInfo(host.getHostNameOrIp(), host.getHostNameOrIp(), di.getPort(), di.getUsername(),
                di.getPassword(), Constants.TYPE.HOST, host.getVersion(),
                proxyTransporter != null ? toPluginType(gr, proxyTransporter) : null);
    }
}
