/*
 * Makes sure the local (onboard) transporter has a pre-shared key and master password, records
 * them on the transporter host, and reports the result through alerter. run delegates to
 * upgradeOnboardTransporter. In multitenancy mode on the master tenant it also walks each enabled
 * tenant's transporters that sit on a local IP; otherwise it handles the single local host.
 * createUpdateRequest pings the host and injects a random key under an exclusive lock, then
 * restarts the transporter and derives a hex pre-shared key from the ping UUID and the returned
 * master password. updateLocalTransporter saves those values and starts async discovery only for a
 * host whose runtime key is still null.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.PingTransporterRequest;
import com.company.product.services.transporter.core.call.PingTransporterResponse;
import com.company.product.services.transporter.core.call.UpdateTransporterRequest;
import com.company.product.services.transporter.core.event.OnboardTransporterUpdatedEvent;
import com.company.product.services.transporter.core.event.TransporterServiceDefaultsSatisfiedEvent;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.TransporterHostServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.NetUtils;
import com.company.product.utils.OsUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.encryption.EncryptionException;
import com.company.product.utils.encryption.EncryptionUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UpdateOnboardTransporterOperation extends AbstractTransporterOperation {

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    /**
     * Lock owner built once, at class load, from a localized string; used to lock a host
     * exclusively while a key is injected into it.
     */
    private static final LockOwner LOCK_OWNER_INJECT_KEY = toLockOwner(Lang.get("services.transporter.lock.inject.key"));

    /**
     * Returns true once every step has run, and false when any Throwable was caught and reported
     * along the way.
     */
    public boolean run() {
        return upgradeOnboardTransporter();
    }

    /**
     * Builds one master request whose key and password every local tenant transporter ends up
     * sharing. A host that needs no injection reuses its existing runtime credentials, and a host
     * that needs one may get new ones from createUpdateRequest. A null host starts with an empty
     * request.
     */
    private void updateLocalTransporterForTenants(TransporterHost localTransporterHost) throws Exception {
        boolean needInjectKey = needInjectKey(localTransporterHost);
        UpdateTransporterRequest masterUpdateReq;
        if (localTransporterHost != null) {
            masterUpdateReq = createUpdateRequest(localTransporterHost, needInjectKey);
            if (!needInjectKey) {
                masterUpdateReq.setMasterPassword(localTransporterHost.getRuntimeInfo().getPassword())
                        .setPreSharedKey(localTransporterHost.getRuntimeInfo().getKey());
            }
        } else {
            // Starts with an empty key, so the first tenant transporter found on a local IP
            // triggers the injection in the loop below.
            masterUpdateReq = new UpdateTransporterRequest();
        }

        if (localTransporterHost != null) {
            updateLocalTransporter(localTransporterHost, masterUpdateReq);
        }

        // Fetched once and reused for every tenant to decide which tenant transporters run on this
        // machine.
        NetUtils.GetLocalIpResponse localIps = NetUtils.getLocalIp();

        Map<String, TenantInfo> enabledTenants = multitenancyInfoService.getEnabledLocalTenants();
        for (String tid : enabledTenants.keySet()) {
            // Run once per enabled tenant through runAs(tid), so the transporter lookup inside is
            // made under that call.
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // Get the transporters of the tenant
                    Collection<TransporterHost> hosts = transporterService.getAllTransporters();

                    for (TransporterHost th : hosts) {
                        // Check if the transporter is local and if so, update it
                        if (!localIps.getAvailableIps().contains(th.getHost())) {
                            continue;
                        }
                        UpdateTransporterRequest tenantUpdateReq;
                        // Example: the first local host seen while the master key is empty gets a
                        // fresh injection, and its key and password are copied into the master
                        // request. Later hosts get an empty request that is filled from the master
                        // below.
                        if (StringUtils.isEmpty(masterUpdateReq.getPreSharedKey())) {
                            // No key exists yet, so create one and share it with the master request
                            tenantUpdateReq = createUpdateRequest(th, true);
                            masterUpdateReq.setPreSharedKey(tenantUpdateReq.getPreSharedKey())
                                    .setMasterPassword(tenantUpdateReq.getMasterPassword());
                        } else {
                            // With needInjectKey false, createUpdateRequest returns an empty
                            // request without pinging.
                            tenantUpdateReq = createUpdateRequest(th, false);
                        }
                        // Unify masterPassword and preSharedKey
                        tenantUpdateReq.setPreSharedKey(masterUpdateReq.getPreSharedKey())
                                .setMasterPassword(masterUpdateReq.getMasterPassword());

                        // Hosts that already hold a runtime key are only logged as skipped.
                        updateLocalTransporter(th, tenantUpdateReq);
                    }
                    return null;
                }
            }.runAs(tid);
        }
    }

    private boolean upgradeOnboardTransporter() {
        try {
            TransporterHost localTransporter = transporterService.getLocalTransporter();

            alerter.l7info("autoupdate.update.onboard.transporter.starting");
            // A null localTransporter on the single-host path yields an empty request, and
            // updateLocalTransporter then just logs the skip.
            if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()) {
                updateLocalTransporterForTenants(localTransporter);
            } else {
                boolean needInjectKey = needInjectKey(localTransporter);
                UpdateTransporterRequest updateRequest = createUpdateRequest(localTransporter, needInjectKey);
                updateLocalTransporter(localTransporter, updateRequest);
            }

            // Sent after either path; the event's flag tells whether a local transporter existed.
            alerter.event(PlatformEventConstants.SEVERITY.INFO, EventConstants.SOURCE.TRANSPORTER,
                    new TransporterServiceDefaultsSatisfiedEvent(localTransporter != null));
            return true;
        } catch (Throwable t) {
            // Catching Throwable turns any failure, errors included, into a false result instead
            // of letting it propagate.
            alerter.error(t);
            alerter.l7error("autoupdate.update.onboard.transporter.error", t);
            return false;
        }
    }

    /**
     * Acts only when the host exists and has no runtime key. A failure saving the key and password
     * is reported, but discovery and the event still go ahead.
     */
    private void updateLocalTransporter(TransporterHost localTransporter, UpdateTransporterRequest request) throws TransporterServiceException {
        if (localTransporter != null && localTransporter.getRuntimeInfo().getKey() == null) {
            alerter.l7info("services.transporter.detecting.transporter.update");
            try {
                transporterHostService.updateKeyAndMasterPassword(localTransporter, request.getPreSharedKey(), request.getMasterPassword());
            } catch (TransporterHostServiceException e) {
                alerter.error(e);
            }

            DiscoverTransporterRequest discoverTransporterRequest = new DiscoverTransporterRequest().setTransporterHost(localTransporter);
            // Async, so this method returns without waiting for discovery to finish.
            discoverTransporterRequest.setAsync(true);
            transporterService.discover(discoverTransporterRequest);

            alerter.event(PlatformEventConstants.SEVERITY.INFO, EventConstants.SOURCE.TRANSPORTER, new OnboardTransporterUpdatedEvent());
        } else {
            alerter.l7info("services.transporter.update.transporter.skip");
        }
    }

    /**
     * Returns an empty request when the host is null, no injection is needed, the ping fails, or
     * injection throws. Only a successful injection fills both the master password and the
     * pre-shared key.
     */
    private UpdateTransporterRequest createUpdateRequest(TransporterHost host, boolean needInjectKey) throws TransporterServiceException, EncryptionException {
        UpdateTransporterRequest request = new UpdateTransporterRequest();
        if (null != host && needInjectKey) {
            PingTransporterResponse pingTransporterResponse = transporterService.ping(new PingTransporterRequest().
                    setTransporterHost(host));
            String masterPassword = null;
            if (pingTransporterResponse.getError() == null) {
                LockResult lock = null;
                try {
                    // The lock covers both injection and restart, and the finally block releases
                    // it whether or not they throw.
                    lock = lockObjectOnlyExclusively(host, LOCK_OWNER_INJECT_KEY, LockingConstants.LOCK_REASON.INJECT_KEY);
                    // Transporter attribute updated with the key
                    masterPassword = transporterService.injectRandomKeyOnLocalTransporterOperation();
                    transporterService.restartLocalTransporter();
                } catch (Exception e) {
                    alerter.error(e);
                } finally {
                    lockService.unlock(lock);
                }

                if (masterPassword != null) {
                    // The key is derived from the ping's UUID and the new master password, then
                    // stored as hex.
                    byte[] key = EncryptionUtils.generatePresharedKey(pingTransporterResponse.getUuid(), masterPassword);
                    request.setMasterPassword(masterPassword).setPreSharedKey(DeployUtils.encodeHex(key));
                }
            } else {
                alerter.l7error("services.transporter.could.not.ping.to.create.key.with.error", pingTransporterResponse.getError().toString());
            }
        }
        return request;
    }

    /**
     * Short-circuits, so the id file is read only when the host exists and already has a runtime
     * key. Example: a host with a key but an id file of 36 bytes still needs injection.
     */
    private boolean needInjectKey(TransporterHost transporterHost) {
        /**
         * Need inject key if:
         * 1. Transporter host is null
         * 2. Transporter host runtime info key is null
         * 3. Local transporter does not include the key
         */
        return transporterHost == null || transporterHost.getRuntimeInfo().getKey() == null || !isTransporterIncludedKey();
    }

    /**
     * Check if local transporter includes key
     */
    private boolean isTransporterIncludedKey() {
        try {
            final String productPath;
            if (OsUtils.isWindows()) {
                final String workingDir = new File(".").getAbsolutePath();
                // The absolute path of "." ends in "\.", so cutting at the last backslash leaves
                // the working directory, e.g. C:\app\. becomes C:\app.
                productPath = workingDir.substring(0, workingDir.lastIndexOf("\\"));
            } else if (OsUtils.isUnix()) {
                productPath = new File("").getAbsolutePath();
            } else {
                alerter.l7error("services.transporter.detect.id.os.not.supported");
                // An unsupported OS counts as no key, which makes needInjectKey ask for injection.
                return false;
            }

            // Backslashes become slashes so one form works on both systems, e.g. C:\app gives
            // C:/app/transporter/bhsvc.id.
            final String path = (productPath.replace("\\", "/") + "/" + "transporter" + "/" + "bhsvc.id");
            Path mPath = Paths.get(path);
            if (!mPath.toFile().exists()) {
                return false;
            }
            byte[] data = Files.readAllBytes(mPath);
            // An id file of 36 bytes or less holds no key
            if (data.length <= 36) {
                return false;
            }
        } catch (Exception e) {
            // Any failure locating or reading the file is treated as the key being absent.
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
