/*
 * Turns create and update requests into stored IpAccessControl entities, and checks whether an
 * address is already taken, all through the injected GenericResolver. Creation copies address,
 * mask and description onto a new entity. Update loads the entity by the request id and overwrites
 * the same three fields before saving. Every method wraps any Throwable in
 * IpAccessControlManagementException, so callers see one checked exception type with the original
 * as its cause.
 */
package com.company.product.services.ipac.core;

import com.company.product.api.services.ipac.IpAccessControlManagementException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.ipac.core.call.CreateIpAccessControlRequest;
import com.company.product.services.ipac.core.call.UpdateIpAccessControlRequest;
import com.company.product.services.ipac.model.IpAccessControl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class IpAccessControlService {
    @Autowired
    private GenericResolver gr;

    public IpAccessControl createIpAccessControl(CreateIpAccessControlRequest wl)
            throws IpAccessControlManagementException {
        try {
            // The same instance is saved and then returned, so the facade reads the id from it
            // after save.
            IpAccessControl ipAccessControl = new IpAccessControl()
                    .setIpAddress(wl.getIpAddress())
                    .setSubnetMask(wl.getSubnetMask())
                    .setDescription(wl.getDescription());
            gr.save(ipAccessControl);
            return ipAccessControl;
        } catch (Throwable t) {
            throw new IpAccessControlManagementException(t);
        }
    }

    public IpAccessControl updateIpAccessControl(UpdateIpAccessControlRequest wl)
            throws IpAccessControlManagementException {
        try {
            // All three fields are overwritten, so a null in the request replaces the stored
            // value. If the lookup yields null, the first setter throws and the catch wraps it.
            IpAccessControl ipAccessControl = gr.<IpAccessControl>get(IpAccessControl.class,wl.getId())
                    .setIpAddress(wl.getIpAddress())
                    .setSubnetMask(wl.getSubnetMask())
                    .setDescription(wl.getDescription());
            gr.save(ipAccessControl);
            return ipAccessControl;
        } catch (Throwable t) {
            throw new IpAccessControlManagementException(t);
        }
    }

    // True when an entry with this address exists whose address differs from oldIpAddress (case-insensitive).
    public boolean isIpAddressExist(String ipAddress, String oldIpAddress)
            throws IpAccessControlManagementException {
        try {
            final List<IpAccessControl> ipAccessControls = gr.getMultipleByAttribute(IpAccessControl.class,null, IpAccessControl.IP_ADDRESS, ipAddress);
            // If the list is empty, or every returned entry's address equals oldIpAddress ignoring
            // case, the result is false. With oldIpAddress null, equalsIgnoreCase is false for
            // each entry, so any returned entry gives true.
            return ipAccessControls
                    .stream()
                    .anyMatch(ip ->
                            !ip.getIpAddress()
                                    .equalsIgnoreCase(oldIpAddress)
                    );
        } catch (Throwable t) {
            throw new IpAccessControlManagementException(t);
        }
    }
}
