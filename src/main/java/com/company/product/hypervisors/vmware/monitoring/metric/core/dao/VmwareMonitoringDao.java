/*
 * Runs native SQL reads against the VMware inventory tables for monitoring, all on the current
 * Hibernate session inside read-only transactions. The public methods either map host rows to
 * MonitoringContainerDto or pass a table constant to one of two private helpers. Each helper
 * returns early on an empty id list, binds the ids as an IN list and converts each raw row. Table
 * names are concatenated into the SQL, and every caller passes a VmwareConstants table here; ids
 * and the name text always travel as bound parameters. noRollbackFor = Throwable means an
 * exception does not mark the surrounding transaction rollback-only.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.dao;

import com.company.product.api.services.monitoring.metric.dto.MonitoringContainerDto;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.services.core.annotations.NN;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the names and managed object ids of the VMware inventory items that monitoring refers to
 * by id.
 */
@Repository
public class VmwareMonitoringDao {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * The id, name and managed object id of each given host, by name.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<MonitoringContainerDto> getMonitoringHostInfos(@NN List<Long> hostIds) {
        // An empty IN () list is not valid SQL, so an empty input returns a new mutable list
        // without querying.
        if (hostIds.isEmpty()) {
            return new ArrayList<>();
        }
        final String sQuery = "select h.id, h.name, h.morId from " + VmwareConstants.TABLE_HOST
                + " h where h.id in (:ids) order by h.name";
        // Each result row comes back as an Object[] in select order: id, name, morId.
        final NativeQuery query = sessionFactory.getCurrentSession().createSQLQuery(sQuery);
        query.setParameterList("ids", hostIds);
        @SuppressWarnings("unchecked")
        final List<Object[]> rows = query.list();
        final List<MonitoringContainerDto> list = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            // The id is cast to Number rather than Long so that any numeric type the driver
            // returns converts. A null name or morId stays null instead of becoming the text
            // "null".
            list.add(new MonitoringContainerDto()
                    .setId(((Number) row[0]).longValue())
                    .setName(row[1] != null ? row[1].toString() : null)
                    .setMorId(row[2] != null ? row[2].toString() : null));
        }
        return list;
    }

    /**
     * These three wrappers differ only in the table they pass. Their results follow no set order
     * because the query has no ORDER BY.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<Long> filterHostIdsByName(@NN List<Long> ids, @NN String name) {
        return filterIdsByName(VmwareConstants.TABLE_HOST, ids, name);
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<Long> filterVmIdsByName(@NN List<Long> ids, @NN String name) {
        return filterIdsByName(VmwareConstants.TABLE_VM, ids, name);
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<Long> filterDatastoreIdsByName(@NN List<Long> ids, @NN String name) {
        return filterIdsByName(VmwareConstants.TABLE_DATASTORE, ids, name);
    }

    /**
     * The names of the given hosts, sorted.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<String> getHostNames(@NN List<Long> ids) {
        return getNames(VmwareConstants.TABLE_HOST, ids);
    }

    /**
     * The names of the given VMs, sorted.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<String> getVmNames(@NN List<Long> ids) {
        return getNames(VmwareConstants.TABLE_VM, ids);
    }

    /**
     * Those of the ids whose item's name holds the text, case ignored.
     */
    private List<Long> filterIdsByName(String table, List<Long> ids, String name) {
        // Same empty-list guard as above, for the same SQL reason.
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        final String sQuery = "select t.id from " + table + " t where t.id in (:ids) and lower(t.name) like :name";
        final NativeQuery query = sessionFactory.getCurrentSession().createSQLQuery(sQuery);
        query.setParameterList("ids", ids);
        // For example "Web" becomes "%web%". With lower(t.name) this gives a case-insensitive
        // substring match, so "PROD-WEB-01" is kept. Ids that are absent from the table, or whose
        // name is null, drop out.
        query.setParameter("name", "%" + name.toLowerCase() + "%");
        @SuppressWarnings("unchecked")
        final List<Object> rows = query.list();
        final List<Long> list = new ArrayList<>(rows.size());
        for (Object row : rows) {
            // A single-column native query returns scalars, not Object[] rows.
            list.add(((Number) row).longValue());
        }
        return list;
    }

    private List<String> getNames(String table, List<Long> ids) {
        if (ids.isEmpty()) {
            // Collections.emptyList is immutable, unlike the ArrayList the other guards return, so
            // callers must not add to the result of an empty input.
            return Collections.emptyList();
        }
        final String sQuery = "select t.name from " + table + " t where t.id in (:ids) order by t.name";
        final NativeQuery query = sessionFactory.getCurrentSession().createSQLQuery(sQuery);
        query.setParameterList("ids", ids);
        @SuppressWarnings("unchecked")
        final List<Object> rows = query.list();
        final List<String> list = new ArrayList<>(rows.size());
        for (Object row : rows) {
            // Two items with the same name yield the name twice. The order is the database's sort
            // of t.name.
            list.add(row.toString());
        }
        return list;
    }
}
