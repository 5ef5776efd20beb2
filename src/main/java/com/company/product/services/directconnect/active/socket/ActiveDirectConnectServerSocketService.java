/*
 * Runs the TLS listener that transporters connect into, plus a once-a-minute task that keeps those
 * connections alive and gathers statistics. Starting loads a JKS keystore, builds key and trust
 * managers from it, and opens an ActiveProxyServerSocket whose connect and disconnect callbacks
 * come from the two injected operations; outside production mode an emulator runs instead of the
 * socket. Stopping removes the task and closes the socket, either entirely or for one non-master
 * tenant. A certificate change pushes the new fingerprint to each connected transporter, then
 * restarts the listener on the same port. The listener and schedule id change only inside
 * synchronized methods.
 */
package com.company.product.services.directconnect.active.socket;

import com.company.product.PlatformConstants;
import com.company.product.emulation.plugin.universal.transporter.ActiveDirectConnectEmulator;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.directconnect.active.core.ActiveDirectConnectService;
import com.company.product.services.directconnect.active.core.operation.DisconnectedActiveDirectConnectOperation;
import com.company.product.services.directconnect.active.core.operation.IncomingActiveDirectConnectOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.sslcertificate.core.SslCertificateService;
import com.company.product.services.sslcertificate.core.SslCertificateServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.core.LoggerWrapper;
import com.company.product.services.util.logging.core.LoggingServiceImpl;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.utils.web.WebUtils;
import com.nakivo.proxy.active.client.ActiveProxyClient;
import com.nakivo.proxy.active.server.ActiveProxyServerSocket;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ActiveDirectConnectServerSocketService {

    /**
     * In the shown code these values only reach the start log message through initSocket;
     * CERT_CHANGED is the one restartServer receives on a certificate change.
     */
    public enum START_REASON {
        MANUAL, TENANT_ENABLED, LICENSE_CHANGED, CERT_CHANGED, SYSTEM_IMPORTED
    }

    /**
     * These values are passed into the stop log messages; CERT_CHANGED is the one used here, by
     * the restart after a certificate change.
     */
    public enum STOP_REASON {
        MANUAL, TENANT_DISABLED, LICENSE_CHANGED, CERT_CHANGED, APP_STOPPED, SYSTEM_IMPORTED
    }

    /**
     * Holds the id of the periodic keep-alive task, generated anew on each start; stopServer
     * removes the task by this id and then clears it, so null means no task is recorded.
     */
    private String SCHEDULE_UUID = null;

    /**
     * Caps restartServer's wait for the port. At 100 ms per step this allows at most 100 sleeps,
     * about ten seconds.
     */
    private static final int SERVER_STOP_WAIT_MS = 10000;

    /**
     * Sets the schedule interval in minutes, so the keep-alive runs every minute.
     */
    private static final int STATS_MINUTE = 1;

    @Autowired
    @Qualifier("AlerterDirectConnect")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;
    @Autowired
    private IncomingActiveDirectConnectOperation incomingActiveDirectConnectOperation;
    @Autowired
    private SslCertificateService sslCertificateService;
    @Autowired
    private ActiveDirectConnectService activeDirectConnectService;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    private DisconnectedActiveDirectConnectOperation disconnectActiveDirectConnectOperation;
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    /**
     * Null means the listener is not running, and every start, stop and per-tenant path checks it
     * first. It is assigned only as the last step of initSocket, after everything else succeeded.
     */
    private ActiveProxyServerSocket serverSocket;

    public synchronized void startServer(START_REASON startFrom) {
        try {
            // A second start while running throws inside the try, so the error is only reported
            // and the running listener is left as it is.
            if (serverSocket != null) {
                throw new Exception(
                    Lang.get("service.active.dc.listener.already.started"));
            }

            // Outside production mode no socket is opened, so serverSocket stays null and the
            // per-minute task below does nothing.
            if (VersionService.isProductionMode()) {
                initSocket(startFrom);
            }

            // initSocket reports its own failures instead of throwing, so the schedule is queued
            // even when the listener failed to open.
            SCHEDULE_UUID = UUID.randomUUID().toString();
            final String scheduleName =
                "Keep active transporter alive and statistics";
            Schedule schedule = Schedule
                .createPeriodical(SCHEDULE_UUID,
                    scheduleName, ScheduleConstants.EveryType.MINUTE,
                    STATS_MINUTE, null)
                .beSilent();

            // The closure calls keepConnectionAliveAndStatistics, which checks serverSocket on
            // each run, so the task tolerates a stopped or never-opened listener.
            taskExecutorService.queueUnique(scheduleName,
                BasicAccountInfo.createSystem(), schedule, (TaskClosure) factory -> {
                    keepConnectionAliveAndStatistics();
                });

            if (!VersionService.isProductionMode()) {
                ActiveDirectConnectEmulator.runEmulator(this);
            }

        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Any failure here is logged and swallowed. Because serverSocket is assigned only in the final
     * step, a failure at any earlier point leaves the listener stopped.
     */
    private synchronized void initSocket(START_REASON startFrom) {
        try {
            // 1. locate (and, with APR, regenerate) the keystore
            boolean usingApr = WebUtils.isUsingApr();
            // With APR the keystore is regenerated at a fixed relative path before use; otherwise
            // the first configured keystore path is used as it is.
            String keyStorePath = usingApr ? "tomcat/cert/.msp_active_proxy_keystore"
                : PlatformConstants.CERT_KEYSTORE[0];
            if (usingApr) {
                sslCertificateService
                    .generateActiveDirectConnectKeyStore(true);
            }
            File keyStoreFile = new File(keyStorePath);

            // 2. launch server socket
            int port = settingsService.getIntegerValue(
                "system.active.direct.connect.listening.port");
            alerter.l7info("service.active.dc.listener.start",
                String.valueOf(port), startFrom, usingApr, keyStorePath);

            // The same loaded keystore serves as both the key source and the trust source for the
            // managers below.
            KeyStore ks = KeyStore.getInstance("JKS");
            try (FileInputStream in = new FileInputStream(keyStoreFile)) {
                ks.load(in,
                    "<KEYSTORE_PASSWORD>".toCharArray());
            }
            // Runs for diagnostics only. It catches everything itself, so a bad chain is logged
            // but never stops the start.
            keyStoreInfo(ks);

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "<KEYSTORE_PASSWORD>".toCharArray());
            tmf.init(ks);
            SSLContext sslContext =
                SSLContext.getInstance("TLSv1.2");
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(),
                null);

            Logger loggerDirectConnect =
                LoggingServiceImpl.getLoggerByName("DirectConnect");
            // If the wrapper cannot be built, the failure is logged and a null wrapper is handed
            // on to the socket.
            LoggerWrapper loggerWrapper = null;
            try {
                loggerWrapper = new LoggerWrapper(loggerDirectConnect,
                    "DirectConnect", "i18n/messages");
            } catch (Throwable t) {
                alerter.l7info("service.active.dc.listener.i18l.failed",
                    Utils.getDescription(t));
                alerter.error(t);
            }
            // The socket class's debug flag follows this setting, which defaults to false, while
            // the debug flag passed to start comes from GlobalSettingsService.
            boolean debugModeEnabled = settingsService.getBooleanValue(
                "system.debug.mode.enabled", false);
            setupDebugMode(debugModeEnabled);
            // The port comes from the listening-port setting read above, and the two operations
            // supply the callbacks for new and dropped connections.
            serverSocket = ActiveProxyServerSocket.start(port,
                "TLSv1.2", kmf, tmf, loggerWrapper,
                GlobalSettingsService.isDebugMode(),
                incomingActiveDirectConnectOperation
                    .handleIncomingConnection(),
                disconnectActiveDirectConnectOperation.handleDisconnected());
        } catch (Throwable t) {
            alerter.l7info("service.active.dc.listener.start.failed",
                Utils.getDescription(t));
            alerter.error(t);
        }
    }

    public synchronized void stopServer(STOP_REASON stopReason) {
        try {
            // Returns at once when nothing is running, so calling stop twice only logs once.
            if (serverSocket == null) {
                return;
            }

            alerter.l7info("service.active.dc.listener.stop", stopReason);

            if (SCHEDULE_UUID != null) {
                // A failure to remove the task is printed and ignored, so the socket is still
                // closed.
                try {
                    taskExecutorService.removeTask(SCHEDULE_UUID);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                SCHEDULE_UUID = null;
            }

            // This passes null where stop(tid) passes a tenant id. The field is cleared only after
            // this call returns; if it throws, the field keeps the socket and a later start
            // reports the already-started error.
            serverSocket.stop(null);
            serverSocket = null;

            alerter.l7info("service.active.dc.listener.stopped", stopReason);

        } catch (Throwable t) {
            alerter.l7info("service.active.dc.listener.stop.failed",
                stopReason);
            alerter.error(t);
        }
    }

    public synchronized void stop(String tid, STOP_REASON stopReason) {
        try {
            if (serverSocket == null) {
                return;
            }

            // An empty tenant id or the master tenant stops the whole listener. Any other id is
            // passed to the socket, and serverSocket stays set.
            boolean isMasterTenant = StringUtils.isEmpty(tid)
                || MultitenancyInfoService.isMasterTenant(tid);

            if (isMasterTenant) {
                stopServer(stopReason);
                return;
            }

            alerter.l7info("service.active.dc.listener.stop.tenant", tid,
                stopReason);
            serverSocket.stop(tid);
            alerter.l7info("service.active.dc.listener.stop.tenant.stopped",
                tid, stopReason);
        } catch (Throwable t) {
            alerter.l7info("service.active.dc.listener.stop.tenant.failed",
                tid, stopReason);
            alerter.error(t);
        }
    }

    /**
     * Hashes the certificate's DER encoding with SHA-256, writes each byte as two upper-case hex
     * digits followed by a colon, then drops the trailing colon. For example, bytes 0x0A,0xFF give
     * "0A:FF", and the 32-byte digest gives 95 characters.
     */
    public String getFingerprint() throws CertificateEncodingException,
        NoSuchAlgorithmException, SslCertificateServiceException {
        X509Certificate cert =
            sslCertificateService.getActiveDirectConnectSslCertificate();
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] digest = md.digest(cert.getEncoded());

        StringBuilder hexString = new StringBuilder();
        for (byte b : digest) {
            hexString.append(String.format("%02X:", b));
        }
        return hexString.substring(0, hexString.length() - 1).toString();
    }

    /**
     * The lookup goes through a static method of the socket class, so it does not depend on
     * serverSocket being set.
     */
    public ActiveProxyClient getClient(String clientId) throws Exception {
        return ActiveProxyServerSocket.getClient(clientId);
    }

    /**
     * Called by the scheduled task every minute and does nothing while stopped.
     */
    public void keepConnectionAliveAndStatistics() {
        if (serverSocket != null) {
            serverSocket.keepConnectionAliveAndStatistics();
        }
    }

    /**
     * This method is not synchronized, so the long wait for transporters runs without the lock;
     * only the final restart takes it.
     */
    public void processOnCertificateChanged() {
        try {
            if (serverSocket == null) {
                return;
            }

            alerter.l7info("service.active.dc.cert.changed.processing");
            // 1. recreate key store
            boolean isUsingApr = WebUtils.isUsingApr();
            // With APR the keystore is rebuilt here so the restarted listener loads the new
            // certificate.
            if (isUsingApr) {
                sslCertificateService
                    .generateActiveDirectConnectKeyStore(true);
            }

            String newFingerprint = CertificateUtils.getFingerPrint(
                sslCertificateService.getActiveDirectConnectSslCertificate());
            alerter.l7info("service.active.dc.cert.changed.new.fingerprint",
                newFingerprint);

            // Each tenant is checked again with isEnabled. Clients are looked up by the
            // transporter's runtime uuid, and transporters without a live client are skipped.
            Map<String, TenantInfo> enabledTenants =
                multitenancyInfoService.getEnabledLocalTenantsWithMaster();
            // 2. send update cert to transporters
            for (String tid : enabledTenants.keySet()) {
                if (!MultitenancyInfoService.isEnabled(tid)) {
                    continue;
                }

                List<TransporterHost> activeList =
                    activeDirectConnectService.getLocalActiveTransporter(tid);
                for (TransporterHost transporterHost : activeList) {
                    ActiveProxyClient client = getClient(transporterHost
                        .getRuntimeInfo().getUuid());
                    if (client == null) {
                        continue;
                    }
                    // After sending, this polls every 100 ms until the client reports the update.
                    // The count reaches 601 before it gives up, so a silent client holds the loop
                    // for about a minute, and clients are handled one after another.
                    try {
                        client.doUpdateFingerprint(newFingerprint);
                        // wait for client
                        int count = 0;
                        int maxAttempts = 600;
                        int wait = 100;
                        do {
                            Thread.sleep(wait);
                        } while (!client.isCertificateUpdated()
                            && ++count <= maxAttempts);

                        alerter.l7info(
                            "service.active.dc.cert.changed.update.fingerprint",
                            tid, client.getClientId());

                    } catch (Throwable t) {
                        // A failure for one client is logged and the loop moves on to the next
                        // client.
                        alerter.l7info(
                            "service.active.dc.cert.changed.update.fingerprint.failed",
                            tid, client.getClientId(), Utils.getDescription(t));
                        alerter.error(t);
                    }
                }
            }

            // 3. restart server

            restartServer(STOP_REASON.CERT_CHANGED,
                START_REASON.CERT_CHANGED);

        } catch (Throwable t) {
            alerter.l7info("service.active.dc.cert.changed.process.failed",
                Utils.getDescription(t));
            alerter.error(t);
        }
    }

    /**
     * Runs in order: stop, wait for the port to be released, then start. If the thread is
     * interrupted, it restores the interrupt flag and returns without starting. If the port is
     * still bound after the wait, it logs an error and leaves the listener stopped.
     */
    public synchronized void restartServer(STOP_REASON stopReason,
        START_REASON startReason) {
        this.stopServer(stopReason);
        // wait until the port is released
        int port = settingsService.getIntegerValue(
            "system.active.direct.connect.listening.port");
        int waitStepMs = 100;
        int waited = 0;

        // isPortFree returns true while the port cannot be bound, so this loops while the old
        // listener still holds it. For example, if the port is released after 350 ms, four sleeps
        // happen before the check succeeds.
        while (isPortFree(port) && waited < SERVER_STOP_WAIT_MS) {
            try {
                Thread.sleep(waitStepMs);
                waited += waitStepMs;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        if (isPortFree(port)) {
            alerter.error(
                "service.active.dc.cert.changed.close.port.failed", port);
            return;
        }
        // startServer checks serverSocket again; a successful stopServer has cleared it, so the
        // start proceeds.
        startServer(startReason);
    }

    /**
     * The bind succeeds only when nothing holds the port. The probe socket is then closed by
     * try-with-resources and false is returned, while an IOException from the bind counts as busy.
     */
    private boolean isPortFree(int port) {
        // true when the port cannot be bound, i.e. it is still busy
        try {
            ServerSocket socket = new ServerSocket(port);
            try (ServerSocket s = socket) {
                s.setReuseAddress(true);
            }
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Sets the socket class's static debug flag and turns the org.apache.mina loggers off whatever
     * the flag is.
     */
    public void setupDebugMode(boolean isDebugMode) {
        ActiveProxyServerSocket.setDebugMode(isDebugMode);
        // silence MINA logging
        Configurator.setLevel("org.apache.mina", Level.OFF);
    }

    /**
     * Reports the first problem it finds and returns. Every exception, including an expiry from
     * checkValidity or a non-X.509 entry in the array copy, goes to alerter.error.
     */
    public void keyStoreInfo(KeyStore ks) {
        try {
            String keyAlias = null;
            for (Enumeration<String> aliases =
                ks.aliases(); aliases.hasMoreElements();) {
                String alias = aliases.nextElement();
                // Only the first key entry in the keystore's alias order is checked.
                if (ks.isKeyEntry(alias)) {
                    keyAlias = alias;
                    break;
                }
            }
            if (keyAlias == null) {
                alerter.l7info(
                    "service.active.dc.check.keystore.no.private.key");
                return;
            }
            Certificate[] chain = ks.getCertificateChain(keyAlias);
            if (chain == null || chain.length == 0) {
                alerter.l7info(
                    "service.active.dc.check.keystore.no.certificate.chain");
                return;
            }
            X509Certificate[] xchain =
                Arrays.copyOf(chain, chain.length, X509Certificate[].class);
            X509Certificate leaf = xchain[0];
            if (xchain.length == 1) {
                boolean selfSigned = CertificateUtils.isSelfSigned(leaf);
                alerter.l7info(
                    "service.active.dc.check.keystore.only.one.cert",
                    selfSigned);
                return;
            }
            // Each certificate must be signed by the next one. For [leaf, intermediate, root], the
            // leaf is verified with the intermediate's public key, then the intermediate with the
            // root's.
            for (int i = 0; i < xchain.length - 1; i++) {
                X509Certificate subject = xchain[i];
                X509Certificate issuer = xchain[i + 1];
                try {
                    subject.verify(issuer.getPublicKey());
                } catch (Exception e) {
                    alerter.l7info(
                        "service.active.dc.check.keystore.verification.failed",
                        subject.getSubjectX500Principal(),
                        issuer.getSubjectX500Principal());
                    return;
                }
            }
            X509Certificate last = xchain[xchain.length - 1];
            boolean rootSelfSigned = CertificateUtils.isSelfSigned(last);
            // A chain that does not end in a self-signed certificate returns with no message at
            // all.
            if (!rootSelfSigned) {
                // chain does not end in a self-signed root
                return;
            }
            // checkValidity throws for an expired or not-yet-valid certificate, so the success
            // message is logged only when every certificate is within its dates.
            for (X509Certificate cert : xchain) {
                cert.checkValidity();
            }
            alerter.l7info(
                "service.active.dc.check.keystore.verification.ok");
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
