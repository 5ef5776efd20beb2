/*
 * Acts as Hibernate's multi-tenant connection provider by keeping one HikariCP pool per tenant id.
 * selectDataSource creates a tenant's pool on first use and caches it in a TenantLocal.
 * closeDatasource closes the pool, shuts down embedded H2 databases and marks the tenant disabled,
 * so later selection throws until enableDatasource clears the mark. deleteAllTenantInfoExcept uses
 * closeDatasource to prune tenants that are no longer listed. The pool map and the disabled set
 * are both guarded by the monitor of datasources.
 */
package com.company.product.services.multitenancy.database;

import com.company.product.constants.CommonConstants;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.database.exception.DatabaseAccessNotPossibleForDisabledTenantException;
import com.company.product.services.multitenancy.database.exception.InvalidTenantIdentifierException;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.utils.Utils;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.engine.jdbc.connections.spi.AbstractDataSourceBasedMultiTenantConnectionProviderImpl;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("applicationDatasourceProvider")
public class ApplicationDatasourceProvider extends AbstractDataSourceBasedMultiTenantConnectionProviderImpl {

    @Autowired
    private DatabaseManagementService databaseManagementService;

    @Autowired
    private BeanFactory beanFactory;

    /**
     * Guarded by synchronized(datasources). The same monitor also guards disabledTenants, so the
     * two always change together.
     */
    private final TenantLocal<HikariDataSource> datasources = new TenantLocal<>();

    /**
     * Holds the tenants whose pools were closed. While a tenant is in this set, selectDataSource
     * refuses to create a new pool for it. Only closeDatasource adds entries.
     */
    private final Set<String> disabledTenants = new HashSet<>();

    /**
     * Only removes the disabled mark. The pool itself is built lazily on the next selectDataSource
     * call for this tenant.
     */
    public void enableDatasource(String tid) {
        synchronized (datasources) {
            disabledTenants.remove(tid);
        }
    }

    public void deleteAllTenantInfoExcept(Collection<String> tidList) {

        synchronized (datasources) {
            Set<String> validTenants = new HashSet<String>(tidList);
            // The loop iterates a copy because closeDatasource removes entries from datasources.
            // The nested synchronized block inside closeDatasource is allowed because Java
            // monitors are reentrant.
            Map<String, HikariDataSource> datasourcesCopy = datasources.getCopy();

            for (String tid : datasourcesCopy.keySet()) {
                if (!validTenants.contains(tid)) {
                    try {
                        closeDatasource(tid);
                    } catch (SQLException e) {
                        // A failure for one tenant is printed, and the loop goes on to the
                        // remaining tenants.
                        e.printStackTrace();
                    }
                }
            }

            // closeDatasource just added each pruned tenant to disabledTenants. This loop removes
            // those marks again, so tenants that are no longer listed end up neither pooled nor
            // disabled.
            Iterator<String> iterator = disabledTenants.iterator();
            while (iterator.hasNext()) {
                String tid = iterator.next();
                if (!validTenants.contains(tid)) {
                    iterator.remove();
                }
            }
        }

    }

    /**
     * Runs the full teardown even when no pool exists: it shuts down the embedded database, marks
     * the tenant disabled and clears Hibernate statistics and caches. Any Throwable is wrapped in
     * a SQLException.
     */
    public void closeDatasource(String tid) throws SQLException {

        try {
            boolean wasDestroyed = false;

            synchronized (datasources) {
                HikariDataSource ds = datasources.get(tid);
                if (ds != null) {
                    ds.close();
                    wasDestroyed = true;
                }

                DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(tid, MultitenancyInfoService.isMasterTenant(tid));
                if (dc.isEmbedded()) {
                    executeH2DatabaseShutdown(dc);
                }

                datasources.remove(tid);
                // Marking the tenant disabled stops a concurrent selectDataSource from lazily
                // re-creating the pool that was just closed.
                disabledTenants.add(tid);

                SessionFactory sessionFactory = (SessionFactory) beanFactory.getBean("sessionFactory");
                sessionFactory.getStatistics().clear();
                // This evicts every second-level cache region of the shared session factory, not
                // only data belonging to this tenant.
                sessionFactory.getCache().evictAllRegions();
            }

            // The pause happens only if a pool was actually closed. It runs after this method's
            // own synchronized block has been released.
            if (wasDestroyed) {
                Utils.sleepPeacefully(CommonConstants.TIMEOUT_DS_CLOSE);
            }

        } catch (Throwable t) {
            throw new SQLException(t);
        }

    }

    @Override
    protected DataSource selectAnyDataSource() {
        // Goes through selectDataSource with the fixed id "0", so the same lazy creation and
        // disabled check apply.
        return selectDataSource("0");
    }

    @Override
    protected DataSource selectDataSource(String tid) {

        // Null or empty ids are rejected before the lock is taken and before any pool lookup.
        if (tid == null || tid.isEmpty()) {
            throw new InvalidTenantIdentifierException("cannot create datasource - invalid tenant identifier");
        }


        synchronized (datasources) {
            HikariDataSource ds = datasources.get(tid);

            // The check and the creation both happen under the lock, so two threads cannot build
            // two pools for the same tenant.
            if (ds == null) {
                if (disabledTenants.contains(tid)) {
                    throw new DatabaseAccessNotPossibleForDisabledTenantException("database access is impossible for disabled tenant \"" + tid + "\"");
                }

                ds = createDataSource(tid);
                datasources.set(tid, ds);
            }

            return ds;
        }

    }

    /**
     * Opens a direct JDBC connection outside the closed pool and issues SHUTDOWN. Every error is
     * printed and swallowed so that closeDatasource can continue.
     */
    private void executeH2DatabaseShutdown(DatabaseConfiguration dc) {
        try {
            Connection conn = null;
            Statement statement = null;

            try {
                conn = DriverManager.getConnection(
                        dc.getUrl(),
                        dc.getUser(),
                        dc.getPassword());
                statement = conn.createStatement();
                statement.execute("SHUTDOWN");
            } finally {
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                if (conn != null) {
                    try {
                        conn.close();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private HikariDataSource createDataSource(String tid) {
        try {

            // The master-tenant flag is passed to DatabaseManagementService, which resolves the
            // URL, driver and credentials for this tenant.
            DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(tid, MultitenancyInfoService.isMasterTenant(tid));

            HikariConfig config = new HikariConfig();
            config.setJdbcUrl( dc.getUrl() );
            config.setDriverClassName(dc.getDriverClass());
            config.setUsername(dc.getUser());
            config.setPassword(dc.getPassword());
            config.setMinimumIdle(20);
            config.setMaximumPoolSize(4096);
            // HikariCP reads this value in milliseconds. The idle timeout only applies because the
            // minimum idle count (20) is below the maximum pool size (4096).
            config.setIdleTimeout(3600);

            config.setConnectionTimeout(MultitenancyConstants.DB_CONNECTION_CHECKOUT_TIMEOUT);

            // The driver's prepared-statement cache is explicitly turned off.
            config.addDataSourceProperty( "cachePrepStmts" , "false" );

            // Exposes the pool through JMX MBeans.
            config.setRegisterMbeans(true);

            // Hikari uses this query to validate connections.
            config.setConnectionTestQuery("SELECT 1;");


            return new HikariDataSource(config);
        } catch (Exception e) {
            e.printStackTrace();
            throw new HibernateException("cannot create datasource for tenant \"" + tid + "\": " + Utils.getDescription(e));
        }
    }

}
