package com.company.product.services.transporter.loadBalancing;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteClosure3;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.core.dto.TransporterDetailedLoad;
import com.company.product.services.transporter.loadBalancing.call.AssignLoadResponse;
import com.company.product.services.transporter.loadBalancing.call.TransporterLoadStatisticResponse;
import com.company.product.services.transporter.loadBalancing.dto.JobLoad;
import com.company.product.services.transporter.loadBalancing.dto.LoadDetailsHolder;
import com.company.product.services.transporter.loadBalancing.dto.LoadRequest;
import com.company.product.services.transporter.loadBalancing.dto.TransporterLoad;
import com.company.product.services.transporter.loadBalancing.events.TransporterIsBusyAlarm;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring service; its state lives in the tenant-local holders below, and blocked callers wait on
 * their own LoadRequest rather than on LOCK, so releases and re-checks by other threads can still
 * run while they wait.
 */
@Service
public class TransporterLoadManagerService implements TenantLifecycleAware {
    /**
     * Looks up TransporterHost and Job entities by id; getJobObjectCount also uses it to run a
     * counting query inside a read block.
     */
    @Autowired private GenericResolver gr;
    @Autowired private TaskExecutorService taskExecutorService;
    /**
     * Every log line here is a localized message key plus arguments; alarmWarning on the same
     * object raises the busy-transporter alarm.
     */
    @Autowired @Qualifier("AlerterTransporter") private Alerter alerter;
    /**
     * Read only by expireRequests, for the number of hours a request may stay in the created
     * state.
     */
    @Autowired @Qualifier("SettingsService") protected SettingsService settingsService;
    /**
     * Decides in sortLoadRequests whether the queue is ordered by job priority.
     */
    @Autowired private LicensingService licensingService;

    /**
     * One monitor for all tenants. Java monitors are reentrant, so unregisterJobRun can call
     * removeLoad, which synchronizes again, without deadlocking.
     */
    private final Object LOCK = new Object();

    /**
     * Per-tenant holder; initialValue builds an empty GlobalLoadHolder for a tenant that has none
     * yet. The periodic tasks use getCopy to reach every tenant's holder, and removeAllTenantData
     * drops one holder.
     */
    private final TenantLocal<GlobalLoadHolder> loads = new TenantLocal<GlobalLoadHolder>() {
        @Override
        protected GlobalLoadHolder initialValue() {
            return new GlobalLoadHolder();
        }
    };

    /**
     * jobLoadMap and actionLoadMap count satisfied requests per job id and per action id, requests
     * is the queue whose order decides who is served first, and transporterLoadMap holds the units
     * currently granted per transporter id; a host with no entry holds no units. The constructor
     * numbers are only initial capacities.
     */
    private static class GlobalLoadHolder {
        private final Map<Long, JobLoad> jobLoadMap = new HashMap<>(100);
        private final Map<Long, JobLoad> actionLoadMap = new HashMap<>(100);
        private final List<LoadRequest> requests = new ArrayList<>(1000);
        private final Map<Long, TransporterLoad> transporterLoadMap = new HashMap<>(20);
    }

    /**
     * Outcome of canAssignLoad: success is true only when no checked host lacked room,
     * busyTransporters lists the hosts that lacked room, and limited tells whether a shortage came
     * from the per-job cap rather than the host maximum.
     */
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    @ToString
    @EqualsAndHashCode
    @Setter
    @Getter
    private static class CanAssignLoadResponse {
        private boolean success;
        private boolean limited;
        private Long[] busyTransporters;

        /**
         * Error-path constructor: limited stays false and busyTransporters stays null, so callers
         * that read the busy list must cope with null.
         */
        private CanAssignLoadResponse(boolean success) {
            this.success = success;
        }
    }

    /**
     * Only the master tenant schedules the periodic tasks, and each task iterates every tenant's
     * holder through getCopy, so one set of tasks covers all tenants.
     */
    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant()) {
            String watchdogTaskName = Lang.get("services.transporter.watchdog.task.name");
            // The expiry watchdog runs every TRANSPORTER_LOAD_WATCHDOG_FREQUENCY seconds.
            Schedule watchdogSchedule = Schedule.createPeriodical(UUID.randomUUID(), watchdogTaskName, ScheduleConstants.EveryType.SECOND,
                    CommonConstants.TRANSPORTER_LOAD_WATCHDOG_FREQUENCY, null).beSilent();
            taskExecutorService.queueUnique(watchdogTaskName, BasicAccountInfo.createMasterSystem(), watchdogSchedule,
                    (TaskClosure) factory -> runPeriodicWatchdog());

            String dumpTaskName = Lang.get("services.transporter.dump.task.name");
            // The statistics dump runs every 10 minutes.
            Schedule dumpSchedule = Schedule.createPeriodical(UUID.randomUUID(), dumpTaskName, ScheduleConstants.EveryType.MINUTE,
                    10, null).beSilent();
            taskExecutorService.queueUnique(dumpTaskName, BasicAccountInfo.createMasterSystem(), dumpSchedule,
                    (TaskClosure) factory -> runPeriodicStatisticsDump());

            String reporterTaskName = Lang.get("services.transporter.reporter.task.name");
            // The busy-transporter reporter runs every TRANSPORTER_LOAD_REPORTER_FREQUENCY
            // minutes.
            Schedule reporterSchedule = Schedule.createPeriodical(UUID.randomUUID(), reporterTaskName, ScheduleConstants.EveryType.MINUTE,
                    CommonConstants.TRANSPORTER_LOAD_REPORTER_FREQUENCY, null).beSilent();
            taskExecutorService.queueUnique(reporterTaskName, BasicAccountInfo.createMasterSystem(), reporterSchedule,
                    (TaskClosure) factory -> runJobReporterTask());
        }
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        // Disabling and removing a tenant both drop its whole holder: queue, counters and host
        // loads.
        removeAllTenantData(request.getTid());
    }

    @Override
    public void tenantRemove(TenantRemoveLifecycleRequest request) {
        removeAllTenantData(request.getTid());
    }

    /**
     * Drops the tenant's holder under LOCK so no other thread is reading or changing it at that
     * moment; the queued requests are not closed or woken by this call.
     */
    private void removeAllTenantData(String tid) {
        //consider cleaning all waiting requests and transporters loads
        synchronized (LOCK) {
            loads.remove(tid);
        }
    }

    /**
     * First phase for a job: creates one request per description in a single lock hold and returns
     * a LoadResult per description, in the input order, whose request id is later passed to
     * assignJobLoad. The timeout and stop listener stay null until tryCreateLoad calls initialize.
     * limitedTransporterLoad is the per-job cap that hasEnoughLoad and assignLoad apply.
     */
    public List<LoadResult> registerJobRun(Long jobId, boolean highPriorityLoad, @N Integer limitedTransporterLoad, List<RequestDescription> requestDescriptions, @N Integer jobPriority) {
        List<LoadResult> results = new ArrayList<>(requestDescriptions.size());

        synchronized (LOCK) {
            alerter.l7info("services.transporter.job.registering", jobId, StringUtils.join(requestDescriptions, ","), jobPriority);

            for (RequestDescription requestDescription : requestDescriptions) {
                LoadResult loadResult = registerLoadRequest(jobId, null, limitedTransporterLoad, null, null, requestDescription, highPriorityLoad, jobPriority);
                results.add(loadResult);
            }
        }

        return results;
    }

    /**
     * Same as registerJobRun, but each request carries both the job id and the action id, so it
     * can later be released by action id through unregisterSiteRecoveryActionRun.
     */
    public List<LoadResult> registerSiteRecoveryActionRun(Long jobId, Long actionId, Integer limitedTransporterLoad, boolean highPriorityLoad, List<RequestDescription> requestDescriptions, @N Integer jobPriority) {
        List<LoadResult> results = new ArrayList<>(requestDescriptions.size());

        synchronized (LOCK) {
            alerter.l7info("services.transporter.site.recovery.action.registering", jobId, actionId, StringUtils.join(requestDescriptions, ","), jobPriority);

            for (RequestDescription requestDescription : requestDescriptions) {
                LoadResult loadResult = registerLoadRequest(jobId, actionId, limitedTransporterLoad, null, null, requestDescription, highPriorityLoad, jobPriority);
                results.add(loadResult);
            }
        }

        return results;
    }

    /**
     * The caller must hold LOCK. The new request is appended and the whole queue is re-sorted each
     * time, so with the priority licence the queue stays ordered by priority then id, and without
     * it stays in arrival order.
     */
    private LoadResult registerLoadRequest(@N Long jobId, @N Long actionId, @N Integer limitedTransporterLoad, @N Integer waitingTimeoutSeconds, @N StopListener stopListener, RequestDescription requestDescription, boolean highPriorityLoad, @N Integer jobPriority) {
        LoadRequest loadRequest = new LoadRequest(jobId, actionId, requestDescription, waitingTimeoutSeconds, stopListener, limitedTransporterLoad, highPriorityLoad, jobPriority);
        loads.get().requests.add(loadRequest);

        sortLoadRequests();

        return new LoadResult(loadRequest.getId(), requestDescription);
    }

    /**
     * Ends a job run: satisfied requests give their units back through removeLoad, which also
     * closes them with DONE, while unsatisfied ones are closed with CANCEL so their waiters wake;
     * each is then removed from the queue. removeLoad runs its own iterator over the same list
     * but, with false, only reads it, so this loop's iterator stays valid.
     */
    public void unregisterJobRun(Long jobId) {
        synchronized (LOCK) {
            alerter.l7info("services.transporter.job.unregistering", jobId);
            List<LoadRequest> requests = loads.get().requests;
            Iterator<LoadRequest> iterator = requests.iterator();

            while (iterator.hasNext()) {
                LoadRequest request = iterator.next();

                if (jobId.equals(request.getJobIdentifier())) {
                    if (request.isSatisfied()) {
                        removeLoad(request.getId(), false);
                    } else {
                        request.closeAndWake(LoadRequest.CLOSE_REASON.CANCEL);
                    }

                    removeRequest(iterator, request);
                }
            }

            //just in case something went wrong
            loads.get().jobLoadMap.remove(jobId);

            // Also takes the job id off every host's job set, covering hosts whose set still lists
            // the job after the loop above.
            for (TransporterLoad load : loads.get().transporterLoadMap.values()) {
                if (load.getJobIds() != null) {
                    load.getJobIds().remove(jobId);
                }
            }
        }
    }

    /**
     * Same flow as unregisterJobRun, matched on the action id; the job-based counters are still
     * updated by removeLoad through each request's job id.
     */
    public void unregisterSiteRecoveryActionRun(Long actionId) {
        synchronized (LOCK) {
            alerter.l7info("services.transporter.site.recovery.action.unregistering", actionId);
            List<LoadRequest> requests = loads.get().requests;
            Iterator<LoadRequest> iterator = requests.iterator();

            while (iterator.hasNext()) {
                LoadRequest request = iterator.next();

                if (actionId.equals(request.getActionIdentifier())) {
                    if (request.isSatisfied()) {
                        removeLoad(request.getId(), false);
                    } else {
                        request.closeAndWake(LoadRequest.CLOSE_REASON.CANCEL);
                    }

                    removeRequest(iterator, request);
                }
            }

            //just in case something went wrong
            loads.get().actionLoadMap.remove(actionId);

            // Takes the action id off every host's action set; the null check covers hosts whose
            // set was never created.
            for (TransporterLoad load : loads.get().transporterLoadMap.values()) {
                if (load.getActionIds() != null) {
                    load.getActionIds().remove(actionId);
                }
            }
        }
    }

    /**
     * Second phase for a registered job request: tryCreateLoad attaches the demand under LOCK,
     * then continueLoadAssignment runs without it and may block. A null request, meaning the id
     * was not found, nothing was granted or an exception was logged, yields ERROR without waiting.
     */
    public AssignLoadResponse assignJobLoad(LoadResult loadResult, @N Integer waitingTimeoutSeconds, @N StopListener stopListener, Map<Long, LoadDetailsRequestHolder> requestedLoad, boolean highPriorityLoad, ExecuteClosure3 beforeWaitStartCallback) {
        LoadRequest loadRequest = tryCreateLoad(loadResult.getRequestId(), waitingTimeoutSeconds, stopListener, requestedLoad, highPriorityLoad);

        if (loadRequest == null) {
            return new AssignLoadResponse(loadResult.getRequestDescription(), AssignLoadResponse.RESULT.ERROR);
        }

        return continueLoadAssignment(loadRequest, beforeWaitStartCallback);
    }

    /**
     * True only when the host lists the job and the first queued request of that job is satisfied;
     * later requests of the same job are not looked at because of the break. Example: job 7 has
     * requests A (waiting) then B (satisfied) on host 3, which gives false.
     */
    public boolean isAssignedLoad(long jobId, long transporterId) {
        synchronized (LOCK) {
            boolean assigned = false;

            TransporterLoad transporterLoad = loads.get().transporterLoadMap.get(transporterId);

            if (transporterLoad != null && transporterLoad.getJobIds().contains(jobId)) {
                for (LoadRequest loadRequestToCheck : loads.get().requests) {
                    if (Long.valueOf(jobId).equals(loadRequestToCheck.getJobIdentifier())) {
                        assigned = loadRequestToCheck.isSatisfied();
                        break;
                    }
                }
            }

            return assigned;
        }
    }

    /**
     * Registration and initialization happen in one lock hold, so no other thread can register or
     * sort in between. The request has no job id, no action id, no per-job cap and no priority.
     */
    public AssignLoadResponse assignNonJobLoad(RequestDescription requestDescription, @N Integer waitingTimeoutSeconds, @N StopListener stopListener, Map<Long, LoadDetailsRequestHolder> requestedLoad, boolean highPriorityLoad) {
        LoadRequest loadRequest;
        synchronized (LOCK) {
            alerter.l7info("services.transporter.registering", String.valueOf(requestDescription));
            LoadResult loadResult = registerLoadRequest(null, null, null, waitingTimeoutSeconds, stopListener, requestDescription, highPriorityLoad, null);

            loadRequest = tryCreateLoad(loadResult.getRequestId(), waitingTimeoutSeconds, stopListener, requestedLoad, highPriorityLoad);

            if (loadRequest == null) {
                return new AssignLoadResponse(requestDescription, AssignLoadResponse.RESULT.ERROR);
            }
        }
        // Called after leaving LOCK so a possible wait does not block other threads.
        return continueLoadAssignment(loadRequest, null);
    }

    /**
     * processWaitingOthers runs first, which may grant this request or move it from waiting-others
     * to waiting. If it is then neither waiting nor waiting-others, it has been granted or closed
     * and the answer returns at once; otherwise the callback runs and the thread blocks.
     */
    private AssignLoadResponse continueLoadAssignment(LoadRequest loadRequest, ExecuteClosure3 beforeWaitStartCallback) {
        processWaitingOthers();

        if (!loadRequest.isWaiting() && !loadRequest.isWaitingOthers()) {
            alerter.l7info("services.transporter.processed", loadRequest.toString());

            // The granted map is put into a new HashMap, so later changes to the request's map do
            // not show in the response.
            return new AssignLoadResponse(loadRequest.getId(),
                    loadRequest.getRequestDescription(),
                    convertLoadRequestResult(loadRequest),
                    new HashMap<>(loadRequest.getAllocatedLoad()));
        }

        // Runs only when the caller is about to block; failures are logged and swallowed so the
        // wait still starts.
        executeCallback(beforeWaitStartCallback);

        return waitOnRequest(loadRequest);
    }

    /**
     * Walks the queue from the front and stops at the first request still in the created state, so
     * waiting-others requests behind an uninitialized one stay as they are. Example: queue [A
     * waiting-others, B created, C waiting-others] gives a decision for A only. Each
     * waiting-others request it reaches is either granted or moved to waiting with its list of
     * busy hosts, after which processWaiting handles it.
     */
    public void processWaitingOthers() {
        synchronized (LOCK) {
            alerter.l7info("services.transporter.processing.waiting_others");

            for (LoadRequest loadRequest : loads.get().requests) {
                if (loadRequest.isCreated()) {
                    alerter.l7info("services.transporter.request.skip.created", loadRequest.toString());
                    break;
                }

                if (loadRequest.isWaitingOthers()) {
                    alerter.l7info("services.transporter.found.waiting_others", loadRequest.toString());

                    CanAssignLoadResponse response = canAssignLoad(loadRequest);
                    if (!response.isSuccess()) {
                        // setWaiting records the busy hosts and the limited flag; advance is then
                        // called with no granted units.
                        loadRequest.setWaiting(response.getBusyTransporters(), response.isLimited()).advance(Collections.emptyMap());
                        alerter.l7warn("services.transporter.request.set.wait", loadRequest.toString());
                    } else {
                        Map<Long, LoadDetailsHolder> allocatedLoad = assignLoad(loadRequest);
                        // advance is called only when assignLoad returned something; assignLoad
                        // returns an empty map only when the request names no host.
                        if (!allocatedLoad.isEmpty()) {
                            loadRequest.advance(allocatedLoad);
                        }
                    }
                }
            }
        }
    }

    /**
     * Re-checks every waiting request of the current tenant in queue order and grants each one
     * that fits now, so a later small request can be granted while an earlier larger one keeps
     * waiting. Example: host max 10, current 8, waiting A wants GENERIC_TASK only on a full host
     * and B on this host passes, so B is granted and A stays. Any Throwable is logged so the
     * caller is not interrupted.
     */
    public void processWaiting() {
        try {
            synchronized (LOCK) {
                GlobalLoadHolder loadHolder = loads.get();
                alerter.l7info("services.transporter.processing.waiting", loadHolder.requests.size());

                for (LoadRequest loadRequest : loadHolder.requests) {
                    if (loadRequest.isWaiting()) {
                        if (canAssignLoad(loadRequest).isSuccess()) {
                            Map<Long, LoadDetailsHolder> allocatedLoad = assignLoad(loadRequest);
                            if (!allocatedLoad.isEmpty()) {
                                loadRequest.advance(allocatedLoad);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Blocks in LoadRequest.waitOn without holding LOCK, then builds the response from the final
     * state; convertLoadRequestResult throws if the request is neither satisfied nor closed. An
     * interrupt gives an ERROR response.
     */
    private AssignLoadResponse waitOnRequest(LoadRequest loadRequest) {
        try {
            alerter.l7info("services.transporter.starting.wait", loadRequest.toString());

            loadRequest.waitOn();

            alerter.l7info("services.transporter.starting.wait.done", loadRequest.toString());

            return new AssignLoadResponse(loadRequest.getId(),
                    loadRequest.getRequestDescription(),
                    convertLoadRequestResult(loadRequest),
                    new HashMap<>(loadRequest.getAllocatedLoad()));
        } catch (InterruptedException e) {
            alerter.error(e);
            return new AssignLoadResponse(loadRequest.getRequestDescription(), AssignLoadResponse.RESULT.ERROR);
        }
    }

    /**
     * Looks up the registered request by id and notes whether any request ahead of it in the queue
     * is still created or waiting-others. The demand map, keyed by transporter id, is converted
     * into LoadDetailsHolder objects for the request's job id and stored by initialize with the
     * timeout, stop listener and priority flag. When a request ahead is still unresolved, this one
     * becomes waiting-others to keep queue order; otherwise it is granted or set waiting. Returns
     * null when the id is unknown, nothing was granted, or any Throwable was caught.
     */
    private LoadRequest tryCreateLoad(Long requestId, @N Integer waitingTimeoutSeconds, @N StopListener stopListener, Map<Long, LoadDetailsRequestHolder> requestedLoad, boolean useHighPriorityLoad) {
        try {
            LoadRequest loadRequest = null;
            synchronized (LOCK) {
                boolean hasIllegalRequestsBefore = false;

                alerter.l7info("services.transporter.trying.creating.load", requestId);
                List<LoadRequest> loadRequests = loads.get().requests;
                if (!loadRequests.isEmpty()) {
                    alerter.l7info("services.transporter.request.waiting.in.queue", loadRequests);
                }

                for (LoadRequest loadRequestToCheck : loadRequests) {
                    // Only requests ahead of the match feed the flag, because the loop breaks here
                    // before the check below.
                    if (requestId.longValue() == loadRequestToCheck.getId()) {
                        loadRequest = loadRequestToCheck;
                        break;
                    }

                    if (!hasIllegalRequestsBefore &&
                            (loadRequestToCheck.isCreated() || loadRequestToCheck.isWaitingOthers())) {
                        hasIllegalRequestsBefore = true;
                    }
                }

                if (loadRequest == null) {
                    alerter.l7warn("services.transporter.request.not.found", requestId);
                    return null;
                }

                Map<Long, LoadDetailsHolder> newRequestedLoad = new HashMap<>();
                for (Map.Entry<Long, LoadDetailsRequestHolder> entry : requestedLoad.entrySet()) {
                    newRequestedLoad.put(entry.getKey(), new LoadDetailsHolder(
                            entry.getValue().convertToLoadDetailsMap(loadRequest.getJobIdentifier())
                    ));
                }

                loadRequest.initialize(waitingTimeoutSeconds, stopListener, newRequestedLoad, useHighPriorityLoad);

                if (hasIllegalRequestsBefore) {
                    alerter.l7warn("services.transporter.request.hiprio.exist", loadRequest.toString());
                    return loadRequest.setWaitingOthers();
                } else {
                    CanAssignLoadResponse response = canAssignLoad(loadRequest);
                    if (response.isSuccess()) {
                        Map<Long, LoadDetailsHolder> allocatedLoad = assignLoad(loadRequest);
                        // An empty map means the demand named no host; null then becomes an ERROR
                        // response in the callers.
                        if (allocatedLoad.isEmpty()) {
                            return null;
                        }
                        loadRequest.allocateLoad(allocatedLoad);
                    } else {
                        // Not granted: the request records the busy hosts and whether the shortage
                        // came from the per-job cap, and the caller will block on it.
                        loadRequest.setWaiting(response.getBusyTransporters(), response.isLimited());
                    }
                    return loadRequest;
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * Checks each host named in the demand. Hosts with no demand entry or no current load entry
     * are skipped, so a host holding no units counts as having room. Example: demand on hosts 1
     * and 2, host 1 holds nothing and host 2 is full, which gives success false and
     * busyTransporters [2]. Any Throwable gives a failure with a null busy list.
     */
    private CanAssignLoadResponse canAssignLoad(LoadRequest request) {
        try {
            alerter.l7info("services.transporter.can.assign", request.toString());
            List<Long> busyTransporters = new ArrayList<>();
            boolean success = true;
            boolean limited = false;

            for (long thId : request.getRequestedLoad().keySet()) {
                TransporterHost th = gr.get(TransporterHost.class, thId);
                TransporterLoad currentLoad = loads.get().transporterLoadMap.get(thId);
                LoadDetailsHolder requestedLoad = request.getRequestedLoad().get(thId);

                if (requestedLoad == null || currentLoad == null) continue;

                Pair<Boolean, Boolean> response = hasEnoughLoad(th,
                        currentLoad.getLoadHolder(),
                        requestedLoad,
                        request.getLimitedTransporterLoad(),
                        request.getJobIdentifier(),
                        request.isHighPriorityLoad());
                if (!response.getOne()) {
                    // limited is overwritten for each busy host, so it ends with the value from
                    // the last busy host in the map's iteration order.
                    limited = response.getTwo();
                    alerter.l7warn("services.transporter.too.much.load", th.getName(), currentLoad.toString(), requestedLoad.toString(), th.getLoadFactor(), limited, request.toString());
                    busyTransporters.add(thId);
                    success = false;
                }
            }

            return new CanAssignLoadResponse(success, limited, busyTransporters.toArray(new Long[busyTransporters.size()]));
        } catch (Throwable t) {
            alerter.error(t);
            return new CanAssignLoadResponse(false);
        }
    }

    /**
     * Returns a pair (room available, shortage caused by the per-job cap). It only asks whether at
     * least one unit is free; assignLoad later grants up to the free amount. Example: max 8,
     * current 5, request 6 passes here and assignLoad grants 3. DISK_MOUNT never shares a host
     * with other load types: a demand mixing it with another type throws, a host already holding
     * DISK_MOUNT accepts only DISK_MOUNT demand, and a DISK_MOUNT demand needs a host holding
     * nothing else.
     */
    private Pair<Boolean, Boolean> hasEnoughLoad(TransporterHost th,
                                      LoadDetailsHolder currentLoadHolder,
                                      LoadDetailsHolder requestedLoadHolder,
                                      @N Integer limitedTransporterLoad,
                                      @N Long jobId,
                                      boolean highPriorityLoad) {
        Map<TransporterHost.LOAD_TYPE, Map<Long, Integer>> requestedLoad = requestedLoadHolder.getLoadMap();
        boolean hasEnoughLoad = true;
        boolean isLimited = false;

        // The demand map has more than one load type key while asking for DISK_MOUNT, which is
        // rejected outright.
        if (requestedLoadHolder.getLoadFor(TransporterHost.LOAD_TYPE.DISK_MOUNT) > 0 && requestedLoad.size() != 1) {
            throw new FeatureNotSupportedException(TransporterHost.LOAD_TYPE.DISK_MOUNT.name() + " transporter load is exclusive");
        }

        if (currentLoadHolder.getLoadFor(TransporterHost.LOAD_TYPE.DISK_MOUNT) > 0) {
            if (requestedLoadHolder.hasLoadsOtherThan(TransporterHost.LOAD_TYPE.DISK_MOUNT)) {
                //disk mount load is exclusive, can't add other loads next to it
                hasEnoughLoad = false;
            } else {
                Integer maxUnits = th.getMaxLoad(TransporterHost.LOAD_TYPE.DISK_MOUNT, highPriorityLoad);
                Integer currentUnits = currentLoadHolder.getLoadFor(TransporterHost.LOAD_TYPE.DISK_MOUNT);

                // Example: DISK_MOUNT max 2 with 1 in use leaves 1 free, which passes; with 2 in
                // use it fails.
                hasEnoughLoad = maxUnits - currentUnits > 0;
            }
        } else if (requestedLoadHolder.getLoadFor(TransporterHost.LOAD_TYPE.DISK_MOUNT) <= 0) {
            for (TransporterHost.LOAD_TYPE type : requestedLoad.keySet()) {
                Integer maxUnits = th.getMaxLoad(type, highPriorityLoad);
                Integer currentUnits = currentLoadHolder.getLoadFor(type);

                // A type the host holds nothing of passes without comparing against the maximum.
                if (currentUnits == 0) {
                    continue;
                }

                int maxPossibleUnits = maxUnits - currentUnits;

                if (maxPossibleUnits > 0) {
                    if (shouldCheckLimitedTransporterLoadForJob(maxUnits, jobId, limitedTransporterLoad)) {
                        // Example: max 8, host current 7, job cap 6 and the job already holds 6
                        // gives 1 unit free for the host but 0 for the job, so the result is
                        // (false, true).
                        maxPossibleUnits = limitedTransporterLoad - currentLoadHolder.getLoadForJob(type, jobId);

                        if (maxPossibleUnits <= 0) {
                            hasEnoughLoad = false;
                            isLimited = true;
                            break;
                        }
                    }
                } else {
                    // The host maximum for this type is reached; limited stays false.
                    hasEnoughLoad = false;
                    break;
                }
            }
        } else {
            if (currentLoadHolder.hasLoadsOtherThan(TransporterHost.LOAD_TYPE.DISK_MOUNT)) {
                //if we have any other loads, can't add the disk load request
                hasEnoughLoad = false;
            } else {
                // The host holds no DISK_MOUNT; the demand passes if the host allows at least one
                // DISK_MOUNT unit.
                int maxUnits = th.getMaxLoad(TransporterHost.LOAD_TYPE.DISK_MOUNT, highPriorityLoad);
                hasEnoughLoad = maxUnits > 0;
            }
        }

        // Raw ImmutablePair; getOne is the room flag and getTwo the limited flag.
        return new ImmutablePair(hasEnoughLoad, isLimited);
    }

    /**
     * The limited transporter load is a per job limit on a transporter, on top of the global max units.
     * It is only applied for a job when it is set, positive and lower than the max units, for example:
     *   limited        max
     *     6            8
     * This means that the job gets at most 6 units on the transporter.
     * A limit equal to or higher than the max units is ignored.
     */
    private boolean shouldCheckLimitedTransporterLoadForJob(Integer maxUnits, @N Long jobId, @N Integer limitedTransporterLoad) {
        // A null job id turns the cap off, so non-job requests are only bounded by the host
        // maximum.
        return jobId != null &&
                limitedTransporterLoad != null &&
                limitedTransporterLoad > 0 &&
                limitedTransporterLoad < maxUnits;
    }

    /**
     * Free units are the smaller of host room and the job's remaining cap. Example: max 8, current
     * 5, cap 6, job holds 4 gives min(3, 2) = 2.
     */
    private int calculateMaxPossibleUnits(Integer limitedTransporterLoad, Integer currentUnitsForJob, Integer globalMaxUnits, Integer globalCurrentUnits) {
        int maxUnitsPossible = globalMaxUnits - globalCurrentUnits;
        int maxUnitsPossibleForJob = limitedTransporterLoad - currentUnitsForJob;

        return Math.min(maxUnitsPossible, maxUnitsPossibleForJob);
    }

    //TODO: optimize
    private Map<Long, LoadDetailsHolder> assignLoad(LoadRequest request) {
        // The caller must hold LOCK, and canAssignLoad should have passed, because a non-positive
        // grant throws FeatureNotSupportedException to the caller. For each host and each
        // requested type it grants the smaller of the demand and the free room, adds that to the
        // host's current load under the request's job id, and records the job on the host. Every
        // GENERIC_TASK demand is replaced by one shared amount so all hosts get the same number.
        // The request is then counted and marked satisfied.
        Map<Long, LoadDetailsHolder> requestedLoadMap = request.getRequestedLoad();
        Map<Long, LoadDetailsHolder> allocatedLoadMap = new HashMap<>();

        alerter.l7info("services.transporter.starting.assignment", request.toString());

        if (request.isJobRequest()) {
            // The counter entry must exist before the increment at the end of the method.
            loads.get().jobLoadMap.putIfAbsent(request.getJobIdentifier(), new JobLoad());
        } else if (request.isActionRequest()) {
            loads.get().actionLoadMap.putIfAbsent(request.getActionIdentifier(), new JobLoad());
        }

        // Per-job cap carried from registration; null or a value not below a host's maximum means
        // no cap.
        Integer limitedTransporterLoad = request.getLimitedTransporterLoad();

        //we set requested disk load to a common number to make sure all transporters get the same load
        Integer adjustedRequestedDiskUnits = calculatedAdjustedRequestedDiskCount(requestedLoadMap, limitedTransporterLoad, request.getJobIdentifier(), request.isHighPriorityLoad());

        // Hosts with no current entry get an empty TransporterLoad here, which is why
        // canAssignLoad could skip them.
        for (long thId : requestedLoadMap.keySet()) {
            TransporterHost th = gr.get(TransporterHost.class, thId);
            LoadDetailsHolder requestedLoadHolder = requestedLoadMap.get(thId);
            LoadDetailsHolder allocatedLoadHolder;
            LoadDetailsHolder maxLoadHolder = new LoadDetailsHolder();

            TransporterLoad currentTransporterLoad = loads.get().transporterLoadMap.computeIfAbsent(
                    thId, k -> new TransporterLoad()
            );
            LoadDetailsHolder currentLoadHolder = currentTransporterLoad.getLoadHolder();
            allocatedLoadMap.put(thId, allocatedLoadHolder = new LoadDetailsHolder());

            for (TransporterHost.LOAD_TYPE type : requestedLoadHolder.getLoadMap().keySet()) {
                Integer maxUnits = th.getMaxLoad(type, request.isHighPriorityLoad());
                Integer currentUnits = currentLoadHolder.getLoadFor(type);
                // The shared GENERIC_TASK amount is the smallest grant any host could make.
                // Example: hosts with room 5 and 2 both asked for 4, so each gets 2.
                Integer requestedUnits = type == TransporterHost.LOAD_TYPE.GENERIC_TASK ?
                        adjustedRequestedDiskUnits :
                        requestedLoadHolder.getLoadFor(type);

                //zero requests must have been removed already
                if (requestedUnits <= 0) {
                    throw new FeatureNotSupportedException("requestedUnits <= 0");
                }

                if (maxUnits <= 0) {
                    throw new FeatureNotSupportedException("maxUnits <= 0");
                }

                //it is always expected that currentUnits >= 0
                if (currentUnits < 0) {
                    throw new FeatureNotSupportedException("currentUnits < 0");
                }

                // Example: max 10, current 6 gives 4 free; with cap 5 and the job holding 3,
                // calculateMaxPossibleUnits makes it min(4, 2) = 2.
                int maxPossibleUnits = maxUnits - currentUnits;
                if (shouldCheckLimitedTransporterLoadForJob(maxUnits, request.getJobIdentifier(), limitedTransporterLoad)) {
                    int currentUnitsForJob = currentLoadHolder.getLoadForJob(type, request.getJobIdentifier());
                    maxPossibleUnits = calculateMaxPossibleUnits(limitedTransporterLoad, currentUnitsForJob, maxUnits, currentUnits);
                }
                // Grant is min(requested, free). Example: requested 6, free 2 gives 2.
                Integer allocatedUnits = requestedUnits > maxPossibleUnits ? maxPossibleUnits : requestedUnits;

                //sanity check: what had been checked before allows only position units
                if (allocatedUnits <= 0) {
                    throw new FeatureNotSupportedException("allocatedUnits <= 0");
                }

                // The granted units are stored under the job id, which is null for non-job
                // requests; removeLoad subtracts them under the same key.
                allocatedLoadHolder.setLoadFor(type, request.getJobIdentifier(), allocatedUnits);
                // The host's per-job total grows by the grant. Example: the job held 3 and gets 2
                // more, so 5 is stored.
                int newUnits = currentLoadHolder.getLoadForJob(type, request.getJobIdentifier()) + allocatedUnits;
                currentLoadHolder.setLoadFor(type, request.getJobIdentifier(), newUnits);

                // Kept only for the log line below.
                maxLoadHolder.setLoadFor(type, request.getJobIdentifier(), maxUnits);
            }

            // Only job requests put their id in the host's job set; removeLoad takes it out when
            // the job's last satisfied request is released.
            if (request.isJobRequest()) {
                currentTransporterLoad.getJobIds().add(request.getJobIdentifier());
            }

            // A failure while building the log text is logged and swallowed, so the units already
            // added above are not left half-recorded for the remaining hosts.
            try {
                alerter.l7info("services.transporter.added.load",
                        th.getName(),
                        currentTransporterLoad.toString(),
                        maxLoadHolder.toString(),
                        requestedLoadHolder.toString(),
                        allocatedLoadHolder.toString()
                );
            } catch (Throwable t) {
                alerter.error(t);
            }

        }

        // The counter goes up once per request, not per host; removeLoad lowers it once per
        // released request.
        if (request.isJobRequest()) {
            loads.get().jobLoadMap.get(request.getJobIdentifier()).incSatisfiedRequestCount();
        } else if (request.isActionRequest()) {
            loads.get().actionLoadMap.get(request.getActionIdentifier()).incSatisfiedRequestCount();
        }

        // Marks the request satisfied whether or not the map is empty.
        request.setSatisfied();

        return allocatedLoadMap;
    }

    //similar code as in assign load
    private Integer calculatedAdjustedRequestedDiskCount(Map<Long, LoadDetailsHolder> requestedLoadMap, @N Integer limitedTransporterLoad, @N Long jobId, boolean highPriorityLoad) {
        // Computes the common GENERIC_TASK grant: for each host asking for GENERIC_TASK it
        // predicts the grant exactly as assignLoad would, and keeps the smallest. Hosts asking for
        // zero are skipped, and if no host asks for GENERIC_TASK the result stays
        // Integer.MAX_VALUE, which assignLoad reads only for GENERIC_TASK entries.
        int requestedDiskUnits = Integer.MAX_VALUE;

        for (long thId : requestedLoadMap.keySet()) {
            LoadDetailsHolder requestedLoadHolder = requestedLoadMap.get(thId);
            Integer requestedUnits = requestedLoadHolder.getLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK);
            if (requestedUnits == 0) {
                continue;
            }
            TransporterLoad currentTransporterLoad = loads.get().transporterLoadMap.get(thId);
            TransporterHost th = gr.get(TransporterHost.class, thId);
            int maxUnits = th.getMaxLoad(TransporterHost.LOAD_TYPE.GENERIC_TASK, highPriorityLoad);
            // A host with no current entry holds nothing, so its full maximum is free.
            int currentUnits = currentTransporterLoad == null ? 0 : currentTransporterLoad.getLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK);

            int maxPossibleUnits = maxUnits - currentUnits;
            if (shouldCheckLimitedTransporterLoadForJob(maxUnits, jobId, limitedTransporterLoad)) {
                Integer currentUnitsForJob = currentTransporterLoad == null ? 0 : currentTransporterLoad.getLoadHolder().getLoadForJob(TransporterHost.LOAD_TYPE.GENERIC_TASK, jobId);
                maxPossibleUnits = calculateMaxPossibleUnits(limitedTransporterLoad, currentUnitsForJob, maxUnits, currentUnits);
            }

            // The same sanity checks as in assignLoad, made before any host is changed, so a bad
            // value throws before anything is granted.
            if (requestedUnits <= 0) {
                throw new FeatureNotSupportedException("requestedUnits <= 0");
            }
            if (maxUnits <= 0) {
                throw new FeatureNotSupportedException("maxUnits <= 0");
            }
            if (currentUnits < 0) {
                throw new FeatureNotSupportedException("currentUnits < 0");
            }

            int predictedAllocatedUnits = requestedUnits > maxPossibleUnits ? maxPossibleUnits : requestedUnits;

            if (predictedAllocatedUnits <= 0) {
                throw new FeatureNotSupportedException("predictedAllocatedUnits <= 0");
            }

            // Example: predictions 4, 2 and 3 leave 2.
            if(requestedDiskUnits > predictedAllocatedUnits) {
                requestedDiskUnits = predictedAllocatedUnits;
            }
        }

        return requestedDiskUnits;
    }

    /**
     * Cancels the job's requests that are not yet satisfied; a null identifiers collection cancels
     * all of them, otherwise only those whose description identifier is in it. Satisfied requests
     * are kept and their units are not touched. Returns true if at least one request was removed
     * from the queue.
     */
    public boolean cancelAllWaitingJobTasks(Long jobId, @N Collection<Long> identifiers) {
        boolean cancelled = false;
        synchronized (LOCK) {
            List<LoadRequest> requests = loads.get().requests;
            Iterator<LoadRequest> iterator = requests.iterator();

            while (iterator.hasNext()) {
                LoadRequest loadRequest = iterator.next();
                boolean cancel = false;

                if (jobId.equals(loadRequest.getJobIdentifier())) {
                    // A request is chosen when it belongs to the job and either no filter is given
                    // or its identifier is in the filter.
                    if (identifiers == null || identifiers.contains(loadRequest.getRequestDescription().getIdentifier())) {
                        cancel = true;
                    }
                }

                if (cancel) {
                    // cancelPending refuses satisfied requests, so those stay in the queue.
                    if (cancelPending(loadRequest)) {
                        iterator.remove();
                        if (!cancelled) {
                            cancelled = true;
                        }
                    }
                }
            }
        }

        return cancelled;
    }

    /**
     * Cancels the single request with this id; returns false when no request has the id or when
     * that request is already satisfied.
     */
    public boolean cancelTask(Long requestId) {
        boolean cancelled = false;
        synchronized (LOCK) {
            List<LoadRequest> requests = loads.get().requests;
            Iterator<LoadRequest> iterator = requests.iterator();

            while (iterator.hasNext()) {
                LoadRequest loadRequest = iterator.next();
                if (!requestId.equals(loadRequest.getId())) {
                    continue;
                }

                if (cancelPending(loadRequest)) {
                    iterator.remove();
                    cancelled = true;
                }
                // Ids are unique in the queue, so the search stops at the first match whatever the
                // outcome.
                break;
            }
        }
        return cancelled;
    }


    /**
     * Satisfied requests cannot be cancelled here; their units must go back through removeLoad. An
     * already closed request is reported as cancellable without being woken a second time, so the
     * caller may remove it from the queue.
     */
    private boolean cancelPending(LoadRequest request) {
        if (request.isSatisfied()) {
            alerter.l7info("services.transporter.request.cannot.cancel", request.toString());
            return false;
        }

        if (request.isClosed()) {
            alerter.l7info("services.transporter.request.cancelling.skip", request.toString());
        } else {
            alerter.l7info("services.transporter.request.cancelling", request.toString());
            request.closeAndWake(LoadRequest.CLOSE_REASON.CANCEL);
        }

        return true;
    }

    /**
     * Gives back the units granted to a request, decrements its job's satisfied counter, and
     * closes it with DONE to wake any waiter. Non-job requests are removed from the queue when
     * deleteRequestIfNonJob is true; job requests stay until their job is unregistered. This
     * method does not itself re-run processWaiting. Returns false only when no request has the id;
     * after a caught exception it still returns true.
     */
    public boolean removeLoad(Long requestId, boolean deleteRequestIfNonJob) {
        try {
            synchronized (LOCK) {
                alerter.l7info("services.transporter.removing.load", requestId);

                LoadRequest request = null;

                Iterator<LoadRequest> iterator = loads.get().requests.iterator();
                while (iterator.hasNext()) {
                    LoadRequest loadRequest = iterator.next();
                    if (requestId.longValue() != loadRequest.getId()) {
                        continue;
                    }

                    request = loadRequest;
                    if (deleteRequestIfNonJob && !request.isJobRequest()) {
                        //general load request
                        removeRequest(iterator, request);
                    }
                    break;
                }

                if (request == null) {
                    return false;
                }

                // An unsatisfied request is still processed; it usually has no granted map, so
                // only the counter step and the close apply.
                if (!request.isSatisfied()) {
                    alerter.l7warn("services.transporter.removing.unsatisfied.load", requestId, request.dumpFlow());
                }

                Long jobId = request.getJobIdentifier();

                boolean jobLoadWillBeRemoved = false;

                if (jobId != null) {
                    Map<Long, JobLoad> jobLoadMap = loads.get().jobLoadMap;

                    JobLoad jobLoad = jobLoadMap.get(jobId);

                    if (jobLoad != null) {
                        // Example: a counter of 1 predicts 0, so the job entry is dropped and the
                        // job is later taken off each host; a counter of 3 becomes 2.
                        long requestPredictedCount = jobLoad.getSatisfiedRequestCount() - 1;
                        if (requestPredictedCount <= 0) {
                            jobLoadMap.remove(jobId);
                            jobLoadWillBeRemoved = true;
                        } else {
                            jobLoad.decSatisfiedRequestCount();
                        }

                        // Logs an error when the counter reads zero while its entry was kept.
                        if (!jobLoadWillBeRemoved && jobLoad.getSatisfiedRequestCount() == 0) {
                            alerter.l7error("services.transporter.removing.err6");
                        }
                    }
                }

                Map<Long, LoadDetailsHolder> allocatedLoad = request.getAllocatedLoad();

                if (allocatedLoad != null) {
                    for (Long thId : allocatedLoad.keySet()) {
                        TransporterHost th = gr.get(TransporterHost.class, thId);
                        TransporterLoad trLoad = loads.get().transporterLoadMap.get(thId);

                        // A missing host entry is recreated empty so the subtraction below can
                        // run; the mismatch is logged.
                        if (trLoad == null) {
                            loads.get().transporterLoadMap.put(thId, trLoad = new TransporterLoad());
                            alerter.l7error("services.transporter.removing.err4");
                        }

                        LoadDetailsHolder currentLoadHolder = trLoad.getLoadHolder();
                        LoadDetailsHolder allocatedLoadHolder = allocatedLoad.get(thId);

                        try {
                            alerter.l7info("services.transporter.removing.load.rn1",
                                    th.getName(),
                                    request.getId(),
                                    allocatedLoadHolder.toString(),
                                    currentLoadHolder.toString()
                            );
                        } catch (Throwable t) {
                            alerter.error(t);
                        }

                        for (TransporterHost.LOAD_TYPE type : allocatedLoadHolder.getLoadMap().keySet()) {
                            // Units are read under the request's job id, the same key assignLoad
                            // wrote them under.
                            int allocatedUnits = allocatedLoadHolder.getLoadForJob(type, jobId);
                            int currentUnits = currentLoadHolder.getLoadForJob(type, jobId);

                            int newCurrentUnits = currentUnits - allocatedUnits;
                            // Negative results are clamped to 0 and logged. Example: 2 granted but
                            // only 1 recorded gives -1, stored as 0.
                            if (newCurrentUnits < 0) {
                                alerter.l7error("services.transporter.removing.err3", type);
                                newCurrentUnits = 0;
                            }

                            currentLoadHolder.setLoadFor(type, jobId, newCurrentUnits);
                        }

                        if (trLoad.getTotalLoad() < 0) {
                            alerter.l7error("services.transporter.removing.err2");
                        }

                        //check if job is okay
                        if (jobId != null && !jobLoadWillBeRemoved && trLoad.getJobIds().isEmpty()) {
                            // A job that still has satisfied requests should still be listed on
                            // the host; an empty set here is logged as an error.
                            alerter.l7error("services.transporter.removing.err1");
                        }

                        // The job leaves the host's job set only when its last satisfied request
                        // is released.
                        if (jobId != null && jobLoadWillBeRemoved) {
                            trLoad.getJobIds().remove(jobId);
                        }

                        // Hosts with no units left are dropped, so canAssignLoad treats them as
                        // holding nothing.
                        if (trLoad.getTotalLoad() == 0) {
                            loads.get().transporterLoadMap.remove(thId);
                        }

                        alerter.l7info("services.transporter.removing.load.rn",
                                th.getName(),
                                request.getId(),
                                allocatedLoadHolder.toString(),
                                currentLoadHolder.toString()
                        );
                    }
                }

                // DONE wakes a waiter; convertLoadRequestResult still reports SATISFIED for a
                // granted request because it checks satisfied first.
                request.closeAndWake(LoadRequest.CLOSE_REASON.DONE);
                return true;
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
        // Reached only after a Throwable was logged.
        return true;
    }

    /**
     * Must receive the iterator currently positioned on request, because removal goes through the
     * iterator.
     */
    private void removeRequest(Iterator<LoadRequest> iterator, LoadRequest request) {
        iterator.remove();
        alerter.l7info("services.transporter.request.removed", request.toString());
    }

    /**
     * Returns a new list of the host's job ids, or an empty list for a host holding no units.
     */
    public List<Long> getAssignedJobs(TransporterHost th) {
        synchronized (LOCK) {
            if (loads.get().transporterLoadMap.containsKey(th.getId())) {
                return new ArrayList<>(loads.get().transporterLoadMap.get(th.getId()).getJobIds());
            } else {
                return Collections.emptyList();
            }
        }
    }

    /**
     * Returns a new TransporterLoad built from the host's entry, or null when the host holds no
     * units.
     */
    public TransporterLoad getSummary(TransporterHost th) {
        synchronized (LOCK) {
            TransporterLoad tl = loads.get().transporterLoadMap.get(th.getId());
            return tl != null ? new TransporterLoad(tl) : null;
        }
    }


    /**
     * Result lines up with the input list; a host holding no units gets a null element instead of
     * being left out.
     */
    public List<TransporterDetailedLoad> getSummary(List<TransporterHost> list) {
        List<TransporterDetailedLoad> resultList;
        synchronized (LOCK) {
            resultList = new ArrayList<>();
            for (TransporterHost th : list) {
                TransporterLoad tl = loads.get().transporterLoadMap.get(th.getId());
                TransporterDetailedLoad detailedLoad = tl != null ? new TransporterDetailedLoad(
                        new HashMap<>(tl.getLoadHolder().convertToNonJobIdLoadMap())
                ) : null;
                resultList.add(detailedLoad);
            }
        }
        return resultList;
    }

    /**
     * Adds up the demand of requests that are neither satisfied nor closed, per host in the input
     * list; requests not yet initialized have no demand map and are skipped by the null check.
     * Several requests on one host are merged through updateLoadMap.
     */
    public List<TransporterDetailedLoad> getPendingSummary(List<TransporterHost> list) {
        List<TransporterDetailedLoad> resultList;
        synchronized (LOCK) {
            Map<Long, TransporterDetailedLoad> resultMap = new HashMap<>();
            List<LoadRequest> requests = loads.get().requests;
            for (LoadRequest request : requests) {
                if(request.isSatisfied() || request.isClosed()) {
                    continue;
                }
                for (TransporterHost th : list) {
                    if(request.getRequestedLoad() != null && request.getRequestedLoad().containsKey(th.getId())) {
                        LoadDetailsHolder requestedLoad = request.getRequestedLoad().get(th.getId());
                        if (resultMap.containsKey(th.getId())) {
                            resultMap.get(th.getId()).updateLoadMap(requestedLoad.convertToNonJobIdLoadMap());
                        } else {
                            resultMap.put(th.getId(), new TransporterDetailedLoad(
                                    new HashMap<>(requestedLoad.convertToNonJobIdLoadMap())
                            ));
                        }
                    }
                }
            }


            resultList = new ArrayList<>();
            for (TransporterHost th : list) {
                // Hosts without pending demand get null, keeping the result aligned with the input
                // list.
                resultList.add(resultMap.getOrDefault(th.getId(), null));
            }
        }
        return resultList;
    }

    /**
     * Package-private entry used by the scheduled watchdog task.
     */
    void runPeriodicWatchdog() {
        expireRequests();
    }

    /**
     * Package-private entry used by the scheduled dump task.
     */
    void runPeriodicStatisticsDump() {
        dumpStats();
    }


    /**
     * Looks across all tenants for job requests that are waiting, were created more than
     * TRANSPORTER_LOAD_REPORTER_WAIT_TIME minutes ago and were not reported yet, and groups them
     * by job. A job gets alarms only when its object count is unknown or equals the number of such
     * requests. Example: a job with 3 objects and 2 long-waiting requests gets no alarm this run,
     * and its requests are checked again next run. One TransporterIsBusyAlarm is raised per busy
     * host per job.
     */
    private void runJobReporterTask() {
        synchronized (LOCK) {
            HashMap<String, GlobalLoadHolder> copy = loads.getCopy();
            DateTime now = DatetimeUtils.getCurrentDatetime();
            DateTime waitTime = now.minusMinutes(CommonConstants.TRANSPORTER_LOAD_REPORTER_WAIT_TIME);

            Map<Long, List<LoadRequest>> loadRequestsMap = new HashMap<>();

            for (String tid : copy.keySet()) {
                GlobalLoadHolder globalLoadHolder = copy.get(tid);
                List<LoadRequest> loadRequests = globalLoadHolder.requests;

                if (!loadRequests.isEmpty()) {
                    alerter.l7info("services.transporter.request.waiting.in.queue", loadRequests);
                }

                for (LoadRequest request : loadRequests) {
                    if (!request.isJobRequest() || !request.isWaiting()) {
                        continue;
                    }

                    // Each request alerts at most once; the flag is set below after its hosts are
                    // handled.
                    if (request.isWaitingStateReported()) {
                        continue;
                    }

                    DateTime createdTimestamp = request.getCreatedTimestamp();
                    if (createdTimestamp.isBefore(waitTime)) {
                        loadRequestsMap.putIfAbsent(request.getJobIdentifier(), new ArrayList<>());
                        loadRequestsMap.get(request.getJobIdentifier()).add(request);
                    }
                }
            }

            if (loadRequestsMap.isEmpty()) {
                return;
            }

            for (Long jobId : loadRequestsMap.keySet()) {
                Integer jobObjectsCount = getJobObjectCount(jobId);
                List<LoadRequest> requests = loadRequestsMap.get(jobId);

                // Comparing Integer with int unboxes, so the count is compared by value.
                if (jobObjectsCount == null || jobObjectsCount == requests.size()) {
                    Set<Long> reportedTransporters = new HashSet<>();
                    for (LoadRequest request : requests) {
                        // A request with no busy list is skipped before being marked, so it is
                        // looked at again on later runs.
                        if (request.getBusyTransporters() == null) {
                            continue;
                        }
                        for (Long transporterId : request.getBusyTransporters()) {
                            if (!reportedTransporters.contains(transporterId)) {
                                TransporterHost transporterHost = gr.get(TransporterHost.class, transporterId);
                                if (transporterHost == null) {
                                    alerter.l7warn("services.transporter.null.transporter", String.valueOf(transporterId));
                                } else {
                                    Job job = gr.get(Job.class, jobId);
                                    if (job == null) {
                                        alerter.l7warn("services.transporter.null.jobid", String.valueOf(jobId), transporterHost.getName());
                                    } else {
                                        alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, new TransporterIsBusyAlarm(job, transporterHost));
                                    }
                                }

                                // The host is marked even when its entity or the job was missing,
                                // so one job does not log the same host twice.
                                reportedTransporters.add(transporterId);
                            }
                        }
                        request.setWaitingStateReported(true);
                    }
                }
            }
        }
    }

    /**
     * Counts the job's JobObject rows inside gr.read; the one-element array lets the lambda hand
     * the value out. Returns null when the job is missing, has no objects, or the read threw.
     */
    private Integer getJobObjectCount(Long jobId) {
        Integer[] jobObjectsCount = {null};
        try {
            gr.read(() -> {
                Job job = gr.get(Job.class, jobId);
                if (job == null) {
                    return;
                }
                int joCount = gr.getInstanceCount(JobObject.class, null, "job", job);
                jobObjectsCount[0] = (joCount > 0) ? joCount : null;
            });
        } catch (Exception e) {
            alerter.error(e);
        }
        return jobObjectsCount[0];
    }

    /**
     * Closes and removes requests across all tenants. In priority order: REQUEST_TIMEOUT when a
     * timeout is set, more than that many seconds have passed since creation, and the request is
     * neither satisfied nor closed; then STOP when the stop listener reports stopped and the
     * request is unsatisfied; then GLOBAL_TIMEOUT when the request is still in the created state
     * past the configured hours, default 5. Example: created at 12:00 with a 600-second timeout,
     * still waiting at 12:11, is closed with REQUEST_TIMEOUT.
     */
    private void expireRequests() {
        LoadRequest firstTooOldRequest = null;
        int tooOldCount = 0;

        synchronized (LOCK) {
            HashMap<String, GlobalLoadHolder> copy = loads.getCopy();
            DateTime now = DatetimeUtils.getCurrentDatetime();
            DateTime deadlineCreated = now.minusHours(
                    settingsService.getIntegerValue("system.transporter.load.max.time.created.state.hours", 5)
            );
            // Requests older than three days are only counted and logged below, not removed.
            DateTime deadlineAny = now.minusDays(3);

            for (String tid : copy.keySet()) {
                GlobalLoadHolder globalLoadHolder = copy.get(tid);
                List<LoadRequest> requests = globalLoadHolder.requests;

                Iterator<LoadRequest> iterator = requests.iterator();
                while (iterator.hasNext()) {
                    LoadRequest loadRequest = iterator.next();

                    DateTime createdTimestamp = loadRequest.getCreatedTimestamp();
                    Integer waitingTimeoutSeconds = loadRequest.getWaitingTimeoutSeconds();
                    StopListener stopListener = loadRequest.getStopListener();
                    boolean removeRequest = false;
                    LoadRequest.CLOSE_REASON closeReason = null;

                    if (createdTimestamp.isBefore(deadlineAny)) {
                        tooOldCount++;
                        if (firstTooOldRequest == null) {
                            firstTooOldRequest = loadRequest;
                        }
                    }

                    // The timeout is measured from the creation time, not from initialization, so
                    // time spent between registration and assignment counts.
                    if (waitingTimeoutSeconds != null && createdTimestamp.isBefore(now.minusSeconds(waitingTimeoutSeconds)) && !loadRequest.isSatisfied() && !loadRequest.isClosed()) {
                        alerter.l7info("services.transporter.expiration.start2", loadRequest.toString());
                        removeRequest = true;
                        closeReason = LoadRequest.CLOSE_REASON.REQUEST_TIMEOUT;
                    } else if (stopListener != null && stopListener.isStopped() && !loadRequest.isSatisfied()) {
                        alerter.l7info("services.transporter.expiration.start3", loadRequest.toString());
                        removeRequest = true;
                        closeReason = LoadRequest.CLOSE_REASON.STOP;
                    } else if (loadRequest.isCreated() && createdTimestamp.isBefore(deadlineCreated)) {
                        alerter.l7info("services.transporter.expiration.start1", loadRequest.toString());
                        closeReason = LoadRequest.CLOSE_REASON.GLOBAL_TIMEOUT;
                        removeRequest = true;
                    }

                    if (removeRequest) {
                        // Waking the waiter lets waitOnRequest return a TIMED_OUT or STOPPED
                        // response through convertLoadRequestResult.
                        loadRequest.closeAndWake(closeReason);
                        iterator.remove();
                    }
                }
            }

        }

        // The summary line is logged after the lock is released.
        if (firstTooOldRequest != null) {
            alerter.l7info("services.transporter.too.old.exists", tooOldCount, firstTooOldRequest.toString());
        }
    }

    /**
     * Builds one text block per tenant with a non-empty queue, listing each request and then the
     * job counters and host loads, and logs it once outside the lock; nothing is logged when every
     * queue is empty.
     */
    public void dumpStats() {
        String dump = "";

        synchronized (LOCK) {
            HashMap<String, GlobalLoadHolder> copy = loads.getCopy();

            for (String tid : copy.keySet()) {
                GlobalLoadHolder globalLoadHolder = copy.get(tid);

                if (globalLoadHolder.requests.isEmpty()) {
                    continue;
                }

                String requestDump = "";
                int count = 0;

                for (LoadRequest request : globalLoadHolder.requests) {
                    // count is pre-incremented, so request lines are numbered from 1.
                    requestDump += "\r\n" + Lang.get("services.transporter.request.dump.line",
                            ++count,
                            request.getId(),
                            request.getJobIdentifier(),
                            request.dumpFlow(),
                            request.getCreatedTimestamp(),
                            request.getRequestDescription());
                }

                dump += Lang.get("services.transporter.dump.line",
                        tid,
                        globalLoadHolder.requests.size(),
                        requestDump,
                        new SerializationUtils.PrettyPrintingMap(globalLoadHolder.jobLoadMap).toString(),
                        new SerializationUtils.PrettyPrintingMap(globalLoadHolder.transporterLoadMap).toString()
                );
            }
        }

        if (!dump.isEmpty()) {
            alerter.l7info("services.transporter.dump", dump);
        }
    }

    /**
     * Maps the final state to a response result. Satisfied is checked first, so a granted request
     * later closed with DONE still reports SATISFIED, while an unsatisfied DONE or a missing
     * reason gives OTHER. A request neither satisfied nor closed throws.
     */
    private AssignLoadResponse.RESULT convertLoadRequestResult(LoadRequest loadRequest) {
        AssignLoadResponse.RESULT result;
        if (loadRequest.isSatisfied()) {
            result = AssignLoadResponse.RESULT.SATISFIED;
        } else if (loadRequest.isClosed()) {
            LoadRequest.CLOSE_REASON closeReason = loadRequest.getCloseReason();

            if (closeReason == null) {
                result = AssignLoadResponse.RESULT.OTHER;
            } else {
                switch (closeReason) {
                    case REQUEST_TIMEOUT:
                    case GLOBAL_TIMEOUT:
                        result = AssignLoadResponse.RESULT.TIMED_OUT;
                        break;

                    case STOP:
                        result = AssignLoadResponse.RESULT.STOPPED;
                        break;

                    case CANCEL:
                        result = AssignLoadResponse.RESULT.CANCELLED;
                        break;

                    case DONE:
                        result = AssignLoadResponse.RESULT.OTHER;
                        break;

                    default:
                        throw new FeatureNotSupportedException("close reason is not supported: " + closeReason);
                }
            }
        } else {
            throw new FeatureNotSupportedException("the load flow must be in final state");
        }

        return result;
    }

    /**
     * Sums requested units of the current tenant's queue: satisfied requests count as running,
     * waiting and waiting-others ones as waiting; created and closed unsatisfied requests are left
     * out.
     */
    public TransporterLoadStatisticResponse getLoadStatus() {
        List<LoadRequest> requests = loads.get().requests;
        TransporterLoadStatisticResponse response = new TransporterLoadStatisticResponse();
        for (LoadRequest request : requests) {
            if (request.isSatisfied()) {
                response.setRunningTasks(response.getRunningTasks() + getTotalLoadPerTaskId(request));
            } else if (request.isWaiting() || request.isWaitingOthers()) {
                response.setWaitingTasks(response.getWaitingTasks() + getTotalLoadPerTaskId(request));
            }
        }

        return response;
    }

    /**
     * Adds every requested unit across hosts, load types and job keys. Example: host 1
     * {GENERIC_TASK: {7: 2}} and host 2 {GENERIC_TASK: {7: 3}} gives 5. A null request gives 0.
     */
    public int getTotalLoadPerTaskId(LoadRequest request) {
        if (request == null) {
            return 0;
        }
        int totalLoad = 0;
        Map<Long, LoadDetailsHolder> requestedLoad = request.getRequestedLoad();
        for (LoadDetailsHolder taskDetail : requestedLoad.values()) {
            Map<TransporterHost.LOAD_TYPE, Map<Long, Integer>> loadMap = taskDetail.getLoadMap();
            for (Map<Long, Integer> loadValue : loadMap.values()) {
                totalLoad += loadValue.values().stream().mapToInt(Integer::intValue).sum();
            }
        }
        return totalLoad;
    }

    /**
     * Only waiting requests of the job take the new priority; granted, created and waiting-others
     * requests keep the old one. The re-sort changes only queue order and wakes nobody; without
     * the licence the order is left as it is.
     */
    public void updateJobPriorityToTransporterLoadRequest(Long jobId, Integer jobPriority) {
        synchronized (LOCK) {
            List<LoadRequest> loadRequests = loads.get().requests.stream()
                    .filter(request -> request.getJobIdentifier() != null && request.getJobIdentifier().equals(jobId) && request.isWaiting())
                    .collect(Collectors.toList());

            for (LoadRequest loadRequest : loadRequests) {
                loadRequest.setJobPriority(jobPriority);
            }

            sortLoadRequests();
        }
    }

    /**
     * With the licence, the queue is sorted by job priority, smaller values first, then by id.
     * Example: (id 10, priority 2) and (id 11, priority 1) give order 11, 10. This order is what
     * processWaiting, processWaitingOthers and the ahead-in-queue check in tryCreateLoad follow.
     */
    private void sortLoadRequests() {
        boolean licenseAllowJobPriority = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_PRIORITY, false);

        if (licenseAllowJobPriority) {
            loads.get().requests.sort(Comparator.comparing(LoadRequest::getJobPriority).thenComparing(LoadRequest::getId)); // We need to ensure determinism when two requests have the same priority.
            alerter.l7info("services.transporter.load.request.priority.list", loads.get().requests.toString());
        } else {
            alerter.l7info("services.transporter.license.not.supported.job.priority");
        }
    }

    /**
     * A null callback is skipped, and a failing one is logged without stopping the wait that
     * follows.
     */
    private void executeCallback(ExecuteClosure3 callback) {
        try {
            if (callback != null) {
                callback.execute();
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
