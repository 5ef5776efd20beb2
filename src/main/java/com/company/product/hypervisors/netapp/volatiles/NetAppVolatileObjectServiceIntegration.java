/*
 * Removes NetApp volatile objects by choosing a handler from the object's type id: a LUN is
 * deleted through NetAppLunService, and a volume snapshot through NetAppStorageSnapshotService.
 * remove takes the VolatileObject out of the request and hands it to removeObject, which
 * dispatches. Each handler first fetches the NetAppDiscoveryItem keyed by the object's parent id,
 * and if none comes back it warns and returns without removing anything. All failures, including
 * unsupported types, surface as VolatileObjectServiceException.
 */
package com.company.product.hypervisors.netapp.volatiles;

import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.misc.EndpointInfo;
import com.company.product.hypervisors.netapp.constants.NetAppConstants;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.hypervisors.netapp.discovery.core.services.NetAppLunService;
import com.company.product.hypervisors.netapp.discovery.core.services.NetAppStorageSnapshotService;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectServiceIntegration;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service that allows to remove NetApp volatile objects
 */
@Service
public class NetAppVolatileObjectServiceIntegration
        extends AbstractVolatileObjectServiceIntegration {

    @Autowired
    private NetAppStorageSnapshotService netAppStorageSnapshotService;

    @Autowired
    private NetAppLunService netAppLunService;

    /**
     * Returns null for every object; removal here goes through remove, not through endpoint info.
     */
    @Override
    protected EndpointInfo constructEndpointInfo(VolatileObject vo, VolatileObjectInfo voInfo) {
        return null;
    }

    /**
     * Returns null for every plugin.
     */
    @Override
    protected SupportsVolatileObjectProcessing getService(Plugin plugin) {
        return null;
    }

    /**
     * The request contributes only its VolatileObject; everything else in it is ignored.
     */
    @Override
    public void remove(RemoveIntegrationVolatileObjectRequest request)
        throws VolatileObjectServiceException {
        VolatileObject vo = request.getVolatileObject();
        removeObject(vo);
    }

    /**
     * Reports no parent relationship for any pair.
     */
    @Override
    public boolean isParentOf(Identifiable parent, VolatileObject vo) {
        return false;
    }

    /**
     * valueOf throws IllegalArgumentException for a type id that is not a NetAppConstants.TYPE
     * name, and NullPointerException for null. The catch of Throwable turns those errors, the
     * unsupported-type exception and any handler failure into VolatileObjectServiceException. A
     * handler's own VolatileObjectServiceException is therefore wrapped a second time.
     */
    private void removeObject(VolatileObject vo) throws VolatileObjectServiceException {
        try {
            NetAppConstants.TYPE type = NetAppConstants.TYPE.valueOf(vo.getObjectTypeId());
            switch (type) {
                case NETAPP_VOLUME:
                    removeVolumeSnapshot(vo);
                    break;
                case NETAPP_LUN:
                    removeLun(vo);
                    break;
                // Reached by any TYPE constant other than the two handled ones; the type name is
                // passed into the localized message.
                default:
                    throw new FeatureNotSupportedException(Lang.get("netapp.services.volatile.type.not.supported",
                            type.toString()));
            }
        } catch (Throwable e) {
            throw new VolatileObjectServiceException(e);
        }
    }

    private void removeLun(VolatileObject vo) throws VolatileObjectServiceException {
        try {
            NetAppDiscoveryItem discoveryItem = gr.get(NetAppDiscoveryItem.class, vo.getParentId());
            // A missing parent item is not an error: the method warns with the object's name and
            // returns normally, so remove completes without deleting anything.
            if (discoveryItem == null) {
                alerter.l7warn("netapp.services.volatile.no.item", vo.getName());
                return;
            }

            // The volatile object's id is passed through unchanged as the LUN identifier.
            netAppLunService.removeLun(discoveryItem, vo.getObjectId());
        } catch (Throwable e) {
            throw new VolatileObjectServiceException(e);
        }
    }

    private void removeVolumeSnapshot(VolatileObject vo) throws VolatileObjectServiceException {
        try {
            NetAppDiscoveryItem discoveryItem = gr.get(NetAppDiscoveryItem.class, vo.getParentId());
            if (discoveryItem == null) {
                alerter.l7warn("netapp.services.volatile.no.item", vo.getName());
                return;
            }
            // Object id has the form "<volumeId>;<snapshotId>"
            String[] split = vo.getObjectId().split(";");
            // An id with no ';' splits into one element, so split[1] throws
            // ArrayIndexOutOfBoundsException, which the catch wraps. For example, "vol1;snap7"
            // gives volumeId "vol1" and snapshotId "snap7", and any parts after a second ';' are
            // ignored.
            String volumeId = split[0];
            String snapshotId = split[1];
            netAppStorageSnapshotService.removeSnapshot(discoveryItem, volumeId, snapshotId);
        } catch (Throwable e) {
            throw new VolatileObjectServiceException(e);
        }
    }

}
