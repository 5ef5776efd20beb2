/*
 * Turns the type-specific parts of site recovery action DTOs into model details and back, and
 * cleans up after removed actions. Create attaches fresh details and update refills the existing
 * ones, both through the private fill methods, so update relies on create having run for the
 * action's type. Email attachments exist twice: as files in a storage folder, and as a map from
 * stored file name to original name. fillSendEmail and removeSiteRecoveryActionDetails keep the
 * two in step. Unknown action types throw on create and update but are passed over on export and
 * removal.
 */
package com.company.product.services.job.management.core.integration;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryAttachDetachRepoActionDetailsDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryRunStopJobActionDetailsDto;
import com.company.product.api.services.job.management.dto.SiteRecoverySendEmailActionDetailsAttachmentDto;
import com.company.product.api.services.job.management.dto.SiteRecoverySendEmailActionDetailsDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryAttachDetachRepoActionDetails;
import com.company.product.services.job.management.core.model.SiteRecoveryRunStopJobActionDetails;
import com.company.product.services.job.management.core.model.SiteRecoverySendEmailActionDetails;
import com.company.product.services.job.management.core.model.SiteRecoveryWaitActionDetails;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The job management integration of what belongs to no hypervisor: the site recovery actions that
 * run or stop jobs, attach or detach a repository, send an email or wait. The attachments of an
 * email action are kept as files in the site recovery folder. The other hooks have nothing to do.
 */
@Component
public class DefaultJobManagementIntegration implements JobManagementIntegration {

    /**
     * Name of the folder, obtained from StorageFolderService, that holds the attachment files.
     * Attachment map keys are file names inside it, so changing it leaves the files of existing
     * actions unreachable.
     */
    static final String SITE_RECOVERY_FOLDER = "site-recovery";

    @Autowired
    private GenericResolver gr;

    /**
     * Receives the errors raised while deleting attachment files in
     * removeSiteRecoveryActionDetails.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private StorageFolderService storageFolderService;

    @Override
    public void populateJobContainerTargets(Job.TYPE jobType, List<String> containerVids, String[] targetStorageVId, boolean onlyChangeTypes,
                                            boolean allObjects) {
    }

    @Override
    public void updateJobObjectTargetStorages(Job.TYPE jobType, JobObject jobObject) {
    }

    /**
     * Builds a new details object for the action's type from the matching part of the DTO and
     * attaches it. Only the setter for that type is called, so other details stay as they were.
     * WAIT gets empty details and ignores the DTO, and any other type throws
     * FeatureNotSupportedException before anything is set.
     */
    @Override
    public void createSiteRecoveryActionDetails(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        switch (action.getType()) {
            case RUN_JOB:
            case STOP_JOB:
                action.setSiteRecoveryRunStopJobActionDetails(
                    fillRunStopJob(new SiteRecoveryRunStopJobActionDetails(), actionDto.getSiteRecoveryRunStopJobActionDetails()));
                break;
            case ATTACH_REPOSITORY:
            case DETACH_REPOSITORY:
                action.setSiteRecoveryAttachDetachRepoActionDetails(
                    fillAttachDetachRepo(new SiteRecoveryAttachDetachRepoActionDetails(), actionDto.getSiteRecoveryAttachDetachRepoActionDetails()));
                break;
            case SEND_EMAIL:
                action.setSiteRecoverySendEmailActionDetails(
                    fillSendEmail(new SiteRecoverySendEmailActionDetails(), actionDto.getSiteRecoverySendEmailActionDetails()));
                break;
            case WAIT:
                action.setSiteRecoveryWaitActionDetails(new SiteRecoveryWaitActionDetails());
                break;
            default:
                throw new FeatureNotSupportedException("Not supported action type: " + action.getType());
        }
    }

    /**
     * Refills in place the details that creation attached, so the action's details object for its
     * type must already exist. WAIT has nothing to update, and other types throw.
     */
    @Override
    public void updateSiteRecoveryActionDetails(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        switch (action.getType()) {
            case RUN_JOB:
            case STOP_JOB:
                fillRunStopJob(action.getSiteRecoveryRunStopJobActionDetails(), actionDto.getSiteRecoveryRunStopJobActionDetails());
                break;
            case ATTACH_REPOSITORY:
            case DETACH_REPOSITORY:
                fillAttachDetachRepo(action.getSiteRecoveryAttachDetachRepoActionDetails(), actionDto.getSiteRecoveryAttachDetachRepoActionDetails());
                break;
            case SEND_EMAIL:
                fillSendEmail(action.getSiteRecoverySendEmailActionDetails(), actionDto.getSiteRecoverySendEmailActionDetails());
                break;
            case WAIT:
                break;
            default:
                throw new FeatureNotSupportedException("Not supported action type: " + action.getType());
        }
    }

    /**
     * The files of an email action go with it unless they are to be kept.
     */
    @Override
    public void removeSiteRecoveryActionDetails(SiteRecoveryAction action, boolean keepPhysicalItems) {
        if (keepPhysicalItems || action.getType() != SiteRecoveryAction.TYPE.SEND_EMAIL || action.getSiteRecoverySendEmailActionDetails() == null) {
            return;
        }
        for (String fileName : action.getSiteRecoverySendEmailActionDetails().getAttachments().keySet()) {
            // Each key is a file name in the site recovery folder. Throwable is caught and sent to
            // the alerter, so a failed delete, even an Error, does not stop the loop and the other
            // files still go.
            try {
                Files.deleteIfExists(new File(storageFolderService.getFolder(SITE_RECOVERY_FOLDER), fileName).toPath());
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Copies stored details back into the DTO. Null details, WAIT and any other type leave the
     * DTO's details unset instead of throwing, unlike the create and update paths.
     */
    @Override
    public void createSiteRecoveryActionDetailsDto(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        switch (action.getType()) {
            case RUN_JOB:
            case STOP_JOB:
                if (action.getSiteRecoveryRunStopJobActionDetails() != null) {
                    // Jobs go out as a vid list, the same shape fillRunStopJob reads in.
                    actionDto.setSiteRecoveryRunStopJobActionDetails(new SiteRecoveryRunStopJobActionDetailsDto()
                        .setJobVidList(InventoryTypeService.toVid(action.getSiteRecoveryRunStopJobActionDetails().getJobs())));
                }
                break;
            case ATTACH_REPOSITORY:
            case DETACH_REPOSITORY:
                if (action.getSiteRecoveryAttachDetachRepoActionDetails() != null) {
                    actionDto.setSiteRecoveryAttachDetachRepoActionDetails(new SiteRecoveryAttachDetachRepoActionDetailsDto()
                        .setRepositoryVid(action.getSiteRecoveryAttachDetachRepoActionDetails().getRepositoryVid()));
                }
                break;
            case SEND_EMAIL:
                if (action.getSiteRecoverySendEmailActionDetails() != null) {
                    List<SiteRecoverySendEmailActionDetailsAttachmentDto> attachments = new ArrayList<>();
                    // Each map entry becomes one attachment DTO, with the stored file name as key
                    // and the name given with the upload as value, in the map's iteration order.
                    for (Map.Entry<String, String> attachment : action.getSiteRecoverySendEmailActionDetails().getAttachments().entrySet()) {
                        attachments.add(new SiteRecoverySendEmailActionDetailsAttachmentDto()
                            .setFileName(attachment.getKey())
                            .setOriginalName(attachment.getValue()));
                    }
                    actionDto.setSiteRecoverySendEmailActionDetails(new SiteRecoverySendEmailActionDetailsDto().setAttachments(attachments));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void updateOriginalLocationByLastSavepoint(Job.TYPE jobType, JobObject jobObject) {
    }

    @Override
    public void createOrUpdateChildJobObject(Job job, JobObject jobObject, JobDto jobDto) {
    }

    /**
     * Looks up every vid before touching details, so if a lookup throws, the old job list stays
     * intact. A null DTO or vid list empties the list, and repeated vids give repeated entries.
     */
    private SiteRecoveryRunStopJobActionDetails fillRunStopJob(SiteRecoveryRunStopJobActionDetails details, SiteRecoveryRunStopJobActionDetailsDto dto) {
        List<Job> jobs = new ArrayList<>();
        if (dto != null && dto.getJobVidList() != null) {
            for (String jobVid : dto.getJobVidList()) {
                jobs.add(InventoryUtils.getExisting(gr, jobVid));
            }
        }
        details.getJobs().clear();
        details.getJobs().addAll(jobs);
        return details;
    }

    private SiteRecoveryAttachDetachRepoActionDetails fillAttachDetachRepo(SiteRecoveryAttachDetachRepoActionDetails details,
                                                                           SiteRecoveryAttachDetachRepoActionDetailsDto dto) {
        // A null DTO clears the repository vid; the setter's result is returned as the details
        // object for create to attach.
        return details.setRepositoryVid(dto == null ? null : dto.getRepositoryVid());
    }

    /**
     * Keeps the attachments the DTO still lists and stores the uploaded files as new ones, each
     * under a new name in the site recovery folder. Attachments the DTO no longer lists are
     * dropped with their files.
     */
    private SiteRecoverySendEmailActionDetails fillSendEmail(SiteRecoverySendEmailActionDetails details, SiteRecoverySendEmailActionDetailsDto dto) {
        try {
            // Example: details hold {a: "x.pdf", b: "y.pdf"}, the DTO lists b and an unknown c,
            // and uploads one "z.pdf". This map gets b with the DTO's original name and c is
            // ignored. a's file is deleted, and z.pdf is stored under a random name u. The result
            // is {b, u}.
            Map<String, String> attachments = new LinkedHashMap<>();
            File folder = storageFolderService.getFolder(SITE_RECOVERY_FOLDER);
            if (dto != null && dto.getAttachments() != null) {
                for (SiteRecoverySendEmailActionDetailsAttachmentDto attachment : dto.getAttachments()) {
                    // Names not already in details are dropped, so a DTO can keep only files this
                    // action already has; the original name is taken from the DTO, not from
                    // details.
                    if (details.getAttachments().containsKey(attachment.getFileName())) {
                        attachments.put(attachment.getFileName(), attachment.getOriginalName());
                    }
                }
            }
            // Runs over the old keys before the uploads, so only files of dropped attachments are
            // deleted; with a null DTO, every existing file goes.
            for (String fileName : details.getAttachments().keySet()) {
                if (!attachments.containsKey(fileName)) {
                    Files.deleteIfExists(new File(folder, fileName).toPath());
                }
            }
            if (dto != null && dto.getFiles() != null) {
                for (SiteRecoverySendEmailActionDetailsDto.FileUploadInfo file : dto.getFiles()) {
                    // A random UUID per upload keeps stored names apart from each other and from
                    // kept ones; the uploaded name survives only as the map value.
                    String fileName = UUID.randomUUID().toString();
                    store(file.getStream(), new File(folder, fileName));
                    attachments.put(fileName, file.getOriginalName());
                }
            }
            // The map is replaced only after all file work has succeeded. If anything throws
            // earlier, details keep their old map, while deletions and writes already done remain.
            details.getAttachments().clear();
            details.getAttachments().putAll(attachments);
            return details;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot store the attachments of the email action", e);
        }
    }

    private static void store(InputStream stream, File target) throws IOException {
        // REPLACE_EXISTING overwrites a file already stored under that name instead of failing.
        Files.copy(stream, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
