/*
 * Stores one collected agenda snapshot for a tenant by reconciling it with the tenant's stored
 * TenantAgenda rows. save first deletes stored rows that are absent from the snapshot's
 * deletable-info list. It then splits the incoming items by their running flag and handles the
 * running ones before the rest. Running items are matched against stored running rows; unmatched
 * stored running rows are deleted and unmatched items are inserted. Other items update matching
 * rows in place or are inserted. Each insert first removes the tenant's oldest rows to stay within
 * the snapshot's limit, then fills records handed out by getListEmptyTenantAgendaInsert in chunks
 * of BATCH_SIZE.
 */
package com.company.product.services.msptenantdata.tenantagenda.core.operation;

import com.company.product.api.services.msptenantdata.tenantagenda.TenantAgendaManagementException;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveResponse;
import com.company.product.services.msptenantdata.core.operation.dto.TenantDataCollectInfo;
import com.company.product.services.msptenantdata.tenantagenda.core.TenantAgendaService;
import com.company.product.services.msptenantdata.tenantagenda.core.call.TenantAgendaCollectInfo;
import com.company.product.services.msptenantdata.tenantagenda.core.call.TenantAgendaCollectedData;
import com.company.product.services.msptenantdata.tenantagenda.core.model.TenantAgenda;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * A Spring singleton whose only per-instance values are the injected collaborators and BATCH_SIZE,
 * so calls share no per-request state; everything about one save travels through method arguments.
 */
@Service
public class SaveCollectedTenantAgendaDataService {

    /**
     * Receives the debug summaries and the per-batch error reports written by the methods below.
     */
    @Autowired
    @Qualifier("AlerterMtDataCollect")
    protected Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private TenantAgendaService tenantAgendaService;

    /**
     * Chunk size for insertTenantAgendasInBatches; 2500 items are handled as index ranges 0-999,
     * 1000-1999 and 2000-2499, each with its own lookup and save.
     */
    private int BATCH_SIZE = 1000;


    /**
     * Never throws: any Throwable, including the wrapped TenantAgendaManagementException from the
     * helpers, is turned into a failed response. On success it returns the tenant's agenda count
     * after all changes, or 0 when the request carries no collected data.
     */
    public TenantDataCollectedSaveResponse save(
            TenantDataCollectedSaveRequest request) {

        try {
            // Reused for the final debug timing; it is reset only when there are non-running
            // items, so otherwise that log covers the whole save.
            DateTime startTime = DateTime.now();

            // The request's collected data must be a TenantAgendaCollectedData; any other type
            // raises ClassCastException, which the catch below reports as a failure.
            TenantAgendaCollectedData collectedData = (TenantAgendaCollectedData)request.getCollectedData();
            TenantDataCollectInfo tenantDataCollectDto = request.getTenantDataCollectDto();
            String tid = tenantDataCollectDto.getUuid();
            Long tenantId = tenantDataCollectDto.getId();

            int totalTenantAgendas = 0;
            int countCollectTimes = request.getCount();
            boolean isDebugMode = request.isDebugMode();

            // With null collected data nothing is read or changed and the response reports 0
            // agendas.
            if (collectedData != null) {

                // The per-tenant row cap that insertTenantAgendaList enforces by evicting the
                // oldest rows.
                int limit = collectedData.getLimit();

                // Cleanup existing TenantAgendas which are not exist in the given TenantAgenda List
                // ==================================
                int rowsUpdated = tenantAgendaService.removeNotExist(tenantId, collectedData.getTenantAgendaDeletableInfoList(), limit);
                if (isDebugMode) alerter.l7info(
                        Options.prefixedBy(tenantDataCollectDto, tenantDataCollectDto.getName()),
                        "services.mt.tenant.data.collect.agenda.delete.not.exist.finished",
                        CommonConstants.TENANT_DATA_COLLECT_TYPE.AGENDA,
                        rowsUpdated,
                        RenderingUtils.prettySeconds(startTime, DateTime.now()));

                // Check and update TenantAgenda info based on the given list of TenantAgendas data
                // ==================================
                List<TenantAgendaCollectInfo> tenantAgendaCollectInfoList = collectedData.getTenantAgendaCollectList();
                // Both lists start empty rather than null, so handleRunningActivity and the size
                // check below work when nothing was collected.
                List<TenantAgendaCollectInfo> runningTenantAgendaList = new ArrayList<>();
                List<TenantAgendaCollectInfo> activeTenantAgendaList = new ArrayList<>();

                // partitioningBy always yields both the true and the false key, so neither get
                // below returns null; an item whose running flag is null counts as not running.
                if (!tenantAgendaCollectInfoList.isEmpty()) {
                    Map<Boolean, List<TenantAgendaCollectInfo>> partitioned = tenantAgendaCollectInfoList.stream()
                            .collect(Collectors.partitioningBy(t -> Boolean.TRUE.equals(t.getRunning())));

                    // handleRunningActivity removes matched items from this list through its
                    // iterator, so the list must support removal.
                    runningTenantAgendaList = partitioned.get(true); // Running List
                    activeTenantAgendaList = partitioned.get(false); // Active List
                }

                // Handle the running one
                // ==================================
                handleRunningActivity(tenantDataCollectDto, runningTenantAgendaList, limit, countCollectTimes, isDebugMode);

                // Add the rest - Active one
                // ==================================

                if (activeTenantAgendaList.size() > 0) {
                    // Restarted so the closing debug log times only the non-running update and
                    // insert phase.
                    startTime = DateTime.now();
                    convertToTenantAgenda(tid, tenantId, activeTenantAgendaList, limit, countCollectTimes, isDebugMode);

                }

                // Evaluated on every call, without a tenant argument, and used only in the debug
                // message.
                int totalGlobalEvents = tenantAgendaService.getTotalTenantAgendas();

                // Recounted after all changes; this is the number placed in the success response.
                totalTenantAgendas = tenantAgendaService.getTotalTenantAgendasByTenant(tenantDataCollectDto.getUuid());
                if (isDebugMode) alerter.l7info(
                        Options.prefixedBy(tenantDataCollectDto, tenantDataCollectDto.getName()),
                        "services.mt.tenant.data.collect.agenda.save.finished",
                        CommonConstants.TENANT_DATA_COLLECT_TYPE.AGENDA,
                        countCollectTimes,
                        totalGlobalEvents,
                        totalTenantAgendas,
                        RenderingUtils.prettySeconds(startTime, DateTime.now()));

            }

            return TenantDataCollectedSaveResponse.succeed(totalTenantAgendas);
        } catch (Throwable t) {
            return TenantDataCollectedSaveResponse.failed(t);
        }
    }

    /**
     * Handles the non-running items. Each item is looked up with getExist using false as the third
     * argument (handleRunningActivity passes true); a match is overwritten and saved on the spot,
     * while items with no match are gathered and inserted together afterwards. The bracketed
     * summary in sb is built on every call but sent to the alerter only in debug mode.
     */
    private void convertToTenantAgenda(String tid, Long tenantId, List<TenantAgendaCollectInfo> tenantAgendaCollectInfoList, int limit, int countCollectTimes, boolean isDebugMode) throws Exception {

        DateTime startTime = DateTime.now();
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(Lang.get(
                "services.mt.tenant.data.collect.agenda.save.start",
                CommonConstants.TENANT_DATA_COLLECT_TYPE.AGENDA,
                tenantId,
                countCollectTimes,
                tenantAgendaCollectInfoList.size()
        ));

        List<TenantAgendaCollectInfo> insertInfoList = new ArrayList<>();

        int updateCount = 0;

        // 1. Process updates
        for (TenantAgendaCollectInfo info : tenantAgendaCollectInfoList) {
            // Runs one lookup per item, so the cost grows linearly with the list size before any
            // insert starts.
            TenantAgenda existTenantAgendaByTenant = tenantAgendaService.getExist(tid, info, false);
            if (existTenantAgendaByTenant != null) {
                // Update existing tenant agenda
                setTenantAgendaInfo(existTenantAgendaByTenant, info);
                // Each updated row is saved individually, unlike inserts, which are saved one
                // batch at a time.
                gr.save(existTenantAgendaByTenant);
                updateCount++;
                continue;

            }

            insertInfoList.add(info);

        }
        sb.append(Lang.get("services.mt.tenant.data.collect.agenda.update.process.finished",
                updateCount, RenderingUtils.prettySeconds(startTime, DateTime.now())));

        // 2. Process insertions
        if (!insertInfoList.isEmpty()) {
            // sb is passed along so the eviction and insert timings land in the same bracketed
            // summary.
            insertTenantAgendaList(tenantId, tid, insertInfoList, limit, sb);
        }

        sb.append("]");
        if (isDebugMode) {
            alerter.l7info(sb.toString());
        }
    }

    /**
     * Makes room under the limit, then inserts. With limit 100, 95 stored rows and 10 new items,
     * emptyCount is 5, so the 5 oldest rows are removed. With 100 stored rows, min(10, 100) = 10
     * are removed. When the stored count already exceeds the limit, neither branch matches and
     * nothing is removed. A null sb suppresses all log text.
     */
    private void insertTenantAgendaList(Long tenantId, String tid, List<TenantAgendaCollectInfo> insertInfoList, int limit, StringBuilder sb) throws TenantAgendaManagementException {
        try {

            DateTime startTime = DateTime.now();
            int insertCount = insertInfoList.size();
            int updatedEmptyCount = 0;
            int curTotalTenant = 0;

            if (insertCount > 0) {
                int updateCount = 0;
                // The count passes false as its second argument; the result decides how many old
                // rows must go before inserting.
                curTotalTenant = tenantAgendaService.countTenantAgendas(tid, false);

                if (curTotalTenant == limit) {
                    // Capped at the stored count, since no more rows than exist can be removed;
                    // 150 new items against 100 stored rows removes 100.
                    updateCount = Math.min(insertCount, curTotalTenant);

                } else if (curTotalTenant < limit) {
                    int emptyCount = limit - curTotalTenant;
                    if (insertCount > emptyCount) { // If needed to remove
                        updateCount = insertCount - emptyCount;
                    }
                }

                if (updateCount > 0) {
                    // The value returned by the removal is used only in the log line below, not in
                    // any later calculation.
                    updatedEmptyCount = tenantAgendaService.removeOldestTenantAgendasWithLimit(tenantId, updateCount);
                }

            }

            if (sb != null) {
                sb.append(Lang.get("services.mt.tenant.data.collect.agenda.update.before.insert.finished",
                        insertCount,
                        limit,
                        curTotalTenant,
                        updatedEmptyCount,
                        RenderingUtils.prettySeconds(startTime, DateTime.now())));
            }

            // B. Execute insertTenantAgendasInBatches
            if (insertCount > 0) {
                // Restarted so the insert log reports only the batch phase, not the eviction.
                startTime = DateTime.now();
                insertTenantAgendasInBatches(tid, insertInfoList, sb);
            }

            if (sb != null) {
                sb.append(Lang.get("services.mt.tenant.data.collect.agenda.insert.process.finished",
                        insertInfoList.size(), RenderingUtils.prettySeconds(startTime, DateTime.now())));
            }

        } catch (Throwable t) {
            // Every failure, Errors included, reaches the caller as
            // TenantAgendaManagementException; inside save that becomes a failed response.
            throw new TenantAgendaManagementException(t);
        }
    }

    /**
     * For each chunk, requests up to chunk-size reusable records from
     * getListEmptyTenantAgendaInsert and pairs them with the items in order. If fewer records come
     * back, only that many items are stored and the rest of the chunk is only noted in sb. A
     * failing chunk is logged through the alerter and the loop moves on, so earlier chunks stay
     * saved and the exception never reaches the caller.
     */
    private void insertTenantAgendasInBatches(
            String tid,
            List<TenantAgendaCollectInfo> insertInfoList,
            StringBuilder sb) {

        int total = insertInfoList.size();

        for (int i = 0; i < total; i += BATCH_SIZE) {
            DateTime startTime = DateTime.now();
            // Created fresh per chunk so a failed chunk leaves nothing behind for the next one.
            List<TenantAgenda> preparedTenantAgendaInsertList = new ArrayList<TenantAgenda>();
            try {
                int end = Math.min(i + BATCH_SIZE, total);
                // A view over the caller's list; it needs no copy because the list is not modified
                // while chunks are processed.
                List<TenantAgendaCollectInfo> batchInfoList = insertInfoList.subList(i, end);

                // 1. Query badly needed empty TenantAgenda
                List<TenantAgenda> emptyAgendas = tenantAgendaService.getListEmptyTenantAgendaInsert(batchInfoList.size());

                if (emptyAgendas.isEmpty() && sb != null) {
                    //nothing available, resulting in unsuccessfully processed TenantAgenda data.
                    sb.append("No available empty tenant agendas for this batch. ");

                } else {
                    // Ensure matching sizes
                    List<TenantAgendaCollectInfo> actualBatchInfoList = batchInfoList.subList(0, emptyAgendas.size());
                    // Process each pair
                    for (int j = 0; j < emptyAgendas.size(); j++) {
                        TenantAgendaCollectInfo info = actualBatchInfoList.get(j);
                        TenantAgenda agenda = emptyAgendas.get(j);

                        // 2. Assign TenantAgenda to an empty record and update the required fields
                        agenda.setTenant(tenantService.getTenantByUuid(tid))
                                .setType(info.getType())
                                .setVid(info.getVid())
                                .setCreatedTime(info.getCreatedTime());

                        // Copies the shared schedule, job and execution fields, which are
                        // identical for updates and inserts.
                        setTenantAgendaInfo(agenda, info);
                        preparedTenantAgendaInsertList.add(agenda);
                    }

                    // 3. Save the prepared TenantAgendas
                    gr.save(preparedTenantAgendaInsertList);

                    if (sb != null) {
                        sb.append(MessageFormat.format(" Batch insert: ({0} items inserted. Spent time: {1}). ",
                                preparedTenantAgendaInsertList.size(), RenderingUtils.prettySeconds(startTime, DateTime.now())));
                    }

                    // Records how many items in the chunk were not stored because too few records
                    // came back.
                    if (emptyAgendas.size() < batchInfoList.size() && sb != null) {
                        sb.append(MessageFormat.format(" Warning: Only inserted {0} out of {1} items due to limited empty agendas. ",
                                emptyAgendas.size(), batchInfoList.size()));
                    }
                }
            } catch (Exception e) {
                if (sb != null) {
                    sb.append("Error during batch processing: ").append(e.getMessage()).append(" ");
                }

                // Handle the info collect process error
                alerter.l7error(sb != null ? sb.toString() : "Error during batch processing: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Reconciles running items with stored rows whose running flag is true for the tenant.
     * Incoming items that getExist matches with true are kept as they are (their fields are not
     * refreshed here) and are removed from the list. Stored running rows that no item matched are
     * deleted, and the leftover items are inserted. Example: stored running ids 5, 7 and 9, with
     * item A matching 7 and item B matching nothing, gives a kept list of 7, deletes 5 and 9, and
     * inserts B.
     */
    private void handleRunningActivity(TenantDataCollectInfo tenantDataCollectDto, List<TenantAgendaCollectInfo> insertInfoList, int limit, int countCollectTimes, boolean isDebugMode) throws TenantAgendaManagementException {
        try {
            DateTime startTime = DateTime.now();
            String tid = tenantDataCollectDto.getUuid();
            Long tenantId = tenantDataCollectDto.getId();
            int rowDeleted = 0;

            // Retrieve all currently running TenantAgendas from the database
            List<TenantAgenda> runningTenantAgendaList = gr.getMultipleByAttribute(
                    TenantAgenda.class,
                    Restriction.withAlias("tenant"),
                    "running",
                    true,
                    "tenant.id",
                    tenantId
            );

            // Extract IDs of existing running TenantAgendas
            List<Long> dbRunningIds = runningTenantAgendaList
                    .stream()
                    .map(TenantAgenda::getId)
                    .collect(Collectors.toList());

            // List to track IDs of running TenantAgendas that still exist in tenantAgendaList
            List<Long> existRunningIds = new ArrayList<>();

            // Iterate over the list and remove records that exist in runningTenantAgendaList
            if (insertInfoList != null && !insertInfoList.isEmpty()) {
                Iterator<TenantAgendaCollectInfo> iterator = insertInfoList.iterator();
                while (iterator.hasNext()) {
                    TenantAgendaCollectInfo info = iterator.next();
                    TenantAgenda existRunning = tenantAgendaService.getExist(tid, info, true);
                    if (existRunning != null) {
                        existRunningIds.add(existRunning.getId());
                        // Removing the match from the caller's list leaves only new running items,
                        // which are then inserted, and it is why the debug count below reports
                        // inserts.
                        iterator.remove();
                    }
                }
            }

            // Identify IDs of currently running TenantAgendas that no longer exist in the incoming list
            List<Long> toDeleteIds = dbRunningIds
                    .stream()
                    .filter(id -> !existRunningIds.contains(id))
                    .collect(Collectors.toList());

            // Deleting before inserting means the stored-row count in insertTenantAgendaList
            // already excludes these rows, so fewer oldest rows are evicted.
            if (!toDeleteIds.isEmpty()) {
                rowDeleted = tenantAgendaService.removeTenantAgendasByIdList(tenantId, toDeleteIds);
            }

            if (insertInfoList != null && !insertInfoList.isEmpty()) {
                // A null sb means no timing text is built for these inserts; only the summary
                // below is logged.
                insertTenantAgendaList(tenantId, tid, insertInfoList, limit, null);
            }

            if (isDebugMode) alerter.l7info(
                    Options.prefixedBy(tenantDataCollectDto, tenantDataCollectDto.getName()),
                    "services.mt.tenant.data.collect.handle.running.activity.finished",
                    CommonConstants.TENANT_DATA_COLLECT_TYPE.AGENDA,
                    countCollectTimes,
                    rowDeleted,
                    (insertInfoList == null) ? 0 : insertInfoList.size(),
                    runningTenantAgendaList.isEmpty() ? "" : CollectionUtils.toPrettyString(runningTenantAgendaList),
                    existRunningIds == null ? "" : StringUtils.join(existRunningIds,", "),
                    toDeleteIds == null ? "" : StringUtils.join(toDeleteIds,", "),

                    RenderingUtils.prettySeconds(startTime, DateTime.now()));


        } catch (Exception e) {
            // Wraps checked and runtime exceptions alike, so save sees one exception type from
            // this step.
            throw new TenantAgendaManagementException(e);
        }
    }

    /**
     * Copies every collected schedule, job and execution field onto the entity, overwriting
     * earlier values even with nulls. The one default is lastUpdated, which is set to the current
     * time when the collected value is null. Tenant, type, vid and createdTime are left alone, so
     * an update never changes a row's identity.
     */
    private void setTenantAgendaInfo(TenantAgenda tenantAgenda, TenantAgendaCollectInfo info) {
        tenantAgenda
                .setName(info.getName())
                .setRunning(info.getRunning())
                .setAutoCreatedTime(info.getAutoCreatedTime())
                .setAutoTimezoneStr(info.getAutoTimezoneStr())
                .setSchUuid(info.getSchUuid())
                .setSchSilent(info.getSchSilent())
                .setSchCalculateFromNow(info.getSchCalculateFromNow())
                .setSchRunNow(info.getSchRunNow())
                .setSchRunOnce(info.getSchRunOnce())
                .setSchRepoMaintenanceType(info.getSchRepoMaintenanceType())
                .setSchName(info.getSchName())
                .setSchReferenceTime(info.getSchReferenceTime())
                .setSchEffectiveDate(info.getSchEffectiveDate())
                .setSchType(info.getSchType())
                .setSchStartTime(info.getSchStartTime())
                .setSchEndTime(info.getSchEndTime())
                .setSchEveryType(info.getSchEveryType())
                .setSchTimezone(info.getSchTimezone())
                .setSchEvery(info.getSchEvery())
                .setSchTriggerItem(info.getSchTriggerItem())
                .setSchTriggerItemSchedule(info.getSchTriggerItemSchedule())
                .setSchTriggerRunType(info.getSchTriggerRunType())
                .setSchTriggerEvents(info.getSchTriggerEvents())
                .setSchMonthlyEveryType(info.getSchMonthlyEveryType())
                .setSchDayOfWeek(info.getSchDayOfWeek())
                .setSchDayOfMonth(info.getSchDayOfMonth())
                .setSchMonth(info.getSchMonth())
                .setJobId(info.getJobId())
                .setJobType(info.getJobType())
                .setJobSchId(info.getJobSchId())
                .setJobSchEnabled(info.getJobSchEnabled())
                .setJobSchRetentionType(info.getJobSchRetentionType())
                .setOn(info.getOn())
                .setJobSchNextTriggeredRun(info.getJobSchNextTriggeredRun())
                .setJobSchNextTriggeredRunType(info.getJobSchNextTriggeredRunType())
                .setJobSchNextRun(info.getJobSchNextRun())
                .setJobSchPreviousNextRun(info.getJobSchPreviousNextRun())
                .setJobSchPosition(info.getJobSchPosition())
                .setJobSchCustomKeepSavepointCount(info.getJobSchCustomKeepSavepointCount())
                .setJobSchCustomKeepSavepointType(info.getJobSchCustomKeepSavepointType())
                .setJobSchKeepImmutableSavepointCount(info.getJobSchKeepImmutableSavepointCount())
                .setJobSchEstimatedMillis(info.getJobSchEstimatedMillis())
                .setJobSchJobEnabledForProcessing(info.getJobSchJobEnabledForProcessing())
                .setIdItemExecution(info.getIdItemExecution())
                .setFinishedExecutionType(info.getFinishedExecutionType())
                .setFinishedExecutionTargetVid(info.getFinishedExecutionTargetVid())
                .setFinishedExecutionTargetSubVid(info.getFinishedExecutionTargetSubVid())
                .setFinishedExecutionTitle(info.getFinishedExecutionTitle())
                .setFinishedExecutionState(info.getFinishedExecutionState())
                .setFinishedExecutionStarted(info.getFinishedExecutionStarted())
                .setFinishedExecutionEnd(info.getFinishedExecutionEnd())
                .setLastUpdated(info.getLastUpdated() == null ? DatetimeUtils.getCurrentDatetime() : info.getLastUpdated()
                );
    }


}
