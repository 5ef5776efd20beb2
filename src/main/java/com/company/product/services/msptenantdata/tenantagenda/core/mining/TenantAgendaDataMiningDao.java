/*
 * Reads tenant agenda records and "removes" them by blanking their rows. Reads use HQL on the
 * TenantAgenda entity through the current Hibernate session, inside read-only transactions. Each
 * remove method runs a native UPDATE on TenantActivities that sets every column listed by
 * getAllColumnNameExceptId to NULL, keeping only the id, and then flushes and clears the session.
 * Blanked rows have a null vid and tenant, which is exactly the filter
 * getListEmptyTenantAgendaInsert selects on. Two aggregate lookups return the newest stored
 * timestamp as a DateTime, parsed from epoch milliseconds.
 */
package com.company.product.services.msptenantdata.tenantagenda.core.mining;

import com.company.product.services.core.annotations.NN;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.msptenantdata.tenantagenda.core.mining.integration.TenantAgendaDataMiningIntegration;
import com.company.product.services.msptenantdata.tenantagenda.core.model.TenantAgenda;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.utils.CollectionUtils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public abstract class TenantAgendaDataMiningDao implements TenantAgendaDataMiningIntegration
{
    @Autowired
    private SessionFactory sessionFactory;

    @Override
    @Transactional(readOnly = true)
    public List<TenantAgenda> getRunningTenantActivities(int start, int pageSize, String searchText, List<Long> tenantIds)
    {
        // The tenant filter is appended only for a non-null, non-empty list, so a null or empty
        // tenantIds returns running agendas of all tenants. The fragment starts with "and", which
        // relies on the preceding text ending in a space.
        String queryByTenantIds = CollectionUtils.isNotNullAndNotEmpty(tenantIds) ? "and a.tenant.id in :tenantIds " : "";
        String hql;
        if (searchText != null)
        {
            // The search matches either the tenant name or the agenda name, ignoring case.
            // Ordering by id makes paging stable across calls.
            hql = " from TenantAgenda a "
                    + " where a.tenant is not null "
                    + " and a.running = true and (lower(a.tenant.name) like :text OR lower(a.name) like :text) "
                    + queryByTenantIds
                    + " order by a.id asc, a.createdTime asc";
        }
        else
        {
            hql = " from TenantAgenda a where a.tenant is not null and a.running = true "
                    + queryByTenantIds
                    + " order by a.id asc, a.createdTime asc";
        }

        Query query = sessionFactory.getCurrentSession().createQuery(hql);
        // start is a zero-based row offset into the ordered result. For example, start 40 with
        // pageSize 20 returns rows 41 to 60.
        query.setFirstResult(start);
        query.setMaxResults(pageSize);
        if (searchText != null)
        {
            // For example, "Acme" becomes "%acme%" and matches it anywhere in either name. An
            // empty searchText becomes "%%", which matches every non-null name.
            query.setParameter("text", "%" + searchText.toLowerCase() + "%");
        }
        // This guard must match the one that built queryByTenantIds. Hibernate fails if a named
        // parameter is bound but absent from the query, or present but left unbound.
        if (CollectionUtils.isNotNullAndNotEmpty(tenantIds)) {
            query.setParameter("tenantIds", tenantIds);
        }
        return query.list();
    }

    @Override
    @Transactional(readOnly = true)
    public List<TenantAgenda> getTenantAgendaByTypeAndSearchText(TenantAgenda.TYPE type, String searchText, boolean running)
    {
        String hql;
        if (searchText != null)
        {

            // Only agendas not linked to an execution qualify (idItemExecution is null). coalesce
            // treats a null running flag as false, so running=false also returns rows whose flag
            // was never set.
            hql = " from TenantAgenda a "
                    + " where a.tenant is not null and a.type = :type "
                    + " and (lower(a.tenant.name) like :text OR lower(a.name) like :text) "
                    + " and a.idItemExecution is null "
                    + " and coalesce(a.running, false) = :running "
                    + " order by a.id asc, a.createdTime asc";
        }
        else
        {
            hql = " from TenantAgenda a "
                    + " where a.tenant is not null and a.type = :type"
                    + " and a.idItemExecution is null "
                    + " and coalesce(a.running, false) = :running "
                    + " order by a.id asc, a.createdTime asc";
        }

        Query query = sessionFactory.getCurrentSession().createQuery(hql);
        query.setParameter("type", type);
        query.setParameter("running", running);
        if (searchText != null)
        {
            query.setParameter("text", "%" + searchText.toLowerCase() + "%");
        }
        return query.list();
    }

    @Override
    @Transactional(readOnly = true)
    public List<TenantAgenda> getFinishedTenantAgendaByTypeAndSearchText(TenantAgenda.TYPE type, String searchText)
    {
        String hql;

        if (searchText != null)
        {
            // This is the counterpart to getTenantAgendaByTypeAndSearchText: a non-null
            // idItemExecution selects agendas tied to an execution, and there is no running
            // filter.
            hql = " from TenantAgenda a "
                    + " where a.tenant is not null "
                    + " and a.type = :type and (lower(a.tenant.name) like :text OR lower(a.name) like :text) "

                    + " and a.idItemExecution is not null "
                    + " order by a.id asc, a.createdTime asc";
        }
        else
        {
            hql = "from TenantAgenda a where a.tenant is not null and a.type = :type and a.idItemExecution is not null order by a.id asc, a.createdTime asc";
        }
        Query query = sessionFactory.getCurrentSession().createQuery(hql);
        query.setParameter("type", type);
        if (searchText != null)
        {
            query.setParameter("text", "%" + searchText.toLowerCase() + "%");
        }
        return query.list();
    }

    @Override
    @Transactional(readOnly = true)
    public List<TenantAgenda> getTenantAgendaContainTriggeredJobSchedule(String tid, String schTriggerItem) {
        // Selects enabled job-schedule agendas of the tenant whose uuid is tid and whose trigger
        // item equals schTriggerItem. An agenda qualifies if its retention type is run-after-job
        // or its schedule type is trigger.
        String hql = "from TenantAgenda a "
                + " where a.tenant is not null "
                + "and a.type = :type "
                + " and a.idItemExecution is null "
                + " and a.tenant.uuid = :tid "
                + " and a.jobSchEnabled = true "
                + " and ((a.jobSchRetentionType is not null and a.jobSchRetentionType = :jobSchRtnType) or (a.schType =: schType))"
                + " and (a.schTriggerItem is not null and a.schTriggerItem = :schTriggerItem) "
                + " order by a.id asc, a.createdTime asc";

        Query query = sessionFactory.getCurrentSession().createQuery(hql);
        query.setParameter("tid", tid);
        // The type is always JOB here; callers cannot choose it.
        query.setParameter("type", TenantAgenda.TYPE.JOB);
        query.setParameter("jobSchRtnType", JobScheduleConstants.ScheduleRetentionType.RUN_AFTER_JOB);
        query.setParameter("schType", ScheduleConstants.ScheduleType.TRIGGER);
        query.setParameter("schTriggerItem", schTriggerItem);
        return query.list();
    }

    @Override
    @Transactional(readOnly = false)
    public int removeTenantAgendasByIdList(@NN Long tenantId, @NN List<Long> idList) {
        Session session = sessionFactory.getCurrentSession();
        List<String> columnsToNullify = getAllColumnNameExceptId();
        // Builds "lastupdated = NULL, schmonthlyeverytype = NULL, ..." so each matched row keeps
        // its id while tenantid, vid and every other listed column become NULL.
        String setClause = columnsToNullify.stream()
                .map(column -> column + " = NULL")
                .collect(Collectors.joining(", "));

        // The tenantId condition means ids in idList that belong to another tenant are left
        // unchanged and are not counted.
        String sql = "UPDATE TenantActivities " +
                "SET " + setClause + " " +
                "WHERE tenantId = :tenantId AND id IN (:idList)";

        org.hibernate.query.Query query = session.createSQLQuery(sql)
                .setParameter("tenantId", tenantId)
                .setParameter("idList", idList);

        int rowsUpdated = query.executeUpdate();

        // A native UPDATE bypasses the session cache. flush writes pending entity changes first,
        // and clear then detaches cached entities that may still hold values the UPDATE has just
        // nulled.
        session.flush();
        session.clear();

        return rowsUpdated;
    }

    @Override
    @Transactional(readOnly = false)
    public int removeTenantAgendasByTypes(@NN Long tenantId, List<Integer> types) {
        Session session = sessionFactory.getCurrentSession();
        List<String> columnsToNullify = getAllColumnNameExceptId();
        String setClause = columnsToNullify.stream()
                .map(column -> column + " = NULL")
                .collect(Collectors.joining(", "));

        String sql = "UPDATE TenantActivities " +
                "SET " + setClause + " " +
                "WHERE tenantId = :tenantId AND type in (:type)";

        org.hibernate.query.Query query = session.createSQLQuery(sql)
                .setParameter("tenantId", tenantId)
                .setParameterList("type", types);

        int rowsUpdated = query.executeUpdate();

        session.flush();
        session.clear();

        return rowsUpdated;
    }

    @Override
    @Transactional(readOnly = false)
    public int removeTenantAgendasInBatches(@NN Long tenantId, int maxRowDel) {
        Session session = sessionFactory.getCurrentSession();

        List<String> columnsToNullify = getAllColumnNameExceptId();
        String setClause = columnsToNullify.stream()
                .map(column -> column + " = NULL")
                .collect(Collectors.joining(", "));

        // The subquery has no ORDER BY, so the database decides which of the tenant's rows are
        // picked. Blanked rows lose their tenantid and no longer match, so repeated calls work
        // through the tenant's rows until one returns 0.
        String sql = "UPDATE TenantActivities " +
                "SET " + setClause + " " +
                "WHERE id IN ( " +
                "  SELECT id FROM TenantActivities " +
                "  WHERE tenantId = :tenantId " +
                "  LIMIT :maxRowDel " +
                ")";

        org.hibernate.query.Query query = session.createSQLQuery(sql)
                .setParameter("tenantId", tenantId)
                .setParameter("maxRowDel", maxRowDel);

        int rowsUpdated = query.executeUpdate();

        session.flush();
        session.clear();

        return rowsUpdated;
    }

    @Override
    @Transactional(readOnly = false)
    public int removeOldestTenantAgendasWithLimit(@NN Long tenantId, int limit) {
        Session session = sessionFactory.getCurrentSession();
        List<String> columnsToNullify = getAllColumnNameExceptId();

        String setClause = columnsToNullify.stream()
                .map(column -> column + " = NULL")
                .collect(Collectors.joining(", "));

        // Victims are chosen in this order: rows with a null LastUpdated first; then rows with an
        // execution id before those without; then earlier FinishedExecutionStarted, earlier
        // LastUpdated and lower id. For example, with A (LastUpdated null), B (LastUpdated set,
        // has an execution) and C (LastUpdated set, no execution), a limit of 2 blanks A and B.
        String sql = "UPDATE TenantActivities " +
                "SET " + setClause + " " +
                "WHERE id IN ( " +
                "  SELECT id FROM TenantActivities " +
                "  WHERE tenantId = :tenantId " +
                "  ORDER BY " +
                "    CASE WHEN LastUpdated IS NULL THEN 0 ELSE 1 END ASC, " +
                "    CASE WHEN idItemExecution IS NOT NULL THEN 0 ELSE 1 END ASC, " +
                "    FinishedExecutionStarted ASC, " +
                "    LastUpdated ASC, " +
                "    id ASC " +
                "  LIMIT :limit " +
                ")";

        org.hibernate.query.Query query = session.createSQLQuery(sql)
                .setParameter("tenantId", tenantId)
                .setParameter("limit", limit);

        int rowsUpdated = query.executeUpdate();

        session.flush();
        session.clear();

        return rowsUpdated;
    }

    @Override
    @Transactional(readOnly = true)
    public List<TenantAgenda> getListEmptyTenantAgendaInsert(int batchSize) {
        // Returns up to batchSize blanked rows, lowest id first. There is no offset, so repeated
        // calls return the same rows until those rows are filled in.
        String hql = "from TenantAgenda a where a.vid is null and a.tenant is null order by a.id asc ";

        Query query = sessionFactory.getCurrentSession().createQuery(hql);
        query.setMaxResults(batchSize);

        return query.list();
    }

    @Override
    @Transactional(readOnly = true)
    public DateTime getLatestUpdated(Long tenantId, TenantAgenda.TYPE type, TenantAgenda.SCHEDULE_REPO_MAINTENANCE_TYPE repoMaintenanceType) {
        String sQuery;
        // A null repoMaintenanceType means no maintenance-type filter. Both variants consider only
        // rows whose finishedexecutiontargetvid is null.
        if (repoMaintenanceType == null)
        {
            sQuery = "Select Max(lastUpdated) from TenantActivities where tenantId = :tenantId and Type = :type "
                    + "and finishedexecutiontargetvid is null ";
        }
        else
        {
            sQuery = "Select Max(lastUpdated) from TenantActivities where tenantId = :tenantId and Type = :type "
                    + "and schRepoMaintenanceType = :repoMaintenanceType "
                    + "and finishedexecutiontargetvid is null ";
        }

        NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery)
                                                .setParameter("tenantId", tenantId)
                                                .setParameter("type", type.ordinal());
        if (repoMaintenanceType != null)
        {
            nativeQuery.setParameter("repoMaintenanceType", repoMaintenanceType.ordinal());
        }

        List result = nativeQuery.list();
        // MAX over no matching rows yields one row holding null, which this check turns into a
        // null return. Otherwise the value's string form is read as epoch milliseconds; for
        // example, 60000 becomes a DateTime one minute after the epoch. A value that is not a
        // plain integer throws NumberFormatException.
        if (result.size() > 0 && result.get(0) != null)
        {
            return new DateTime(Long.parseLong(String.valueOf(result.get(0))));
        }
        return null;
    }

    @Override
    @Transactional(readOnly = true)
    public DateTime getLatestFinishedExecutionStarted(Long tenantId, TenantAgenda.TYPE type) {
        // Unlike getLatestUpdated, this lookup does not filter on finishedexecutiontargetvid or a
        // maintenance type.
        String sQuery = "Select Max(finishedExecutionStarted) from TenantActivities where tenantId = :tenantId and Type = :type";
            NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery)
                                                    .setParameter("tenantId", tenantId)
                                                    .setParameter("type", type.ordinal());
        List result = nativeQuery.list();
        if (result.size() > 0 && result.get(0) != null)
        {
            return new DateTime(Long.parseLong(String.valueOf(result.get(0))));
        }
        return null;
    }

    /**
     * Lists the TenantActivities columns that the remove methods set to NULL. Each name is pasted
     * straight into the SQL, so every entry must be an existing column. A column missing from this
     * list keeps its value when a row is blanked.
     */
    private List<String> getAllColumnNameExceptId() {
        return Arrays.asList("lastupdated", "schmonthlyeverytype", "schdayofweek", "schdayofmonth", "schmonth",
                "jobid", "jobschid", "jobschenabled", "jobschretentiontype", "jobschondays", "jobschnexttriggeredrun",
                "jobschnexttriggeredruntype", "jobschposition", "jobschcustomkeepsavepointcount",
                "jobschcustomkeepsavepointtype", "jobschkeepimmutablesavepointcount", "jobschestimatedmillis",
                "jobschjobenabledforprocessing", "iditemexecution", "finishedexecutiontype", "finishedexecutionstate",
                "type", "running", "tenantid", "schsilent", "schcalculatefromnow", "schrunnow", "schrunonce",
                "schrepomaintenancetype", "schtype", "schstarttime", "schendtime", "scheverytype", "schevery",
                "schtriggeritemschedule", "schtriggerruntype", "vid", "schtimezone", "finishedexecutionstarted",
                "createdtime", "schtriggeritem", "autocreatedtime", "autotimezonestr", "schuuid", "finishedexecutionend",
                "finishedexecutiontargetvid", "schtriggerevents", "finishedexecutiontargetsubvid",
                "finishedexecutiontitle", "schname", "schreferencetime", "scheffectivedate", "name", "jobschnextrun",
                "jobschpreviousnextrun", "jobtype");
    }
}
