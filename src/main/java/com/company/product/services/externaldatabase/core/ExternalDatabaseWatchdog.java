/*
 * Runs as a background thread that checks the database connection every 30 seconds. It publishes
 * the result in a static flag that any code can read. It opens a Hibernate session, asks the JDBC
 * connection whether it is valid, and logs an alert only when the result changes. The loop ends on
 * shutdown or interrupt; onShutdown interrupts the thread so a pending sleep ends at once.
 */
package com.company.product.services.externaldatabase.core;

import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;
import com.company.product.utils.thread.StoppableThread;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Checks the product's database connection every half minute, so that the start page and the
 * API can tell when the database (an external one, typically) cannot be reached.
 */
@Component
public class ExternalDatabaseWatchdog extends StoppableThread {

    /**
     * In milliseconds, since it is passed to Thread.sleep: 30 * 1000 = 30,000 ms.
     */
    public static final int RATE_CHECK_CONNECTION = 30 * 1000;
    /**
     * Connection.isValid takes its timeout in seconds.
     */
    private static final int VALIDATION_TIMEOUT_SECONDS = 10;

    /** Valid until a check fails, so a start before the first check is not held up. */
    private static volatile boolean databaseConnectionValid = true;

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    public static boolean isDatabaseConnectionValid() {
        return databaseConnectionValid;
    }

    @Override
    public void run() {
        setName("ExternalDatabaseWatchdog"); //no_translate
        // Sets the tenant identifier "0" for this thread before any session is opened here.
        MultitenancyInfoService.setTenantIdentifier("0");
        while (!isShutdown() && !Thread.currentThread().isInterrupted()) {
            boolean valid = checkConnection();
            // Alerts only on a change, so an outage lasting many rounds gives one alert when it
            // starts and one when it ends.
            if (valid != databaseConnectionValid) {
                alerter.info(valid ? "The database connection is back" : "The database connection is lost"); //no_translate
            }
            databaseConnectionValid = valid;
            try {
                Thread.sleep(RATE_CHECK_CONNECTION);
            } catch (InterruptedException e) {
                // Catching the exception clears the interrupt flag, so breaking here is what ends
                // the loop.
                break;
            }
        }
    }

    private boolean checkConnection() {
        try (Session session = sessionFactory.openSession()) {
            // isValid returns false when the connection does not answer within the timeout.
            return session.doReturningWork(connection -> connection.isValid(VALIDATION_TIMEOUT_SECONDS));
        } catch (Exception e) {
            // Any failure, including failing to open the session, counts as a lost connection.
            return false;
        }
    }

    @Override
    protected void onShutdown(final Thread t, final Enum reason, final String reasonDescription) {
        // Interrupts the thread so that it leaves its sleep and the loop ends.
        Utils.interruptPeacefully(t);
    }
}
