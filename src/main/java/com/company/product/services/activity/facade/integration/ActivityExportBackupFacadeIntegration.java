/*
 * Builds the activity-detail summary for a backup-export activity and starts or stops such
 * activities. getCommonInfo loads the Activity, its export-backup record and the activity-specific
 * info. It then parses the record's JSON details with the shared Gson, picking a DTO class by
 * export location, to get the sources, the format and the target path. Each source is resolved
 * through the resolver to its backup object, disks and repository, which gives a localized content
 * line and a source string of repository names. start and stop hand off to the export-backup
 * service behind permission and license annotations, and every failure comes back wrapped in
 * ActivityServiceException.
 */
package com.company.product.services.activity.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.activity.dto.ActivityDetailDto;
import com.company.product.api.services.exportbackup.dto.ExportSourceDto;
import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.exportbackup.model.ActivityExportBackup;
import com.company.product.services.activity.core.integration.exportbackup.service.ActivityExportBackupService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.exportbackup.core.events.dto.CifsExportJsonDto;
import com.company.product.services.exportbackup.core.events.dto.ExportSourceJsonDto;
import com.company.product.services.exportbackup.core.events.dto.LocalExportJsonDto;
import com.company.product.services.exportbackup.core.events.dto.NfsExportJsonDto;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ActivityExportBackupFacadeIntegration implements ActivityFacadeIntegration {
    @Autowired
    private GenericResolver gr;
    @Autowired
    private ActivityExportBackupService activityExportBackupService;
    @Autowired
    private ActivityService activityService;

    /**
     * One Gson instance is shared by all calls and used only to read the export details JSON.
     */
    private static final Gson gson = SerializationUtils.createGsonSerializer().create();

    @Override
    @Transactional(readOnly = true)
    @Secured("PERMISSION_RUN_BACKUP_EXPORT")
    public ActivityDetailDto getCommonInfo(Long activityId) throws ActivityServiceException {
        try {
            final Activity activity = gr.get(Activity.class, activityId);
            // Holds the export location and the JSON details string that the switch below reads.
            final ActivityExportBackup activityExportBackup = activityExportBackupService.getByActivityId(activityId);
            final ActivitySpecificInfoDto asid = activityService.getActivitySpecificInfo(activity);

            List<ExportSourceJsonDto> exportSourceJsonDtos = null;
            String target = null;
            ExportBackupConstants.FORMAT format = null;
            // Every branch pulls the same three values (sources, format, path) from a DTO specific
            // to its location. A location with no branch here reaches the default and fails the
            // whole call.
            switch (activityExportBackup.getLocation()) {
            case LOCAL:
                LocalExportJsonDto localExportJsonDto = gson
                        .fromJson(activityExportBackup.getDetails(), LocalExportJsonDto.class);
                exportSourceJsonDtos = localExportJsonDto.getSources();
                format = localExportJsonDto.getFormat();
                target = localExportJsonDto.getPath();
                break;
            case CIFS:
                CifsExportJsonDto cifsExportJsonDto = gson
                        .fromJson(activityExportBackup.getDetails(), CifsExportJsonDto.class);
                exportSourceJsonDtos = cifsExportJsonDto.getSources();
                format = cifsExportJsonDto.getFormat();
                target = cifsExportJsonDto.getPath();
                break;
            case NFS:
                NfsExportJsonDto nfsExportJsonDto = gson
                        .fromJson(activityExportBackup.getDetails(), NfsExportJsonDto.class);
                exportSourceJsonDtos = nfsExportJsonDto.getSources();
                format = nfsExportJsonDto.getFormat();
                target = nfsExportJsonDto.getPath();
                break;
            default:
                // Thrown inside the try, so the caller receives it wrapped in
                // ActivityServiceException, not as FeatureNotSupportedException.
                throw new FeatureNotSupportedException("activity export backup location not supported: "+activityExportBackup.getLocation());
            }

            String content = null;
            String source = null;
            // A null or empty source list leaves both content and source null in the returned DTO,
            // while target may still be set.
            if (exportSourceJsonDtos != null && !exportSourceJsonDtos.isEmpty()) {
                // A single source names its backup object directly. More than one source switches
                // to counts and a list of repositories.
                if (exportSourceJsonDtos.size() == 1) {
                    ExportSourceJsonDto exportSourceJsonDto = exportSourceJsonDtos.get(0);
                    BackupObject backupObject = (BackupObject) InventoryUtils.get(gr, exportSourceJsonDto.getBoVid());
                    // Only exactly one disk is named. Zero disks, like several, take the count
                    // message, so an empty disk list yields a count of 0.
                    if (exportSourceJsonDto.getSpDiskVids().size() == 1) {
                        Disk disk = (Disk) InventoryUtils.get(gr, exportSourceJsonDto.getSpDiskVids().get(0));
                        // The disk name gets the format as a lowercase extension; for a format
                        // whose toString() is "ABC" the shown name becomes name + ".abc".
                        content = Lang.get("activity.exportbackup.content.one.backup.one.disk", backupObject.getName(),
                                disk.getName()+getDiskExtension(format));
                    } else {
                        content = Lang.get("activity.exportbackup.content.one.backup.n.disks", backupObject.getName(),
                                exportSourceJsonDto.getSpDiskVids().size());
                    }
                    // The repository reference of the backup object goes through gr.reattach
                    // before its name is read.
                    BackupRepository br = gr.reattach(backupObject.getRepository());
                    source = br.getName();
                } else {
                    // Disk counts are summed across all sources, and repository names are kept in
                    // first-seen order without duplicates. For example, two sources with 2 and 3
                    // disks, both in repository R, give content arguments (2, 5) and source "R".
                    int countDisks = 0;
                    List<String> repositoryNames = new ArrayList<String>();
                    for (ExportSourceJsonDto exportSourceJsonDto : exportSourceJsonDtos) {
                        countDisks += exportSourceJsonDto.getSpDiskVids().size();
                        BackupObject backupObject = (BackupObject) InventoryUtils.get(gr, exportSourceJsonDto.getBoVid());
                        BackupRepository br = gr.reattach(backupObject.getRepository());
                        if (!repositoryNames.contains(br.getName())) {
                            repositoryNames.add(br.getName());
                        }
                    }
                    content = Lang.get("activity.exportbackup.content.n.backups.n.disks", exportSourceJsonDtos.size(),
                            countDisks);
                    if (repositoryNames.size() == 1) {
                        source = repositoryNames.get(0);
                    } else {
                        // Names are joined by prefixing each with ", " and then removing the first
                        // prefix: [A, B] becomes ", A, B" and then "A, B". The ", " pattern has no
                        // regex metacharacters, so replaceFirst matches it literally.
                        source = "";
                        for (String name : repositoryNames) {
                            source += ", " + name;
                        }
                        source = source.replaceFirst(", ", "");
                    }
                }
            }

            // Target is the export path from the details. Type, status and initiator are converted
            // to API enums, and specificType/specificUuid come from the activity service.
            return new ActivityDetailDto()
                    .setId(activity.getId())
                    .setName(activity.getName())
                    .setType(DtoHelperService.convertTo(ApiConstants.ACTIVITY_TYPE.class, activity.getType()))
                    .setStatus(DtoHelperService.convertTo(ApiConstants.ACTIVITY_STATUS.class, activity.getStatus()))
                    .setStatusDesc(activity.getStatusDesc())
                    .setInitiator(DtoHelperService.convertTo(ApiConstants.ACTIVITY_INITIATOR.class, activity.getInitiator()))
                    .setInitiatorName(activityService.getInitiatorNameByUserId(activity.getUserId()))
                    .setCreated(activity.getCreated())
                    .setTarget(target)
                    .setContent(content)
                    .setSource(source)
                    .setLastRunDateTime(activity.getLastRunDateTime())
                    .setSpecificType(asid.getSpecificType())
                    .setSpecificUuid(asid.getSpecificUuid());
        } catch (Throwable t) {
            // Throwable is caught, so runtime exceptions and errors also reach callers as
            // ActivityServiceException.
            throw new ActivityServiceException(t);
        }
    }

    /**
     * This integration returns null instead of building a session or detailed DTO.
     */
    @Override
    public <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedInfo(Long activityId)
            throws ActivityServiceException {
        return null;
    }

    @Override
    @Secured("PERMISSION_RUN_BACKUP_EXPORT")
    @Licensed(property = LicensingConstants.PROPERTY.RECOVERY_CAN_EXPORT_BACKUP, value = true)
    public void start(Long activityId) throws ActivityServiceException {
        try {
            activityExportBackupService.start(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    @Secured("PERMISSION_RUN_BACKUP_EXPORT")
    @Licensed(property = LicensingConstants.PROPERTY.RECOVERY_CAN_EXPORT_BACKUP, value = true)
    public void stop(Long... idList) throws ActivityServiceException {
        try {
            // The localized reason is resolved once and reused for each id.
            final String reason = Lang.get("activity.stop.generic.reason");
            for (final Long id : idList) {
                // Ids are stopped one at a time in array order with a MANUAL reason. If one fails,
                // the loop ends and ids already processed stay stopped.
                activityExportBackupService.stop(id, ActivityConstants.STOP_REASON.MANUAL, reason);
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    private static ExportSourceDto convertToExportSource(ExportSourceJsonDto exportSource) {
        // A null input maps to null; otherwise the backup-object vid, savepoint vid and disk vids
        // are carried across to the API DTO.
        return exportSource == null ? null
                : new ExportSourceDto()
                        .setBoVid(exportSource.getBoVid())
                        .setSpVid(exportSource.getSpVid())
                        .setSpDiskVids(exportSource.getSpDiskVids());
    }

    private static List<ExportSourceDto> convertToExportSources(List<ExportSourceJsonDto> exportSources) {
        // Null or empty input gives an immutable empty list; otherwise the result has one entry
        // per element in the same order, and null elements become null.
        if (exportSources == null || exportSources.isEmpty()) {
            return Collections.emptyList();
        }
        List<ExportSourceDto> sources = new ArrayList<ExportSourceDto>(exportSources.size());
        exportSources.forEach(exportSourceDto -> sources.add(convertToExportSource(exportSourceDto)));
        return sources;
    }

    /**
     * With no format the suffix is empty, so the disk name is shown without an extension.
     */
    private String getDiskExtension(ExportBackupConstants.FORMAT format) {
        if(null == format)
            return "";
        return "."+format.toString().toLowerCase();
    }
}
