/*
 * Plugs AWS into the volatile object cleanup. remove parses the stored JSON info, loads the
 * discovery item and builds an EC2 cloud client for the stored region. It then terminates the
 * instance or removes the volume that the object's type id names. Every failure leaves remove as a
 * VolatileObjectServiceException. isParentOf links an object to the discovery item it was made
 * with, or to anything that carries that item, and the plugin hooks return null.
 */
package com.company.product.hypervisors.aws.volatiles;

import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.misc.EndpointInfo;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.hypervisors.aws.util.call.AwsTerminationResult;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectServiceIntegration;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Removes the AWS objects that a deployment or a job left behind: EC2 instances it could not
 * terminate and EBS volumes it could not delete. They are removed directly with the keys of the
 * discovery item, in the region they were made in.
 */
@Service("awsVolatileObjectServiceIntegration")
public class AwsVolatileObjectServiceIntegration extends AbstractVolatileObjectServiceIntegration {

    /**
     * Constant names must match the stored object type string exactly, because remove() resolves
     * it with valueOf.
     */
    public enum SERIALIZED_OBJECT_TYPE {
        PLUGIN_OBJECT, GENERIC
    }

    @Autowired
    private BrandingResolver brandingResolver;

    @Autowired
    @Lazy
    private VolatileObjectService volatileObjectService;

    @Override
    public void remove(RemoveIntegrationVolatileObjectRequest request) throws VolatileObjectServiceException {
        VolatileObject vo = request.getVolatileObject();
        try {
            // Only a check: an unknown type name throws IllegalArgumentException and a null one
            // NullPointerException, both wrapped below.
            SERIALIZED_OBJECT_TYPE.valueOf(vo.getObjectType());
            // Null data gives null info, which leads to the warning below.
            AwsVolatileObjectInfo info = vo.getData() == null ? null : gson.fromJson(vo.getData(), AwsVolatileObjectInfo.class);
            AwsDiscoveryItem di = info == null || info.getDiId() == null ? null : gr.get(AwsDiscoveryItem.class, info.getDiId());
            // Without the account there are no keys to reach the object; it is given up.
            if (di == null) {
                alerter.l7warn("aws.services.volatile.no.item", vo.getName());
                return;
            }
            // A client is built for each call, in the region stored with the object.
            AwsEc2Cloud cloud = new AwsEc2Cloud(di, info.getRegion(), alerter, brandingResolver, volatileObjectService);

            // The type id picks the action; an unmapped id is reported as not supported.
            AwsConstants.TYPE type = AwsConstants.TYPE.getByValue(vo.getObjectTypeId());
            if (type == null) {
                throw new FeatureNotSupportedException("Volatile object type is not supported: " + vo.getObjectTypeId());
            }
            switch (type) {
                case AWS_EC2INSTANCE:
                    // Only the object id is given; the other arguments are null.
                    AwsTerminationResult result = cloud.terminate(vo.getObjectId(), null, null, null);
                    // Kept for the next attempt while the instance is not confirmed terminated.
                    if (!result.isInstanceTerminated()) {
                        throw new VolatileObjectServiceException(Lang.get("aws.services.volatile.instance.not.terminated",
                                vo.getObjectId(), result.getInstanceNotTerminatedReason()));
                    }
                    break;
                case AWS_VOLUME:
                    cloud.removeVolume(vo.getObjectId(), true);
                    break;
                default:
                    throw new FeatureNotSupportedException("Volatile object type is not supported: " + type);
            }
        } catch (VolatileObjectServiceException e) {
            throw e;
        } catch (Throwable t) {
            // Everything else, including the not-supported cases, becomes the service exception
            // with its cause.
            throw new VolatileObjectServiceException(t);
        }
    }

    /**
     * True for an item found through the discovery item the object was made with.
     */
    @Override
    public boolean isParentOf(Identifiable parent, VolatileObject vo) {
        // Parses the data as remove does; no data or no item id means no parent.
        AwsVolatileObjectInfo info = vo.getData() == null ? null : gson.fromJson(vo.getData(), AwsVolatileObjectInfo.class);
        if (info == null || info.getDiId() == null) {
            return false;
        }
        // Example: an object made with item 7 matches the item with id 7, or any
        // DiscoveryItemAware whose item has id 7.
        if (parent instanceof AwsDiscoveryItem) {
            return info.getDiId().equals(parent.getId());
        }
        if (parent instanceof DiscoveryItemAware) {
            DiscoveryItem discoveryItem = ((DiscoveryItemAware<?>) parent).getDiscoveryItem();
            return discoveryItem != null && info.getDiId().equals(discoveryItem.getId());
        }
        // Any other kind of parent never matches.
        return false;
    }

    /**
     * The objects are removed here, not through the plugin.
     */
    @Override
    protected EndpointInfo constructEndpointInfo(VolatileObject vo, VolatileObjectInfo voInfo) {
        return null;
    }

    /**
     * No plugin service is used for AWS volatile objects.
     */
    @Override
    protected SupportsVolatileObjectProcessing getService(Plugin plugin) {
        return null;
    }
}
