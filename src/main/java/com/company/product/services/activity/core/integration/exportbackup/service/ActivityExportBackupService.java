/*
 * Keeps activity records in step with backup export operations. An export-started event becomes a
 * RUNNING EXPORT_BACKUP activity. Its ActivityExportBackup record holds the operation UUID, the
 * target location and the export request as Gson JSON. A finished event finds that record by
 * operation UUID and copies the final status and reason onto the activity. Removal events for
 * backup objects and savepoints scan every record's stored sources and delete records that refer
 * to a removed id. The public methods let callers restart, stop, remove, inspect and clean up an
 * export by activity id, and every failure is rethrown wrapped in
 * ActivityExportBackupServiceException.
 */
package com.company.product.services.activity.core.integration.exportbackup.service;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.exportbackup.model.ActivityExportBackup;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.backup.core.event.BackupObjectBulkRemovedEvent;
import com.company.product.services.backup.core.event.BackupObjectRemovedEvent;
import com.company.product.services.backup.core.event.SavepointBulkRemovedEvent;
import com.company.product.services.backup.core.event.SavepointRemovedEvent;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.exportbackup.core.ExportBackupService;
import com.company.product.services.exportbackup.core.call.ExportSourceRequest;
import com.company.product.services.exportbackup.core.call.ExportToCifsRequest;
import com.company.product.services.exportbackup.core.call.ExportToLocalRequest;
import com.company.product.services.exportbackup.core.call.ExportToNfsRequest;
import com.company.product.services.exportbackup.core.events.ExportToCifsFinishedEvent;
import com.company.product.services.exportbackup.core.events.ExportToCifsStartedEvent;
import com.company.product.services.exportbackup.core.events.ExportToLocalFinishedEvent;
import com.company.product.services.exportbackup.core.events.ExportToLocalStartedEvent;
import com.company.product.services.exportbackup.core.events.ExportToNfsFinishedEvent;
import com.company.product.services.exportbackup.core.events.ExportToNfsStartedEvent;
import com.company.product.services.exportbackup.core.events.dto.CifsExportJsonDto;
import com.company.product.services.exportbackup.core.events.dto.ExportSourceJsonDto;
import com.company.product.services.exportbackup.core.events.dto.LocalExportJsonDto;
import com.company.product.services.exportbackup.core.events.dto.NfsExportJsonDto;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The only state is the injected collaborators and one shared Gson instance, so the event handlers
 * and public methods share no mutable fields.
 */
@Service
public class ActivityExportBackupService {
    /**
     * Chosen by bean name; init hands this instance to it once injection is done.
     */
    @Autowired
    @Qualifier("AlerterExportBackup")
    private Alerter alerter;

    /**
     * Generic persistence access used for every ActivityExportBackup lookup, save and removal in
     * this class.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private ActivityService activityService;
    @Autowired
    private ExportBackupService exportBackupService;

    /**
     * Built once and static, so the same serializer writes the details JSON in the started
     * handlers and reads it back in start and getExportSourceJsonDtos, giving both sides the same
     * field mapping.
     */
    private static final Gson gson = SerializationUtils.createGsonSerializer().create();

    /**
     * Runs once after injection, so alerter is already non-null when this instance is passed to
     * addListenersForInstance.
     */
    @PostConstruct
    private void init() {
        alerter.addListenersForInstance(this);
    }


    /**
     * Builds a localized activity name from the request's format and path and stores the whole
     * request as JSON. A null request or format throws inside the try and surfaces as the wrapped
     * exception.
     */
    @EventListener
    private void onExportToLocalStartedEvent(ExportToLocalStartedEvent event) throws ActivityExportBackupServiceException {
        try {
            String name = Lang.get("activity.exportbackup.local.name", event.getExportRequest().getFormat().toString(), event.getExportRequest().getPath());

            processStartedEvents(event.getOperationUuid(), name, ActivityExportBackup.LOCATION.LOCAL, gson.toJson(event.getExportRequest()));
        } catch (Throwable t) {
            throw new ActivityExportBackupServiceException(t);
        }
    }

    /**
     * The whole CIFS request is serialized, including its username and password fields, because
     * start later reads both back from this same JSON.
     */
    @EventListener
    private void onExportToCifsStartedEvent(ExportToCifsStartedEvent event) throws ActivityExportBackupServiceException {
        try {

            String name = Lang.get("activity.exportbackup.cifs.name", event.getExportRequest().getFormat().toString(), event.getExportRequest().getPath());

            processStartedEvents(event.getOperationUuid(), name, ActivityExportBackup.LOCATION.CIFS, gson.toJson(event.getExportRequest()));
        } catch (Throwable t) {
            throw new ActivityExportBackupServiceException(t);
        }
    }

    /**
     * Same as the local handler except for the message key and the NFS location tag.
     */
    @EventListener
    private void onExportToNfsStartedEvent(ExportToNfsStartedEvent event) throws ActivityExportBackupServiceException {
        try {
            String name = Lang.get("activity.exportbackup.nfs.name", event.getExportRequest().getFormat().toString(), event.getExportRequest().getPath());

            processStartedEvents(event.getOperationUuid(), name, ActivityExportBackup.LOCATION.NFS, gson.toJson(event.getExportRequest()));

        } catch (Throwable t) {
            throw new ActivityExportBackupServiceException(t);
        }
    }

    /**
     * Shared tail of the three started handlers. The location passed in later decides which DTO
     * class the details JSON is parsed into, so it must match the request type that was serialized
     * into details.
     */
    private void processStartedEvents(String operationUuid, String name,
                                      ActivityExportBackup.LOCATION location, String details) throws ActivityExportBackupServiceException {
        try {
            ActivityExportBackup activityExportBackup = new ActivityExportBackup()
                    .setOperationUuid(operationUuid)
                    .setLocation(location)
                    .setDetails(details);

            // The initiator here is always USER, whichever handler calls this method.
            Activity.INITIATOR initiator = Activity.INITIATOR.USER;

            // The activity starts as RUNNING with the current time; a finished handler later
            // overwrites the status and reason.
            activityService.createNew(name, Activity.TYPE.EXPORT_BACKUP, Activity.STATUS.RUNNING, DatetimeUtils.getCurrentDatetime(), activityExportBackup, initiator, null);
        } catch (Throwable t) {
            throw new ActivityExportBackupServiceException(t);
        }
    }

    /**
     * Finds the record by the operation UUID that the started event stored, converts the event's
     * status into Activity.STATUS, and updates the linked activity with the reason and the current
     * time. If no matching record is found, this ends in the wrapped exception.
     */
    @EventListener
    private void onExportToLocalFinishedEvent(ExportToLocalFinishedEvent event) throws ActivityExportBackupServiceException {
        try {
            ActivityExportBackup activityExportBackup = gr.getSingleByAttribute(ActivityExportBackup.class, null,
                    "operationUuid", event.getOperationUuid());

            activityService.update(activityExportBackup.getActivity().getId(), DtoHelperService.convertTo(Activity.STATUS.class, event.getStatus()), event.getReason(), DatetimeUtils.getCurrentDatetime());
        } catch (Throwable t) {
            throw new ActivityExportBackupServiceException(t);
        }
    }

    /**
     * Same lookup and update as the local finished handler; only the event type differs.
     */
    @EventListener
    private void onExportToCifsFinishedEvent(ExportToCifsFinishedEvent event) throws ActivityExportBackupServiceException {
        try {
            ActivityExportBackup activityExportBackup = gr.getSingleByAttribute(ActivityExportBackup.class, null,
                    "operationUuid", event.getOperationUuid());

            activityService.update(activityExportBackup.getActivity().getId(), DtoHelperService.convertTo(Activity.STATUS.class, event.getStatus()), event.getReason(), DatetimeUtils.getCurrentDatetime());
        } catch (Throwable t) {
            throw new ActivityExportBackupServiceException(t);
        }
    }

    /**
     * Same lookup and update as the local finished handler; only the event type differs.
     */
    @EventListener
    private void onExportToNfsFinishedEvent(ExportToNfsFinishedEvent event) throws ActivityExportBackupServiceException {
        try {
            ActivityExportBackup activityExportBackup = gr.getSingleByAttribute(ActivityExportBackup.class, null,
                    "operationUuid", event.getOperationUuid());

            activityService.update(activityExportBackup.getActivity().getId(), DtoHelperService.convertTo(Activity.STATUS.class, event.getStatus()), event.getReason(), DatetimeUtils.getCurrentDatetime());
        } catch (Throwable t) {
            throw new ActivityExportBackupServiceException(t);
        }
    }

    /**
     * Wraps the single id in a list so that single and bulk removals share removeByBoIds.
     */
    @EventListener
    private void onBackupObjectRemovedEvent(BackupObjectRemovedEvent event) throws ActivityExportBackupServiceException {
        try {
            List<Long> boIdList = new ArrayList<>();
            boIdList.add(event.getBoId());

            removeByBoIds(boIdList);
        } catch (Throwable t) {
            throw new ActivityExportBackupServiceException(t);
        }
    }

    /**
     * A null or empty id list from the event becomes a no-op inside removeByBoIds.
     */
    @EventListener
    private void onBackupObjectBulkRemovedEvent(BackupObjectBulkRemovedEvent event) throws ActivityExportBackupServiceException {
        try {
            removeByBoIds(event.getBoIds());
        } catch (Throwable t) {
            throw new ActivityExportBackupServiceException(t);
        }
    }

    /**
     * This single-savepoint event already carries a list of ids, which is passed straight through.
     */
    @EventListener
    private void onSavepointRemovedEvent(SavepointRemovedEvent event) throws ActivityExportBackupServiceException {
        try {
            removeBySavepointIds(event.getSpIdList());
        } catch (Throwable t) {
            throw new ActivityExportBackupServiceException(t);
        }
    }

    @EventListener
    private void onSavepointBulkRemovedEvent(SavepointBulkRemovedEvent event) throws ActivityExportBackupServiceException {
        try {
            removeBySavepointIds(event.getSpIds());
        } catch (Throwable t) {
            throw new ActivityExportBackupServiceException(t);
        }
    }

    /**
     * Runs an export again from the stored record. The location selects the DTO class for the
     * details JSON, the sources are rebuilt as ExportSourceRequest objects, and every request is
     * marked async.
     */
    public void start(Long activityId) throws ActivityExportBackupServiceException {
        try {
            ActivityExportBackup activityExportBackup = getByActivityId(activityId);

            // A location outside the three cases reaches default and throws
            // FeatureNotSupportedException, which is wrapped like any other failure. If
            // getByActivityId yields null, the switch fails and that error is wrapped too.
            switch (activityExportBackup.getLocation()) {
                case LOCAL:
                    LocalExportJsonDto localExportJsonDto = gson.fromJson(activityExportBackup.getDetails(), LocalExportJsonDto.class);

                    ExportToLocalRequest localRequest = new ExportToLocalRequest();
                    localRequest.setExportSources(convertToExportSources(localExportJsonDto.getSources()));
                    localRequest.setFormat(localExportJsonDto.getFormat());
                    localRequest.setPath(localExportJsonDto.getPath());
                    localRequest.setAsync(true);

                    exportBackupService.exportToLocal(localRequest);
                    break;
                case CIFS:
                    CifsExportJsonDto cifsExportJsonDto = gson.fromJson(activityExportBackup.getDetails(), CifsExportJsonDto.class);

                    // Only the CIFS request carries credentials, and they are copied from the
                    // stored JSON.
                    ExportToCifsRequest cifsRequest = new ExportToCifsRequest()
                            .setUsername(cifsExportJsonDto.getUsername())
                            .setPassword(cifsExportJsonDto.getPassword());
                    cifsRequest.setExportSources(convertToExportSources(cifsExportJsonDto.getSources()));
                    cifsRequest.setFormat(cifsExportJsonDto.getFormat());
                    cifsRequest.setPath(cifsExportJsonDto.getPath());
                    cifsRequest.setAsync(true);

                    exportBackupService.exportToCifs(cifsRequest);
                    break;
                case NFS:
                    NfsExportJsonDto nfsExportJsonDto = gson.fromJson(activityExportBackup.getDetails(), NfsExportJsonDto.class);

                    ExportToNfsRequest nfsRequest = new ExportToNfsRequest();
                    nfsRequest.setExportSources(convertToExportSources(nfsExportJsonDto.getSources()));
                    nfsRequest.setFormat(nfsExportJsonDto.getFormat());
                    nfsRequest.setPath(nfsExportJsonDto.getPath());
                    nfsRequest.setAsync(true);

                    exportBackupService.exportToNfs(nfsRequest);
                    break;
                default:
                    throw new FeatureNotSupportedException("activity export backup location not supported: " + activityExportBackup.getLocation());
            }
        } catch (Throwable t) {
            throw new ActivityExportBackupServiceException(t);
        }
    }

    /**
     * Stops the export by its stored operation UUID and passes on the reason description. When no
     * record is linked to the activity, nothing is called.
     */
    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, String reasonDescription) throws ActivityExportBackupServiceException {
        try {
            ActivityExportBackup activityExportBackup = getByActivityId(activityId);

            if (activityExportBackup != null) {
                exportBackupService.stopOperation(activityExportBackup.getOperationUuid(), reasonDescription);
            }
        } catch (Throwable t) {
            throw new ActivityExportBackupServiceException(t);
        }
    }

    /**
     * Deletes by the activity.id path without loading the record first. Only ActivityExportBackup
     * rows are removed here; the Activity itself is not touched.
     */
    public void remove(Long activityId) throws ActivityExportBackupServiceException {
        try {
            gr.removeByAttribute(ActivityExportBackup.class, null,
                    "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivityExportBackupServiceException(t);
        }
    }

    /**
     * Links the record to its activity before saving. The id is read from the object that gr.save
     * returns, so the caller gets the persisted id.
     */
    public Long createNew(Activity activity, ActivityExportBackup activityExportBackup) throws ActivityExportBackupServiceException {
        try {

            activityExportBackup.setActivity(activity);

            activityExportBackup = gr.save(activityExportBackup);
            return activityExportBackup.getId();
        } catch (Throwable t) {
            throw new ActivityExportBackupServiceException(t);
        }
    }

    /**
     * Loads every record and parses each one's details JSON, so the cost grows with the total
     * number of export records, not with the number of removed ids. Example: for boIdList [7], a
     * record is removed when one of its sources has a boVid for which fromVid(...).getTwo() is 7.
     * Records with null or empty sources are kept.
     */
    private void removeByBoIds(List<Long> boIdList) throws ActivityExportBackupServiceException {
        // Returns before any query when there is no id to match.
        if (boIdList == null || boIdList.isEmpty()) {
            return;
        }

        try {

            List<ActivityExportBackup> activityExportBackups = gr.getAll(ActivityExportBackup.class);

            activityExportBackups.forEach(activityExportBackup -> {
                List<ExportSourceJsonDto> sources = getExportSourceJsonDtos(activityExportBackup);

                if (sources != null && !sources.isEmpty()) {
                    for (ExportSourceJsonDto source : sources) {
                        // Matching uses the second part of the pair that
                        // InventoryTypeService.fromVid returns for the source's boVid.
                        // List.contains compares with equals, so boxed Long values match by value.
                        if (boIdList.contains(InventoryTypeService.fromVid(source.getBoVid()).getTwo())) {
                            gr.remove(activityExportBackup);
                        }
                    }
                }
            });
        } catch (Throwable t) {
            throw new ActivityExportBackupServiceException(t);
        }
    }

    /**
     * Same scan as removeByBoIds, but each source is matched by its spVid. The empty check here
     * sits inside the try, which has no effect because it only returns.
     */
    private void removeBySavepointIds(List<Long> spIdList) throws ActivityExportBackupServiceException {
        try {
            if (spIdList == null || spIdList.isEmpty()) {
                return;
            }

            List<ActivityExportBackup> activityExportBackups = gr.getAll(ActivityExportBackup.class);

            activityExportBackups.forEach(activityExportBackup -> {
                List<ExportSourceJsonDto> sources = getExportSourceJsonDtos(activityExportBackup);

                if (sources != null && !sources.isEmpty()) {
                    for (ExportSourceJsonDto source : sources) {
                        if (spIdList.contains(InventoryTypeService.fromVid(source.getSpVid()).getTwo())) {
                            gr.remove(activityExportBackup);
                        }
                    }
                }
            });

        } catch (Throwable t) {
            throw new ActivityExportBackupServiceException(t);
        }
    }

    /**
     * Progress is read from the export operation, found by the stored operation UUID, and not from
     * the Activity row.
     */
    public int getProgress(Activity activity) throws ActivityExportBackupServiceException {
        try {
            ActivityExportBackup activityExportBackup = getByActivityId(activity.getId());

            return exportBackupService.getExportBackupOperationProgress(activityExportBackup.getOperationUuid());
        } catch (Throwable t) {
            throw new ActivityExportBackupServiceException(t);
        }

    }

    /**
     * Bundles the type name EXPORT_BACKUP, the operation UUID and the current progress. Each call
     * queries exportBackupService again for the progress.
     */
    public ActivitySpecificInfoDto getSpecificInfo(Activity activity) throws ActivityExportBackupServiceException {
        try {
            ActivityExportBackup activityExportBackup = getByActivityId(activity.getId());

            String operationUuid = activityExportBackup.getOperationUuid();

            int progress = exportBackupService.getExportBackupOperationProgress(operationUuid);

            return new ActivitySpecificInfoDto()
                    .setSpecificType(Activity.TYPE.EXPORT_BACKUP.name())
                    .setSpecificUuid(operationUuid)
                    .setProgress(progress);
        } catch (Throwable t) {
            throw new ActivityExportBackupServiceException(t);
        }
    }

    /**
     * With no export record, the activity itself is removed. Otherwise only a RUNNING activity is
     * checked: if isStartedOperation reports its operation as not started, the activity is marked
     * FAILED with a localized reason and the current time. Example: RUNNING and not started
     * becomes FAILED, RUNNING and started stays RUNNING, and any other status is left unchanged.
     */
    public void cleanCrashedRunningActivity(Activity activity) throws ActivityExportBackupServiceException {
        try {
            ActivityExportBackup activityExportBackup = getByActivityId(activity.getId());

            if (activityExportBackup == null) {
                gr.remove(activity);
            } else {
                if (activity.getStatus() == Activity.STATUS.RUNNING) {
                    if (!exportBackupService.isStartedOperation(activityExportBackup.getOperationUuid())) {
                        activityService.update(activity.getId(), Activity.STATUS.FAILED, Lang.get("activity.is.failed.by.director.stopped.ungracefully"), DatetimeUtils.getCurrentDatetime());
                    }
                }
            }
        } catch (Throwable t) {
            throw new ActivityExportBackupServiceException(t);
        }
    }

    /**
     * Joins through the activity alias so the result can be filtered on the activity.id path. stop
     * and cleanCrashedRunningActivity treat a null result as "no record".
     */
    public ActivityExportBackup getByActivityId(Long activityId) throws ActivityExportBackupServiceException {
        try {
            return gr.getSingleByAttribute(ActivityExportBackup.class, Restriction.withAlias("activity"),
                    "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivityExportBackupServiceException(t);
        }
    }

    /**
     * A null DTO maps to a null entry, so a source list that contains nulls keeps its size and
     * positions.
     */
    private ExportSourceRequest convertToExportSource(ExportSourceJsonDto exportSourceJsonDto) {
        return exportSourceJsonDto == null ? null : new ExportSourceRequest()
                .setBoVid(exportSourceJsonDto.getBoVid())
                .setSpVid(exportSourceJsonDto.getSpVid())
                .setSpDiskVids(exportSourceJsonDto.getSpDiskVids());
    }

    /**
     * Null or empty input gives the immutable Collections.emptyList(). Any other input gives a new
     * list of the same size, in the same order.
     */
    private List<ExportSourceRequest> convertToExportSources(List<ExportSourceJsonDto> exportSourceJsonDtos) {
        if (exportSourceJsonDtos == null || exportSourceJsonDtos.isEmpty()) {
            return Collections.emptyList();
        }
        List<ExportSourceRequest> exportSources = new ArrayList<>(exportSourceJsonDtos.size());
        exportSourceJsonDtos.forEach(exportSourceDto -> exportSources.add(convertToExportSource(exportSourceDto)));
        return exportSources;
    }

    /**
     * Parses the details JSON with the DTO class that matches the stored location and returns its
     * sources, which may be null; the callers check for null and empty. An unknown location throws
     * FeatureNotSupportedException, which inside the removal lambdas stops the forEach scan and is
     * wrapped by the caller.
     */
    private List<ExportSourceJsonDto> getExportSourceJsonDtos(ActivityExportBackup activityExportBackup) {
        List<ExportSourceJsonDto> sources = null;

        switch (activityExportBackup.getLocation()) {
            case LOCAL:
                LocalExportJsonDto localExportJsonDto = gson.fromJson(activityExportBackup.getDetails(), LocalExportJsonDto.class);
                sources = localExportJsonDto.getSources();
                break;
            case CIFS:
                CifsExportJsonDto cifsExportJsonDto = gson.fromJson(activityExportBackup.getDetails(), CifsExportJsonDto.class);
                sources = cifsExportJsonDto.getSources();
                break;
            case NFS:
                NfsExportJsonDto nfsExportJsonDto = gson.fromJson(activityExportBackup.getDetails(), NfsExportJsonDto.class);
                sources = nfsExportJsonDto.getSources();
                break;
            default:
                throw new FeatureNotSupportedException("activity export backup location not supported: " + activityExportBackup.getLocation());
        }
        return sources;
    }
}
