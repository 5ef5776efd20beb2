/*
 * Daemon thread that, until it is shut down, sleeps twenty seconds and then pings every remote
 * tenant through the connection service under the master system account. Shutdown logs the reason
 * and interrupts the thread to cut the sleep short. A failed ping is reported and the loop carries
 * on.
 */
package com.company.product.services.msp.msp.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.thread.StoppableThread;

/**
 * Pings the connected remote tenants every few seconds, so the connections stay open and a lost
 * one is noticed.
 */
public class PingRemoteTenantsThread extends StoppableThread {

    /**
     * Shorter than the read timeout of the connections, so a quiet connection is not taken for a
     * lost one.
     */
    private static final long PING_INTERVAL_MS = 20_000L;

    private final MspConnectionService mspConnectionService;

    private final Alerter alerter;

    public PingRemoteTenantsThread(MspConnectionService mspConnectionService, Alerter alerter) {
        this.mspConnectionService = mspConnectionService;
        this.alerter = alerter;
        setName(Lang.get("services.msp.task.ping"));
        setDaemon(true);
    }

    @Override
    public void run() {
        while (!isShutdown()) {
            try {
                // Because the sleep comes before the ping, the first ping goes out twenty seconds
                // after the thread starts.
                Thread.sleep(PING_INTERVAL_MS);
            } catch (InterruptedException e) {
                if (isShutdown()) {
                    break;
                }
                // An interrupt that is not a shutdown starts a new full interval without pinging.
                continue;
            }
            try {
                // runs as the master system account, which owns the remote tenants
                new RunAsClosure() {
                    @Override
                    public <T> T execute() {
                        mspConnectionService.sendPingToAllRemoteTenants();
                        return null;
                    }
                }.runAsMasterSystemNoException();
            } catch (Throwable t) {
                // Catching Throwable keeps one failed ping from ending the thread, so the next
                // interval still pings.
                alerter.error(t);
            }
        }
    }

    @Override
    protected void onShutdown(Thread thread, Enum reason, String reasonDescription) {
        alerter.info(reasonDescription);
        // Without the interrupt, the thread could stay up to twenty seconds in sleep before it
        // notices the shutdown.
        thread.interrupt();
    }
}
