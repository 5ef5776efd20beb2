/*
 * Turns stored recovery activities into display details and into newly opened recovery sessions
 * that can run the recovery again. Each activity's recovery record holds a JSON details string.
 * getCommonInfo parses it by recovery type to build content, source and target text.
 * createSessionAndGetDetailedInfo parses it again, opens the matching session kind, polls until it
 * is ACTIVE and returns a typed result DTO. restart chains these steps and hands that DTO to a
 * private runner that issues the actual recovery request. Agent-based sessions keep CIFS
 * credentials and the SQL instance in an ephemeral context keyed by session uuid, and the runners
 * read that context back later.
 */
package com.company.product.services.activity.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.constants.ApiConstants.ACTIVITY_ENCODING;
import com.company.product.api.constants.ApiConstants.ACTIVITY_INITIATOR;
import com.company.product.api.constants.ApiConstants.ACTIVITY_RECOVERY_TYPE;
import com.company.product.api.constants.ApiConstants.ACTIVITY_STATUS;
import com.company.product.api.constants.ApiConstants.ACTIVITY_TYPE;
import com.company.product.api.constants.ApiConstants.RECOVERY_SESSION_STATE;
import com.company.product.api.licensing.LicensingConstants.PROPERTY;
import com.company.product.api.plugin.features.itemrestore.call.RecoveryRequest;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.activity.dto.ActivityDetailDto;
import com.company.product.api.services.activity.dto.recovery.DiskMountRequestResultDto;
import com.company.product.api.services.activity.dto.recovery.DownloadRequestResultDto;
import com.company.product.api.services.activity.dto.recovery.ExchangeRecoveryRequestResultDto;
import com.company.product.api.services.activity.dto.recovery.FileExportRequestResultDto;
import com.company.product.api.services.activity.dto.recovery.FileLevelRecoveryRequestResultDto;
import com.company.product.api.services.activity.dto.recovery.FileRecoveryRequestResultDto;
import com.company.product.api.services.activity.dto.recovery.ForwardRequestResultDto;
import com.company.product.api.services.activity.dto.recovery.MsAdRecoveryRequestResultDto;
import com.company.product.api.services.activity.dto.recovery.NasRecoveryRequestResultDto;
import com.company.product.api.services.activity.dto.recovery.Office365RecoveryRequestResultDto;
import com.company.product.api.services.activity.dto.recovery.SqlRecoveryRequestResultDto;
import com.company.product.api.services.recovery.ItemRecoveryManagementException;
import com.company.product.api.services.recovery.RtsItemRecoveryException;
import com.company.product.api.services.recovery.call.CommonRecoveryRequest;
import com.company.product.api.services.recovery.call.FileLevelRecoveryRequest;
import com.company.product.api.services.recovery.call.FileRecoverPathObjects;
import com.company.product.api.services.recovery.call.FileRecoveryRequest;
import com.company.product.api.services.recovery.call.MountDisksRequestDto;
import com.company.product.api.services.recovery.call.NasRecoveryRequest;
import com.company.product.api.services.recovery.call.SqlRecoveryRequest;
import com.company.product.api.services.recovery.msad.call.MsAdRecoveryRequest;
import com.company.product.api.services.recovery.office365.call.Office365RecoveryRequest;
import com.company.product.api.services.scanserver.dto.MalwareDetectionDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.activity.core.ActivityConstants.STOP_REASON;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.recovery.dto.DiskMountRecoveryDto;
import com.company.product.services.activity.core.integration.recovery.dto.ExchangeRecoveryDto;
import com.company.product.services.activity.core.integration.recovery.dto.FileLevelRecoveryDto;
import com.company.product.services.activity.core.integration.recovery.dto.FileRecoveryDto;
import com.company.product.services.activity.core.integration.recovery.dto.MsAdRecoveryDto;
import com.company.product.services.activity.core.integration.recovery.dto.NasRecoveryDto;
import com.company.product.services.activity.core.integration.recovery.dto.Office365RecoveryDto;
import com.company.product.services.activity.core.integration.recovery.dto.RecoveryDownloadDto;
import com.company.product.services.activity.core.integration.recovery.dto.RecoveryDto;
import com.company.product.services.activity.core.integration.recovery.dto.RecoveryExportDto;
import com.company.product.services.activity.core.integration.recovery.dto.RecoveryForwardDto;
import com.company.product.services.activity.core.integration.recovery.dto.SqlRecoveryDto;
import com.company.product.services.activity.core.integration.recovery.model.ActivityRecovery;
import com.company.product.services.activity.core.integration.recovery.service.ActivityRecoveryService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.FlrConstants.APP_TYPE;
import com.company.product.services.flr.core.ItemRecoveryService;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.call.ItemDownloadRequest;
import com.company.product.services.flr.core.call.ItemExportRequest;
import com.company.product.services.flr.core.call.ItemForwardRequest;
import com.company.product.services.flr.core.call.OpenRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.call.ProlongResponse;
import com.company.product.services.flr.core.events.dto.DownloadRequestDto;
import com.company.product.services.flr.core.events.dto.ExportRequestDto;
import com.company.product.services.flr.core.events.dto.ForwardRequestDto;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.rts.filelevel.core.operations.FileLevelSessionOpenOperation;
import com.company.product.services.rts.msad.core.dto.MsAdRecoveryRequestDto;
import com.company.product.services.rts.nas.core.operations.NasSessionOpenOperation;
import com.company.product.services.rts.office365.core.operations.Office365SessionOpenOperation;
import com.company.product.services.rts.office365.core.service.Office365Service;
import com.company.product.services.rts.rts.core.RtsItemRecoveryService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.CreateAgentRequest;
import com.company.product.services.rts.rts.core.call.CreateAgentResponse;
import com.company.product.services.rts.rts.core.call.VirtualMountRequest;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.ExchangeRecoveryRequestDto;
import com.company.product.services.rts.rts.core.events.dto.FileRecoveryRequestDto;
import com.company.product.services.rts.rts.core.events.dto.SqlRecoveryRequestDto;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.scanserver.core.ScanServerService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.FileUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring component that implements ActivityFacadeIntegration for recovery activities. Every public
 * entry point catches any Throwable and rethrows it inside an ActivityServiceException, so callers
 * only see the original failure as a cause.
 */
@Component
public class ActivityRecoveryFacadeIntegration implements ActivityFacadeIntegration {
    /**
     * A single Gson instance, built from the product's serializer settings, parses every stored
     * details string in this class. Gson instances can be shared across threads, so one static
     * field serves all calls.
     */
    private static final Gson gson = SerializationUtils.createGsonSerializer().create();
    /**
     * Receives the informational messages logged while sessions are created and result DTOs are
     * built. The qualifier selects the AlerterFlr bean.
     */
    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter<?> alerter;
    @Autowired
    private GenericResolver gr;
    /**
     * Returns the recovery record for an activity id and performs start and stop. getCommonInfo
     * also uses it to get the Office 365 target label.
     */
    @Autowired
    private ActivityRecoveryService activityRecoveryService;
    /**
     * Opens plain item recovery sessions. For those sessions it later resolves names, relists
     * paths, forwards and exports.
     */
    @Autowired
    private ItemRecoveryService itemRecoveryService;
    @Autowired
    private ActivityService activityService;
    /**
     * Creates and closes agent, virtual mount and disk mount sessions, reports session state to
     * the polling loop, and runs the SQL, file and disk mount recoveries.
     */
    @Autowired
    private RtsItemRecoveryService rtsItemRecoveryService;
    /**
     * Holds per-session context objects under the "ITEM_RECOVERY_SERVICE" key and the session
     * uuid. The openers fetch a context after activation to attach credentials or an SQL instance,
     * and the runners read it back to find the virtual mount session.
     */
    @Autowired
    private EphemeralDataService ephemeralDataService;
    /**
     * Session openers for Office 365, NAS and file-level targets. Each runs with an OpenRequest
     * and returns an OpenResponse that holds the new session uuid.
     */
    @Autowired
    private Office365SessionOpenOperation office365SessionOpenOperation;
    @Autowired
    private Office365Service office365Service;
    @Autowired
    private NasSessionOpenOperation nasSessionOpenOperation;
    @Autowired
    private FileLevelSessionOpenOperation fileLevelSessionOpenOperation;
    /**
     * Used only by diskMount, and only when the disk mount request carries malware detection
     * settings.
     */
    @Autowired
    private ScanServerService scanServerService;
    @Autowired
    protected JobService jobService;
    /**
     * Resolves the proxy transporter host for file recovery agent sessions that name a proxy
     * transporter vid.
     */
    @Autowired
    private TransporterService transporterService;

    /**
     * Builds the read-only detail view of one recovery activity. The view contains the common
     * activity fields plus content, source and target strings, which are derived from the parsed
     * details according to the recovery type.
     */
    @Override
    @Transactional(readOnly = true)
    public ActivityDetailDto getCommonInfo(Long activityId) throws ActivityServiceException {
        // Any exception thrown below is wrapped into ActivityServiceException by the catch at the
        // end. This includes a JSON parse error, an unsupported type, or an empty item list
        // reaching get(0).
        try {
            Activity activity = gr.get(Activity.class, activityId);
            // The ActivityRecovery matched through the "activity" attribute supplies the recovery
            // type and the JSON details that every branch below parses.
            ActivityRecovery activityRecovery = gr.getSingleByAttribute(ActivityRecovery.class, null, "activity", activity);
            // The specific type and uuid are copied into both the short DTO and the full DTO.
            ActivitySpecificInfoDto asid = activityService.getActivitySpecificInfo(activity);

            // A record without details still yields a DTO with identity, status, initiator and
            // timing fields. Content, source and target stay unset because there is nothing to
            // parse.
            if (activityRecovery.getDetails() == null) {
                return new ActivityDetailDto().setId(activity.getId()).setName(activity.getName())
                        .setType(DtoHelperService.convertTo(ACTIVITY_TYPE.class, activity.getType()))
                        .setStatus(DtoHelperService.convertTo(ACTIVITY_STATUS.class, activity.getStatus()))
                        .setStatusDesc(activity.getStatusDesc())
                        .setInitiator(DtoHelperService.convertTo(ACTIVITY_INITIATOR.class, activity.getInitiator()))
                        .setInitiatorName(activityService.getInitiatorNameByUserId(activity.getUserId()))
                        .setCreated(activity.getCreated())
                        .setLastRunDateTime(activity.getLastRunDateTime())
                        .setSpecificType(asid.getSpecificType())
                        .setSpecificUuid(asid.getSpecificUuid());
            }

            // Every case below must assign all three strings before its break, because they feed
            // the final DTO. Unsupported types or locations throw instead.
            String content;
            String source;
            String target;
            switch (activityRecovery.getType()) {
                // Download: content summarises the requested paths, source is a repository name,
                // and the target is the host name stored with the download details.
                case DOWNLOAD: {
                    RecoveryDownloadDto downloadDto =
                            gson.fromJson(activityRecovery.getDetails(), RecoveryDownloadDto.class);
                    List<String> items = downloadDto.getDownloadRequest().getPaths();
                    // The first path is cleaned for display by turning each colon and each
                    // backslash into an underscore, so C:\Data\a.txt becomes C__Data_a.txt. This
                    // cleaned label is used only in the branch without path objects.
                    String label = items.get(0);
                    label = label.replaceAll(":", "_");
                    label = label.replaceAll("\\\\", "_");
                    List<FileRecoverPathObjects> pathObjects = downloadDto.getDownloadRequest().getPathObjects();

                    // Without path objects only the number of paths is known. More than one path
                    // gives an object count when OLR support is on, or a file count when it is
                    // off. A single path is shown through getContent on the cleaned label.
                    // Example: 3 paths with OLR support off give the files message with 3.
                    if (Objects.isNull(pathObjects)) {
                        content = items.size() > 1 ? downloadDto.getSessionRequest().getOlrSupport() ?
                                Lang.get("activity.recovery.download.object.content", items.size()) :
                                Lang.get("activity.recovery.download.files.content", items.size()) :
                                getContent(label);
                    } else if (items.size() > 1) {
                        // With OLR support the paths are not split into folders and files, so one
                        // object count covers all of them.
                        if (downloadDto.getSessionRequest().getOlrSupport()) {
                            content = Lang.get("activity.recovery.download.object.content", items.size());
                        } else {
                            // Path objects are grouped by type. The folder type yields a folder
                            // phrase and every other type a file phrase, singular for a group of
                            // one and plural otherwise. Example: two folders and one file give the
                            // folders phrase with 2 and the file phrase with 1, joined by the
                            // localized delimiter. groupingBy collects into a hash map, so the
                            // parts follow map order, not request order.
                            Map<Integer, List<FileRecoverPathObjects>> pathObjectsMap = pathObjects.stream()
                                    .collect(Collectors.groupingBy(FileRecoverPathObjects::getType));
                            content = pathObjectsMap.entrySet().stream().map(item -> {
                                if (item.getKey() == FlrConstants.TYPE_FOLDER) {
                                    return item.getValue().size() > 1 ? Lang.get("activity.recovery.download.folders.content", item.getValue().size()) :
                                            Lang.get("activity.recovery.download.folder.content", item.getValue().size());

                                } else {
                                    return item.getValue().size() > 1 ? Lang.get("activity.recovery.download.files.content", item.getValue().size()) :
                                            Lang.get("activity.recovery.download.file.content", item.getValue().size());
                                }
                            }).collect(Collectors.joining(" " + Lang.get("activity.recovery.file.object.delimiter.content") + " "));
                        }
                    } else {
                        // A single path that does have path objects uses the raw first path,
                        // without the colon and backslash replacement done in the branch without
                        // objects.
                        content = getContent(items.get(0));
                    }
                    // Source is the name of the repository of the BackupObject for the session's
                    // target id. Every recovery type below uses this same rule.
                    source = gr.get(BackupObject.class, downloadDto.getSessionRequest().getTargetId()).getRepository().getName();
                    target = downloadDto.getHostname();
                    break;
                }
                // Forward applies the download content rules with the forward message keys. The
                // target is the To field of the stored forward request.
                case FORWARD: {
                    RecoveryForwardDto forwardDto = gson.fromJson(activityRecovery.getDetails(), RecoveryForwardDto.class);
                    List<String> items = forwardDto.getForwardRequest().getPaths();
                    String label = items.get(0);
                    label = label.replaceAll(":", "_");
                    label = label.replaceAll("\\\\", "_");
                    List<FileRecoverPathObjects> pathObjects = forwardDto.getForwardRequest().getPathObjects();

                    // Same three-way choice as download. The cleaned label is used only when path
                    // objects are absent and there is a single path.
                    if (Objects.isNull(pathObjects)) {
                        content = items.size() > 1 ? forwardDto.getSessionRequest().getOlrSupport() ?
                                Lang.get("activity.recovery.forward.object.content", items.size()) :
                                Lang.get("activity.recovery.forward.files.content", items.size()) :
                                getContent(label);
                    } else if (items.size() > 1) {
                        if (forwardDto.getSessionRequest().getOlrSupport()) {
                            content = Lang.get("activity.recovery.forward.object.content", items.size());
                        } else {
                            Map<Integer, List<FileRecoverPathObjects>> pathObjectsMap = pathObjects.stream()
                                    .collect(Collectors.groupingBy(FileRecoverPathObjects::getType));
                            content = pathObjectsMap.entrySet().stream().map(item -> {
                                if (item.getKey() == FlrConstants.TYPE_FOLDER) {
                                    return item.getValue().size() > 1 ? Lang.get("activity.recovery.forward.folders.content", item.getValue().size()) :
                                            Lang.get("activity.recovery.forward.folder.content", item.getValue().size());

                                } else {
                                    return item.getValue().size() > 1 ? Lang.get("activity.recovery.forward.files.content", item.getValue().size()) :
                                            Lang.get("activity.recovery.forward.file.content", item.getValue().size());
                                }
                            }).collect(Collectors.joining(" " + Lang.get("activity.recovery.file.object.delimiter.content") + " "));
                        }
                    } else {
                        content = getContent(items.get(0));
                    }
                    source = gr.get(BackupObject.class, forwardDto.getSessionRequest().getTargetId()).getRepository().getName();
                    target = forwardDto.getForwardRequest().getTo();
                    break;
                }
                // Export to share: the content rules match download except that the single-path
                // label is not cleaned, and the summary for several non-OLR paths comes from
                // getContentForExport.
                case EXPORT_TO_SHARE: {
                    RecoveryExportDto exportDto = gson.fromJson(activityRecovery.getDetails(), RecoveryExportDto.class);
                    List<String> items = exportDto.getExportRequest().getPaths();
                    List<FileRecoverPathObjects> pathObjects = exportDto.getExportRequest().getPathObjects();

                    if (Objects.isNull(pathObjects)) {
                        content = items.size() > 1 ? exportDto.getSessionRequest().getOlrSupport() ?
                                Lang.get("activity.recovery.export.object.content", items.size()) :
                                Lang.get("activity.recovery.export.files.content", items.size()) :
                                getContent(items.get(0));
                    } else if (items.size() > 1) {
                        if (exportDto.getSessionRequest().getOlrSupport()) {
                            content = Lang.get("activity.recovery.export.object.content", items.size());
                        } else {
                            content = getContentForExport(pathObjects);
                        }
                    } else {
                        content = getContent(items.get(0));
                    }
                    source = gr.get(BackupObject.class, exportDto.getSessionRequest().getTargetId()).getRepository().getName();
                    // The target message combines the share path and the resulting file name
                    // stored in the export request.
                    target = Lang.get("activity.recovery.export.file.location", exportDto.getExportRequest().getPath(), exportDto.getExportRequest().getResultingFilename());
                    break;
                }
                // SQL: content is an object count when there are several paths, or the file name
                // of the single path. The target depends on the location and, for a custom
                // location, on the recovery level.
                case SOURCE_SQL: {
                    SqlRecoveryDto sqlRecoveryDto = gson.fromJson(activityRecovery.getDetails(), SqlRecoveryDto.class);
                    SqlRecoveryRequestDto sqlRecoveryRequestDto = sqlRecoveryDto.getSqlRecoveryRequestDto();

                    List<String> items = sqlRecoveryRequestDto.getPaths();
                    content = items.size() > 1 ? Lang.get("activity.recovery.cifs.object.content", items.size()) :
                            FileUtils.getFilename(items.get(0));
                    source = gr.get(BackupObject.class, sqlRecoveryDto.getSessionRequest().getTargetId()).getRepository().getName();
                    // The host name is computed once before the switch because both the original
                    // and custom branches include it in the target text.
                    String targetName = getActivityTargetHostName(sqlRecoveryDto.getAgentSessionRequestDto());

                    // ORIGINAL shows the host with the instance from the agent session request.
                    // CUSTOM uses the custom instance and adds the target database at TABLE level.
                    // EXPORT shows the export path. Any other location or level throws
                    // FeatureNotSupportedException, which the outer catch wraps.
                    switch (sqlRecoveryRequestDto.getLocation()) {
                        case ORIGINAL:
                            target = Lang.get("activity.recovery.sql.target.location",
                                    targetName, sqlRecoveryDto.getAgentSessionRequestDto().getInstance());
                            break;
                        case CUSTOM:
                            switch (sqlRecoveryRequestDto.getRecoveryLevel()) {
                                case TABLE:
                                    target = Lang.get("activity.recovery.sql.target.location.database",
                                            targetName, sqlRecoveryRequestDto.getCustomInstance(), sqlRecoveryRequestDto.getTargetDatabase());
                                    break;
                                case DATABASE:
                                    target = Lang.get("activity.recovery.sql.target.location",
                                            targetName, sqlRecoveryRequestDto.getCustomInstance());
                                    break;
                                default:
                                    throw new FeatureNotSupportedException("not supported recovery type " + sqlRecoveryRequestDto.getRecoveryLevel());
                            }
                            break;
                        case EXPORT:
                            target = sqlRecoveryRequestDto.getExportPath();
                            break;
                        default:
                            throw new FeatureNotSupportedException("not supported recovery type " + sqlRecoveryRequestDto.getLocation());
                    }
                    break;
                }
                // File recovery to an agent: the content rules mirror download, but use
                // file.object message keys and have no OLR branch. The target names the host of
                // the agent session.
                case SOURCE_FILE: {
                    FileRecoveryDto fileRecoveryDto = gson.fromJson(activityRecovery.getDetails(), FileRecoveryDto.class);
                    FileRecoveryRequestDto fileRecoveryRequestDto = fileRecoveryDto.getFileRecoveryRequestDto();

                    List<String> items = fileRecoveryRequestDto.getPaths();
                    List<FileRecoverPathObjects> pathObjects = fileRecoveryRequestDto.getPathObjects();

                    if (Objects.isNull(pathObjects)) {
                        content = items.size() > 1 ? Lang.get("activity.recovery.file.object.content", items.size()) :
                                getContent(items.get(0));
                    } else if (items.size() > 1) {
                        // Same grouping as for download: one singular or plural phrase per type
                        // group, joined by the localized delimiter.
                        Map<Integer, List<FileRecoverPathObjects>> pathObjectsMap = pathObjects.stream()
                                .collect(Collectors.groupingBy(FileRecoverPathObjects::getType));
                        content = pathObjectsMap.entrySet().stream().map(item -> {
                            if (item.getKey() == FlrConstants.TYPE_FOLDER) {
                                return item.getValue().size() > 1 ? Lang.get("activity.recovery.file.object.folders.content", item.getValue().size()) :
                                        Lang.get("activity.recovery.file.object.folder.content", item.getValue().size());
                            } else {
                                return item.getValue().size() > 1 ? Lang.get("activity.recovery.file.object.files.content", item.getValue().size()) :
                                        Lang.get("activity.recovery.file.object.file.content", item.getValue().size());
                            }
                        }).collect(Collectors.joining(" " + Lang.get("activity.recovery.file.object.delimiter.content") + " "));
                    } else {
                        content = getContent(items.get(0));
                    }
                    source = gr.get(BackupObject.class, fileRecoveryDto.getSessionRequest().getTargetId()).getRepository().getName();
                    // The host name comes from getActivityTargetHostName, so a target without a
                    // usable vm name or IP still renders, with an empty name.
                    target = Lang.get("activity.recovery.file.target.location", getActivityTargetHostName(fileRecoveryDto.getAgentSessionRequestDto()));
                    break;
                }
                // MS AD: content counts the items or shows the file name of the single item.
                case SOURCE_MSAD: {
                    MsAdRecoveryDto msadRecoveryDto =
                            gson.fromJson(activityRecovery.getDetails(), MsAdRecoveryDto.class);
                    MsAdRecoveryRequestDto msadRecoveryRequestDto = msadRecoveryDto.getMsAdRecoveryRequestDto();
                    List<String> items = msadRecoveryRequestDto.getItems();
                    content = items.size() > 1 ? Lang.get("activity.recovery.msad.object.content", items.size()) :
                            FileUtils.getFilename(items.get(0));
                    source = gr.get(BackupObject.class, msadRecoveryDto.getSessionRequest().getTargetId()).getRepository().getName();

                    // The target shows the VirtualMachine that InventoryUtils returns for the
                    // agent's vid, formatted by RenderingUtils.prettyEmpty. When no machine is
                    // returned, the stored IP address is shown instead.
                    VirtualMachine vm = InventoryUtils.get(gr, msadRecoveryDto.getAgentSessionRequestDto().getVid());

                    target = Lang.get("activity.recovery.msad.target.location", vm == null ?
                            msadRecoveryDto.getAgentSessionRequestDto().getIpAddress() : RenderingUtils.prettyEmpty(vm));
                    break;
                }
                // Disk mount content is a count of the selected disks. A null disk array counts as
                // 0, so the message still renders.
                case DISK_MOUNT: {
                    DiskMountRecoveryDto diskMountRecoveryDto =
                            gson.fromJson(activityRecovery.getDetails(), DiskMountRecoveryDto.class);
                    int diskCount = diskMountRecoveryDto.getDiskMountRequestDto().getSelectedDisks() != null ? diskMountRecoveryDto.getDiskMountRequestDto().getSelectedDisks().length : 0;

                    content = Lang.get("activity.recovery.disk.mount.object.content", diskCount);
                    source = gr.get(BackupObject.class, diskMountRecoveryDto.getSessionRequest().getTargetId()).getRepository().getName();
                    target = Lang.get("activity.recovery.file.target.location", getActivityTargetHostName(diskMountRecoveryDto.getAgentSessionRequestDto()));
                    break;
                }
                // Office 365: content comes from getOffice365Content. For the ORIGINAL recovery
                // type the target is a fixed original-location message. Otherwise it is the target
                // mailbox name plus a label that activityRecoveryService derives from the
                // session's app type.
                case SOURCE_OFFICE365: {
                    Office365RecoveryDto office365RecoveryDto =
                        gson.fromJson(activityRecovery.getDetails(), Office365RecoveryDto.class);
                    Office365RecoveryRequest office365RecoveryRequest = office365RecoveryDto.getOffice365RecoveryRequest();
                    SessionRequestDto sessionRequestDto = office365RecoveryDto.getSessionRequest();
                    content = getOffice365Content(office365RecoveryRequest);
                    source = gr.get(BackupObject.class, sessionRequestDto.getTargetId()).getRepository().getName();
                    String targetMailboxName = office365RecoveryRequest.getTargetMailboxName();

                    target = office365RecoveryRequest.getRecoveryType() == CommonRecoveryRequest.RecoveryType.ORIGINAL ?
                            Lang.get("activity.recovery.original.location") :
                            Lang.get("activity.recovery.office365.target.location", targetMailboxName,
                        activityRecoveryService.getOffice365RecoveryActivityTarget(sessionRequestDto.getAppType()));
                    break;
                }
                // Exchange: content is a count when several item names are selected, or the single
                // name exactly as stored, with no file name extraction.
                case SOURCE_EXCHANGE: {
                    ExchangeRecoveryDto exchangeRecoveryDto =
                            gson.fromJson(activityRecovery.getDetails(), ExchangeRecoveryDto.class);
                    ExchangeRecoveryRequestDto exchangeRecoveryRequestDto = exchangeRecoveryDto.getExchangeRecoveryRequestDto();
                    List<String> selectedItemNames = exchangeRecoveryRequestDto.getSelectedItemNames();
                    content = selectedItemNames.size() > 1 ? Lang.get("activity.recovery.cifs.object.content", selectedItemNames.size()) :
                            selectedItemNames.get(0);
                    source = gr.get(BackupObject.class, exchangeRecoveryDto.getSessionRequest().getTargetId()).getRepository().getName();
                    String targetName;
                    // Target name priority: the mailbox name when a target mailbox is set, then
                    // the file name taken from the target database path, then the agent host name.
                    if (Objects.nonNull(exchangeRecoveryRequestDto.getTargetMailbox())) {
                        targetName = exchangeRecoveryRequestDto.getMailboxName();
                    } else {
                        String targetDatabase = exchangeRecoveryRequestDto.getTargetDatabase();
                        if (Objects.nonNull(targetDatabase)) {
                            targetName = FileUtils.getFilename(targetDatabase);
                        } else {
                            targetName = getActivityTargetHostName(exchangeRecoveryDto.getAgentSessionRequestDto());
                        }
                    }
                    target = Lang.get("activity.recovery.exchange.target.location", targetName);
                    break;
                }
                // NAS: content is built from the selected paths. Without path objects, several
                // paths give the export files count. With path objects, several paths use the
                // export grouping. A single path goes through getContent. The target shows the
                // share path.
                case SOURCE_NAS: {
                    NasRecoveryDto nasRecoveryDto = gson.fromJson(activityRecovery.getDetails(), NasRecoveryDto.class);
                    NasRecoveryRequest nasRecoveryRequest = nasRecoveryDto.getNasRecoveryRequest();
                    List<String> items = nasRecoveryRequest.getSelectedPaths();
                    List<FileRecoverPathObjects> pathObjects = nasRecoveryRequest.getPathObjects();
                    if (Objects.isNull(pathObjects)) {
                        content = items.size() > 1 ? Lang.get("activity.recovery.export.files.content", items.size()) :
                                getContent(items.get(0));
                    } else if (items.size() > 1) {
                        content = getContentForExport(pathObjects);
                    } else {
                        content = getContent(items.get(0));
                    }
                    source = gr.get(BackupObject.class, nasRecoveryDto.getSessionRequest().getTargetId()).getRepository().getName();
                    target = Lang.get("activity.recovery.nas.target.location", nasRecoveryDto.getNasRecoveryRequest().getPathToTheShare());
                    break;
                }
                // File level: the content rules match NAS, except that a single path with path
                // objects is cleaned like the download label before its file name is taken.
                case SOURCE_FILE_LEVEL: {
                    FileLevelRecoveryDto fileLevelRecoveryDto = gson.fromJson(activityRecovery.getDetails(), FileLevelRecoveryDto.class);
                    FileLevelRecoveryRequest fileLevelRecoveryRequest = fileLevelRecoveryDto.getFileLevelRecoveryRequest();
                    List<String> items = fileLevelRecoveryRequest.getSelectedPaths();
                    List<FileRecoverPathObjects> pathObjects = fileLevelRecoveryRequest.getPathObjects();
                    if (Objects.isNull(pathObjects)) {
                        content = items.size() > 1 ? Lang.get("activity.recovery.export.files.content", items.size()) :
                                getContent(items.get(0));
                    } else if (items.size() > 1) {
                        content = getContentForExport(pathObjects);
                    } else {
                        String label = items.get(0);
                        label = label.replaceAll(":", "_");
                        label = label.replaceAll("\\\\", "_");
                        content = FileUtils.getFilename(label);
                    }
                    source = gr.get(BackupObject.class, fileLevelRecoveryDto.getSessionRequest().getTargetId()).getRepository().getName();
                    // The target combines the share path and the resulting file name of the stored
                    // file-level request.
                    target = Lang.get("activity.recovery.filelevel.target.location",
                            fileLevelRecoveryDto.getFileLevelRecoveryRequest().getPathToTheShare(),
                            fileLevelRecoveryDto.getFileLevelRecoveryRequest().getResultingFilename());
                    break;
                }
                // Record types without a case here are rejected. createSessionAndGetDetailedInfo
                // handles the same set of types.
                default:
                    throw new FeatureNotSupportedException("activity recovery type not supported: " + activityRecovery.getType());
            }
            // Full DTO: the same identity, status, initiator and timing fields as the short form,
            // plus content, source and target from the switch.
            return new ActivityDetailDto().setId(activity.getId()).setName(activity.getName()).setContent(content)
                    .setType(DtoHelperService.convertTo(ACTIVITY_TYPE.class, activity.getType()))
                    .setStatus(DtoHelperService.convertTo(ACTIVITY_STATUS.class, activity.getStatus()))
                    .setStatusDesc(activity.getStatusDesc()).setSource(source).setTarget(target)
                    .setInitiator(DtoHelperService.convertTo(ACTIVITY_INITIATOR.class, activity.getInitiator()))
                    .setInitiatorName(activityService.getInitiatorNameByUserId(activity.getUserId()))
                    .setCreated(activity.getCreated()).setLastRunDateTime(activity.getLastRunDateTime())
                    .setSpecificType(asid.getSpecificType()).setSpecificUuid(asid.getSpecificUuid());
        } catch (Throwable t) {
            // Every failure, checked or unchecked, leaves as ActivityServiceException with the
            // original as its cause.
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Builds the export summary used for export to share, NAS and file level. Path objects are
     * grouped by type. The folder type becomes a folder phrase and any other type a file phrase,
     * singular for one entry and plural otherwise. The phrases are joined with the localized
     * delimiter. Example: 1 folder and 4 files give the folder phrase with 1 and the files phrase
     * with 4.
     */
    private String getContentForExport(List<FileRecoverPathObjects> pathObjects) {
        Map<Integer, List<FileRecoverPathObjects>> pathObjectsMap = pathObjects.stream()
                .collect(Collectors.groupingBy(FileRecoverPathObjects::getType));
        String content = pathObjectsMap.entrySet().stream().map(item -> {
            if (item.getKey() == FlrConstants.TYPE_FOLDER) {
                return item.getValue().size() > 1 ? Lang.get("activity.recovery.export.folders.content", item.getValue().size()) :
                        Lang.get("activity.recovery.export.folder.content", item.getValue().size());
            } else {
                return item.getValue().size() > 1 ? Lang.get("activity.recovery.export.files.content", item.getValue().size()) :
                        Lang.get("activity.recovery.export.file.content", item.getValue().size());
            }
        }).collect(Collectors.joining(" " + Lang.get("activity.recovery.file.object.delimiter.content") + " "));
        return content;
    }

    /**
     * Prefers the readable item names and falls back to the raw items when the names are null or
     * empty. More than one entry gives a count message, and exactly one gives that entry.
     */
    private String getOffice365Content(Office365RecoveryRequest office365RecoveryRequest){
        List<String> itemNames = office365RecoveryRequest.getItemNames();
        if (Objects.isNull(itemNames) || itemNames.isEmpty()) {
            itemNames = office365RecoveryRequest.getItems();
        }
        int itemNamesSize = itemNames.size();
        String office365Content;
        if(itemNamesSize > 1) {
            office365Content =
                Lang.get("activity.recovery.office365.object.content", itemNames.size());
        } else {
            // With no entry, or one that is null or only whitespace, the empty-subject
            // substitution message is shown. Example: a single name of two spaces trims to
            // nothing, so the substitution is returned.
            office365Content = (itemNamesSize == 1) ? itemNames.get(0) : null;
            if(Objects.isNull(office365Content) || office365Content.trim().isEmpty()){
                office365Content = Lang.get("activity.recovery.office365.empty.subject.substitution");
            }
        }
        return office365Content;
    }

    /**
     * Resolves a display name for an agent target. It uses the VirtualMachine name when a vid is
     * present and InventoryUtils returns a machine with a non-null name. Otherwise it uses the IP
     * address, and failing that an empty string, so callers always receive a non-null value.
     */
    private String getActivityTargetHostName(AgentSessionRequestDto agentSessionRequestDto) {
        String activityTargetName = null;
        String vid = agentSessionRequestDto.getVid();
        if (Objects.nonNull(vid)) {
            VirtualMachine vm = InventoryUtils.get(gr, vid);
            if(Objects.nonNull(vm)) {
                activityTargetName = vm.getName();
            }
        }
        if (Objects.isNull(activityTargetName)) {
            String ipAddress = agentSessionRequestDto.getIpAddress();
            activityTargetName = Objects.nonNull(ipAddress) ? ipAddress : "";
        }
        return activityTargetName;
    }

    /**
     * Reads the recovery record for the activity and dispatches on its type to the matching
     * session opener. Download, forward and export to share share one opener, and each other type
     * has its own. The returned DTO already carries the new session uuid, so a runner can act on
     * it directly. The cast to T is unchecked.
     */
    @Override
    public <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedInfo(final Long activityId)
            throws ActivityServiceException {
        try {
            ActivityRecovery activityRecovery = activityRecoveryService.getByActivityId(activityId);

            switch (activityRecovery.getType()) {
                case DOWNLOAD:
                case FORWARD:
                case EXPORT_TO_SHARE:
                    return createSessionAndGetDetailedForOlr(activityRecovery);
                case SOURCE_SQL:
                    return createSessionAndGetDetailedForSql(activityRecovery);
                case SOURCE_FILE:
                    return createSessionAndGetDetailedForFlr(activityRecovery);
                case SOURCE_MSAD:
                    return createSessionAndGetDetailedForMsAd(activityRecovery);
                case DISK_MOUNT:
                    return createSessionAndGetDetailedForDiskMount(activityRecovery);
                case SOURCE_OFFICE365:
                    return createSessionAndGetDetailedForOffice365(activityRecovery);
                case SOURCE_EXCHANGE:
                    return createSessionAndGetDetailedForExchange(activityRecovery);
                case SOURCE_NAS:
                    return createSessionAndGetDetailedForNas(activityRecovery);
                case SOURCE_FILE_LEVEL:
                    return createSessionAndGetDetailedForFileLevel(activityRecovery);
                default:
                    throw new FeatureNotSupportedException("activity recovery type not supported: " + activityRecovery.getType());
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Opens an item recovery session for download, forward or export to share, waits until it is
     * active, and rebuilds the stored request as a result DTO bound to the new session.
     */
    private <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedForOlr(ActivityRecovery activityRecovery)
            throws ActivityServiceException {
        try {
            RecoveryDto dto = gson.fromJson(activityRecovery.getDetails(), RecoveryDto.class);
            SessionRequestDto createRequest = dto.getSessionRequest();

            alerter.l7info("activity.recovery.log.session.create.new.with.info", dto);

            // Target, save point, app settings and proxy transporter come from the stored session
            // request. The user session id is the caller's current one, and the recovery record id
            // is passed as the original recovery activity id.
            OpenRequest openRequest = new OpenRequest()
                    .setHvType(createRequest.getHvType())
                    .setUserSessionId(AuthenticationInfoService.getUserSessionId())
                    .setType(createRequest.getTargetType())
                    .setId(createRequest.getTargetId())
                    .setSpId(createRequest.getSavePointId())
                    .setOlrSupport(createRequest.getOlrSupport())
                    .setAppScan(createRequest.getAppScan())
                    .setApplicationType(DtoHelperService.convertTo(APP_TYPE.class, createRequest.getAppType()))
                    .setProxyTransporterVid(createRequest.getProxyTransporterVid())
                    .setOriginalRecoveryActivityId(activityRecovery.getId());

            // A physical hypervisor type alone does not pick the file-level opener; the
            // BackupObject for the target id must also have source type FILE_LEVEL. A null object
            // ends the check before getSourceType is called.
            boolean isFileLevelBackupObject = false;
            if (CommonConstants.HvType.PHYSICAL.equals(createRequest.getHvType()) &&
                    gr.get(BackupObject.class, openRequest.getId()) != null &&
                    BackupObject.SOURCE_TYPE.FILE_LEVEL.equals(gr.get(BackupObject.class, openRequest.getId()).getSourceType())) {
                isFileLevelBackupObject = true;
            }

            // The NAS hypervisor type uses the NAS open operation, a file-level physical object
            // uses the file-level operation, and everything else goes to
            // itemRecoveryService.createSession. All three yield the uuid of the new session.
            String newSessionUuid;
            if (CommonConstants.HvType.NAS.equals(createRequest.getHvType())) {
                newSessionUuid = nasSessionOpenOperation.run(openRequest).getSessionUuid();
            } else if (isFileLevelBackupObject) {
                newSessionUuid = fileLevelSessionOpenOperation.run(openRequest).getSessionUuid();
            } else {
                newSessionUuid = itemRecoveryService.createSession(openRequest).getSessionUuid();
            }

            // Blocks until the session reports ACTIVE or the polling limit in waitActiveState runs
            // out. The result DTO is built only after activation.
            waitActiveState(newSessionUuid);

            AbstractActivityDetailDto o;
            switch (activityRecovery.getType()) {
                case DOWNLOAD: {
                    RecoveryDownloadDto recoveryDownload =
                            gson.fromJson(activityRecovery.getDetails(), RecoveryDownloadDto.class);
                    DownloadRequestDto downloadRequest = recoveryDownload.getDownloadRequest();
                    // For download, when OLR support is Boolean.TRUE, the stored paths are passed
                    // through listByAppAndGetNewPaths on the new session together with the app
                    // scan flag and app type. Otherwise the stored paths are reused unchanged. A
                    // null flag does not count as TRUE.
                    o = new DownloadRequestResultDto().setSessionUuid(newSessionUuid)
                            .setType(DtoHelperService.convertTo(ACTIVITY_RECOVERY_TYPE.class, activityRecovery.getType()))
                        .setPaths(Boolean.TRUE == recoveryDownload.getSessionRequest().getOlrSupport() ?
                                itemRecoveryService.listByAppAndGetNewPaths(newSessionUuid,
                                        recoveryDownload.getSessionRequest().getAppScan(), recoveryDownload.getSessionRequest().getAppType(),
                                        downloadRequest.getPaths())
                                : downloadRequest.getPaths())
                        .setPack(downloadRequest.getPack())
                        .setHvType(DtoHelperService.convertTo(ApiConstants.HvType.class, createRequest.getHvType()))
                        .setEncoding(DtoHelperService.convertTo(ACTIVITY_ENCODING.class, downloadRequest.getEncoding()))
                        .setOptions(downloadRequest.getOptions());
                    break;
                }
                case FORWARD: {
                    RecoveryForwardDto recoveryForward =
                            gson.fromJson(activityRecovery.getDetails(), RecoveryForwardDto.class);
                    ForwardRequestDto forwardRequest = recoveryForward.getForwardRequest();
                    // Copies the recipients, subject, body, names, pack flag, encoding and
                    // options. Paths follow the same OLR rule as download.
                    o = new ForwardRequestResultDto().setSessionUuid(newSessionUuid)
                            .setType(DtoHelperService.convertTo(ACTIVITY_RECOVERY_TYPE.class, activityRecovery.getType()))
                            .setTo(forwardRequest.getTo())
                            .setCc(forwardRequest.getCc())
                            .setSubject(forwardRequest.getSubject())
                            .setBody(forwardRequest.getBody())
                            .setNames(forwardRequest.getNames())
                        .setPaths(Boolean.TRUE == recoveryForward.getSessionRequest().getOlrSupport() ?
                                itemRecoveryService.listByAppAndGetNewPaths(newSessionUuid,
                                        recoveryForward.getSessionRequest().getAppScan(),
                                        recoveryForward.getSessionRequest().getAppType(), forwardRequest.getPaths())
                                : forwardRequest.getPaths())
                        .setPack(forwardRequest.getPack())
                        .setEncoding(DtoHelperService.convertTo(ACTIVITY_ENCODING.class, forwardRequest.getEncoding()))
                        .setHvType(DtoHelperService.convertTo(ApiConstants.HvType.class, createRequest.getHvType()))
                        .setOptions(forwardRequest.getOptions());
                    break;
                }
                case EXPORT_TO_SHARE: {
                    // The new session's context is fetched from the ephemeral store, and the
                    // stored CIFS credentials are placed on it. The export result DTO built here
                    // receives no credential field.
                    FlrSessionContext context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE",
                            newSessionUuid);
                    RecoveryExportDto recoveryExport =
                            gson.fromJson(activityRecovery.getDetails(), RecoveryExportDto.class);
                    ExportRequestDto exportRequest = recoveryExport.getExportRequest();

                    o = new FileExportRequestResultDto().setSessionUuid(newSessionUuid)
                            .setType(DtoHelperService.convertTo(ACTIVITY_RECOVERY_TYPE.class, activityRecovery.getType()))
                            .setLocation(DtoHelperService.convertTo(FileExportRequestResultDto.LOCATION.class, exportRequest.getLocation()))
                            .setBoVid(exportRequest.getBoVid())
                            .setPaths(exportRequest.getPaths())
                            .setPath(exportRequest.getPath())
                            .setAdvancedOptions(exportRequest.getAdvancedOptions())
                            .setClientTimeOffsetToUtc(exportRequest.getClientTimeOffsetToUtc());
                    context.setCifsCredentials(exportRequest.getCredentialDto());

                    break;
                }
                default:
                    throw new FeatureNotSupportedException("activity recovery type not supported: " + activityRecovery.getType());
            }

            // Logs the string form of the result before returning it through the unchecked cast.
            alerter.l7info("activity.recovery.log.detailed.info", o.toString());
            return (T) o;
        } catch (Throwable t) {
            // A failure here is wrapped again when createSessionAndGetDetailedInfo catches it, so
            // it reaches callers nested in two ActivityServiceExceptions.
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Prepares a file recovery on an agent. It creates the agent session, waits until it is
     * active, mounts the backup point into a virtual mount session tied to that agent, and returns
     * a result DTO keyed by the agent session uuid. The stored CIFS credentials go onto the agent
     * session's context.
     */
    private <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedForFlr(ActivityRecovery activityRecovery)
            throws ActivityServiceException {
        try {
            FileRecoveryDto dto = gson.fromJson(activityRecovery.getDetails(), FileRecoveryDto.class);

            alerter.l7info("activity.recovery.log.session.create.new.with.info.file", dto);

            CreateAgentRequest createAgentRequest = new CreateAgentRequest()
                    .setCredential(dto.getAgentSessionRequestDto().getCredentialDto())
                    .setVid(dto.getAgentSessionRequestDto().getVid())
                    .setIpAddress(dto.getAgentSessionRequestDto().getIpAddress())
                    .setTransporterVid(dto.getAgentSessionRequestDto().getTransporterVid())
                    .setPort(dto.getAgentSessionRequestDto().getPort());
            // Proxy transporter settings are added only when a proxy vid is stored. The host comes
            // from transporterService for that vid, and the mount-to-proxy flag is copied as is.
            if (dto.getAgentSessionRequestDto().getProxyTransporterVid() != null) {
                createAgentRequest
                        .setProxyTransporterVid(dto.getAgentSessionRequestDto().getProxyTransporterVid())
                        .setProxyTransporterHost(transporterService.getByVid(dto.getAgentSessionRequestDto().getProxyTransporterVid()))
                        .setMountToProxyTransporter(dto.getAgentSessionRequestDto().isMountToProxyTransporter());
            }
            String agentSessionUuid = rtsItemRecoveryService.createAgentSession(createAgentRequest).getSessionUuid();
            // Once the agent session exists, any failure in the following steps force-closes it
            // before rethrowing, so a half-prepared agent session is not left behind.
            try {
                waitActiveState(agentSessionUuid);
                AgentSessionContext context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE",
                        agentSessionUuid);
                SessionRequestDto createRequest = dto.getSessionRequest();
                // A missing app type defaults to NONE for plain file recovery. The SQL, Exchange
                // and MS AD openers use their own defaults instead.
                APP_TYPE appType = (createRequest.getAppType() != null) ? DtoHelperService.convertTo(APP_TYPE.class, createRequest.getAppType()) : APP_TYPE.NONE;
                createVirtualMountSession(createRequest, agentSessionUuid, appType);

                FileRecoveryRequestDto recoveryRequestDto = dto.getFileRecoveryRequestDto();
                AbstractActivityDetailDto activityDetail = new FileRecoveryRequestResultDto()
                        .setSessionUuid(agentSessionUuid)
                        .setLocation(DtoHelperService.convertTo(FileRecoveryRequest.LOCATION.class, recoveryRequestDto.getLocation()))
                        .setOverwriteBehaviour(DtoHelperService.convertTo(FileRecoveryRequest.OVERWRITE_BEHAVIOUR.class, recoveryRequestDto.getOverwriteBehaviour()))
                        .setPath(recoveryRequestDto.getPath())
                        .setPaths(recoveryRequestDto.getPaths())
                        .setRecoveryType(DtoHelperService.convertTo(FileRecoveryRequest.RECOVERY_TYPE.class, recoveryRequestDto.getRecoveryType()))
                        .setPathObjects(recoveryRequestDto.getPathObjects());
                context.setCifsCredentials(recoveryRequestDto.getCredentialDto());

                alerter.l7info("activity.recovery.log.detailed.info", activityDetail.toString());

                return (T) activityDetail;
            } catch (Throwable t) {
                closeAgentSession(agentSessionUuid);
                // The cause is wrapped in a plain Throwable, and the outer handlers then wrap that
                // into ActivityServiceException.
                throw new Throwable(t);
            }
        } catch (ItemNoLongerExistsException e) {
            throw new ActivityServiceException(Lang.get("services.rts.recovery.server.does.not.exist"));
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Same agent and virtual mount sequence as file recovery, but without proxy settings and with
     * MS_SQL as the default app type.
     */
    private <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedForSql(ActivityRecovery activityRecovery)
            throws ActivityServiceException {
        try {
            SqlRecoveryDto dto = gson.fromJson(activityRecovery.getDetails(), SqlRecoveryDto.class);

            alerter.l7info("activity.recovery.log.session.create.new.with.info.sql", dto);

            CreateAgentRequest createAgentRequest = new CreateAgentRequest()
                    .setCredential(dto.getAgentSessionRequestDto().getCredentialDto())
                    .setVid(dto.getAgentSessionRequestDto().getVid())
                    .setTransporterVid(dto.getAgentSessionRequestDto().getTransporterVid())
                    .setIpAddress(dto.getAgentSessionRequestDto().getIpAddress())
                    .setPort(dto.getAgentSessionRequestDto().getPort());
            String agentSessionUuid = rtsItemRecoveryService.createAgentSession(createAgentRequest).getSessionUuid();
            try {
                waitActiveState(agentSessionUuid);
                AgentSessionContext context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE",
                        agentSessionUuid);
                // The SQL instance from the agent request is stored on the session context right
                // after activation. The CIFS credentials are added to the same context at the end.
                context.setInstance(dto.getAgentSessionRequestDto().getInstance());

                SessionRequestDto createRequest = dto.getSessionRequest();
                APP_TYPE appType = (createRequest.getAppType() != null) ? DtoHelperService.convertTo(APP_TYPE.class, createRequest.getAppType()) : APP_TYPE.MS_SQL;
                createVirtualMountSession(createRequest, agentSessionUuid, appType);

                // The result DTO mirrors the stored SQL request field by field, converting each
                // enum through DtoHelperService, and is typed SOURCE_SQL.
                SqlRecoveryRequestDto dto1 = dto.getSqlRecoveryRequestDto();
                AbstractActivityDetailDto activityDetail = new SqlRecoveryRequestResultDto()
                        .setSessionUuid(agentSessionUuid)
                        .setScope(DtoHelperService.convertTo(SqlRecoveryRequest.SCOPE.class, dto1.getScope()))
                        .setPaths(dto1.getPaths())
                        .setLocation(DtoHelperService.convertTo(SqlRecoveryRequest.LOCATION.class, dto1.getLocation()))
                        .setOverwriteBehaviour(DtoHelperService.convertTo(SqlRecoveryRequest.OVERWRITE_BEHAVIOUR.class, dto1.getOverwriteBehaviour()))
                        .setExportType(DtoHelperService.convertTo(SqlRecoveryRequest.EXPORT_TYPE.class, dto1.getExportType()))
                        .setExportPath(dto1.getExportPath())
                        .setTargetDatabase(dto1.getTargetDatabase())
                        .setRecoveryLevel(DtoHelperService.convertTo(SqlRecoveryRequest.RECOVERY_LEVEL.class, dto1.getRecoveryLevel()))
                        .setCustomInstance(dto1.getCustomInstance())
                        .setType(ACTIVITY_RECOVERY_TYPE.SOURCE_SQL);
                context.setCifsCredentials(dto1.getCredentialDto());

                alerter.l7info("activity.recovery.log.detailed.info", activityDetail.toString());
                return (T) activityDetail;
            } catch (Throwable t) {
                closeAgentSession(agentSessionUuid);
                throw new Throwable(t);
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Exchange uses the shared createAgentSession helper, which already waits for ACTIVE. The
     * second wait below therefore returns on its first poll while the session stays active. The
     * default app type is EXCHANGE.
     */
    private <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedForExchange(ActivityRecovery activityRecovery)
            throws ActivityServiceException {
        try {
            ExchangeRecoveryDto dto = gson.fromJson(activityRecovery.getDetails(), ExchangeRecoveryDto.class);

            alerter.l7info("activity.recovery.log.session.create.new.with.info.exchange", dto);

            String agentSessionUuid = createAgentSession(dto.getAgentSessionRequestDto());
            try {
                waitActiveState(agentSessionUuid);
                AgentSessionContext context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE",
                        agentSessionUuid);

                SessionRequestDto createRequest = dto.getSessionRequest();
                APP_TYPE appType = (createRequest.getAppType() != null) ? DtoHelperService.convertTo(APP_TYPE.class, createRequest.getAppType()) : APP_TYPE.EXCHANGE;
                createVirtualMountSession(createRequest, agentSessionUuid, appType);

                ExchangeRecoveryRequestDto dto1 = dto.getExchangeRecoveryRequestDto();
                // convert copies the stored session uuid, and setSessionUuid immediately replaces
                // it with the new agent session uuid.
                AbstractActivityDetailDto activityDetail = convert(dto1).setSessionUuid(agentSessionUuid)
                        .setType(ACTIVITY_RECOVERY_TYPE.SOURCE_EXCHANGE);
                context.setCifsCredentials(dto1.getCredentialDto());

                alerter.l7info("activity.recovery.log.detailed.info", activityDetail.toString());
                return (T) activityDetail;
            } catch (Throwable t) {
                closeAgentSession(agentSessionUuid);
                throw new Throwable(t);
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * MS AD relies on createAgentSession for the wait and goes straight to the context lookup. The
     * default app type is MS_AD. A failure after the agent session exists force-closes it, as in
     * the other agent openers.
     */
    private <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedForMsAd(ActivityRecovery activityRecovery)
            throws ActivityServiceException {
        try {
            MsAdRecoveryDto dto = gson.fromJson(activityRecovery.getDetails(), MsAdRecoveryDto.class);

            alerter.l7info("activity.recovery.log.session.create.new.with.info.msad", dto);

            AgentSessionRequestDto agentSessionRequestDto = dto.getAgentSessionRequestDto();
            String agentSessionUuid = createAgentSession(agentSessionRequestDto);
            try {
                AgentSessionContext context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE",
                        agentSessionUuid);

                SessionRequestDto createRequest = dto.getSessionRequest();
                APP_TYPE appType = (createRequest.getAppType() != null) ? DtoHelperService.convertTo(APP_TYPE.class, createRequest.getAppType()) : APP_TYPE.MS_AD;
                createVirtualMountSession(createRequest, agentSessionUuid, appType);

                MsAdRecoveryRequestDto recoveryRequestDto = dto.getMsAdRecoveryRequestDto();
                // The result copies overwrite behaviour, recovery type, location, items, paths,
                // password handling and the DIT and stop-instance flags from the stored request.
                AbstractActivityDetailDto activityDetail = new MsAdRecoveryRequestResultDto().setSessionUuid(agentSessionUuid)
                        .setOverwriteBehaviour(DtoHelperService.convertTo(MsAdRecoveryRequest.OVERWRITE_BEHAVIOUR.class, recoveryRequestDto.getOverwriteBehaviour()))
                        .setRecoveryType(DtoHelperService.convertTo(MsAdRecoveryRequest.RECOVERY_TYPE.class, recoveryRequestDto.getRecoveryType()))
                        .setLocation(DtoHelperService.convertTo(MsAdRecoveryRequest.LOCATION.class, recoveryRequestDto.getLocation()))
                        .setItems(recoveryRequestDto.getItems())
                        .setPath(recoveryRequestDto.getPath())
                        .setDatabasePath(recoveryRequestDto.getDatabasePath())
                        .setUserPassword(DtoHelperService.convertTo(MsAdRecoveryRequest.USER_PASSWORD.class, recoveryRequestDto.getUserPassword()))
                        .setDitRecovery(recoveryRequestDto.isDitRecovery())
                        .setStopADInstance(recoveryRequestDto.isStopADInstance());
                context.setCifsCredentials(recoveryRequestDto.getCredentialDto());

                alerter.l7info("activity.recovery.log.detailed.info.msad", activityDetail.toString());
                return (T) activityDetail;
            } catch (Throwable t) {
                closeAgentSession(agentSessionUuid);
                throw new Throwable(t);
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Disk mount opens two sessions: a disk mount session for the backup point, requested with
     * async set to false, and then an agent session on the target machine. Only the agent session
     * is polled for ACTIVE.
     */
    private <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedForDiskMount(ActivityRecovery activityRecovery)
            throws ActivityServiceException {
        try {
            DiskMountRecoveryDto dto = gson.fromJson(activityRecovery.getDetails(), DiskMountRecoveryDto.class);

            alerter.l7info("activity.recovery.log.session.create.new.with.info.file", dto);

            VirtualMountRequest virtualMountRequest = new VirtualMountRequest()
                    .setHvType(dto.getSessionRequest().getHvType())
                    .setId(dto.getSessionRequest().getTargetId())
                    .setSpId(dto.getSessionRequest().getSavePointId())
                    .setType(dto.getSessionRequest().getTargetType())
                    .setAsync(false);
            OpenResponse diskMountResponse = rtsItemRecoveryService.createDiskMountSession(virtualMountRequest);

            CreateAgentRequest createAgentRequest = new CreateAgentRequest()
                    .setCredential(dto.getAgentSessionRequestDto().getCredentialDto())
                    .setVid(dto.getAgentSessionRequestDto().getVid())
                    .setTransporterVid(dto.getAgentSessionRequestDto().getTransporterVid())
                    .setIpAddress(dto.getAgentSessionRequestDto().getIpAddress())
                    .setPort(dto.getAgentSessionRequestDto().getPort());
            String agentSessionUuid = rtsItemRecoveryService.createAgentSession(createAgentRequest).getSessionUuid();
            waitActiveState(agentSessionUuid);

            // The result keeps both session uuids plus the selected disks and malware detection
            // settings, which diskMount later needs.
            AbstractActivityDetailDto activityDetail = new DiskMountRequestResultDto().setAgentSession(agentSessionUuid)
                    .setDiskMountSession(diskMountResponse.getSessionUuid())
                    .setSelectedDisks(dto.getDiskMountRequestDto().getSelectedDisks())
                    .setMalwareDetectionDto(dto.getDiskMountRequestDto().getMalwareDetectionDto());

            alerter.l7info("activity.recovery.log.detailed.info", activityDetail.toString());

            return (T) activityDetail;
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Office 365 follows three steps shared with NAS and file level: parse and prepare the stored
     * request, open and activate a new session, then wrap the request in a result DTO bound to
     * that session.
     */
    private <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedForOffice365(ActivityRecovery activityRecovery)
        throws ActivityServiceException {
        try {
            Office365RecoveryDto office365RecoveryDto = getOffice365RecoveryDto(activityRecovery);
            String sessionUuid = activateOffice365SessionOpenOperation(office365RecoveryDto);
            Office365RecoveryRequestResultDto office365RecoveryRequestResultDto =
                prepareOffice365RecoveryRequestResultDto(office365RecoveryDto, sessionUuid);
            return (T) office365RecoveryRequestResultDto;
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Same three steps as Office 365, using the NAS helpers.
     */
    private <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedForNas(ActivityRecovery activityRecovery)
            throws ActivityServiceException {
        try {
            NasRecoveryDto nasRecoveryDto = getNasRecoveryDto(activityRecovery);
            String sessionUuid = activateNasSessionOpenOperation(nasRecoveryDto);
            NasRecoveryRequestResultDto nasRecoveryRequestResultDto =
                prepareNasRecoveryRequestResultDto(nasRecoveryDto, sessionUuid);
            return (T) nasRecoveryRequestResultDto;
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Same three steps, using the file-level helpers.
     */
    private <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedForFileLevel(ActivityRecovery activityRecovery)
            throws ActivityServiceException {
        try {
            FileLevelRecoveryDto fileLevelRecoveryDto = getFileLevelRecoveryDto(activityRecovery);
            String sessionUuid = activateFileLevelSessionOpenOperation(fileLevelRecoveryDto);
            FileLevelRecoveryRequestResultDto fileLevelRecoveryRequestResultDto =
                    prepareFileLevelRecoveryRequestResultDto(fileLevelRecoveryDto, sessionUuid);
            return (T) fileLevelRecoveryRequestResultDto;
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Parses the stored details and clears the session uuid saved from the earlier run. It records
     * the recovery record id as the original recovery activity for the session about to be opened.
     */
    private Office365RecoveryDto getOffice365RecoveryDto(ActivityRecovery activityRecovery) {
        Office365RecoveryDto office365RecoveryDto =
            gson.fromJson(activityRecovery.getDetails(), Office365RecoveryDto.class);
        office365RecoveryDto.getOffice365RecoveryRequest().setSessionUuid(null);
        office365RecoveryDto.setOriginalRecoveryActivityId(activityRecovery.getId());
        alerter.l7info("activity.recovery.log.session.create.new.with.info.office365", office365RecoveryDto);
        return office365RecoveryDto;
    }

    /**
     * NAS counterpart of getOffice365RecoveryDto: clears the old session uuid and records the
     * recovery record id.
     */
    private NasRecoveryDto getNasRecoveryDto(ActivityRecovery activityRecovery) {
        NasRecoveryDto nasRecoveryDto =
                gson.fromJson(activityRecovery.getDetails(), NasRecoveryDto.class);
        nasRecoveryDto.getNasRecoveryRequest().setSessionUuid(null);
        nasRecoveryDto.setOriginalRecoveryActivityId(activityRecovery.getId());
        alerter.l7info("activity.recovery.log.session.create.new.with.info.nas", nasRecoveryDto);
        return nasRecoveryDto;
    }

    /**
     * Like the NAS variant, but it sets no original recovery activity id, and the file-level
     * opener does not pass one.
     */
    private FileLevelRecoveryDto getFileLevelRecoveryDto(ActivityRecovery activityRecovery) {
        FileLevelRecoveryDto fileLevelRecoveryDto =
                gson.fromJson(activityRecovery.getDetails(), FileLevelRecoveryDto.class);
        fileLevelRecoveryDto.getFileLevelRecoveryRequest().setSessionUuid(null);
        alerter.l7info("activity.recovery.log.session.create.new.with.info.filelevel", fileLevelRecoveryDto);
        return fileLevelRecoveryDto;
    }

    /**
     * Opens a NAS session with OLR support off. It passes the app type, scan flag, hypervisor
     * type, target, save point, original activity id and save point encryption password id, then
     * waits for ACTIVE and returns the uuid.
     */
    private String activateNasSessionOpenOperation(NasRecoveryDto nasRecoveryDto)
            throws ActivityServiceException, ItemRecoveryServiceException {
        SessionRequestDto sessionRequestDto = nasRecoveryDto.getSessionRequest();
        OpenRequest openRequest = new OpenRequest()
                .setApplicationType(sessionRequestDto.getAppType())
                .setAppScan(sessionRequestDto.getAppScan())
                .setHvType(sessionRequestDto.getHvType())
                .setId(sessionRequestDto.getTargetId())
                .setSpId(sessionRequestDto.getSavePointId())
                .setType(sessionRequestDto.getTargetType())
                .setOlrSupport(false)
                .setOriginalRecoveryActivityId(nasRecoveryDto.getOriginalRecoveryActivityId())
                .setSavepointEncryptionPasswordId(nasRecoveryDto.getSpEncryptionPasswordId());
        OpenResponse openResponse = nasSessionOpenOperation.run(openRequest);
        String sessionUuid = openResponse.getSessionUuid();
        waitActiveState(sessionUuid);
        return sessionUuid;
    }

    /**
     * Same request shape as the NAS opener without the original recovery activity id, run through
     * the file-level open operation.
     */
    private String activateFileLevelSessionOpenOperation(FileLevelRecoveryDto fileLevelRecoveryDto)
            throws ActivityServiceException, ItemRecoveryServiceException {
        SessionRequestDto sessionRequestDto = fileLevelRecoveryDto.getSessionRequest();
        OpenRequest openRequest = new OpenRequest()
                .setApplicationType(sessionRequestDto.getAppType())
                .setAppScan(sessionRequestDto.getAppScan())
                .setHvType(sessionRequestDto.getHvType())
                .setId(sessionRequestDto.getTargetId())
                .setSpId(sessionRequestDto.getSavePointId())
                .setType(sessionRequestDto.getTargetType())
                .setOlrSupport(false)
                .setSavepointEncryptionPasswordId(fileLevelRecoveryDto.getSpEncryptionPasswordId());
        OpenResponse openResponse = fileLevelSessionOpenOperation.run(openRequest);
        String sessionUuid = openResponse.getSessionUuid();
        waitActiveState(sessionUuid);
        return sessionUuid;
    }

    /**
     * Builds the result DTO from the stored NAS request, marks it SOURCE_NAS, binds it to the new
     * session uuid and logs it.
     */
    private NasRecoveryRequestResultDto prepareNasRecoveryRequestResultDto(NasRecoveryDto nasRecoveryDto,
                                                                              String sessionUuid) {
        NasRecoveryRequestResultDto nasRecoveryRequestResultDto =
                new NasRecoveryRequestResultDto(nasRecoveryDto.getNasRecoveryRequest())
                        .setType(ACTIVITY_RECOVERY_TYPE.SOURCE_NAS).setSessionUuid(sessionUuid);
        alerter.l7info("activity.recovery.log.detailed.info", nasRecoveryRequestResultDto.toString());
        return nasRecoveryRequestResultDto;
    }

    /**
     * Builds the result DTO from the stored file-level request, marks it SOURCE_FILE_LEVEL, binds
     * it to the new session uuid and logs it.
     */
    private FileLevelRecoveryRequestResultDto prepareFileLevelRecoveryRequestResultDto(FileLevelRecoveryDto fileLevelRecoveryDto,
                                                                           String sessionUuid) {
        FileLevelRecoveryRequestResultDto fileLevelRecoveryRequestResultDto =
                new FileLevelRecoveryRequestResultDto(fileLevelRecoveryDto.getFileLevelRecoveryRequest())
                        .setType(ACTIVITY_RECOVERY_TYPE.SOURCE_FILE_LEVEL).setSessionUuid(sessionUuid);
        alerter.l7info("activity.recovery.log.detailed.info", fileLevelRecoveryRequestResultDto.toString());
        return fileLevelRecoveryRequestResultDto;
    }

    /**
     * Same request shape as the NAS opener, including the original activity id, run through the
     * Office 365 open operation.
     */
    private String activateOffice365SessionOpenOperation(Office365RecoveryDto office365RecoveryDto)
        throws ActivityServiceException, ItemRecoveryServiceException {
        SessionRequestDto sessionRequestDto = office365RecoveryDto.getSessionRequest();
        OpenRequest openRequest = new OpenRequest()
                .setApplicationType(sessionRequestDto.getAppType())
                .setAppScan(sessionRequestDto.getAppScan())
                .setHvType(sessionRequestDto.getHvType())
                .setId(sessionRequestDto.getTargetId())
                .setSpId(sessionRequestDto.getSavePointId())
                .setType(sessionRequestDto.getTargetType())
                .setOlrSupport(false)
                .setOriginalRecoveryActivityId(office365RecoveryDto.getOriginalRecoveryActivityId())
                .setSavepointEncryptionPasswordId(office365RecoveryDto.getSpEncryptionPasswordId());
        OpenResponse openResponse = office365SessionOpenOperation.run(openRequest);
        String sessionUuid = openResponse.getSessionUuid();
        waitActiveState(sessionUuid);
        return sessionUuid;
    }

    /**
     * The result type is set to OFFICE365, not to the SOURCE_OFFICE365 record type used in the
     * dispatcher switch.
     */
    private Office365RecoveryRequestResultDto prepareOffice365RecoveryRequestResultDto(
        Office365RecoveryDto office365RecoveryDto, String sessionUuid) {
        Office365RecoveryRequestResultDto office365RecoveryRequestResultDto =
            new Office365RecoveryRequestResultDto(office365RecoveryDto.getOffice365RecoveryRequest())
            .setType(ACTIVITY_RECOVERY_TYPE.OFFICE365).setSessionUuid(sessionUuid);
        alerter.l7info("activity.recovery.log.detailed.info", office365RecoveryRequestResultDto.toString());
        return office365RecoveryRequestResultDto;
    }

    /**
     * Creates an agent session from credentials, vid, IP, port and the snapshot flag, waits until
     * it is ACTIVE and returns its uuid. Unlike the requests built inline in the file, SQL and
     * disk mount openers, it sets no transporter vid.
     */
    private String createAgentSession(AgentSessionRequestDto agentSessionRequestDto) throws RtsItemRecoveryServiceException,
            ActivityServiceException {
        CreateAgentRequest createAgentRequest = new CreateAgentRequest()
                .setCredential(agentSessionRequestDto.getCredentialDto())
                .setVid(agentSessionRequestDto.getVid())
                .setIpAddress(agentSessionRequestDto.getIpAddress())
                .setPort(agentSessionRequestDto.getPort())
                .setCreateSnapshot(agentSessionRequestDto.isCreateSnapshot());
        CreateAgentResponse createResponse = rtsItemRecoveryService.createAgentSession(createAgentRequest);
        String sessionUuid = createResponse.getSessionUuid();
        waitActiveState(sessionUuid);
        return sessionUuid;
    }

    /**
     * Starts the recovery activity through activityRecoveryService. Spring Security checks the
     * listed authorities before entry. This license list includes the Office 365 recovery
     * property, which restart and stop do not list.
     */
    @Override
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD",
            "PERMISSION_RUN_OLR_MS_EXCHANGE", "PERMISSION_RUN_DISK_MOUNT", "PERMISSION_RUN_OFFICE365_RECOVERY"})
    @Licensed(property = {PROPERTY.RECOVERY_CAN_FLR, PROPERTY.RECOVERY_CAN_OLR, PROPERTY.RECOVERY_CAN_VIRTUAL_MOUNT,
        PROPERTY.OFFICE365_RECOVERY_CAN_OLR},
        value = {true, true, true, true})
    public void start(final Long activityId) throws ActivityServiceException {
        try {
            activityRecoveryService.start(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Runs a recovery again. It opens a new active session through
     * createSessionAndGetDetailedInfo, then passes the result DTO to the runner that matches its
     * class. Results matching none of the listed classes get no runner, and the method returns
     * after the session is open. The client offset in milliseconds is used only by forward and
     * export.
     */
    @Override
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD",
            "PERMISSION_RUN_OLR_MS_EXCHANGE", "PERMISSION_RUN_DISK_MOUNT", "PERMISSION_RUN_OFFICE365_RECOVERY"})
    @Licensed(property = {PROPERTY.RECOVERY_CAN_FLR, PROPERTY.RECOVERY_CAN_OLR, PROPERTY.RECOVERY_CAN_VIRTUAL_MOUNT},
            value = {true, true, true}
    )
    public void restart(final Long activityId, int clientTimeOffsetToUtc) throws ActivityServiceException {
        try {
            Activity activity = gr.get(Activity.class, activityId);
            // The session is created before dispatch, so each runner works on a newly opened
            // session rather than on the one stored with the old request.
            AbstractActivityDetailDto requestDto = createSessionAndGetDetailedInfo(activity.getId());
            if(requestDto instanceof ForwardRequestResultDto) {
                forwardRecovery((ForwardRequestResultDto) requestDto, clientTimeOffsetToUtc);
            } else if (requestDto instanceof SqlRecoveryRequestResultDto) {
                sqlRecovery((SqlRecoveryRequestResultDto) requestDto);
            } else if (requestDto instanceof DiskMountRequestResultDto) {
                diskMount((DiskMountRequestResultDto) requestDto);
            }else if (requestDto instanceof Office365RecoveryRequestResultDto) {
                office365Recovery((Office365RecoveryRequestResultDto) requestDto);
          } else if (requestDto instanceof FileRecoveryRequestResultDto) {
                sourceFileRecovery((FileRecoveryRequestResultDto) requestDto);
            } else if(requestDto instanceof FileExportRequestResultDto) {
                sourceFileExport((FileExportRequestResultDto) requestDto, clientTimeOffsetToUtc);
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Stops each listed activity as a MANUAL stop, using one localized generic reason fetched
     * once. Ids are handled in order, and the first failure stops the loop, leaving later ids
     * untouched. An empty argument list does nothing.
     */
    @Override
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD",
            "PERMISSION_RUN_OLR_MS_EXCHANGE", "PERMISSION_RUN_DISK_MOUNT", "PERMISSION_RUN_OFFICE365_RECOVERY"})
    @Licensed(property = {PROPERTY.RECOVERY_CAN_FLR, PROPERTY.RECOVERY_CAN_OLR, PROPERTY.RECOVERY_CAN_VIRTUAL_MOUNT},
            value = {true, true, true}
    )
    public void stop(final Long... idList) throws ActivityServiceException {
        try {
            String reason = Lang.get("activity.stop.generic.reason");

            for (Long id : idList) {
                activityRecoveryService.stop(id, STOP_REASON.MANUAL, reason);
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Polls the session every 2000 ms through getStateAndProlong and returns once the session
     * exists and its state maps to ACTIVE. A missing session or any other state waits another
     * round. The loop runs while the accumulated wait is at most 30 × 60000 = 1,800,000 ms, which
     * gives 901 polls, about 30 minutes, before it gives up.
     */
    private void waitActiveState(String uuid) throws ActivityServiceException {
        final int wait = 2000;
        final int waitTimeout = 30 * 60000;

        int waitCount = 0;
        try {
            do {
                ProlongResponse response = rtsItemRecoveryService.getStateAndProlong(uuid);
                if (response.isExists()) {
                    RECOVERY_SESSION_STATE state = DtoHelperService.convertTo(RECOVERY_SESSION_STATE.class, response.getState());
                    if (state == RECOVERY_SESSION_STATE.ACTIVE) {
                        return;
                    }
                }
                Thread.sleep(wait);
                waitCount += wait;
            } while (waitCount <= waitTimeout);
            // The timeout exception is thrown inside the try, so the catch wraps it once more. An
            // interrupted sleep is wrapped the same way.
            throw new ActivityServiceException(Lang.get("activity.state.active.checking.timeout"));
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Always closes with force. The openers call this when a step fails after the agent session
     * was created.
     */
    private void closeAgentSession(String agentSessionUuid) throws ActivityServiceException {
        closeAgentSession(agentSessionUuid, true);
    }
    
    /**
     * Closes an agent session with async set to false. The empty-uuid check runs outside the try,
     * so a failure there is not wrapped into ActivityServiceException here.
     */
    private void closeAgentSession(String agentSessionUuid, boolean force) throws ActivityServiceException {
        ValidationUtils.assertNotEmpty(agentSessionUuid, "common.error.empty.value", "sessionUuid");
        try {
            CloseRequest request = new CloseRequest()
                    .setSessionUuid(agentSessionUuid)
                    .setForce(force)
                    .setAsync(false);
            rtsItemRecoveryService.closeAgentSession(request);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Mounts the backup point described by the session request into the given agent session with
     * the current user session id and the resolved app type. Every caller in this class has waited
     * for the agent to be ACTIVE first.
     */
    private void createVirtualMountSession(final SessionRequestDto createRequest,
                                           String agentSessionUuid,
                                           final APP_TYPE appType) throws RtsItemRecoveryServiceException {
        VirtualMountRequest openRequest = new VirtualMountRequest()
                .setHvType(createRequest.getHvType())
                .setUserSessionId(AuthenticationInfoService.getUserSessionId())
                .setType(createRequest.getTargetType())
                .setId(createRequest.getTargetId())
                .setSpId(createRequest.getSavePointId())
                .setAppScan(createRequest.getAppScan())
                .setAppType(appType)
                .setAsync(false);

        rtsItemRecoveryService.createVirtualMountSession(agentSessionUuid, openRequest);
    }

    /**
     * Copies an Exchange request into its result DTO field by field. The overwrite behaviour,
     * export location, recovery type and export type are converted through
     * DtoHelperService.convertTo, and the rest are set as returned by the source getters.
     */
    private ExchangeRecoveryRequestResultDto convert(ExchangeRecoveryRequestDto sourceDto) {
        ExchangeRecoveryRequestResultDto dto = new ExchangeRecoveryRequestResultDto();
        dto.setOverwriteBehaviour(DtoHelperService.convertTo(ExchangeRecoveryRequestResultDto.OverwriteBehaviour.class, sourceDto.getOverwriteBehaviour()));
        dto.setExportLocation(DtoHelperService.convertTo(ExchangeRecoveryRequestResultDto.ExportLocation.class, sourceDto.getExportLocation()));
        dto.setRecoveryType(DtoHelperService.convertTo(ExchangeRecoveryRequestResultDto.RecoveryType.class, sourceDto.getRecoveryType()));
        dto.setExportType(DtoHelperService.convertTo(ExchangeRecoveryRequestResultDto.ExportType.class, sourceDto.getExportType()));
        dto.setSessionUuid(sourceDto.getSessionUuid());
        dto.setPaths(sourceDto.getPaths());
        dto.setExportPath(sourceDto.getExportPath());
        dto.setLocalPath(sourceDto.getLocalPath());
        dto.setTargetDatabase(sourceDto.getTargetDatabase());
        dto.setTargetMailbox(sourceDto.getTargetMailbox());
        dto.setMailboxName(sourceDto.getMailboxName());
        dto.setSelectedItemNames(sourceDto.getSelectedItemNames());
        return dto;
    }

    /**
     * Sends the forward request asynchronously on the session. Each stored path is converted with
     * the session's name resolver, and the unconverted list is sent as the origin paths.
     */
    private void forwardRecovery(final ForwardRequestResultDto requestDto, int clientTimeOffsetToUtc) throws ItemRecoveryServiceException {
        FilesystemObjectNameResolver resolver = itemRecoveryService.getNameResolver(requestDto.getSessionUuid());

        List<String> convertedPaths = new ArrayList<>(requestDto.getPaths().size());
        for (String path : requestDto.getPaths()) {
            convertedPaths.add(RtsUtils.convertPath(path, resolver, false));
        }

        String resultingFilename = null;
        // The offset is in milliseconds, so 3600000 gives a fixed UTC+01:00 zone. Joda rejects
        // offsets beyond ±23:59:59.999 with IllegalArgumentException, which reaches the catch in
        // restart.
        DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);

        // A file name is generated only when pack is TRUE. It holds the current time in the
        // client's zone formatted with the 12-hour timestamp pattern. Unpacked forwards send a
        // null file name.
        if (requestDto.getPack() != null && requestDto.getPack()) {
            DateTime nowTz = new DateTime().withZone(clientZone);
            String dateStr = com.company.product.utils.RenderingUtils.prettyDate(nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat12());
            resultingFilename = com.company.product.utils.RenderingUtils.renderFilename(Lang.get("services.flr.file.name", dateStr), "-");
        }

        ItemForwardRequest forwardRequest = new ItemForwardRequest()
                .setSessionUuid(requestDto.getSessionUuid())
                .setBody(requestDto.getBody())
                .setTo(requestDto.getTo())
                .setCc(requestDto.getCc())
                .setPaths(convertedPaths)
                .setNames(requestDto.getNames())
                .setResultingFilename(resultingFilename)
                .setSubject(requestDto.getSubject())
                .setClientTimeZone(clientZone)
                .setPack(requestDto.getPack())
                .setOptions(requestDto.getOptions())
                .setEncoding(DtoHelperService.convertTo(ItemDownloadRequest.ENCODING.class, requestDto.getEncoding()))
                .setOriginPaths(requestDto.getPaths())
                .setAsync(true);

        itemRecoveryService.forward(forwardRequest);
    }

    /**
     * Runs the SQL recovery. The name resolver belongs to the virtual mount session recorded in
     * the agent session's context, not to the agent session itself.
     */
    private void sqlRecovery(SqlRecoveryRequestResultDto requestDto) throws RtsItemRecoveryException {
        try {
            AgentSessionContext context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE",
                    requestDto.getSessionUuid());
            FilesystemObjectNameResolver resolver = rtsItemRecoveryService
                    .getNameResolver(context.getVirtualMountSessionContext().getUuid());

            List<String> paths = requestDto.getPaths();

            List<String> convertedPaths = new ArrayList<>(paths.size());
            for (String path : paths) {
                convertedPaths.add(RtsUtils.convertPath(path, resolver, false));
            }
            // The converted paths replace the contents of the DTO's own list, so the request built
            // next reads converted paths through requestDto.getPaths().
            paths.clear();
            paths.addAll(convertedPaths);

            SqlRecoveryRequest request = new SqlRecoveryRequest();
            request.setSessionUuid(requestDto.getSessionUuid())
                    .setScope(DtoHelperService.convertTo(SqlRecoveryRequest.SCOPE.class, requestDto.getScope()))
                    .setPaths(requestDto.getPaths())
                    .setLocation(DtoHelperService.convertTo(SqlRecoveryRequest.LOCATION.class, requestDto.getLocation()))
                    .setOverwriteBehaviour(DtoHelperService.convertTo(SqlRecoveryRequest.OVERWRITE_BEHAVIOUR.class, requestDto.getOverwriteBehaviour()))
                    .setExportType(DtoHelperService.convertTo(SqlRecoveryRequest.EXPORT_TYPE.class, requestDto.getExportType()))
                    .setExportPath(requestDto.getExportPath())
                    .setCredentialDto(requestDto.getCredentialDto())
                    .setTargetDatabase(requestDto.getTargetDatabase())
                    .setRecoveryLevel(DtoHelperService.convertTo(SqlRecoveryRequest.RECOVERY_LEVEL.class, requestDto.getRecoveryLevel()))
                    .setCustomInstance(requestDto.getCustomInstance());
            rtsItemRecoveryService.recover(request);
        } catch (Throwable t) {
            // Every failure becomes RtsItemRecoveryException, which restart wraps again.
            throw new RtsItemRecoveryException(t);
        }
    }

    /**
     * Mounts the selected disks of the disk mount session into the agent session. When malware
     * detection settings are present, the disks are first scanned through scanServerService, using
     * a new ItemRecoveryOperation that carries a newly constructed RecoveryRequest. The scan
     * always finishes before mountDisks is called.
     */
    private void diskMount(DiskMountRequestResultDto requestDto) throws RtsItemRecoveryException {
        MalwareDetectionDto malwareDetectionDto = requestDto.getMalwareDetectionDto();
        try {
            MountDisksRequestDto request = new MountDisksRequestDto();
            request.setAgentSession(requestDto.getAgentSession())
                    .setDiskMountSession(requestDto.getDiskMountSession())
                    .setSelectedDisks(requestDto.getSelectedDisks());

            if (malwareDetectionDto != null) {
                ItemRecoveryOperation operation = new ItemRecoveryOperation(false).setRequest(new RecoveryRequest());
                scanServerService.scanDisks(request, operation);
            }

            rtsItemRecoveryService.mountDisks(request);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    /**
     * Rebuilds an Office 365 recovery request from the result DTO and hands it to
     * office365Service.recover. The request carries the session uuid, items and item names,
     * mailbox and location targets, Teams parameters, encryption password id, recovery type and
     * overwrite behaviour. Failures become ItemRecoveryManagementException.
     */
    private void office365Recovery(final Office365RecoveryRequestResultDto requestDto)
        throws ItemRecoveryManagementException {
        try {
            Office365RecoveryRequest office365RecoveryRequest = new Office365RecoveryRequest()
                .setItemNames(requestDto.getItemNames())
                .setAccountVid(requestDto.getAccountVid())
                .setTargetMailboxId(requestDto.getTargetMailboxId())
                .setTargetMailboxName(requestDto.getTargetMailboxName())
                .setOffice365TeamsRecoveryParameters(requestDto.getOffice365TeamsRecoveryParameters());
            office365RecoveryRequest.setTargetLocationId(requestDto.getTargetLocationId());
            office365RecoveryRequest.setTargetLocationName(requestDto.getTargetLocationName());
            office365RecoveryRequest.setSavepointEncryptionPasswordId(requestDto.getSavepointEncryptionPasswordId());
            office365RecoveryRequest.setSessionUuid(requestDto.getSessionUuid());
            office365RecoveryRequest.setItems(requestDto.getItems());
            office365RecoveryRequest.setRecoveryType(requestDto.getRecoveryType());
            office365RecoveryRequest.setOverwriteBehaviour(requestDto.getOverwriteBehaviour());
            office365Service.recover(office365RecoveryRequest);
        }catch (Throwable t){
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Runs a file recovery through the agent session. The request is built first, and then the
     * list returned by request.getPaths() is rewritten in place with paths converted by the
     * virtual mount session's resolver, so recover receives the converted paths.
     */
    private void sourceFileRecovery(final FileRecoveryRequestResultDto requestDto) throws RtsItemRecoveryException {
        try {
            FileRecoveryRequest request = new FileRecoveryRequest();
            request.setRecoveryType(requestDto.getRecoveryType()).setOverwriteBehaviour(requestDto.getOverwriteBehaviour())
                    .setLocation(requestDto.getLocation()).setSessionUuid(requestDto.getSessionUuid())
                    .setCredentialDto(requestDto.getCredentialDto()).setPath(requestDto.getPath())
                    .setPaths(requestDto.getPaths());

            AgentSessionContext context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE",
                    request.getSessionUuid());
            FilesystemObjectNameResolver resolver = rtsItemRecoveryService
                    .getNameResolver(context.getVirtualMountSessionContext().getUuid());

            List<String> paths = request.getPaths();
            List<String> convertedPaths = new ArrayList<>(paths.size());
            for (String path : paths) {
                convertedPaths.add(RtsUtils.convertPath(path, resolver, false));
            }
            paths.clear();
            paths.addAll(convertedPaths);

            rtsItemRecoveryService.recover(request);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    /**
     * Exports the selected items to a share. Unlike forward, it always generates a dated file name
     * in the client's zone. Paths are converted into a new list with the session's resolver, and
     * the DTO's own list stays unchanged and is sent as the origin paths.
     */
    private void sourceFileExport(FileExportRequestResultDto requestDto, int clientTimeOffsetToUtc) throws RtsItemRecoveryException {
        try {
            DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);
            DateTime nowTz = new DateTime().withZone(clientZone);
            String dateStr = com.company.product.utils.RenderingUtils.prettyDate(nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat12());
            String resultingFilename = com.company.product.utils.RenderingUtils.renderFilename(Lang.get("services.flr.file.name", dateStr), "-");

            FilesystemObjectNameResolver resolver = itemRecoveryService.getNameResolver(requestDto.getSessionUuid());

            List<String> paths = requestDto.getPaths();
            List<String> convertedPaths = new ArrayList<>(paths.size());
            for (String path : paths) {
                convertedPaths.add(RtsUtils.convertPath(path, resolver, false));
            }

            ItemExportRequest itemExportRequest = new ItemExportRequest()
                    .setLocation(DtoHelperService.convertTo(ItemExportRequest.LOCATION.class, requestDto.getLocation()))
                    .setSessionUuid(requestDto.getSessionUuid())
                    .setBoVid(requestDto.getBoVid())
                    .setPaths(convertedPaths)
                    .setOriginPaths(requestDto.getPaths())
                    .setPath(requestDto.getPath())
                    .setCredentialDto(requestDto.getCredentialDto())
                    .setAdvancedOptions(requestDto.getAdvancedOptions())
                    .setResultingFilename(resultingFilename);
            itemRecoveryService.export(itemExportRequest);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    /**
     * Display name for one path: its file name, or the localized root node name when the file name
     * is a single dot.
     */
    private String getContent(String item) {
        String itemName = FileUtils.getFilename(item);
        if (itemName.equals(".")) {
            return Lang.get("activity.recovery.item.root.node.name");
        }
        return itemName;
    }
}
