/*
 * Converts AWS hypervisor objects into plugin-side forms. Two static switches map between the four
 * AWS inventory types and the plugin's type constants, in both directions, and a third static
 * method builds the host info the AWS transporter plugin needs from a stored transporter host and
 * its AWS deployment record. The methods share no state.
 */
package com.company.product.hypervisors.aws.plugin;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.misc.lock.Lock;
import com.company.product.api.plugin.plugins.aws.common.Constants;
import com.company.product.api.plugin.plugins.aws.transporter.model.AwsTransporterHostInfo;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import org.springframework.stereotype.Service;

@Service
public class AwsPluginDtoHelperService {

    // ------------------------------------------------------------------------
    // public methods
    // ------------------------------------------------------------------------

    public static PluginConstants.PluginType toPluginType(AwsConstants.TYPE type) {
        // Maps EC2 instance, snapshot, volume and AMI to their plugin constants; any other AWS
        // type throws FeatureNotSupportedException, so callers must pass only these four.
        PluginConstants.PluginType result;
        switch (type) {
            case AWS_EC2INSTANCE:
                result = Constants.TYPE.INSTANCE;
                break;
            case AWS_EC2INSTANCE_SNAPSHOT:
                result = Constants.TYPE.SNAPSHOT;
                break;
            case AWS_VOLUME:
                result = Constants.TYPE.VOLUME;
                break;
            case AWS_AMI:
                result = Constants.TYPE.AMI;
                break;
            default:
                throw new FeatureNotSupportedException("unknown type " + type);
        }
        return result;
    }

    /**
     * Inverse of toPluginType for the same four types; any other constant throws
     * FeatureNotSupportedException.
     */
    public static HasTypeId toAwsType(Constants.TYPE type) {
        HasTypeId result;
        switch (type) {
            case INSTANCE:
                result = AwsConstants.TYPE.AWS_EC2INSTANCE;
                break;
            case SNAPSHOT:
                result = AwsConstants.TYPE.AWS_EC2INSTANCE_SNAPSHOT;
                break;
            case VOLUME:
                result = AwsConstants.TYPE.AWS_VOLUME;
                break;
            case AMI:
                result = AwsConstants.TYPE.AWS_AMI;
                break;
            default:
                throw new FeatureNotSupportedException("unknown type " + type);
        }
        return result;
    }

    /**
     * Requires the host's AWS deployment info, its EC2 instance and the host's runtime info to be
     * present, and the proxy flag to be non-null, since each is dereferenced or unboxed directly.
     */
    public static AwsTransporterHostInfo toAwsPluginType(TransporterHost transporterHost, Alerter alerter, Lock lock) {
        AwsDeploymentInfo deploymentInfo = transporterHost.getAwsDeploymentInfo();
        // The instance id is taken from the linked EC2 instance, not from the host record.
        String instanceId = deploymentInfo.getEc2Instance().getInstanceId();

        Credential credential = null;

        // A credential is built only when key material is stored, otherwise null is passed on; it
        // ties the user name and key to the host wrapped by CollectionUtils.arl, with its last
        // field left null.
        if (deploymentInfo.getKeyMaterial() != null) {
            credential = new Credential(CollectionUtils.arl(transporterHost.getHost()), 
                                                deploymentInfo.getUserName(),
                                                deploymentInfo.getKeyMaterial(),
                                                null);
        }

        // Arguments are positional and must follow the constructor's order; the address comes from
        // getHostBaseOnActiveDirectConnect, while the credential above uses getHost, and the
        // logging level is converted to the plugin's enum through DtoHelperService.convertTo.
        return new AwsTransporterHostInfo(transporterHost.getName(),
                                           transporterHost.getHostBaseOnActiveDirectConnect(),
                                           transporterHost.getPort(),
                                           transporterHost.getDataPortRangeStart(),
                                           transporterHost.getDataPortRangeEnd(),
                                           transporterHost.getLoadFactor(),
                                           instanceId,
                                           credential,
                                           lock,
                                           DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
                                           transporterHost.getRuntimeInfo().getKeyInBytes(),
                                           transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                                           deploymentInfo.getSshPort(),
                                           transporterHost.getIsProxyTransporter().booleanValue(),
                                           transporterHost.getPublicIp(),
                                           transporterHost.getPublicPort());

    }

}
