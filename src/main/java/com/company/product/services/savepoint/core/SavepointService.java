/*
 * Manages backup savepoints for inventory items that hold them: lookup, retention cleanup, chain
 * building, corruption checks, metadata access and retention-setting migration. The retention path
 * runs from applySavepointPolicy, which maps each savepoint's creation time to the savepoint
 * through prepareTimestampSavepointMap. It asks determineSurvivors which timestamps to keep and
 * hands the rest to the hypervisor-specific SavepointProcessingIntegration for removal. Entity
 * work goes through the shared GenericResolver, mostly inside its read or write closures with
 * objects reattached first. Simple lookups are delegated to SavepointDao. Every public failure
 * path except the settings migrations, editSavepointMetadata and the sourceVid metadata lookup
 * wraps the cause in SavepointServiceException.
 */
package com.company.product.services.savepoint.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.call.UpdateSavepointMetadataRequest;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.backup.discovery.BackupDiscoveryService;
import com.company.product.services.backup.discovery.BackupDiscoveryUtils;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.hypervisor.interfaces.HasSavepoints;
import com.company.product.services.hypervisor.interfaces.HypervisorTypeAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.savepoint.core.call.ApplySavepointPolicyRequest;
import com.company.product.services.savepoint.core.call.CollectFullSavepointsCorruptionStateResponse;
import com.company.product.services.savepoint.core.call.DetermineSurvivorsRequest;
import com.company.product.services.savepoint.core.call.DetermineSurvivorsResponse;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.core.call.RemoveSavepointRequest;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.savepoint.core.call.UpdateSavepointJobInfoRequest;
import com.company.product.services.savepoint.core.dao.SavepointDao;
import com.company.product.services.savepoint.core.dto.ShortSavepointInfo;
import com.company.product.services.savepoint.core.events.EventError337;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.operations.DetermineSurvivorsOperation;
import com.company.product.services.savepoint.processing.SavepointMetadata;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.savepoint.util.RetentionPolicy;
import com.company.product.services.savepoint.util.SurvivorsCounter;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.timecounter.core.TimeCounterService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SavepointService {

    /**
     * Main job log used for progress and warnings; it is also handed, together with alerterDump,
     * to the per-tenant plugin log service.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    /**
     * Written to only when updating physical savepoint metadata fails.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerterBackup;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Resolver used for all entity reads, writes and reattachments in this service; most
     * collection access happens inside its read or write closures.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private JobService jobService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private PluginService pluginService;

    @Autowired
    private BackupDiscoveryService backupDiscoveryService;

    @Autowired
    protected BackupObjectService backupObjectService;

    @Autowired
    private SavepointDao savepointDao;

    @Autowired
    private TimeCounterService timeCounterService;

    @Autowired
    private EventService eventService;

    /**
     * Holds the retention algorithm itself; this service only prepares its input and applies its
     * result.
     */
    @Autowired
    private DetermineSurvivorsOperation determineSurvivorsOperation;

    /**
     * Lazily builds one repository service per tenant on first get(), by creating a universal
     * plugin instance. The alerters it uses are injected fields, so the value is only safe to
     * request after the bean is wired.
     */
    private final TenantLocal<RepositoryService> pluginRepositoryService = new TenantLocal<RepositoryService>() {
        @Override
        protected RepositoryService initialValue() {
            try {
                PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
                UniversalPlugin plugin = pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, pluginLogService);
                return plugin.getBackupRepositoryService();
            }
            catch (PluginServiceException e) {
                // A plugin setup failure becomes an unchecked exception, so callers of get() see a
                // RuntimeException rather than PluginServiceException.
                throw new RuntimeException("Fatal error: cannot setup plugin repository service for the tenant", e);
            }
        }
    };


    /**
     * Loads the savepoints whose id is in the list; any Throwable from the resolver is wrapped in
     * SavepointServiceException.
     */
    public List<Savepoint> getByIdList(List<Long> idList) throws SavepointServiceException {
        try {
            return gr.getMultipleByAttribute(Savepoint.class, null, "id", idList);
        }
        catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    /**
     * Single-savepoint variant of getByIdList, matching on the id attribute and wrapping any
     * failure the same way.
     */
    public Savepoint getById(Long id) throws SavepointServiceException {
        try {
            return gr.getSingleByAttribute(Savepoint.class, null, "id", id);
        }
        catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    /**
     * Finds the survivor savepoints according to the retention policies.
     *
     * @param request DetermineSurvivorsRequest
     */

    public DetermineSurvivorsResponse determineSurvivors(DetermineSurvivorsRequest request) throws Exception {
        // Delegates unchanged to the injected operation; applySavepointPolicy uses the survivors,
        // time zone, reference point and used policies from the response.
        return this.determineSurvivorsOperation.run(request);
    }

    /**
     * Checks if savepoint is immutable. If it is immutable, we shouldn't remove it.
     *
     * @param savepoint   savepoint to check for immutability
     * @param serverTime  current server time
     */
    public boolean isImmutableSavepoint(Savepoint savepoint, DateTime serverTime) {
        // True whenever getImmutableExpiredDate yields a date, which includes the moment the
        // expiry equals the server time, because that method rejects only expiries strictly before
        // it.
        return getImmutableExpiredDate(savepoint, serverTime) != null;
    }
    
    /**
     * Converts the remaining immutability period, measured on the server clock, into a local-clock
     * date. Example: expiry 12:00 server time and server time 11:00 give a 3,600,000 ms
     * difference, so the result is local now plus one hour. Returns null when any input is null or
     * the expiry has already passed.
     */
    public DateTime getImmutableExpiredDate(Savepoint savepoint, DateTime currentServerTime) {
        if (savepoint == null || savepoint.getImmutableExpired() == null || currentServerTime == null) {
            return null;
        }
        DateTime immutableExpiredTime = savepoint.getImmutableExpired();
        DateTime currentLocaltime = DateTime.now();
        if (immutableExpiredTime.isBefore(currentServerTime)) {
            return null;
        }
        long diffTimeInMs = immutableExpiredTime.getMillis() - currentServerTime.getMillis();
        return currentLocaltime.plus(diffTimeInMs);
    }

    /**
     * Marks the savepoint at timestamp and every earlier candidate back to and including the
     * nearest full savepoint as survivors, since incrementals are kept only together with the full
     * savepoint they build on. Candidates must be ordered oldest first.
     */
    public void keepSavepointChain(DateTime timestamp,
                                   Map<DateTime, Savepoint> timestampSavepointMap,
                                   List<DateTime> candidates,
                                   Set<DateTime> survivors,
                                   Map<DateTime, DateTime> expiredMap,
                                   DateTime expired) {

        // If timestamp is not in candidates, indexOf returns -1, the loop does not run and nothing
        // is added.
        int index = candidates.indexOf(timestamp);
        for (int i = index; i >= 0; i--) {
            DateTime candidate = candidates.get(i);

            survivors.add(candidate);
            // Expiry is recorded only when both the map and the date are supplied, so callers may
            // pass null for either to only collect survivors.
            if (expiredMap != null && expired != null) {
                expiredMap.put(candidate, expired);
            }

            // Stops after adding the first full savepoint met walking backwards. Example:
            // candidates [F1, I1, I2, F2, I3] and timestamp I2 add I2, I1 and F1. Every candidate
            // visited must be present in timestampSavepointMap.
            if (timestampSavepointMap.get(candidate).getType().equals(Savepoint.TYPE.FULL)) {
                break;
            }
        }
    }

    /**
     * Same backward walk as the other overload, but each kept timestamp is credited to the given
     * retention policy in the counter instead of going into a plain set with an expiry.
     */
    public void keepSavepointChain(DateTime timestamp,
                                   Map<DateTime, Savepoint> timestampSavepointMap,
                                   List<DateTime> candidates,
                                   SurvivorsCounter survivors,
                                   RetentionPolicy retentionPolicy) {
        int index = candidates.indexOf(timestamp);
        for (int i = index; i >= 0; i--) {
            DateTime candidate = candidates.get(i);
            survivors.add(retentionPolicy, candidate);
            if (timestampSavepointMap.get(candidate).getType().equals(Savepoint.TYPE.FULL)) {
                break;
            }
        }
    }

    /**
     * Returns the whole chain containing timestamp, from its full savepoint forward up to, but not
     * including, the next full one. spCreatedList must be sorted oldest first and every entry must
     * be in spMap.
     */
    public List<DateTime> getSavepointChain(DateTime timestamp,
                                            Map<DateTime, Savepoint> spMap,
                                            List<DateTime> spCreatedList) {

        // A timestamp missing from the list yields an immutable empty list, while a timestamp
        // present in the list but missing from the map yields an empty mutable list.
        int index = spCreatedList.indexOf(timestamp);
        if (index < 0) {
            return Collections.emptyList();
        }
        List<DateTime> chain = new ArrayList<>();
        Savepoint startSp = spMap.get(timestamp);
        if (startSp == null) {
            return chain;
        }

        int fullIndex = index;
        // For an incremental start, walks back to the nearest full savepoint. If none exists,
        // fullIndex stays at the start, so the chain begins at the incremental itself.
        if (startSp.getType() != Savepoint.TYPE.FULL) {
            for (int i = index; i >= 0; i--) {
                DateTime candidate = spCreatedList.get(i);
                Savepoint sp = spMap.get(candidate);
                if (sp.getType() == Savepoint.TYPE.FULL) {
                    fullIndex = i;
                    break;
                }
            }
        }

        // Example: list [F1, I1, F2, I2, I3] and timestamp I3 give fullIndex 2 and chain [F2, I2,
        // I3]; timestamp I1 gives [F1, I1].
        for (int i = fullIndex; i < spCreatedList.size(); i++) {
            DateTime candidate = spCreatedList.get(i);
            Savepoint sp = spMap.get(candidate);
            // The i != fullIndex guard lets the chain's own full savepoint in while stopping at
            // the next one.
            if (i != fullIndex && sp.getType() == Savepoint.TYPE.FULL) {
                break;
            }
            chain.add(candidate);
        }

        return chain;
    }

    /*
        Removes the savepoints of the target that do not survive the retention policy.
    */

    public void applySavepointPolicy(ApplySavepointPolicyRequest request) throws SavepointServiceException {
        // Any failure, including one from the integration's removal, is wrapped in
        // SavepointServiceException.
        try {
            Identifiable targetObject = InventoryUtils.get(gr, request.getTargetObjectVid());
            if (targetObject == null) {
                alerter.l7warn("services.savepoint.no.target");
                return;
            }

            alerter.l7info("services.savepoint.progress", String.valueOf(request));
            // The map holds every savepoint of the target keyed by creation time; savepoints that
            // share a creation time collapse into one entry.
            Map<DateTime, Savepoint> timestampSavepointMap = prepareTimestampSavepointMap(request.getMaxSavepointCount(), targetObject);
            // Null means there is nothing to trim: the count is within maxSavepointCount, or the
            // target has at most one savepoint.
            if (timestampSavepointMap == null) {
                alerter.l7info("services.savepoint.progress3");
                return;
            }

            // Tells the survivor algorithm whether any incremental savepoint exists, so it knows
            // whether full-to-incremental chains need to be kept together.
            boolean hasIncrementalSavepointType = false;
            for (Savepoint sp : timestampSavepointMap.values()) {
                if (sp.getType().equals(Savepoint.TYPE.INCREMENTAL)) {
                    hasIncrementalSavepointType = true;
                    break;
                }
            }
            DetermineSurvivorsResponse response = determineSurvivors(
                    new DetermineSurvivorsRequest()
                            .setTargetTimezoneId(request.getTargetTimezoneId())
                            .setCandidates(timestampSavepointMap)
                            .setHasIncrementalSavepointType(hasIncrementalSavepointType)
                            .setMaxSavepointCount(request.getMaxSavepointCount())
                            .setKeepDayCount(request.getKeepDayCount())
                            .setKeepMonthCount(request.getKeepMonthCount())
                            .setKeepWeekCount(request.getKeepWeekCount())
                            .setKeepYearCount(request.getKeepYearCount())
                            .setTargetItem(targetObject));

            // leave only the savepoints to remove
            response.getSurvivors().forEach(timestampSavepointMap::remove);
            // After the survivors are stripped out, an empty map means every savepoint is kept;
            // only the survivor and policy dump is logged and nothing is removed.
            if (timestampSavepointMap.isEmpty()) {
                alerter.l7info("services.savepoint.progress4",
                        dumpSurvivorInfo(response.getSurvivors(), response.getTimeZone()),
                        response.getReferencePoint(),
                        dumpRetentionPolicyInfo(response.getUsedRetentionPolicies(), response.getTimeZone()));
                return;
            }

            // Timestamps are copied out so the savepoints can be looked up again on the reattached
            // target inside the read closure, where its savepoint collection can be accessed.
            Set<DateTime> toRemoveTimestampSet = new HashSet<>(timestampSavepointMap.keySet());
            List<Savepoint> toRemove = new ArrayList<>(timestampSavepointMap.size());
            // Matches by creation time, so every savepoint on the target whose created value is a
            // removal timestamp is collected, including any that share that time.
            gr.read(() -> {
                HasSavepoints savepointHolder = (HasSavepoints) gr.reattach(targetObject);
                for (Savepoint sp : savepointHolder.getSavepoints()) {
                    if (toRemoveTimestampSet.contains(sp.getCreated())) {
                        toRemove.add(sp);
                    }
                }

            });

                // Logs the removal count, the removal list, the survivors, the reference point and
                // each policy's kept dates, all rendered in the time zone returned by the survivor
                // computation.
                alerter.l7info("services.savepoint.progress2", toRemove.size(),
                dumpSavepointInfo(toRemove, response.getTimeZone()),
                dumpSurvivorInfo(response.getSurvivors(), response.getTimeZone()),
                response.getReferencePoint(),
                dumpRetentionPolicyInfo(response.getUsedRetentionPolicies(), response.getTimeZone()));

            // Removal is skipped with a warning when the time counter service reports a system
            // time change, because retention decisions are based on dates.
            if (!timeCounterService.systemTimeChanged()) {
                SavepointProcessingIntegration integration =
                        integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class)
                                .get(((HypervisorTypeAware) targetObject).getHvType());
    
                // The integration is chosen by the target's hypervisor type; the target must
                // implement HypervisorTypeAware, or the cast fails and the failure is wrapped.
                // Removal is tagged with the legacy job retention action.
                integration.removeSavepoints(targetObject, toRemove, BackupObject.REMOVE_ACTION.JOB_LEGACY_RETENTION);
                alerter.l7info("services.savepoint.removed.by.apply.retention.policy", CommonUtils.extractIdsToList(toRemove));
            }
            else {
                alerter.l7warn("services.savepoint.skip.removed.by.apply.retention.policy", CommonUtils.extractIdsToList(toRemove));
            }
        }
        catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    /**
     * Returns the creation times of those savepoints of the target that appear in the blocking vid
     * list of source-type dependent jobs. The result is built inside a read closure on the
     * reattached target.
     */
    public List<DateTime> getDependantSavepoints(Identifiable targetObject) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                HasSavepoints savepointHolder = gr.reattach((HasSavepoints & Identifiable) targetObject);
                List<Savepoint> savepoints = savepointHolder.getSavepoints();

                // No savepoints gives an empty list without querying jobs.
                if (savepoints.isEmpty()) {
                    return (T) Collections.emptyList();
                }

                GetDependentJobsRequest request = new GetDependentJobsRequest()
                        .setFilter(Job.FILTER_TYPE.SOURCES)
                        .setItemList(savepoints);

                GetDependentJobsResponse response = jobService.getDependentJobs(request);

                // The blocking vids go into a set so each savepoint's vid check is a hash lookup
                // rather than a list scan.
                Set<String> referencedSavepoints = new HashSet<>(response.getBlockingVidList());
                List<DateTime> toRemoveSavepoints = new ArrayList<>(savepoints.size());
                for (Savepoint sp : savepoints) {
                    if (referencedSavepoints.contains(InventoryTypeService.toVid(sp))) {
                        toRemoveSavepoints.add(sp.getCreated());
                    }
                }
                return (T) toRemoveSavepoints;
            }
        });
    }

    /**
     * Reads the target's savepoints inside a read closure and keys them by creation time. A later
     * savepoint with the same created value replaces the earlier one in the map.
     */
    private Map<DateTime, Savepoint> prepareTimestampSavepointMap(@N final Integer maxSpCount, final Identifiable targetObject) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                HasSavepoints savepointHolder = gr.reattach((HasSavepoints & Identifiable) targetObject);
                List<Savepoint> savepoints = savepointHolder.getSavepoints();
                int savepointCount = savepoints.size();
                // Parsed as (maxSpCount set and count <= maxSpCount) or count <= 1. Example: max 3
                // with 3 savepoints returns null; max null with 5 savepoints builds the map; max
                // null with 1 savepoint returns null.
                if (maxSpCount != null && savepointCount <= maxSpCount || savepointCount <= 1) {
                    return null;
                }
                Map<DateTime, Savepoint> toRemoveTimestampSavepointMap = new HashMap<>(savepointCount);
                for (Savepoint sp : savepoints) {
                    toRemoveTimestampSavepointMap.put(sp.getCreated(), sp);
                }

                return (T) toRemoveTimestampSavepointMap;
            }
        });
    }

    /**
     * Uses the requested savepoint when it exists and is accessible; otherwise it falls back to
     * the holder's last savepoint, or the last one with a root disk when checkRootDisk is set.
     */
    @Transactional(readOnly = true)
    public <T extends HasSavepoints> SavepointSelectionResponse selectSavepoint(@N Long savepointId,
                                                                                     T instance, boolean checkRootDisk) throws SavepointServiceException {
        try {
            // A null id skips the lookup, so the fallback path is taken.
            Savepoint sp = savepointId != null ? gr.get(Savepoint.class, savepointId) : null;
            if (sp == null || !sp.isAccessible()) {
                // The holder is reattached only on the fallback path, since only that path reads
                // its savepoint collection.
                instance = (T) gr.reattach((Identifiable) instance);
                sp = checkRootDisk ? instance.getLastSavepointHasRootDisk() : instance.getLastSavepoint();
    
                // In the fallback response the second argument is true, and the third records
                // whether an id had actually been requested.
                return new SavepointSelectionResponse(sp, true, savepointId != null);
            }
            return new SavepointSelectionResponse(sp, false, false);
        }
        catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    /**
     * Reports whether the newest chain of the item is broken. It walks from the newest savepoint
     * back to the first full one and returns true with the check state as soon as a member is
     * corrupted or not found.
     */
    @Transactional(readOnly = true)
    public <T extends HasSavepoints & Identifiable> Pair<Boolean, Savepoint.CHECK_STATE> getLastSavepointCorruptedOrNotFound(T instance) throws SavepointServiceException {
        try {
            instance = (T) gr.reattach((Identifiable) instance);
            List<Savepoint> savepoints = instance.getSavepoints();
            // Null or empty savepoints count as not corrupted, and no state is returned.
            if (savepoints == null || savepoints.isEmpty()) {
                return new ImmutablePair<>(false, null);
            }

            // Assumes savepoints are ordered oldest first, so counting down visits the newest
            // chain first.
            for (int savepointIndex = savepoints.size() - 1; savepointIndex >= 0; savepointIndex--) {
                Savepoint savepoint = savepoints.get(savepointIndex);
                Savepoint.CHECK_STATE checkState = savepoint.getCheckState();
                // A pending-removal savepoint counts as broken only at index 0, the oldest one.
                // The returned state is then whatever that savepoint holds, which may be neither
                // CORRUPTED nor NOT_FOUND.
                if (savepoint.isPendingRemoval() && savepointIndex == 0) {
                    return new ImmutablePair<>(true, checkState);
                }

                if (Savepoint.CHECK_STATE.CORRUPTED.equals(checkState) || Savepoint.CHECK_STATE.NOT_FOUND.equals(checkState)) {
                    return new ImmutablePair<>(true, checkState);
                }
                else if (Savepoint.TYPE.FULL.equals(savepoint.getType())) {
                    break;
                }
            }
            return new ImmutablePair<>(false, null);
        }
        catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    /**
     * Only CORRUPTED counts here; NOT_FOUND returns false. A null savepoint leads to a wrapped
     * failure instead of a result.
     */
    public boolean isSpCorrupted(Savepoint sp) throws SavepointServiceException {
        try {
            Savepoint.CHECK_STATE checkState = sp.getCheckState();
            return Savepoint.CHECK_STATE.CORRUPTED.equals(checkState);
        }
        catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    /**
     * True when every savepoint of the backup object is CORRUPTED or NOT_FOUND. An object with no
     * savepoints also counts as true.
     */
    @Transactional(readOnly = true)
    public boolean allSavepointsCorruptedOrNotFound(BackupObject bo) throws SavepointServiceException {
        try {
            bo = gr.reattach(bo);
            List<Savepoint> savepoints = bo.getSavepoints();
            if (savepoints == null || savepoints.isEmpty()) {
                return true;
            }

            for (int savepointIndex = savepoints.size() - 1; savepointIndex >= 0; savepointIndex--) {
                Savepoint savepoint = savepoints.get(savepointIndex);
                Savepoint.CHECK_STATE checkState = savepoint.getCheckState();
                // A single savepoint in any other state, including a null state, makes the whole
                // result false.
                if (!(Savepoint.CHECK_STATE.CORRUPTED.equals(checkState) || Savepoint.CHECK_STATE.NOT_FOUND.equals(checkState)))  {
                    return false;
                }
            }

            return true;
        }
        catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    /**
     * Removes the savepoints of the target whose uuid is in the request's uuid collection, using
     * the request's remove action. Uuids that match nothing are ignored, so the removal list may
     * be shorter than the request.
     */
    public void removeSavepoint(RemoveSavepointRequest request) throws SavepointServiceException {
        try {
            Identifiable targetObject = InventoryUtils.get(gr, request.getTargetObjectVid());
            if (targetObject == null) {
                alerter.l7warn("services.savepoint.no.vm.target");
                return;
            }

            List<Savepoint> toRemove = new ArrayList<>();
            // The collection is read on the reattached target inside a read closure, and the
            // matches are copied out for the removal call made after the closure.
            gr.read(() -> {
                HasSavepoints savepointHolder = (HasSavepoints) gr.reattach(targetObject);
                for (Savepoint sp : savepointHolder.getSavepoints()) {
                    if (request.getSavePointUuid().contains(sp.getUuid())) {
                        toRemove.add(sp);
                    }
                }
            });

            alerter.l7info("services.savepoint.vm.progress", toRemove.size(), targetObject.getName(),
                    dumpSavepointInfo(toRemove, DateTimeZone.UTC));

            // As in applySavepointPolicy, the integration is chosen by the target's hypervisor
            // type. No time-change check is made here before removing.
            SavepointProcessingIntegration integration =
                    integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class)
                            .get(((HypervisorTypeAware) targetObject).getHvType());

            integration.removeSavepoints(targetObject, toRemove, request.getRemoveAction());
        }
        catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    /**
     * Walks from the end of the list, so with the list ordered oldest first it returns the newest
     * full savepoint that is accessible, or null when none is.
     */
    public Savepoint getLastFullValidSavepoint(List<Savepoint> savepoints) {
        Savepoint lastUncorruptedSp = null;
        int size = savepoints.size();
        for (int i = size - 1; i >= 0; i--) {
            Savepoint savepoint = savepoints.get(i);
            if (savepoint.getType() == Savepoint.TYPE.FULL && savepoint.isAccessible()) {
                lastUncorruptedSp = savepoint;
                break;
            }
        }
        return lastUncorruptedSp;
    }

    /**
     * Counterpart to getLastFullValidSavepoint: returns the newest full savepoint whose check
     * state matches the given one by identity, or null.
     */
    public Savepoint getLastFullInvalidSavepoint(List<Savepoint> savepoints, Savepoint.CHECK_STATE checkState) {
        Savepoint lastCorruptedSp = null;
        int size = savepoints.size();
        for (int i = size - 1; i >= 0; i--) {
            Savepoint savepoint = savepoints.get(i);
            if (savepoint.getType() == Savepoint.TYPE.FULL && savepoint.getCheckState() == checkState) {
                lastCorruptedSp = savepoint;
                break;
            }
        }
        return lastCorruptedSp;
    }

    /**
     * Walks newest to oldest and counts full savepoints that are corrupted or pending removal. It
     * also remembers the newest full savepoint of each kind.
     */
    public CollectFullSavepointsCorruptionStateResponse collectFullSavepointsCorruptionState(List<Savepoint> savepoints) {
        int size = savepoints.size();
        int corrupted = 0;
        int notFullSavepointCount = 0;
        Savepoint lastCorruptedSp = null;
        Savepoint lastUncorruptedSp = null;

        for (int i = size - 1; i >= 0; i--) {
            Savepoint savepoint = savepoints.get(i);
            // Incrementals are counted only so they can be subtracted from the size when the
            // healthy full count is built.
            if (savepoint.getType() != Savepoint.TYPE.FULL) {
                notFullSavepointCount++;
            }
            else if (savepoint.isCorrupted() || savepoint.isPendingRemoval()) {
                corrupted++;
                if (lastCorruptedSp == null) {
                    lastCorruptedSp = savepoint;
                }
            }
            else if (lastUncorruptedSp == null) {
                lastUncorruptedSp = savepoint;
            }
        }

        // The second value is the number of healthy full savepoints. Example: 5 savepoints with 2
        // incrementals and 1 corrupted full give 1 corrupted and 5 - 1 - 2 = 2 healthy.
        return new CollectFullSavepointsCorruptionStateResponse(
                corrupted,
                size - corrupted - notFullSavepointCount,
                lastCorruptedSp,
                lastUncorruptedSp
        );
    }

    /**
     * Reads metadata through the integration of the owning backup object's hypervisor type. Raw
     * metadata that is null or empty short-circuits to null before any integration lookup.
     */
    public SavepointMetadata getSavepointMetadata(Savepoint savepoint) throws SavepointServiceException {
        try {
            savepoint = gr.reattach(savepoint);

            if (savepoint.getMetadata() == null || savepoint.getMetadata().isEmpty()) {
                return null;
            }

            // The parent backup object id is required to find the hypervisor type; without it the
            // call fails with a localized message, wrapped again by the catch below.
            Long parentBackupObjectId = savepoint.getBackupObjectSavepointId();
            if (parentBackupObjectId == null) {
                throw new SavepointServiceException(Lang.get("services.savepoint.not.bo"));
            }

            BackupObject bo = gr.get(BackupObject.class, parentBackupObjectId);

            CommonConstants.HvType hvType = bo.getHvType();
            SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(hvType);
            return integration.getSavepointMetadata(savepoint);
        }
        catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    /**
     * Resolves metadata only when savepointVid is null, using the source item's last savepoint. A
     * non-null savepointVid returns null, and a service failure is logged and also returns null.
     */
    @Transactional(readOnly = true)
    public SavepointMetadata getSavepointMetadata(String sourceVid, String savepointVid) {
        SavepointMetadata savepointMetadata = null;
        try {
            if (savepointVid == null) {
                HasSavepoints sourceItem = (HasSavepoints) InventoryUtils.getExisting(gr, sourceVid);
                Savepoint savePoint = sourceItem.getLastSavepoint();
                savepointMetadata = getSavepointMetadata(savePoint);
            }
        }
        catch (SavepointServiceException e) {
            alerter.error(e);
        }
        return savepointMetadata;

    }

    @Transactional(readOnly = true)
    public Savepoint getLatestSavepoint(String itemVid) throws SavepointServiceException {
        try {
            return savepointDao.getLatestSavepoint(itemVid);
        }
        catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public SavepointDao.SavepointSizeInfo getLatestSavepointSizeInfo(String itemVid) throws SavepointServiceException {
        try {
            return savepointDao.getLatestSavepointSizeInfo(itemVid);
        }
        catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public Long getFullSizeFromLatestSavepoint(String itemVid) throws SavepointServiceException {
        try {
            return savepointDao.getFullSizeFromLatestSavepoint(itemVid);
        }
        catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public Long getLatestSavepointId(String itemVid) throws SavepointServiceException {
        try {
            return savepointDao.getLatestSavepointId(itemVid);
        }
        catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public Savepoint getSavepoint(String itemVid, String savepointUuid) throws SavepointServiceException {
        try {
            return savepointDao.getSavepoint(itemVid, savepointUuid);
        }
        catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public Savepoint getPreviousSavepoint(long backupObjectSavepointId,
                                          DateTime created) throws SavepointServiceException {
        try {
            return savepointDao.getPreviousSavepoint(backupObjectSavepointId, created);
        }
        catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public Savepoint getPreviousSavepoint(long backupObjectSavepointId,
                                          long actualRepositoryId,
                                          DateTime created) throws SavepointServiceException {
        try {
            return savepointDao.getPreviousSavepoint(backupObjectSavepointId,
                    actualRepositoryId,
                    created);
        }
        catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<ShortSavepointInfo> getBasicSavepointInfo(String itemVid) throws SavepointServiceException {
        try {
            return savepointDao.getBasicSavepointInfo(itemVid);
        }
        catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    /**
     * Renders one localized line per savepoint with its creation time in the given zone. trim()
     * drops the trailing newline, so an empty list gives an empty string.
     */
    private String dumpSavepointInfo(List<Savepoint> savepoints, DateTimeZone timeZone) {
        StringBuilder result = new StringBuilder();
        if (!savepoints.isEmpty()) {
            for (Savepoint savepoint : savepoints) {
                result.append(
                        Lang.get("services.savepoint.progress2.detail",
                                savepoint.getId(), savepoint.getUuid(), savepoint.getType(), savepoint.getCreated().withZone(timeZone)))
                        .append("\n");
            }
        }
        return result.toString().trim();
    }

    /**
     * Shifts each survivor timestamp to the given zone before formatting, so log lines read in the
     * same zone as the removal list.
     */
    private String dumpSurvivorInfo(Collection<DateTime> survivors, DateTimeZone timeZone) {
        List<DateTime> survivorList = survivors.stream().map(it -> it.withZone(timeZone)).collect(Collectors.toList());
        return CommonUtils.toString(survivorList);
    }

    /**
     * Writes one line per retention policy, with the count and dates of the savepoints it kept.
     * Example: a policy that kept two dates renders as the policy, " -> 2: " and the two dates.
     */
    private String dumpRetentionPolicyInfo(Map<RetentionPolicy, Set<DateTime>> usedRetentionPolicies, DateTimeZone timeZone) {
        StringBuilder dump = new StringBuilder();
        for (Map.Entry<RetentionPolicy, Set<DateTime>> entry : usedRetentionPolicies.entrySet()) {
            List<DateTime> savepointDateList = entry.getValue().stream().map(it -> it.withZone(timeZone)).collect(Collectors.toList());
            dump.append(entry.getKey()).append(" -> ").append(savepointDateList.size()).append(": ").append(CommonUtils.toString(savepointDateList)).append("\n");
        }
        return dump.toString().trim();
    }

    /**
     * Writes new metadata into the repository copy of the savepoint through the tenant's plugin
     * repository service. Any failure is logged to the backup and job alerters and rethrown
     * wrapped.
     */
    public void updateSavepointMetadata(Savepoint savepoint, byte[] savepointMetadata) throws SavepointServiceException {
        try {
            BackupObject backupObject = backupObjectService.getBackupObject(savepoint);
            if (backupObject == null) {
                throw new SavepointServiceException(Lang.get("services.savepoint.not.bo"));
            }

            // For federated repositories this resolves the savepoint's actual repository rather
            // than the backup object's own.
            BackupRepository backupRepository = getBackupRepository(backupObject, savepoint);
            RepositoryService pluginService = pluginRepositoryService.get();
            PluginBackupRepository pbr = backupDiscoveryService.toPluginType(backupRepository, false);
            // The local variable shadows the pluginService field; the call goes to the tenant's
            // repository service, which is created on first use.
            RepositoryResponse repoResponse = pluginService.updateSavepointMetadata(
                    new UpdateSavepointMetadataRequest(pbr, backupObject.getUuid(), savepoint.getUuid(), savepointMetadata)
            );
            RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(repoResponse);
            // A non-OK repository result is logged with the savepoint prefix and thrown. That
            // exception is then caught below, so it is logged again to the backup alerter and
            // wrapped a second time.
            if (response.getResult() != REPOSITORY_RESULT.OK) {
                alerter.l7error(Options.prefixedBy(savepoint),
                        "services.savepoint.update.physical.metadata.failed");
                throw new SavepointServiceException(Lang.get("services.savepoint.update.physical.metadata.failed"));
            }
        }
        catch (Throwable t) {
            alerterBackup.l7error(Options.prefixedBy(savepoint),
                    "services.savepoint.update.metadata.failed");
            alerter.error(t);
            throw new SavepointServiceException(t);
        }
    }

    /**
     * Reattaches the backup object inside a read closure so its repository can be read, and picks
     * the repository that actually holds the savepoint.
     */
    private BackupRepository getBackupRepository(final BackupObject backupObject, final Savepoint savepoint) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                BackupObject localBackupObject = gr.reattach(backupObject);
                // A federated repository spans several repositories, so the savepoint's
                // actualRepositoryId selects the concrete one.
                if (localBackupObject.getRepository().isFederatedRepository()) {
                    return (T) gr.get(BackupRepository.class, savepoint.getActualRepositoryId());
                }
                return (T) localBackupObject.getRepository();
            }
        });
    }

    /**
     * Delegates editing to the integration for the backup object's hypervisor type, passing the
     * source type. Any failure, including a missing backup object, is logged and yields null
     * instead of an exception.
     */
    public byte[] editSavepointMetadata(EditSavepointMetadataRequest request) {
        try {
            Savepoint savepoint = request.getSavepoint();

            BackupObject backupObject = backupObjectService.getBackupObject(savepoint);
            CommonConstants.HvType hvType = backupObject.getHvType();
            BackupObject.SOURCE_TYPE sourceType = backupObject.getSourceType();

            SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(hvType);
            return integration.editSavepointInfoMetadata(request, sourceType);
        }
        catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * Inside one write closure, converts savepoints of the given backup objects that follow job
     * retention, or have no policy, into keep-forever savepoints. Each changed savepoint is saved
     * and flushed.
     */
    public void keepForeverByJobRetention(List<String> backupObjectVids) throws SavepointServiceException {
        try {
            gr.write(() -> {
                List<Identifiable> items = InventoryUtils.get(gr, backupObjectVids);
                for (Identifiable item : items) {
                    // Vids that resolve to anything other than a BackupObject are skipped.
                    if (!(item instanceof BackupObject)) {
                        continue;
                    }
                    List<Savepoint> savepointList = ((HasSavepoints)item).getSavepoints();
                    for (Savepoint sp : savepointList) {
                        // Savepoints with an explicit policy other than USE_JOB_RETENTION keep it
                        // unchanged; null and USE_JOB_RETENTION both become KEEP_FOREVER with job
                        // retention switched off.
                        if (sp.getProtectedPolicy() != null && sp.getProtectedPolicy() != Savepoint.PROTECTED_POLICY.USE_JOB_RETENTION) {
                            continue;
                        }
                        sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.KEEP_FOREVER);
                        sp.setUseJobRetention(false);
                        gr.saveAndFlush(sp);
                    }
                }
            });
        }
        catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    /**
     * Runs after an upgrade or import. If the default retention approach is not yet set and the
     * previous version does not support schedule retention, it marks that fact and sets the
     * default to legacy retention.
     */
    public void updateAfterProductUpgradeOrImportFinish() {
        try {
            String useNewRetention = settingsService.getValue("system.job.default.retention.approach");
            StringBuilder logStr = new StringBuilder();
            logStr.append(Lang.get("services.savepoint.product.update.use.new.retention.for.backup.and.backup.copy", useNewRetention));

            // An existing approach setting ends the method here, before anything is logged or
            // written.
            if (useNewRetention != null) {
                return;
            }

            //if the previous version does not support schedule retention then change approach to legacy
            String isUpdateFromVersionNotSupportScheduleRetention = Boolean.FALSE.toString();
            String productShortVersion = VersionService.getProductVersion().getShortVersion();

            //if previous version is null, we will use current version
            String previousProductVersion = VersionService.getPreviousProductVersion() != null ? VersionService.getPreviousProductVersion() : productShortVersion;

            // The previous version supports schedule retention if it equals one of the enum's
            // listed values exactly, or compares above the V_10_8 value.
            boolean isFromVersionSupportScheduleRetention = Arrays.stream(CommonConstants.PRODUCT_VERSION_SUPPORT_SCHEDULE_RETENTION_APPROACH.values())
                    .anyMatch(t -> t.getValue().equals(previousProductVersion));
            // VersionComparator.compare must return a positive number for a strictly newer
            // version; an equal version counts through the enum match above.
            boolean isFromVersionNewerWith10_8 = VersionComparator.compare(previousProductVersion, CommonConstants.PRODUCT_VERSION_SUPPORT_SCHEDULE_RETENTION_APPROACH.V_10_8.getValue()) > 0;

            isFromVersionSupportScheduleRetention = isFromVersionSupportScheduleRetention || isFromVersionNewerWith10_8;

            //build the log string
            logStr.append(Lang.get("services.savepoint.product.update.info",previousProductVersion,productShortVersion, isFromVersionSupportScheduleRetention, isFromVersionNewerWith10_8));

            // Only here are settings written. When the previous version is supported, the approach
            // stays unset for updateJobDefaultRetentionApproach to fill in, and the flag is logged
            // as "false".
            if (!isFromVersionSupportScheduleRetention) {
                isUpdateFromVersionNotSupportScheduleRetention = Boolean.TRUE.toString();
                settingsService.setValue("system.job.updated.from.a.version.does.not.support.schedule.retention", isUpdateFromVersionNotSupportScheduleRetention);
                settingsService.setValue("system.job.default.retention.approach", String.valueOf(CommonConstants.JOB_DEFAULT_RETENTION_APPROACH.LEGACY_RETENTION));
            }
            logStr.append(Lang.get("services.savepoint.product.update.from.version.not.support.schedule.retention", isUpdateFromVersionNotSupportScheduleRetention));
            alerter.l7info(logStr.toString());
        }
        catch (SettingServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Fills in the default retention approach from the older boolean setting when the approach is
     * not yet stored. An existing value is never overwritten.
     */
    public void updateJobDefaultRetentionApproach() {
        try {
            String jobRetentionApproachDefault = settingsService.getValue("system.job.default.retention.approach");
            if (jobRetentionApproachDefault != null) {
                return; //setting already exists
            }

            String useNewRetention = settingsService.getValue("system.job.use.new.retention.for.new.backup.backup.copy.jobs");

            // Legacy is chosen only when the old setting exists and does not parse as true.
            // Example: "false" or "abc" give LEGACY_RETENTION, while a missing setting or "true"
            // gives SCHEDULE_RETENTION.
            CommonConstants.JOB_DEFAULT_RETENTION_APPROACH jobDefaultRetentionApproach = (useNewRetention != null && !Boolean.parseBoolean(useNewRetention)) ?
                    CommonConstants.JOB_DEFAULT_RETENTION_APPROACH.LEGACY_RETENTION : CommonConstants.JOB_DEFAULT_RETENTION_APPROACH.SCHEDULE_RETENTION;
            settingsService.setValue("system.job.default.retention.approach", String.valueOf(jobDefaultRetentionApproach));
        }
        catch (SettingServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Raises the EventError337 alarm on the default event source; any failure while raising it is
     * wrapped.
     */
    public void onTimeSystemChanged() throws SavepointServiceException {
        try {
            alerter.alarmError(EventConstants.SOURCE.DEFAULT, new EventError337());
        }
        catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    /**
     * Clears every alarm of the EventError337 class, undoing what onTimeSystemChanged raised.
     */
    public void resumeSavepointRetention() {
        eventService.dismissAlarmsWithName(EventError337.class);
    }

    /**
     * Builds the full-plus-incrementals chain containing the savepoint from the backup object's
     * savepoints valid for backup copy, sorted by creation time. An empty list means no valid
     * savepoints, or no full savepoint at or before an incremental one.
     */
    @Transactional(readOnly = true)
    public List<Savepoint> getChainFullIncSavepointList(Savepoint savepoint) throws SavepointServiceException {
        try {
            List<Savepoint> chainFullInc = new ArrayList<>(1);
            savepoint = gr.reattach(savepoint);
            BackupObject bo = gr.get(BackupObject.class, savepoint.getBackupObjectSavepointId());
            // Savepoints in a federated-invalid state or pending removal are left out, so chain
            // members are taken only from copyable savepoints.
            List<Savepoint> savepoints = getValidSavepointsForBackupCopy(bo);
            if (savepoints == null || savepoints.isEmpty()) {
                return Collections.emptyList();
            }
            Savepoint sp;
            Savepoint firstFullSp = null;
            //find first full link in the chain
            if (Savepoint.TYPE.FULL != savepoint.getType()) {
                // For an incremental, the newest full savepoint created at or before it is chosen;
                // this scans from the list end, so it relies on oldest-first order.
                for (int i = savepoints.size() - 1; i >= 0; i--) {
                    sp = savepoints.get(i);
                    if (sp.getCreated().getMillis() <= savepoint.getCreated().getMillis() &&
                            Savepoint.TYPE.FULL == sp.getType()) {
                        firstFullSp = sp;
                        chainFullInc.add(firstFullSp);
                        break;
                    }
                }
            }
            else {
                // A full savepoint starts its own chain, even if it is not among the valid ones.
                firstFullSp = savepoint;
                chainFullInc.add(firstFullSp);
            }
            if (firstFullSp == null) {
                return Collections.emptyList();
            }
            //build chain full to inc sps
            for (Savepoint candidate : savepoints) {
                sp = candidate;
                // Savepoints at or before the full one are skipped. The first later full savepoint
                // ends the chain, so with [F1, I1, I2, F2, I3] and I2 as input the chain is [F1,
                // I1, I2].
                if (sp.getCreated().getMillis() <= firstFullSp.getCreated().getMillis()) {
                    continue;
                }

                if (Savepoint.TYPE.FULL == sp.getType()) {
                    break;
                }
                chainFullInc.add(sp);
            }

            // Sorted by creation time, so the full savepoint comes first and the incrementals
            // follow in order.
            return chainFullInc.stream().sorted(Comparator.comparing(Savepoint::getCreated)).collect(Collectors.toList());
        }
        catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    /**
     * Applies job details to a savepoint and returns it; the changes are made on the loaded entity
     * inside a read-write transaction that rolls back on any Throwable.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Savepoint updateSavepointJobInfo(UpdateSavepointJobInfoRequest request) throws SavepointServiceException {
        try {
            Savepoint sp;
            // With a copy date, the savepoint is found by the backup object id taken from the
            // target vid. The highest id wins, and the copy date is stamped on it.
            if (request.getCopyDate() != null) {
                sp = gr.getSingleByAttribute(Savepoint.class, Restriction.desc("id").max(1),
                        "backupObjectSavepointId", InventoryTypeService.fromVid(request.getTargetVid()).getTwo());
                sp.setCopyDate(request.getCopyDate());
            }
            else {
                // Without a copy date, the target must resolve to an existing BackupObject, and
                // its last savepoint is updated.
                BackupObject bo = (BackupObject) InventoryUtils.getExisting(gr, request.getTargetVid());
                sp = bo.getLastSavepoint();
            }

            sp.setJobExecutionStepId(request.getJobExecutionStepId())
                    .setDescription(request.getDescription());

            if (request.getScheduleName() != null) {
                sp.setScheduleName(request.getScheduleName());
            }

            SavepointProcessingIntegration integration =
                    integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class)
                            .get(request.getJobHvType());
            boolean isSupportProtectedPolicy = integration.supportsSavepointProtectionPolicy(request.getSourceVid());
            // A protection policy is set only when none exists, the savepoint uses job retention
            // and the source's integration supports protection policies; an existing policy is
            // never replaced.
            if (sp.getProtectedPolicy() == null && sp.getUseJobRetention() && isSupportProtectedPolicy) {
                sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.USE_JOB_RETENTION);
            }

            return sp;
        }
        catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    /**
     * Keeps savepoints whose check state is not a federated-repository invalid state and which are
     * not pending removal. List order is preserved, and each savepoint must have a non-null check
     * state.
     */
    public List<Savepoint> getValidSavepointsForBackupCopy(BackupObject backupObject) {
        return backupObject.getSavepoints().stream().filter(sp -> !sp.getCheckState().isFederatedRepositoryInvalidState() && !sp.isPendingRemoval()).collect(Collectors.toList());
    }

    /**
     * Checks if savepoint is not immutable or has been expired
     * and it could be removed. If it is immutable, we shouldn't remove it.
     *
     * @param savepoint           savepoint to check for immutability or immutability retention is expired
     * @param currentServerTime   current server time
     */
    public boolean isImmutableExpired(Savepoint savepoint, DateTime currentServerTime) {
        // Missing savepoint, expiry or server time returns false, so such savepoints are not
        // treated as expired.
        if (savepoint == null || savepoint.getImmutableExpired() == null || currentServerTime == null) {
            return false;
        }
        DateTime immutableExpiredTime = savepoint.getImmutableExpired();
        // Uses a strict comparison: an expiry equal to the server time is not yet expired, which
        // matches isImmutableSavepoint still reporting it as immutable.
        return immutableExpiredTime.isBefore(currentServerTime);
    }
}
