/*
 * Thin layer over ApplicationDatasourceProvider that enables and closes tenant data sources, plus
 * a startup step that fetches the session factory bean. Failures in the session factory step and
 * in closeDatabase are wrapped in DatabaseControlServiceException. enableDatabaseIfExists and
 * closeAllDatabaseExcept let exceptions pass through unwrapped.
 */
package com.company.product.services.multitenancy.database;

import com.company.product.services.util.logging.Alerter;
import com.company.product.updater.database.DatabaseManagementService;

import java.util.Collection;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Opens and closes the tenants' databases: a tenant's connection pool is created on its first use
 * once its database is enabled, and closed when the tenant is disabled or removed.
 */
@Service
public class DatabaseControlService {

    /**
     * Bean name looked up in the BeanFactory; it must match the name the session factory is
     * registered under.
     */
    private static final String SESSION_FACTORY = "sessionFactory";

    @Autowired
    private ApplicationDatasourceProvider applicationDatasourceProvider;

    @Autowired
    private DatabaseManagementService databaseManagementService;

    @Autowired
    private BeanFactory beanFactory;

    @Autowired
    @Qualifier("AlerterMt")
    private Alerter alerter;

    /**
     * Brings up the session factory, with the dialect of the configured master database, before
     * the services that need the master database run.
     */
    public void setupSessionFactoryByDialect() throws DatabaseControlServiceException {
        try {
            // If the bean isn't created yet, getBean creates it here, so a failure to build it
            // surfaces from this call as a DatabaseControlServiceException.
            SessionFactory sessionFactory = beanFactory.getBean(SESSION_FACTORY, SessionFactory.class);
            // Logs the session factory's class and the dialect that the database management
            // service reports.
            alerter.info("Session factory {} is up, database dialect {}", sessionFactory.getClass().getSimpleName(),
                    databaseManagementService.getDatabaseDialect());
        } catch (Throwable t) {
            throw new DatabaseControlServiceException(t);
        }
    }

    /**
     * Lets the tenant's database be opened again after it was closed.
     */
    public void enableDatabaseIfExists(String tid) {
        // Nothing is wrapped here: whatever the provider throws reaches the caller unchanged.
        applicationDatasourceProvider.enableDatasource(tid);
    }

    /**
     * Closes the tenant's connection pool; the database can't be used until it is enabled again.
     */
    public void closeDatabase(String tid) throws DatabaseControlServiceException {
        try {
            applicationDatasourceProvider.closeDatasource(tid);
        } catch (Throwable t) {
            throw new DatabaseControlServiceException(t);
        }
    }

    /**
     * Closes the databases of every tenant not listed.
     */
    public void closeAllDatabaseExcept(Collection<String> tids) {
        // The collection lists the tenants to keep, and the provider works out the rest.
        applicationDatasourceProvider.deleteAllTenantInfoExcept(tids);
    }
}
