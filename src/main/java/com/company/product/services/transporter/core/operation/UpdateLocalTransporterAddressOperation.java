/*
 * Checks whether the local transporter's stored host address still matches the machine's current
 * IP, and if not, updates it and rediscovers the transporter. The result is true only when address
 * monitoring is off for the local transporter. Every other path, a successful update included,
 * returns false. The update runs under an exclusive lock; if the lock is not granted, it is
 * skipped and the blocking activity is logged.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.NetUtils;

import org.springframework.stereotype.Component;

@Component
public class UpdateLocalTransporterAddressOperation extends AbstractTransporterOperation {

    // ------- run -------
    
    public boolean run() throws TransporterServiceException {
        return runLocalTransporterUpdate();
    }

    private boolean runLocalTransporterUpdate() throws TransporterServiceException {
        try {

            TransporterHost localTransporter = transporterHostService.getLocal();
            if (localTransporter == null) {
                // no local transporter available
                return false;
            }

            if (!localTransporter.getMonitorAddressChanges()) {
                alerter.l7info("services.transporter.stopping.check.task");
                return true;
            }

            String currentIp = localTransporter.getHost();

            final NetUtils.GetLocalIpResponse localIpResponse = NetUtils.getLocalIp();
            // A loopback result is never stored as the new address.
            if (localIpResponse.isLocalhost()) {
                // non reachable ip address discovered
                return false;
            }

            // Compared as strings, so the same address written differently counts as a change.
            if (currentIp.equals(localIpResponse.getIp())) {
                return false;
            }

            // Exclusive EDIT_TRANSPORTER lock; a refused lock does not throw here but is reported
            // through notGranted.
            LockResult lock = lockService.lock(LockRequest.exclusive(localTransporter, toLockOwner(Lang.get("services.transporter.lock.ip.update")), true, LockingConstants.LOCK_REASON.EDIT_TRANSPORTER));
            if (!lock.notGranted()) {
                try {

                    // The new address is stored first; the same instance is then passed to
                    // discover.
                    transporterHostService.setAddress(localTransporter, localIpResponse.getIp());
                    alerter.l7info("services.transporter.check.task.detected.address", localIpResponse.getIp(), localIpResponse.getAvailableIps());
                    DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest().setTransporterHost(localTransporter);
                    transporterService.discover(discoverRequest);
                } finally {
                    // Unlocks even if storing the address or discovery throws.
                    lockService.unlock(lock);
                }
            } else {
                alerter.l7info("services.transporter.check.task.detected.no.lock", LockUtils.getBlockingActivity(lock,gr));
            }
            return false;

        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }



}
