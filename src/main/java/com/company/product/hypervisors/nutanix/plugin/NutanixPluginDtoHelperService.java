package com.company.product.hypervisors.nutanix.plugin;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.lock.Lock;
import com.company.product.api.plugin.plugins.nutanix.common.Constants;
import com.company.product.api.plugin.plugins.nutanix.common.NutanixHypervisorHostInfo;
import com.company.product.api.plugin.plugins.nutanix.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.nutanix.transporter.model.NutanixTransporterHostInfo;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.stereotype.Service;

@Service
public class NutanixPluginDtoHelperService {

    public NutanixPluginDtoHelperService() {
    }

    // ================================================================================================================
    // Conversion Functions
    // ================================================================================================================

    public NutanixHypervisorHostInfo toPluginType(NutanixDiscoveryItem di) {
        // di.getHost() fills both the first and the second argument.
        return new NutanixHypervisorHostInfo(
                di.getHost(),
                di.getHost(),
                di.getPort(),
                di.getUsername(),
                di.getPassword()
        );
    }

    /**
     * Builds the transporter DTO for a job. hostInfo is passed as given, and a null vm gives a
     * null plugin identifier. transporterHost and its runtime info must be non-null.
     */
    public static NutanixTransporterHostInfo toPluginType(
            TransporterHost transporterHost,
            @N NutanixHypervisorHostInfo hostInfo,
            @N VirtualMachine vm,
            Lock lock) {

        return new NutanixTransporterHostInfo(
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
                lock,
                transporterHost.getIsProxyTransporter(),
                transporterHost.getPublicIp(),
                transporterHost.getPublicPort(),
                transporterHost.getRuntimeInfo().getUuid(),
                transporterHost.isActiveDirectConnect(),
                transporterHost.getInternalPort());
    }

    /**
     * A null transporterHost gives null. Otherwise its runtime info must be non-null. Unlike the
     * overload above, no VM, hypervisor host info or lock is carried.
     */
    public static TransporterHostInfo toPluginType(TransporterHost transporterHost) {
        if (transporterHost == null) {
            return null;
        } else {
            return new TransporterHostInfo(
                    transporterHost.getName(),
                    transporterHost.getHostBaseOnActiveDirectConnect(),
                    transporterHost.getPort(),
                    transporterHost.getDataPortRangeStart(),
                    transporterHost.getDataPortRangeEnd(),
                    transporterHost.getLoadFactor(),
                    DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
                    transporterHost.getRuntimeInfo().getKeyInBytes(),
                    transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                    transporterHost.getIsProxyTransporter(),
                    transporterHost.getPublicIp(),
                    transporterHost.getPublicPort(),
                    transporterHost.getRuntimeInfo().getUuid(),
                    transporterHost.isActiveDirectConnect(),
                    transporterHost.getInternalPort());
        }
    }

    /**
     * Maps plugin types to Nutanix types and is the inverse of toPluginType(NutanixConstants.TYPE)
     * below. Any other value throws FeatureNotSupportedException, and a null type throws
     * NullPointerException from the switch.
     */
    public static HasTypeId toNutanixType(Constants.TYPE type) {
        HasTypeId result;
        switch (type) {
            case VM:
                result = NutanixConstants.TYPE.NUTANIX_VM;
                break;
            case HOST:
                result = NutanixConstants.TYPE.NUTANIX_HOST;
                break;
            case SNAPSHOT:
                result = NutanixConstants.TYPE.NUTANIX_SNAPSHOT;
                break;
            case VDISK:
                result = NutanixConstants.TYPE.NUTANIX_DISK;
                break;
            default:
                throw new FeatureNotSupportedException("unknown type " + type);
        }
        return result;
    }

    /**
     * Keep this switch in step with toNutanixType when a type is added. Otherwise the round trip
     * fails with FeatureNotSupportedException for the new type.
     */
    public static PluginConstants.PluginType toPluginType(NutanixConstants.TYPE type) {
        PluginConstants.PluginType result;
        switch (type) {
            case NUTANIX_VM:
                result = Constants.TYPE.VM;
                break;
            case NUTANIX_HOST:
                result = Constants.TYPE.HOST;
                break;
            case NUTANIX_SNAPSHOT:
                result = Constants.TYPE.SNAPSHOT;
                break;
            case NUTANIX_DISK:
                result = Constants.TYPE.VDISK;
                break;
            default:
                throw new FeatureNotSupportedException("unknown type " + type);
        }
        return result;
    }

    /**
     * Uses the same connection fields as toPluginType(NutanixDiscoveryItem), with the target type
     * fixed to HOST.
     */
    public TargetHostInfo toPluginTargetHostType(NutanixDiscoveryItem di) {
        return new TargetHostInfo(
                di.getHost(),
                di.getHost(),
                di.getPort(),
                di.getUsername(),
                di.getPassword(),
                Constants.TYPE.HOST
        );
    }


}
