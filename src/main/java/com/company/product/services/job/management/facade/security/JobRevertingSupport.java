/*
 * Provides one static function per job editor step that copies that step's settings from a source
 * JobDto onto a target JobDto, mutating the target in place and returning it. jobSteps maps each
 * JOB_EDITOR_STEPS value to its function so callers can pick the step to restore. Most steps copy
 * option fields or whole collections by assignment. The source and destination steps instead match
 * job objects by id and differ in which side's object list survives and which side's mappings are
 * written.
 */
package com.company.product.services.job.management.facade.security;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class JobRevertingSupport {

    /**
     * Objects are matched by id, and the first target with that id wins. Here mappings are copied
     * from the matched target object onto a copy of the source object, so the source DTO keeps its
     * own mappings for the destination step. Source objects with no match keep their mappings.
     */
    public static Revertible<JobDto, JobDto> revertSourceStep = (source, target) -> {
        Gson gson = SerializationUtils.getSharedGsonInstance();
        // The Gson round trip builds new JobObjectDto instances, so setting mappings below never
        // touches source.getObjects(); any field Gson does not serialize comes back with its
        // default value in the copies.
        JobObjectDto[] sourceObjectDtos = gson.fromJson(gson.toJson(source.getObjects()), JobObjectDto[].class);

        // Matching is a linear scan of the target per source object; equals is called on each
        // target id, so every target object needs a non-null id.
        List<JobObjectDto> targetObjectDtos = Arrays.asList(target.getObjects());
        // revert source
        for (JobObjectDto objectSource : sourceObjectDtos) {
            JobObjectDto objectTarget = targetObjectDtos.stream()
                    .filter(t -> t.getId().equals(objectSource.getId()))
                    .findFirst()
                    .orElse(null);
            if (objectTarget != null) {
                objectSource.setMappings(objectTarget.getMappings());
            }
        }

        // Restores the source objects, now carrying the matched target mappings, onto the target.
        target.setObjects(sourceObjectDtos);
        // Example: source objects A and B with target objects B and C give target [A, B], where B
        // carries the target's former B mappings and C is no longer listed.
        return target;
    };

    /**
     * Works the other way round from the source step: target objects keep their identity and
     * order, and those with a matching source id take the source mappings. Example: source A and B
     * with target B and C give target [B, C], with B holding source B's mappings, A not added and
     * C unchanged.
     */
    public static Revertible<JobDto, JobDto> revertDestinationStep = (source, target) -> {
        JobObjectDto[] sourceObjectDtos = source.getObjects();

        // Arrays.asList wraps the target array without copying it, so setMappings on these
        // elements changes the target's own objects directly.
        List<JobObjectDto> targetObjectDtos = Arrays.asList(target.getObjects());
        for (JobObjectDto objectSource : sourceObjectDtos) {
            JobObjectDto objectTarget = targetObjectDtos.stream()
                    .filter(t -> t.getId().equals(objectSource.getId()))
                    .findFirst()
                    .orElse(null);
            if (objectTarget != null) {
                objectTarget.setMappings(objectSource.getMappings());
            }
        }


        // Writes the same elements back as a fresh array; the set of objects is unchanged and only
        // their mappings were altered in place.
        target.setObjects(targetObjectDtos.toArray(new JobObjectDto[targetObjectDtos.size()]));
        return target;
    };

    /**
     * Copies only the network mapping mode and its vid list; both options DTOs are dereferenced,
     * so neither may be null.
     */
    public static Revertible<JobDto, JobDto> revertNetworkStep = (source, target) -> {
        JobOptionsDto sourceOptionsDto = source.getOptions();
        JobOptionsDto targetOptionsDto = target.getOptions();

        // revert network
        targetOptionsDto.setNetworkMappingMode(sourceOptionsDto.getNetworkMappingMode());
        targetOptionsDto.setNetworkMappingVidList(sourceOptionsDto.getNetworkMappingVidList());
        return target;
    };

    /**
     * Copies the re-IP mode and rule vid list as a pair; nothing else in the options changes.
     */
    public static Revertible<JobDto, JobDto> revertReIpStep = (source, target) -> {
        JobOptionsDto sourceOptionsDto = source.getOptions();
        JobOptionsDto targetOptionsDto = target.getOptions();

        // revert reIp
        targetOptionsDto.setReIpMode(sourceOptionsDto.getReIpMode());
        targetOptionsDto.setReIpRuleVidList(sourceOptionsDto.getReIpRuleVidList());
        return target;
    };

    /**
     * Only the retention policy moves; every other option on the target stays as it was.
     */
    public static Revertible<JobDto, JobDto> revertRetentionStep = (source, target) -> {
        JobOptionsDto sourceOptionsDto = source.getOptions();
        JobOptionsDto targetOptionsDto = target.getOptions();

        // revert retentionPolicy
        targetOptionsDto.setRetentionPolicy(sourceOptionsDto.getRetentionPolicy());
        return target;
    };

    /**
     * Schedules are replaced as a whole, not merged; no options DTO is read, so options may be
     * null for this step.
     */
    public static Revertible<JobDto, JobDto> revertScheduleStep = (source, target) -> {
        // revert schedule
        target.setSchedules(source.getSchedules());
        return target;
    };

    /**
     * Covers the general step: job name, bandwidth throttling rule ids and the generic options.
     * Network mapping, re-IP and retention fields are left to their own steps and are not copied
     * here, and the object list and schedules are untouched.
     */
    public static Revertible<JobDto, JobDto> revertOptionStep = (source, target) -> {
        JobOptionsDto sourceOptionsDto = source.getOptions();
        JobOptionsDto targetOptionsDto = target.getOptions();

        // revert general info and generic options
        target.setName(source.getName());
        target.setBandwidthThrottlingRuleIds(source.getBandwidthThrottlingRuleIds());
        // The setters return a value that lets the copies chain, and the options id itself is
        // copied too, so the target ends with the source's options id.
        targetOptionsDto.setId(sourceOptionsDto.getId())
                .setNetworkAccelerationMode(sourceOptionsDto.getNetworkAccelerationMode())
                .setEncryptionMode(sourceOptionsDto.getEncryptionMode())
                .setThinDiskMode(sourceOptionsDto.getThinDiskMode())
                .setEbsVolumeMode(sourceOptionsDto.getEbsVolumeMode())
                .setTemporaryVolumeType(sourceOptionsDto.getTemporaryVolumeType())
                .setDifferentialTrackingMode(sourceOptionsDto.getDifferentialTrackingMode())
                .setDifferentialTrackingFallbackMode(sourceOptionsDto.getDifferentialTrackingFallbackMode())
                .setDifferentialTrackingFallbackBehavior(sourceOptionsDto.getDifferentialTrackingFallbackBehavior())
                .setPreScriptExecutionMode(sourceOptionsDto.getPreScriptExecutionMode())
                .setPostScriptExecutionMode(sourceOptionsDto.getPostScriptExecutionMode())
                .setPreScriptExecutionPath(sourceOptionsDto.getPreScriptExecutionPath())
                .setPostScriptExecutionPath(sourceOptionsDto.getPostScriptExecutionPath())
                .setPreScriptBehavior(sourceOptionsDto.getPreScriptBehavior())
                .setPostScriptBehavior(sourceOptionsDto.getPostScriptBehavior())
                .setPreScriptErrorMode(sourceOptionsDto.getPreScriptErrorMode())
                .setPostScriptErrorMode(sourceOptionsDto.getPostScriptErrorMode())
                .setApplicationAwareMode(sourceOptionsDto.getApplicationAwareMode())
                .setApplicationAwareAgentMode(sourceOptionsDto.getApplicationAwareAgentMode())
                .setTransporterType(sourceOptionsDto.getTransporterType())
                .setReplacementTransporterMode(sourceOptionsDto.getReplacementTransporterMode())
                .setTransporterMode(sourceOptionsDto.getTransporterMode())
                .setSourceTransporterVid(sourceOptionsDto.getSourceTransporterVid())
                .setTargetTransporterVid(sourceOptionsDto.getTargetTransporterVid())
                .setSourceReplacementTransporterMode(sourceOptionsDto.getSourceReplacementTransporterMode())
                .setTargetReplacementTransporterMode(sourceOptionsDto.getTargetReplacementTransporterMode())
                .setSourceReplacementTransporterVid(sourceOptionsDto.getSourceReplacementTransporterVid())
                .setTargetReplacementTransporterVid(sourceOptionsDto.getTargetReplacementTransporterVid())
                .setPowerVmsOn(sourceOptionsDto.getPowerVmsOn())
                .setGenerateMac(sourceOptionsDto.getGenerateMac())
                .setRecoveryType(sourceOptionsDto.getRecoveryType())
                .setPowerSourceVmsOff(sourceOptionsDto.getPowerSourceVmsOff())
                .setSendReports(sourceOptionsDto.getSendReports())
                .setRecipientList(sourceOptionsDto.getRecipientList())
                .setExchangeLogTruncationMode(sourceOptionsDto.getExchangeLogTruncationMode())
                .setSqlLogTruncationMode(sourceOptionsDto.getSqlLogTruncationMode())
                .setVmVerificationType(sourceOptionsDto.getVmVerificationType())
                .setVmVerificationTargetVid(sourceOptionsDto.getVmVerificationTargetVid())
                .setVmVerificationStorageVid(sourceOptionsDto.getVmVerificationStorageVid())
                .setVmVerificationDelay(sourceOptionsDto.getVmVerificationDelay())
                .setVmVerificationLimit(sourceOptionsDto.getVmVerificationLimit())
                .setVmVerificationRto(sourceOptionsDto.getVmVerificationRto())
                .setVmVerificationDiscard(sourceOptionsDto.getVmVerificationDiscard())
                .setFullBackupRunSettingsType(sourceOptionsDto.getFullBackupRunSettingsType())
                .setFullBackupDayOfWeek(sourceOptionsDto.getFullBackupDayOfWeek())
                .setFullBackupDayOfMonth(sourceOptionsDto.getFullBackupDayOfMonth())
                .setFullBackupEveryJobRuns(sourceOptionsDto.getFullBackupEveryJobRuns())
                .setFullBackupMode(sourceOptionsDto.getFullBackupMode())
                .setRunFullOnPreFullFailed(sourceOptionsDto.getRunFullOnPreFullFailed())
                .setRecoveryTimeObjectiveType(sourceOptionsDto.getRecoveryTimeObjectiveType())
                .setRecoveryTimeObjective(sourceOptionsDto.getRecoveryTimeObjective())
                .setProxyTransporterVid(sourceOptionsDto.getProxyTransporterVid())
                .setTargetLocationType(sourceOptionsDto.getTargetLocationType())
                .setTapeAppending(sourceOptionsDto.getTapeAppending());

        // revert transporter mapping
        targetOptionsDto.setTransporterMapping(sourceOptionsDto.getTransporterMapping());

        return target;
    };

    /**
     * Static fields initialise in declaration order, so every step function above is already set
     * when this map is built. The map holds the function references captured at that moment, so
     * reassigning one of the public non-final fields later does not change what the map returns.
     */
    public static final Map<ApiConstants.JOB_EDITOR_STEPS, Revertible<JobDto, JobDto>> jobSteps = CollectionUtils.map(
            ApiConstants.JOB_EDITOR_STEPS.SOURCE, revertSourceStep,
            ApiConstants.JOB_EDITOR_STEPS.DESTINATION, revertDestinationStep,
            ApiConstants.JOB_EDITOR_STEPS.NETWORK_MAPPING, revertNetworkStep,
            ApiConstants.JOB_EDITOR_STEPS.REIP, revertReIpStep,
            ApiConstants.JOB_EDITOR_STEPS.SCHEDULES, revertScheduleStep,
            ApiConstants.JOB_EDITOR_STEPS.RETENTION_POLICY, revertRetentionStep,
            ApiConstants.JOB_EDITOR_STEPS.OPTIONS, revertOptionStep
    );
}
