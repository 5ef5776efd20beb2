/*
 * Reads job summary data through Hibernate's current session. It returns speed observations in an
 * optional time window, a filtered, sorted and paged job list with its total count, the source
 * fields of a job's objects and child objects, summed skipped item counts, and component mappings
 * for an object identifier. getJobsByCriteria builds one list of FROM/WHERE clauses with a single
 * parameter map. It hands these to getTotalCount and then to runQuery, so the count and the page
 * always apply the same filters. Every method calls getCurrentSession, so a session must already
 * be bound to the calling context.
 */
package com.company.product.services.job.summary.facade.dao;

import com.company.product.api.services.job.summary.dto.JobBasicInfoDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobStatistics.model.JobSummaryObservation;
import com.company.product.services.job.management.core.call.GetJobListRequest;
import com.company.product.services.job.management.core.call.GetJobListResponse;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.summary.facade.dao.dto.ComponentMappingFields;
import com.company.product.services.job.summary.facade.dao.dto.SourceObjectFields;
import com.company.product.services.job.summary.facade.dao.filter.JobSummaryFilter;
import com.company.product.services.job.summary.facade.dto.JobSpeedInfoDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import static com.company.product.services.inventory.core.InventoryUtils.is;
import static com.company.product.services.inventory.core.type.InventoryTypeService.fromVid;
import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;
import static com.company.product.utils.hibernate.DaoUtils.asInt;
import static com.company.product.utils.hibernate.DaoUtils.asLong;
import static com.company.product.utils.hibernate.DaoUtils.asString;

@Repository
public class JobSummaryDao {

    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * This is the fallback ORDER BY column when the requested sort column is blank or does not
     * resolve.
     */
    private static final String DEFAULT_SORT_COLUMN = "Jo.name";
    /**
     * These table names are concatenated into the native SQL of getComponentMappingFields.
     */
    private static final String TABLE_JO_COMPONENT_MAPPING = "JobObjectComponentMappings".toLowerCase();
    private static final String TABLE_CHILD_JO_COMPONENT_MAPPING = "ChildJobObjectComponentMappings".toLowerCase();


    /**
     * The query joins each observation to its job through the link and statistics tables. It keeps
     * only observations with a positive speed, from jobs that have at least one execution in the
     * bound state, and whose event is not in the bound list. The trailing space lets optional AND
     * clauses be appended.
     */
    private static final String SELECT_DAILY_JOB_RUN_TEMPLATE =
        "SELECT job.id as jobId, job.name as jobName, jso.speed as speed, jso.target as date "
            + "FROM JobSummaryObservation as jso "
            + "INNER JOIN JobSummaryToRunObservations as jsoJoin on jso.id = jsoJoin.RUNOBSERVATIONS_ID "
            + "INNER JOIN JobStatistics as js on jsoJoin.id = js.id "
            + "INNER JOIN Jobs as job on js.id = job.StatisticsId "
            + "WHERE js.id = job.StatisticsId "
            + "AND jso.speed > 0 "
            + "AND EXISTS (SELECT 1 FROM JobExecutions as je WHERE je.job = job.id AND je.state = :state) "
            + "AND jso.events NOT IN (:events) ";

    /**
     * Either bound may be null, which leaves that side open. With both null, every observation
     * passing the template's filters is returned; with only a start of 1000 ms, only "jso.target
     * >= 1000" is added.
     */
    public List<JobSpeedInfoDto> getJobsSpeedInfo(DateTime startTime, DateTime endTime) {
        StringBuilder queryBuilder = new StringBuilder(SELECT_DAILY_JOB_RUN_TEMPLATE);
        if (startTime != null) {
            queryBuilder.append("AND jso.target >= :startTime ");
        }
        if (endTime != null) {
            queryBuilder.append("AND jso.target <= :endTime ");
        }
        Query nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());
        // These checks mirror the ones above, so each named parameter is bound only when its
        // clause is in the SQL, and the times are bound as epoch milliseconds.
        if (startTime != null) {
            nativeQuery.setParameter("startTime", startTime.getMillis());
        }
        if (endTime != null) {
            nativeQuery.setParameter("endTime", endTime.getMillis());
        }
        // Execution state is compared by enum ordinal, so the column stores ordinals.
        nativeQuery.setParameter("state", JobExecution.STATE.SUCCEEDED.ordinal());
        nativeQuery.setParameterList("events", Arrays.asList(JobSummaryObservation.EVENT_STOPPED, JobSummaryObservation.EVENT_FAILED));
        return nativeQuery
            .setResultTransformer(new JobSpeedInfoTransformer())
            .list();
    }

    public GetJobListResponse getJobsByCriteria(GetJobListRequest request) {
        // The column order here must match the tuple indexes read by JobItemInfoResultTransformer.
        String SQL_QUERY_GET_LIST_JOB = " select Jo.id as jobid, Jo.name, Jo.type, Jo.hvType, Jo.enabled, Jo.licensed, Jo.status, Jo.hasAzurePageBlobRepository, Op.jobPriority, je.state as lastRunStatus, je.started as lastRunDate, jes.speed lastRunSpeed ";
        String SQL_QUERY_COUNT_TOTAL_JOBS = " select COUNT(DISTINCT(Jo.id))";

        List<String> suffixClauses = new ArrayList<>();
        Map<String, Object> params = new HashMap<>();
        // The subquery attaches at most one execution per job, the first after ordering by
        // finished descending with nulls first. An execution with no finished value therefore wins
        // over finished ones. Jobs without executions stay in the result with null execution
        // columns.
        suffixClauses.add("From Jobs Jo Left Join Joboptions Op On Jo.Joboptionsid = Op.Id Left Join Jobexecutions Je On Jo.Id = Je.Job AND Je.Id = ( " +
            "  Select lje.ID  " +
            "  From Jobexecutions lje " +
            "  Where lje.Job = Jo.Id " +
            "  Order By lje.Finished Desc Nulls First " +
            "  Limit 1 " +
            ") Left Join Jobexecutionsummary Jes On Jes.Id = Je.Summaryid ");
        // The search is a case-insensitive substring match on the name; for example, "Back" is
        // bound as "%back%".
        String searchText = request.getAll();
        if (!Objects.isNull(searchText)) {
            suffixClauses.add("Where (lower(Jo.name) like :searchText ");
            params.put("searchText", "%" + searchText.toLowerCase() + "%");

            com.company.product.services.job.management.core.call.GetJobListRequest.lastRunJobStates lastRunStates = request.castValueState(searchText);
            // If the text also maps to a last-run state, jobs in that state match too. CREATED
            // matches jobs with no execution, because the state is then null.
            if (lastRunStates != null) {
                if (lastRunStates.equals(com.company.product.services.job.management.core.call.GetJobListRequest.lastRunJobStates.CREATED)) {
                    suffixClauses.add(" or je.state is null ");
                } else {
                    suffixClauses.add(" or je.state = :lastRunState ");
                    params.put("lastRunState", lastRunStates.ordinal());
                }
            }
            // This closes the parenthesis opened by the name clause, so the OR alternatives stay
            // grouped before any AND group filter.
            suffixClauses.add(")");
        }
        if (!Objects.isNull(request.getGroupId())) {
            // The recursive CTE collects the given group and all its descendants through the
            // Groupid parent link. The keyword is "and" or "Where" depending on whether the search
            // clause already opened the WHERE.
            suffixClauses.add((!Objects.isNull(searchText) ? " and " : " Where ") + "jo.Groupid in  ("+
                "With recursive grTree(Id) AS (Select Id From Groups Where Id = :groupId UNION ALL Select Gr.Id From Groups Gr Join grTree As Grt on Grt.Id = Gr.Groupid) "+
                "Select * From grTree) ");
            params.put("groupId", request.getGroupId());
        }
        // The count query reuses the same clauses and parameters. The CRLF-tab separator is only
        // whitespace between clauses.
        StringBuilder queryCountBuilder = new StringBuilder(SQL_QUERY_COUNT_TOTAL_JOBS);
        queryCountBuilder.append(StringUtils.join(suffixClauses.toArray(), "\r\n\t"));
        int totalCount = getTotalCount(queryCountBuilder.toString(), params);
        // With no matching jobs, the page query is skipped entirely.
        if (totalCount == 0) {
            return new GetJobListResponse(0, Collections.emptyList());
        }
        StringBuilder queryJobsBuilder = new StringBuilder(SQL_QUERY_GET_LIST_JOB);
        queryJobsBuilder.append(StringUtils.join(suffixClauses.toArray(), "\r\n\t"));
        String sqlSort = " Order By Jo.id";
        if(request.getSortColumnName() != null){
            // Jo.id is appended as a tie-breaker so rows with equal sort keys keep a fixed order
            // across pages.
            String sqlSortJobId = " ,Jo.id ASC";
            String sortStr = request.isSortAsc() ? " ASC " : " DESC ";
            if(request.isSortByLastRunStatus()) {
                final int failed = JobExecution.STATE.FAILED.ordinal();
                final int running = JobExecution.STATE.RUNNING.ordinal();
                final int stopped = JobExecution.STATE.STOPPED.ordinal();
                final int succeeded = JobExecution.STATE.SUCCEEDED.ordinal();
                final int skipped = JobExecution.STATE.SKIPPED.ordinal();
                // Runs are ranked failed 1, no or other state 2, skipped 3, running 4, stopped 5,
                // succeeded 6. Ascending order therefore puts failed runs first. The ranks use
                // ordinals from the code, not request text.
                String sqlStr = " ORDER BY (" +
                    " CASE WHEN (je.state = "+failed+") THEN 1" +
                    " WHEN (je.state = "+skipped+") THEN 3" +
                    " WHEN (je.state = "+running+") THEN 4" +
                    " WHEN (je.state = "+stopped+") THEN 5" +
                    " WHEN (je.state = "+succeeded+") THEN 6" +
                    " ELSE 2" +
                    " END ) ";
                sqlSort = sqlStr+sortStr+sqlSortJobId;
            }
            else {
                final String requestedColSort = request.getSortColumnName();
                // A non-blank requested name is resolved through FilterUtils against
                // JobSummaryFilter's sortable map. Blank input or a null result falls back to
                // Jo.name.
                String safeSortColumn = DEFAULT_SORT_COLUMN;
                if (StringUtils.isNotBlank(requestedColSort)) {
                    safeSortColumn = FilterUtils.validateAndResolveSortColumn(
                            JobSummaryFilter.getSortableMap(),
                            requestedColSort,
                            DEFAULT_SORT_COLUMN);
                    if (safeSortColumn == null) {
                        safeSortColumn = DEFAULT_SORT_COLUMN;
                    }
                }
                sqlSort = " ORDER BY " + safeSortColumn + sortStr + sqlSortJobId;
            }
        }
        queryJobsBuilder.append(sqlSort);
        List<JobBasicInfoDto> results = this.runQuery(queryJobsBuilder.toString(), params, request.getStart(), request.getCount());
        // When the sort column is "name" in any case, the fetched page is re-sorted in memory
        // case-insensitively and reversed for descending. This changes order only within the page,
        // not which rows are on it.
        if(request.getSortColumnName() != null)
            if(request.getSortColumnName().equalsIgnoreCase("name")){
                Comparator<JobBasicInfoDto> jobInfoResult = Comparator.comparing(JobBasicInfoDto::getName, String.CASE_INSENSITIVE_ORDER);
                results.sort(request.isSortAsc() ? jobInfoResult : jobInfoResult.reversed());
            }
        return new GetJobListResponse(totalCount, results);
    }

    /**
     * The count runs uncached, and the single value of the first row is parsed from its text,
     * which works for whatever numeric type the driver returns.
     */
    private int getTotalCount(String querySql, Map<String, Object> params) {
        Session session = sessionFactory.getCurrentSession();

        org.hibernate.Query query = session.createSQLQuery(querySql);
        query.setCacheable(false);
        if (!params.isEmpty()) {
            params.forEach(query::setParameter);
        }
        return Integer.parseInt(query.list().get(0).toString());
    }

    /**
     * Rows from JobObject for the job come first, followed by ChildJobObject rows whose parent is
     * the job. Each id is turned into an identifier of the matching resource type, and no rows
     * gives an empty list.
     */
    public List<SourceObjectFields> getSourceObjectFields(final Job job) {
        final List<SourceObjectFields> resultingInfo = new ArrayList<>();
        List queryResult = sessionFactory.getCurrentSession()
            .createQuery("SELECT id, sourceVid, targetVid, targetLuVid, targetStorageCurrentVid, savepointVid FROM JobObject WHERE job = :job")
            .setParameter("job", job)
            .list();
        for (Object[] o : (List<Object[]>) queryResult) {
            resultingInfo.add(new SourceObjectFields(
                toVid(ResourceConstants.TYPE.JOB_OBJECT, asLong(o, 0)),
                asString(o, 1),
                asString(o, 2),
                asString(o, 3),
                asString(o, 4),
                asString(o, 5)
            ));
        }

        queryResult = sessionFactory.getCurrentSession()
            .createQuery("SELECT id, sourceVid, targetVid, targetLuVid, targetStorageCurrentVid,savepointVid FROM ChildJobObject WHERE parentJob = :job")
            .setParameter("job", job)
            .list();
        for (Object[] o : (List<Object[]>) queryResult) {
            resultingInfo.add(new SourceObjectFields(
                toVid(ResourceConstants.TYPE.CHILD_JOB_OBJECT, asLong(o, 0)),
                asString(o, 1),
                asString(o, 2),
                asString(o, 3),
                asString(o, 4),
                asString(o, 5)
            ));
        }

        return resultingInfo;
    }

    public long getSkippedItemCountInJobExecution(final JobExecution jobExecution) {
        final Query<Long> query = sessionFactory.getCurrentSession()
            .createQuery("SELECT SUM(skippedItemsCount) FROM JobExecutionStep WHERE jobExecution = :jobExecution")
            .setParameter("jobExecution", jobExecution)
            .setReadOnly(true)
            .setCacheable(true);
        final List<Long> list = query.list();
        // SUM returns one row holding null when no steps match, so both an empty list and a null
        // value give 0.
        return !list.isEmpty() && (list.get(0) != null) ? list.get(0) : 0L;
    }

    /**
     * The identifier's type picks the mapping table and its foreign-key column, while its numeric
     * part gives the id. Any other type throws FeatureNotSupportedException.
     */
    public List<ComponentMappingFields> getComponentMappingFields(String vid) {
        final List<ComponentMappingFields> resultingInfo = new ArrayList<>();
        final Long parentId = fromVid(vid).getTwo();
        List queryResult;
        if (is(ResourceConstants.TYPE.JOB_OBJECT, vid)) {
            queryResult = sessionFactory.getCurrentSession()
                .createSQLQuery("SELECT id, sourcevid, type FROM " + TABLE_JO_COMPONENT_MAPPING + " WHERE jobobjectid = :id ORDER BY id ASC")
                .setParameter("id", parentId)
                .list();
        } else if (is(ResourceConstants.TYPE.CHILD_JOB_OBJECT, vid)) {
            queryResult = sessionFactory.getCurrentSession()
                .createSQLQuery("SELECT id, sourcevid, type FROM " + TABLE_CHILD_JO_COMPONENT_MAPPING + " WHERE childjobobjectid = :id ORDER BY id ASC")
                .setParameter("id", parentId)
                .list();
        } else {
            throw new FeatureNotSupportedException("unsupported VID: " + vid);
        }

        // Rows come ordered by id, and the stored type is an ordinal into MAPPING_TYPE.
        for (Object[] o : (List<Object[]>) queryResult) {
            resultingInfo.add(new ComponentMappingFields(
                asLong(o, 0),
                asString(o, 1),
                ComponentMapping.MAPPING_TYPE.values()[asInt(o, 2)]
            ));
        }

        return resultingInfo;
    }

    private List<JobBasicInfoDto> runQuery(String sqlQuery, Map<String, Object> params, int start, int count) {
        Session session = sessionFactory.getCurrentSession();
        org.hibernate.Query query = session.createSQLQuery(sqlQuery);
        if (!params.isEmpty()) {
            params.forEach(query::setParameter);
        }
        // Paging applies after the ORDER BY: start is the zero-based offset and count the page
        // size.
        query.setFirstResult(start);
        query.setMaxResults(count);
        java.util.List<JobBasicInfoDto> jobBasicInfoDtos = query.setResultTransformer(new JobItemInfoResultTransformer()).list();
        return jobBasicInfoDtos;
    }
}
