/*
 * Converts between the Office 365 hypervisor's own type constants and the plugin API's type
 * constants, and turns a transporter host entity into the plugin's TransporterHostInfo. The two
 * type mappings mirror each other and cover only Exchange mailbox and Exchange folder; every other
 * value throws FeatureNotSupportedException. All three methods are static, so callers need no
 * injected instance.
 */
package com.company.product.hypervisors.office365.plugin;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.office365.common.Constants;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.stereotype.Service;

@Service
public class Office365PluginDtoHelperService {

    /**
     * A type added here must also be added to toOffice365Type, or a value that converts one way
     * will throw FeatureNotSupportedException on the way back.
     */
    public static PluginConstants.PluginType toPluginType(Office365Constants.TYPE type) {
        Constants.TYPE result;
        switch (type) {
            case OFFICE365_EXCHANGE_MAILBOX:
                result = Constants.TYPE.EXCHANGE_MAILBOX;
                break;
            case OFFICE365_EXCHANGE_FOLDER:
                result = Constants.TYPE.EXCHANGE_FOLDER;
                break;
            default:
                throw new FeatureNotSupportedException("unknown type " + type);
        }
        return result;
    }

    public static HasTypeId toOffice365Type(Constants.TYPE type) {
        HasTypeId result;
        switch (type) {
            case EXCHANGE_MAILBOX:
                result = Office365Constants.TYPE.OFFICE365_EXCHANGE_MAILBOX;
                break;
            case EXCHANGE_FOLDER:
                result = Office365Constants.TYPE.OFFICE365_EXCHANGE_FOLDER;
                break;
            default:
                throw new FeatureNotSupportedException("unknown type " + type);
        }
        return result;
    }

    /**
     * Shares the name toPluginType with the enum mapping and is chosen by argument type. It fills
     * TransporterHostInfo by constructor position, so the argument order must match that
     * constructor. The host comes from getHostBaseOnActiveDirectConnect and the logging level is
     * converted to TransporterConstants.LOGGING_LEVEL. Key, fingerprint and UUID are read from
     * runtime info, which must be non-null or this throws NullPointerException.
     */
    public static TransporterHostInfo toPluginType(TransporterHost transporterHost) {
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
                transporterHost.getInternalPort()
        );
    }
}
