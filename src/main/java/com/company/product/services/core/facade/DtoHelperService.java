/*
 * Converts between internal model objects and API DTOs for schedules, retention policies, data
 * filters, policy rule groups, recovery points, Office 365 permission requests and lock reasons,
 * and derives transporter capability flags. Enum values cross the boundary through the convertTo
 * family, which looks up the target constant by the source constant's text, so each pair of enums
 * must share constant names. Schedule conversion runs in both directions, and
 * convertJobScheduleRetentionTypeToScheduleType supplies a schedule type when only a retention
 * type is known. Policy rule groups are merged from a DTO into an existing entity by rule id:
 * matches are updated, new rules are appended and unmatched ones are dropped. Most methods are
 * static, and the operation check responses are the ones that need the injected
 * InventoryNodeService.
 */
package com.company.product.services.core.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.office365.discovery.dto.GrantPermissionsRequestDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GrantPermissionsResponseDto;
import com.company.product.api.plugin.features.olr.office365.call.Office365TeamsRecoveryParameters;
import com.company.product.api.plugin.features.realtime.replication.model.JournalRecoveryPoint;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.job.management.dto.PolicyRuleDto;
import com.company.product.api.services.job.management.dto.PolicyRuleGroupDto;
import com.company.product.api.services.job.management.dto.RealtimeRecoveryPointDto;
import com.company.product.api.services.job.management.dto.RetentionPolicyDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.hypervisors.office365.discovery.core.call.GrantPermissionsRequest;
import com.company.product.hypervisors.office365.discovery.core.call.GrantPermissionsResponse;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.PolicyRule;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.RenderingUtils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring singleton holding conversion helpers. The static ones can be used without the bean, while
 * the operation check create methods need the injected inventory service to turn model items into
 * inventory nodes.
 */
@Service
public class DtoHelperService {

  /**
   * Resolves model objects to InventoryNode views, and every lookup here passes false as its first
   * argument.
   */
  @Autowired
  private InventoryNodeService inventoryNodeService;

  @Autowired @Qualifier("SettingsService")
  protected SettingsService settingsService;

  @Autowired
  protected BackupService backupService;

  /**
   * Builds an internal Schedule from a job's schedule properties, copying the calendar, trigger
   * and effective-date fields one to one and taking uuid, name and reference time from the caller.
   * The timezone comes from jsp.resolveTimezone() rather than the raw stored zone.
   */
  public static Schedule createFromJobSchedule(String uuid, String name, DateTime referenceTime, JobScheduleProperties jsp) {

    // An explicit type wins. Otherwise the retention type is mapped, so PERIODIC gives
    // PERIODICALLY and RUN_AFTER_JOB gives TRIGGER. If both are null, the mapping switches on null
    // and throws NullPointerException.
    ScheduleConstants.ScheduleType scheduleType = (jsp.getType() != null ? jsp.getType() : convertJobScheduleRetentionTypeToScheduleType(jsp.getScheduleRetentionType()));

    return new Schedule().setUuid(uuid).setName(name).
            setType(scheduleType).
            setStartTime(jsp.getStartTime()).
            setEndTime(jsp.getEndTime()).
            setEveryType(jsp.getEveryType()).
            setEvery(jsp.getEvery()).
            setTimezone(jsp.resolveTimezone()).
            setOn(jsp.getOn()).
            setReferenceTime(referenceTime).
            setMonthlyEveryType(jsp.getMonthlyEveryType()).
            setDayOfMonth(jsp.getDayOfMonth()).
            setDayOfWeek(jsp.getDayOfWeek()).
            setMonth(jsp.getMonth()).
            setEffectiveDate(jsp.getEffectiveDate()).
            setTriggerRunType(jsp.getTriggerRunType()).
            setTriggerEvents(jsp.getTriggerEvents()).
            setTriggerItem(jsp.getTriggerItem()).
            setTriggerItemSchedule(jsp.getTriggerItemSchedule());
  }

  /**
   * Turns a Schedule into its API DTO, mapping each enum by constant name, and a null schedule
   * yields null.
   */
  public static ScheduleDto create(Schedule schedule) {
    if (schedule == null) return null;

    String zoneName = schedule.resolveTimezone();
    // getRawOffset is the standard offset without daylight saving, so a UTC+1 zone that observes
    // summer time reports 3600000 all year. An unrecognised zone id makes TimeZone fall back to
    // GMT, giving 0.
    int offsetMs =  TimeZone.getTimeZone(zoneName).getRawOffset();

    // A null type or NONE both give a disabled DTO, and next run is not computed on this path, so
    // it stays null.
    return new ScheduleDto().setEnabled(schedule.getType() != null && !schedule.getType().equals(ScheduleConstants.ScheduleType.NONE)). // computing enabled state based on the type NONE
            setUuid(schedule.getUuid()).
            setName(schedule.getName()).
            setType(convertTo(ApiConstants.ScheduleType.class, schedule.getType())).
            setOn(schedule.getOn()).
            setTimezone(zoneName).
            setTimezoneOffsetMs(offsetMs).
            setStartTime(schedule.getStartTime()).
            setEndTime(schedule.getEndTime()).
            setEveryType(convertTo(ApiConstants.EveryType.class, schedule.getEveryType())).
            setEvery(schedule.getEvery()).
            setMonthlyEveryType(convertTo(ApiConstants.MonthlyEveryType.class, schedule.getMonthlyEveryType())).
            setDayOfMonth(schedule.getDayOfMonth()).
            setDayOfWeek(schedule.getDayOfWeek()).
            setMonth(schedule.getMonth()).
            setNextRun(null).
            setReferenceTime(schedule.getReferenceTime()).
            setEffectiveDate(schedule.getEffectiveDate() != null? schedule.getEffectiveDate() : null).
            setTriggerRunType(convertTo(ApiConstants.TriggerRunType.class, schedule.getTriggerRunType())).
            setTriggerEvents(convertTo(ApiConstants.TriggerEvent.class, schedule.getTriggerEvents())).
            setTriggerItem(schedule.getTriggerItem()).
            setTriggerItemSchedule(schedule.getTriggerItemSchedule());
  }

  /**
   * Builds the API DTO straight from job schedule properties and keeps the job-specific fields
   * that a plain Schedule lacks: id, retention type, savepoint counts, position and the
   * copy-latest flag. Enabled comes from the stored flag rather than being derived from the type,
   * and uuid and reference time are left null.
   */
  public static ScheduleDto createFromJobSchedule(JobScheduleProperties jsp, boolean useExactZone) {

    // useExactZone picks ScheduleUtils.resolveTimezone over the properties' own resolver. The
    // chosen zone only feeds the offset, while the DTO's timezone field below still carries the
    // raw stored jsp.getTimezone() value.
    String zoneName = useExactZone ? ScheduleUtils.resolveTimezone(jsp.getType(), jsp.getTimezone()) : jsp.resolveTimezone();
    int offsetMs =  TimeZone.getTimeZone(zoneName).getRawOffset();

    return new ScheduleDto().
            setId(jsp.getId()).
            setEnabled(jsp.getEnabled()).
            setUuid(null).
            setName(jsp.getScheduleName()).
            setType(convertTo(ApiConstants.ScheduleType.class, jsp.getType())).
            setScheduleRetentionType(convertTo(ApiConstants.ScheduleRetentionType.class, jsp.getScheduleRetentionType())).
            setMonthlyEveryType(convertTo(ApiConstants.MonthlyEveryType.class, jsp.getMonthlyEveryType())).
            setDayOfWeek(jsp.getDayOfWeek()).setDayOfMonth(jsp.getDayOfMonth()).setMonth(jsp.getMonth()).
            setStartTime(jsp.getStartTime()).
            setEndTime(jsp.getEndTime()).
            setEveryType(convertTo(ApiConstants.EveryType.class, jsp.getEveryType())).
            setTimezone(jsp.getTimezone()).
            setOn(jsp.getOn()).
            setEvery(jsp.getEvery()).
            setNextRun(jsp.getNextRun()).
            setReferenceTime(null).
            setTimezoneOffsetMs(offsetMs).
            setEffectiveDate(jsp.getEffectiveDate() != null ? jsp.getEffectiveDate() : null).
            setCustomKeepSavepointCount(jsp.getCustomKeepSavepointCount()).
            setCustomKeepSavepointType(convertTo(ApiConstants.CUSTOM_KEEP_SAVEPOINT_TYPE.class, jsp.getCustomKeepSavepointType())).
            setKeepImmutableSavepointCount(jsp.getKeepImmutableSavepointCount()).
            setTriggerRunType(convertTo(ApiConstants.TriggerRunType.class, jsp.getTriggerRunType())).
            setTriggerEvents(convertTo(ApiConstants.TriggerEvent.class, jsp.getTriggerEvents())).
            setTriggerItem(jsp.getTriggerItem()).
            setTriggerItemSchedule(jsp.getTriggerItemSchedule()).
            setPosition(jsp.getPosition()).
            setCopyOneLatestOnly(jsp.getCopyOneLatestOnly());
  }

  /**
   * Reverse of create(Schedule): it rebuilds a Schedule from an API DTO, converting enums by name,
   * so any DTO constant without a same-named counterpart throws IllegalArgumentException.
   */
  public static Schedule create(ScheduleDto dto) {
    if (dto == null) return null;

    ScheduleConstants.ScheduleType scheduleType = convertTo(ScheduleConstants.ScheduleType.class, dto.getType());

    // When the DTO carries only a retention type, that type is mapped to a schedule type. If both
    // are null, the schedule type stays null instead of failing.
    if (scheduleType == null && dto.getScheduleRetentionType() != null) {
      JobScheduleConstants.ScheduleRetentionType scheduleRetentionType = convertTo(JobScheduleConstants.ScheduleRetentionType.class, dto.getScheduleRetentionType());
      // The mapped value is already a ScheduleConstants.ScheduleType, so this convertTo resolves
      // to the same constant by its own name.
      scheduleType = convertTo(ScheduleConstants.ScheduleType.class, convertJobScheduleRetentionTypeToScheduleType(scheduleRetentionType));
    }

    return new Schedule().setUuid(dto.getUuid()).
            setName(dto.getName()).
            setType(scheduleType).

            setOn(dto.getOn()).
            setTimezone(dto.getTimezone()).
            setStartTime(dto.getStartTime()).
            setEndTime(dto.getEndTime()).
            setEveryType(convertTo(ScheduleConstants.EveryType.class, dto.getEveryType())).
            setEvery(dto.getEvery()).

            setMonthlyEveryType(convertTo(ScheduleConstants.MonthlyEveryType.class, dto.getMonthlyEveryType())).
            setDayOfMonth(dto.getDayOfMonth()).
            setDayOfWeek(dto.getDayOfWeek()).
            setMonth(dto.getMonth()).

            setEffectiveDate(dto.getEffectiveDate() != null ? dto.getEffectiveDate().toDateTime() : null).
            setReferenceTime(dto.getReferenceTime()).

            // Trigger schedule.
            setTriggerRunType(convertTo(ScheduleConstants.TriggerRunType.class, dto.getTriggerRunType())).
            setTriggerEvents(convertTo(ScheduleConstants.TriggerEvent.class, dto.getTriggerEvents())).
            setTriggerItem(dto.getTriggerItem()).
            setTriggerItemSchedule(dto.getTriggerItemSchedule());
  }

  /**
   * Copies a job's retention settings into the API retention policy. Only the retention mode needs
   * enum conversion, and jobOptions must not be null.
   */
  public static RetentionPolicyDto create(JobOptions jobOptions) {
    ApiConstants.SAVEPOINT_RETENTION_MODE savepointRetentionMode = convertTo(ApiConstants.SAVEPOINT_RETENTION_MODE.class, jobOptions.getSavepointRetentionMode());
    return new RetentionPolicyDto()
      .setRetentionMode(savepointRetentionMode)
      .setMaxCount(jobOptions.getMaxSavepointCount())
      .setKeepDayCount(jobOptions.getKeepDayCount())
      .setKeepWeekCount(jobOptions.getKeepWeekCount())
      .setKeepMonthCount(jobOptions.getKeepMonthCount())
      .setKeepYearCount(jobOptions.getKeepYearCount())
      .setKeepImmutableCount(jobOptions.getKeepImmutableCount())
      .setCopyOneLatestOnly(jobOptions.getCopyOneLatestOnly());
  }

  /**
   * Returns an empty map if th is null.
   * Repository management and vSphere capabilities are allowed unless the host explicitly disables them.
   */
  public Map<ApiConstants.TRANSPORTER_CAPABILITY_TYPE, Boolean> getTransporterCapsMap(TransporterHost th) {
    // The empty map returned here is immutable, unlike the HashMap built below.
    if (th == null) return Collections.emptyMap();

    Map<ApiConstants.TRANSPORTER_CAPABILITY_TYPE, Boolean> transporterCaps = new HashMap<>();

    RuntimeInfo runtimeInfo = th.getRuntimeInfo();
    // A null flag counts as allowed, so only an explicit FALSE turns the capability off: null
    // gives true, TRUE gives true and FALSE gives false.
    boolean allowRepositoryManagementCapability = (th.getAllowRepositoryManagementCapability() == null || th.getAllowRepositoryManagementCapability());
    boolean allowVmwarevSphereCapability = (th.getAllowVmwarevSphereCapability() == null || th.getAllowVmwarevSphereCapability());

    // Without runtime info the map stays empty, so callers see no entries at all rather than false
    // values.
    if (runtimeInfo != null) {
      // vSphere support needs both the host-level allow flag and the runtime report, so allow
      // false with runtime true gives false. The pre-5.5 entry below is gated the same way.
      transporterCaps.put(ApiConstants.TRANSPORTER_CAPABILITY_TYPE.VMWARE_VSPHERE_SUPPORT, allowVmwarevSphereCapability && runtimeInfo.isVmwarevSphereSupport());
      transporterCaps.put(ApiConstants.TRANSPORTER_CAPABILITY_TYPE.VMWARE_VSPHERE_PRE55_SUPPORT, allowVmwarevSphereCapability && runtimeInfo.isVmwarevSpherePre55Support());
      // Apart from repository management, each remaining entry is the runtime report as is, with
      // no host-level override.
      transporterCaps.put(ApiConstants.TRANSPORTER_CAPABILITY_TYPE.MS_HYPERV_SUPPORT, runtimeInfo.isMsHypervSupport());
      transporterCaps.put(ApiConstants.TRANSPORTER_CAPABILITY_TYPE.NUTANIX_SUPPORT, runtimeInfo.isNutanixSupport());
      transporterCaps.put(ApiConstants.TRANSPORTER_CAPABILITY_TYPE.AWS_EC2_SUPPORT, runtimeInfo.isAwsEc2Support());
      // Repository management is gated by its own allow flag, computed above, in the same way as
      // vSphere.
      transporterCaps.put(ApiConstants.TRANSPORTER_CAPABILITY_TYPE.REPOSITORY_MANAGEMENT_SUPPORT, allowRepositoryManagementCapability && runtimeInfo.isRepositoryManagementSupport());
      transporterCaps.put(ApiConstants.TRANSPORTER_CAPABILITY_TYPE.REPOSITORY_ENCRYPTION_SUPPORT, runtimeInfo.isRepositoryEncryptionSupport());
      transporterCaps.put(ApiConstants.TRANSPORTER_CAPABILITY_TYPE.CIFS_SHARE_SUPPORT, runtimeInfo.isCifsShareSupport());
      transporterCaps.put(ApiConstants.TRANSPORTER_CAPABILITY_TYPE.NFS_SHARE_SUPPORT, runtimeInfo.isNfsShareSupport());
      transporterCaps.put(ApiConstants.TRANSPORTER_CAPABILITY_TYPE.WINDOWS_GUESTS_RECOVERY_SUPPORT, runtimeInfo.isWindowsGuestsRecoverySupport());
      transporterCaps.put(ApiConstants.TRANSPORTER_CAPABILITY_TYPE.LINUX_GUESTS_RECOVERY_SUPPORT, runtimeInfo.isLinuxGuestsRecoverySupport());
      transporterCaps.put(ApiConstants.TRANSPORTER_CAPABILITY_TYPE.FLASH_VM_BOOT_SUPPORT, runtimeInfo.isFlashVmBootSupport());
      transporterCaps.put(ApiConstants.TRANSPORTER_CAPABILITY_TYPE.SAAS_REPOSITORY_SUPPORT, runtimeInfo.isSaaSRepositorySupport());
      transporterCaps.put(ApiConstants.TRANSPORTER_CAPABILITY_TYPE.OLR_SUPPORT, runtimeInfo.isOlrSupport());

      transporterCaps.put(ApiConstants.TRANSPORTER_CAPABILITY_TYPE.AWS_S3_SUPPORT, runtimeInfo.isAwsS3Support());
      transporterCaps.put(ApiConstants.TRANSPORTER_CAPABILITY_TYPE.AZURE_BLOB_SUPPORT, runtimeInfo.isAzureBlobSupport());
      transporterCaps.put(ApiConstants.TRANSPORTER_CAPABILITY_TYPE.HPE_STOREONCE_CATALYST_SUPPORT, runtimeInfo.isHpeStoreOnceCatalystSupport());
      transporterCaps.put(ApiConstants.TRANSPORTER_CAPABILITY_TYPE.DIRECT_CONNECT_SUPPORT, runtimeInfo.isDirectConnectSupport());
      transporterCaps.put(ApiConstants.TRANSPORTER_CAPABILITY_TYPE.VMWARE_JOURNAL_SERVICE_SUPPORT, runtimeInfo.isJournalServiceSupport());
    }

    return transporterCaps;
  }

  /**
   * Variant with no checked item. It delegates with null, so the response carries only the
   * blocking items and the owning job.
   */
  public OperationCheckResponseDto create(List<? extends Identifiable> blockingItems, Job owningJob) throws InventoryCollectorException {
    return create(null, blockingItems, owningJob);
  }

  public OperationCheckResponseDto create(@N Identifiable checkedItem, List<? extends Identifiable> blockingItems, Job owningJob) throws InventoryCollectorException {

    // A null or empty list skips the service call and yields a zero-length array.
    InventoryNode[] blockingDtos = blockingItems != null && !blockingItems.isEmpty() ? inventoryNodeService.get(false, blockingItems) : new InventoryNode[0];
    // The owning job and the checked item are each looked up only when present, and a null input
    // gives a null node.
    InventoryNode owningJobDto = owningJob == null ? null : inventoryNodeService.get(false, owningJob);
    InventoryNode checkedItemDto = checkedItem == null ? null : inventoryNodeService.get(false, checkedItem);

    return new OperationCheckResponseDto(blockingDtos, owningJobDto).setCheckedItem(checkedItemDto);
  }

  /**
   * Copies an API filter into a new DataFilter, including the paging and sort fields, and
   * apiFilter must not be null. Criteria are rebuilt through the private overload, so the result
   * holds new criterion objects rather than the input's.
   */
  public static DataFilter create(DataFilter apiFilter) {

    DataFilter filter = new DataFilter();
    filter.setCount(apiFilter.getCount()).
            setSort(apiFilter.getSort()).
            setSortAsc(apiFilter.getSortAsc()).
            setStart(apiFilter.getStart());

    // A null criteria list is left unset on the copy rather than replaced by an empty list.
    if (apiFilter.getCriteria() != null) {
      ArrayList<DataFilterCriterion> criteria = new ArrayList<>(apiFilter.getCriteria().size());

      for (DataFilterCriterion apiCriterion : apiFilter.getCriteria()) {
        criteria.add(create(apiCriterion));
      }
      filter.setCriteria(criteria);
    }
    return filter;
  }

  /**
   * Copies one criterion and recurses into its children, so a tree nested three levels deep
   * produces three levels of new criterion objects. The type is re-resolved by name within the
   * same enum.
   */
  private static DataFilterCriterion create(DataFilterCriterion apiCriterion) {
    DataFilterCriterion criterion = new DataFilterCriterion();
    criterion.setName(apiCriterion.getName()). setType(convertTo(DataFilterCriterion.TYPE.class, apiCriterion.getType())).
            setValue(apiCriterion.getValue()).setValues(apiCriterion.getValues());
    if (apiCriterion.getCriteria() != null) {
      ArrayList<DataFilterCriterion> criteria = new ArrayList<>(apiCriterion.getCriteria().size());

      for (DataFilterCriterion apiChildCriterion : apiCriterion.getCriteria()) {
        criteria.add(create(apiChildCriterion));
      }

      criterion.setCriteria(criteria);
    }

    return criterion;
  }

  /**
   * Maps the activity-API Teams recovery parameters to the plugin's type of the same simple name,
   * which is why the source type is fully qualified. It copies the two restore flags, and null
   * input gives null.
   */
  public static Office365TeamsRecoveryParameters create(com.company.product.api.services.activity.dto.recovery.Office365TeamsRecoveryParameters parameters) {
    Office365TeamsRecoveryParameters result = null;
    if(parameters != null) {
      result = new Office365TeamsRecoveryParameters()
              .setRestoreTeamMemberPermissions(parameters.isRestoreTeamMemberPermissions())
              .setRestoreTeamSettings(parameters.isRestoreTeamSettings());
    }
    return  result;
  }

  /**
   * Converts between enum types by the source constant's text, where String.valueOf calls
   * toString, which is the constant name unless overridden; for example, A.WEEKLY becomes
   * B.WEEKLY. A name missing from the target makes Enum.valueOf throw IllegalArgumentException,
   * and null maps to null.
   */
  public static <E extends Enum> E convertTo(Class<E> toType, Enum value) {
    return value == null ? null : (E) Enum.valueOf(toType, String.valueOf(value));
  }

  /**
   * Treats defaultValue as unset: when value is that same constant by identity, the result is
   * null. A null value with a non-null defaultValue is looked up as the text "null".
   */
  public static <E extends Enum> E convertTo(Class<E> toType, Enum value, Enum defaultValue) {
    return (value == defaultValue) ? null : (E) Enum.valueOf(toType, String.valueOf(value));
  }

  /**
   * Array form, in which null stays null and each element is converted by name in order.
   */
  public static <E extends Enum> E[] convertTo(Class<E> toType, Enum[] value) {
    if (value == null) return null;

    if (value.length == 0) {
      // Array.newInstance creates an array of the runtime enum class, because a generic E[] cannot
      // be created directly after erasure.
      return (E[]) Array.newInstance(toType, 0);
    }

    E[] result = (E[]) Array.newInstance(toType, value.length);
    for (int i = 0, valueLength = value.length; i < valueLength; i++) {
      result[i] = (E) Enum.valueOf(toType, String.valueOf(value[i]));
    }
    return result;
  }

  /**
   * List form, which keeps order and size. An empty input returns the immutable
   * Collections.emptyList(), so callers must not add to it.
   */
  public static <E extends Enum> List<E> convertTo(Class<E> toType, List<? extends Enum> value) {
    if (value == null) return null;

    if (value.isEmpty()) {
      return Collections.emptyList();
    }

    List<E> result = new ArrayList<>(value.size());
    for (Enum e : value) {
      result.add((E) Enum.valueOf(toType, String.valueOf(e)));
    }

    return result;
  }

  /**
   * Set form, whose result is an unordered HashSet. An empty input returns the immutable empty
   * set.
   */
  public static <E extends Enum> Set<E> convertTo(Class<E> toType, Set<? extends Enum> value) {
    if (value == null) return null;

    if (value.isEmpty()) {
      return Collections.emptySet();
    }

    Set<E> result = new HashSet<>(value.size());
    for (Enum e : value) {
      result.add((E) Enum.valueOf(toType, String.valueOf(e)));
    }

    return result;
  }

  /**
   * String form, which needs the exact, case-sensitive constant name, so "WEEKLY" resolves but
   * "weekly" throws IllegalArgumentException.
   */
  public static <E extends Enum> E convertTo(Class<E> toType, String value) {
    return value == null ? null : (E) Enum.valueOf(toType, value);
  }


    /**
     * Builds a new entity by running the DTO merge against a freshly constructed group, so
     * creation and update share one rule-conversion path.
     */
    public static PolicyRuleGroup createPolicyRuleGroup(PolicyRuleGroupDto policyRuleGroupDto) {
        PolicyRuleGroup policyRuleGroup = new PolicyRuleGroup();
        return updatePolicyRuleGroup(policyRuleGroup, policyRuleGroupDto);
    }

    /**
     * Maps an entity group to its DTO, converting each rule in list order, and the group's rule
     * list must not be null.
     */
    public static PolicyRuleGroupDto createPolicyRuleGroupDto(PolicyRuleGroup policyRuleGroup) {
        PolicyRuleGroupDto policyRuleGroupDto = new PolicyRuleGroupDto();

        List<PolicyRuleDto> policyRuleDtos = new ArrayList<>();
        for (PolicyRule policyRule : policyRuleGroup.getPolicyRules()) {
            policyRuleDtos.add(createPolicyRuleDto(policyRule));
        }

        policyRuleGroupDto
                .setId(policyRuleGroup.getId())
                .setCondition(convertTo(PolicyRuleGroupDto.CONDITION.class, policyRuleGroup.getCondition()))
                .setPolicyRules(policyRuleDtos.toArray(new PolicyRuleDto[policyRuleDtos.size()]));

        return policyRuleGroupDto;
    }

  /**
   * Converts recovery points one by one in input order, and a null list throws
   * NullPointerException in the loop.
   */
  public static List<RealtimeRecoveryPointDto> createRealtimeRecoveryPointDtos(List<JournalRecoveryPoint> journalRecoveryPoints) {
    List<RealtimeRecoveryPointDto> realtimeRecoveryPointDtos = new ArrayList<>();

    for(JournalRecoveryPoint journalRecoveryPoint: journalRecoveryPoints) {
      realtimeRecoveryPointDtos.add(createRealtimeRecoveryPointDto(journalRecoveryPoint));
    }

    return realtimeRecoveryPointDtos;
  }

  private static RealtimeRecoveryPointDto createRealtimeRecoveryPointDto(JournalRecoveryPoint journalRecoveryPoint) {
    RealtimeRecoveryPointDto dto = new RealtimeRecoveryPointDto();
    // The display name is the point's time wrapped in a DateTime in the default zone and rendered
    // with hh:mm:ss a, which in standard pattern letters is a 12-hour clock with an AM/PM marker.
    String name = RenderingUtils.prettyDate(new DateTime(journalRecoveryPoint.getTime()), "hh:mm:ss a");
    dto.setTime(journalRecoveryPoint.getTime()).
            setJournalExtentId(journalRecoveryPoint.getJournalExtentId()).
            setAppAware(journalRecoveryPoint.getAppAware()).
            setName(name);
    return dto;
  }

    /**
     * Merges a DTO's rules into an existing group by id. For example, with existing ids 1 and 2
     * and DTO rules with ids 1, null and 5, rule 1 is updated in place. The null-id and id-5 rules
     * are created as new rules without the DTO id, and rule 2 is removed because nothing matched
     * it.
     */
    public static PolicyRuleGroup updatePolicyRuleGroup(PolicyRuleGroup existingPolicyRuleGroup, PolicyRuleGroupDto policyRuleGroupDto) {

        List<PolicyRule> existingPolicyRules = existingPolicyRuleGroup.getPolicyRules();
        // A missing list is replaced by a new one, which is installed on the group at the end.
        // Otherwise the list returned by the getter is modified directly.
        if (existingPolicyRules == null) existingPolicyRules =  new ArrayList<>();

        // index
        Map<Long, PolicyRule> existingMap = new HashMap<>(existingPolicyRules.size());
        // If two existing rules share an id, the later one wins the map entry, and only that one
        // can be updated.
        for (PolicyRule existing : existingPolicyRules) {
            existingMap.put(existing.getId(), existing);
        }

        List<Long> updatedList = new ArrayList<>();

        for (PolicyRuleDto dto : policyRuleGroupDto.getPolicyRules()) {
            // Only an id present in the existing group counts as an update, and a null or unknown
            // id always creates a new rule.
            if ((dto.getId() != null) && existingMap.containsKey(dto.getId())) {
                PolicyRule policyRule = existingMap.get(dto.getId());
                updatePolicyRule(policyRule, dto);
                // Matched ids are recorded so that the removal step below keeps these rules.
                updatedList.add(dto.getId());
            } else {
                PolicyRule policyRule = createPolicyRule(dto);
                // New rules are appended after the existing ones. They survive the removal step as
                // long as their id is still null, because only rules with a non-null, unmatched id
                // are dropped.
                existingPolicyRules.add(policyRule);
            }
        }

        // remove those that are not in the update list
        existingPolicyRules.removeIf(obj -> obj.getId() != null && !updatedList.contains(obj.getId()));

        // The group condition is replaced from the DTO, so a null DTO condition clears it.
        existingPolicyRuleGroup.setCondition(convertTo(PolicyRuleGroup.CONDITION.class, policyRuleGroupDto.getCondition()))
                .setPolicyRules(existingPolicyRules);

        return existingPolicyRuleGroup;
    }

    /**
     * Creates a rule from a DTO without copying the DTO id.
     */
    private static PolicyRule createPolicyRule(PolicyRuleDto policyRuleDto) {
        PolicyRule policyRule = new PolicyRule();
        updatePolicyRule(policyRule, policyRuleDto);
        return policyRule;
    }

    /**
     * Overwrites every field except id from the DTO, converting the six enum fields by name, so
     * null DTO enums become null.
     */
    private static void updatePolicyRule(PolicyRule existingPolicyRule, PolicyRuleDto policyRuleDto) {

        existingPolicyRule.setType(convertTo(PolicyRule.SEARCH_TYPE.class, policyRuleDto.getType()))
                .setCondition(convertTo(PolicyRule.SEARCH_CONDITION.class, policyRuleDto.getCondition()))
                .setSizeType(convertTo(PolicyRule.SEARCH_SIZE_TYPE.class, policyRuleDto.getSizeType()))
                .setSize(policyRuleDto.getSize())
                .setLocationType(convertTo(PolicyRule.LOCATION_TYPE.class, policyRuleDto.getLocationType()))
                .setLocationTargetVid(policyRuleDto.getLocationTargetVid())
                .setPowerState(convertTo(PolicyRule.POWER_STATE.class, policyRuleDto.getPowerState()))
                .setCriteria(policyRuleDto.getCriteria())
                .setPosition(policyRuleDto.getPosition())
                .setSecondCondition(convertTo(PolicyRule.SEARCH_CONDITION.class, policyRuleDto.getSecondCondition()))
                .setSecondCriteria(policyRuleDto.getSecondCriteria());
    }

    /**
     * Reverse of updatePolicyRule, except that the id is copied, so a later merge can match this
     * rule again.
     */
    private static PolicyRuleDto createPolicyRuleDto(PolicyRule policyRule) {
        PolicyRuleDto policyRuleDto = new PolicyRuleDto();

        policyRuleDto.setId(policyRule.getId())
                .setType(convertTo(PolicyRuleDto.SEARCH_TYPE.class, policyRule.getType()))
                .setCondition(convertTo(PolicyRuleDto.SEARCH_CONDITION.class, policyRule.getCondition()))
                .setSizeType(convertTo(PolicyRuleDto.SEARCH_SIZE_TYPE.class, policyRule.getSizeType()))
                .setSize(policyRule.getSize())
                .setLocationType(convertTo(PolicyRuleDto.LOCATION_TYPE.class, policyRule.getLocationType()))
                .setLocationTargetVid(policyRule.getLocationTargetVid())
                .setPowerState(convertTo(PolicyRuleDto.POWER_STATE.class, policyRule.getPowerState()))
                .setCriteria(policyRule.getCriteria())
                .setPosition(policyRule.getPosition())
                .setSecondCondition(convertTo(PolicyRuleDto.SEARCH_CONDITION.class, policyRule.getSecondCondition()))
                .setSecondCriteria(policyRule.getSecondCriteria())
        ;

        return policyRuleDto;
    }

  /**
   * Reports lock reasons only while the item holds an exclusive or shared lock, so an unlocked
   * status yields an empty set even if reasons are recorded. lockedStatus must not be null, and
   * the reasons are converted by name into a set.
   */
  public Collection<ApiConstants.LOCK_REASON> getLockReasons(LockedStatus lockedStatus) {
    boolean locked = lockedStatus.isExclusive() || lockedStatus.isShared();
    Collection<LockingConstants.LOCK_REASON> lockReasons = locked ? lockedStatus.getLockReasons() : Collections.emptySet();
    return lockReasons.stream().map(item -> convertTo(ApiConstants.LOCK_REASON.class, item)).collect(Collectors.toSet());
  }


  /**
   * Builds the discovery-layer permission request from the API DTO, converting the auth type and
   * each discovery service by name. getDiscoveryServices() must not be null, and the services keep
   * their order in the resulting list.
   */
  public GrantPermissionsRequest create(GrantPermissionsRequestDto requestDto) {
    GrantPermissionsRequest request = new GrantPermissionsRequest();
    request.setAccessToken(requestDto.getAccessToken()).
            setClientId(requestDto.getClientId()).
            setAuthType(convertTo(GrantPermissionsRequest.OFFICE365_AUTH_TYPE.class, requestDto.getAuthType())).
            setClientSecret(requestDto.getClientSecret()).
            setClientCertificateVid(requestDto.getClientCertificateVid()).
            setTenantId(requestDto.getTenantId()).
            setName(requestDto.getName()).
            setVid(requestDto.getVid());

    List<GrantPermissionsRequest.OFFICE365_DISCOVERY_SERVICE> services = requestDto.getDiscoveryServices().stream().
            map(service -> convertTo(GrantPermissionsRequest.OFFICE365_DISCOVERY_SERVICE.class, service)).collect(Collectors.toList());
    request.setDiscoveryServices(services);

    return request;
  }

  /**
   * Copies the discovery result back into the API response DTO field by field, including the
   * success flag and the error message.
   */
  public GrantPermissionsResponseDto create(GrantPermissionsResponse response) {
    return new GrantPermissionsResponseDto().
            setClientId(response.getClientId()).
            setClientSecret(response.getClientSecret()).
            setClientCertificateVid(response.getClientCertificateVid()).
            setClientCertificateName(response.getClientCertificateName()).
            setName(response.getName()).
            setTenantId(response.getTenantId()).
            setSuccessful(response.isSuccessful()).
            setErrorMessage(response.getErrorMessage());
  }

  /**
   * Maps a job retention type to a schedule type. WEEKLY, MONTHLY and YEARLY keep their names,
   * PERIODIC becomes PERIODICALLY, RUN_AFTER_JOB becomes TRIGGER, and every other constant becomes
   * NONE. A null argument throws NullPointerException at the switch.
   */
  public static ScheduleConstants.ScheduleType convertJobScheduleRetentionTypeToScheduleType(JobScheduleConstants.ScheduleRetentionType scheduleRetentionType) {
    switch (scheduleRetentionType) {
      case WEEKLY:
        return ScheduleConstants.ScheduleType.WEEKLY;
      case MONTHLY:
        return ScheduleConstants.ScheduleType.MONTHLY;
      case YEARLY:
        return ScheduleConstants.ScheduleType.YEARLY;
      case PERIODIC:
        return ScheduleConstants.ScheduleType.PERIODICALLY;
      case RUN_AFTER_JOB:
        return ScheduleConstants.ScheduleType.TRIGGER;
      default:
        return ScheduleConstants.ScheduleType.NONE;
    }
  }
}
