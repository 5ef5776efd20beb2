/*
 * Keeps persisted VolatileObject records for objects that jobs report as created, and removes
 * those objects through the VolatileObjectServiceIntegration registered for each record's hvType.
 * Callers add records with create, delete them with reportRemoval, or flip them to OBSOLETE with
 * markObsolete. Tenant enable marks all of a tenant's CREATED records OBSOLETE. A periodic task,
 * queued when the master tenant is enabled, then walks every enabled tenant and removes OBSOLETE
 * records and records whose job no longer exists. Removal takes children before parents, counts
 * failures on the record, and uses the settings-driven processing type to decide retry timing and
 * when a record is dropped anyway. A shared synchronized set of tenant-plus-id keys keeps two
 * removals of the same record from running at once.
 */
package com.company.product.services.util.volatiles;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.volatiles.call.GetVolatileObjectsRequest;
import com.company.product.services.util.volatiles.call.MarkObsoleteRequest;
import com.company.product.services.util.volatiles.call.RemoveRequest;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;
import com.company.product.services.util.volatiles.dto.VolatileObjectProcessingConfiguration;
import com.company.product.services.util.volatiles.dto.VolatileObjectShortInfo;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;
import com.company.product.services.util.volatiles.integration.VolatileObjectServiceIntegration;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.MathUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring service that is also told about tenant lifecycle events; all of its mutable state is the
 * currentlyRemoved set, which every removal thread shares.
 */
@Service
public class VolatileObjectService implements TenantLifecycleAware {

  @Autowired
  @Qualifier("AlerterMain")
  private Alerter alerter;
  @Autowired
  private GenericResolver gr;
  @Autowired
  private TaskExecutorService taskExecutorService;
  @Autowired
  private MultitenancyInfoService multitenancyInfoService;
  @Autowired
  private IntegrationLocatorService integrationLocatorService;
  @Autowired
  @Qualifier("SettingsService")
  private SettingsService settingsService;

  /**
   * Holds the tenant id joined to the record id for each removal in progress. Entries are added
   * and removed only inside synchronized blocks on this set, so the contains-then-add check in
   * removeVolatileObject is atomic.
   */
  private final Set<String> currentlyRemoved = Collections.synchronizedSet(new HashSet<>(10));
  /**
   * Generated once when the class loads, so every queueUnique call in this process passes the same
   * schedule id.
   */
  private static final String PERIODIC_SCHEDULE_UUID = UUID.randomUUID().toString();
  /**
   * Pretty-printing serializer used by create to store the VolatileObjectInfo as the record's data
   * text.
   */
  private static final Gson gson = SerializationUtils.createGsonSerializer().setPrettyPrinting().create();
  // hours after the first failure when a VO is dropped under the default processing type
  private static final int DEFAULT_PROCESSING_TYPE_TTL = 240;

  /**
   * Marks the enabling tenant's CREATED records OBSOLETE while running as that tenant, so the next
   * periodic pass removes them. If the request is for the master tenant, it also queues the
   * periodic task.
   */
  @Override
  public void tenantEnable(TenantLifecycleRequest request) throws Exception {
    new RunAsClosureNoReturn() {
      public void execute() {
        markAllObsolete();
      }
    }.runAs(request.getTid());

    // Only the master tenant queues the task, because processVolatileObjects loops over all
    // enabled local tenants itself.
    if (request.isMasterTenant()) {
      String name = Lang.get("services.volatile.task");
      // The schedule is periodic with EveryType.MINUTE and value 5, marked silent, and runs as the
      // master system account.
      taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(), Schedule.createPeriodical(
              PERIODIC_SCHEDULE_UUID, name, ScheduleConstants.EveryType.MINUTE, 5, null).beSilent(),
          (TaskClosure) factory -> processVolatileObjects());
    }
  }

  /**
   * Resolves the optional linked parent before building anything, so a failed link check throws
   * before a record is saved. Any Throwable, including the exceptions resolveLinkedVo throws, is
   * wrapped in a new VolatileObjectServiceException.
   */
  public Long create(final ReportObjectCreatedRequest request) throws VolatileObjectServiceException {
    try {
      VolatileObject parentVolatileObject = resolveLinkedVo(request);
      final Identifiable job = gr.reattach(request.getJob());
      VolatileObjectInfo objectInfo = request.getObjectInfo();
      // The display name uses the object name, or the object identifier when the name is null or
      // empty.
      String name = Lang.get("services.volatile.name", request.getObjectType(),
          StringUtils.isEmpty(request.getObjectName()) ? request.getObjectIdentifier() : request.getObjectName());
      String parentName = Lang.get("services.volatile.name", String.valueOf(request.getParentType()),
          String.valueOf(request.getParentIdentifier()));
      String proxyHostVid = null;
      // Without objectInfo the record keeps an empty data string and a null proxy transporter vid.
      String serializedData = StringUtils.EMPTY;
      if (objectInfo != null) {
        proxyHostVid = objectInfo.getTransporterHostProxyInfoVid();
        serializedData = gson.toJson(objectInfo);
      }
      // A request marked obsolete-immediately is stored as OBSOLETE, so the next periodic pass
      // removes it without a markObsolete call. Failure tracking starts at count 0 with no
      // first-failure time.
      VolatileObject vo = new VolatileObject()
          .setState(request.isObsoleteImmediately() ? VolatileObject.STATE.OBSOLETE : VolatileObject.STATE.CREATED)
          .setHvType(request.getHvType())
          .setName(RenderingUtils.ellipsis(name, VolatileObject.MAX_NAME_LEN))
          .setData(serializedData)
          .setObjectType(request.getIntegrationObjectType())
          .setObjectId(request.getObjectIdentifier())
          .setObjectTypeId(request.getObjectType().getTypeName())
          .setParentId(request.getParentIdentifier())
          .setParentTypeId(request.getParentType() == null ? null : request.getParentType().getTypeName())
          .setParentVolatileObjectId(parentVolatileObject == null ? null : parentVolatileObject.getId())
          .setJobId(job == null ? null : job.getId())
          .setFailureCount(0)
          .setFirstFailure(null)
          .setAdded(DatetimeUtils.getCurrentDatetime())
          .setProxyTransporterVid(proxyHostVid);
      // The id returned below is read only after this save.
      gr.saveInNew(vo);
      alerter.l7info(Options.prefixedBy(request.getJob()), "services.volatile.accounted", name, parentName,
          parentVolatileObject == null ? Lang.get("common.na") : parentVolatileObject.getName());
      return vo.getId();
    } catch (Throwable t) {
      throw new VolatileObjectServiceException(t);
    }
  }

  /**
   * Returns null when the request carries no linked info. Otherwise exactly one record must match
   * the linked type, identifier and parent. That record must not have a parent of its own, so
   * links are only one level deep. For example, two matches throw "many.parents", and a match that
   * is itself a child throws "has.parent".
   */
  private VolatileObject resolveLinkedVo(ReportObjectCreatedRequest request) throws VolatileObjectServiceException {
    VolatileObject parentVolatileObject = null;
    if (request.hasLinkedInfo()) {
      List<VolatileObject> candidates = getVolatileObjects(request.getHvType(),
          CollectionUtils.arl(request.getLinkedObjectType()),
          CollectionUtils.arl(request.getLinkedObjectIdentifier()),
          request.getLinkedParentType(), request.getLinkedParentIdentifier());
      if (candidates.isEmpty()) {
        throw new VolatileObjectServiceException(Lang.get("services.volatile.no.parent"));
      }
      if (candidates.size() > 1) {
        throw new VolatileObjectServiceException(Lang.get("services.volatile.many.parents"));
      }
      parentVolatileObject = candidates.get(0);
      if (parentVolatileObject.getParentVolatileObjectId() != null) {
        throw new VolatileObjectServiceException(Lang.get("services.volatile.has.parent"));
      }
    }
    return parentVolatileObject;
  }

  /**
   * Deletes every record matching all seven attributes; the job id is passed as null when the
   * request has no job. It does not call the hypervisor integration, because the object is
   * reported as already gone. The info alert is written only if something was deleted.
   */
  public void reportRemoval(ReportObjectRemovedRequest request) throws VolatileObjectServiceException {
    try {
      final Identifiable job = gr.reattach(request.getJob());
      String name = Lang.get("services.volatile.name", request.getObjectType(), request.getObjectIdentifier());
      String parentName = Lang.get("services.volatile.name", String.valueOf(request.getParentType()),
          String.valueOf(request.getParentIdentifier()));
      List<VolatileObject> list = gr.getMultipleByAttribute(VolatileObject.class, null,
          "objectId", request.getObjectIdentifier(),
          "hvType", request.getHvType(),
          "jobId", job == null ? null : job.getId(),
          "objectType", request.getIntegrationObjectType(),
          "objectTypeId", request.getObjectType().getTypeName(),
          "parentTypeId", request.getParentType() == null ? null : request.getParentType().getTypeName(),
          "parentId", request.getParentIdentifier());
      if (!list.isEmpty()) {
        gr.removeInNew(list);
        alerter.l7info(Options.prefixedBy(request.getJob()), "services.volatile.unaccounted", name, parentName);
      }
    } catch (Throwable t) {
      throw new VolatileObjectServiceException(t);
    }
  }

  /**
   * Runs all objects of the request inside one writeInNew block. Only CREATED records are matched,
   * so records that are already OBSOLETE are neither saved again nor logged again. Each request's
   * job must be a Job or null, because of the cast.
   */
  public void markObsolete(final MarkObsoleteRequest request) throws VolatileObjectServiceException {
    try {
      gr.writeInNew(() -> {
        for (ReportObjectCreatedRequest initialRequest : request.getObjects()) {
          final Job job = (Job) gr.reattach(initialRequest.getJob());
          List<VolatileObject> list = gr.getMultipleByAttribute(VolatileObject.class, null,
              "objectId", initialRequest.getObjectIdentifier(),
              "hvType", initialRequest.getHvType(),
              "jobId", job == null ? null : job.getId(),
              "objectType", initialRequest.getIntegrationObjectType(),
              "objectTypeId", initialRequest.getObjectType().getTypeName(),
              "parentTypeId", initialRequest.getParentType() == null ? null : initialRequest.getParentType().getTypeName(),
              "parentId", initialRequest.getParentIdentifier(),
              "state", VolatileObject.STATE.CREATED);
          if (!list.isEmpty()) {
            for (VolatileObject vo : list) {
              vo.setState(VolatileObject.STATE.OBSOLETE);
              gr.save(vo);
              alerter.l7info(Options.prefixedBy(job), "services.volatile.marked.as.obsolete", vo.getName());
            }
          }
        }
      });
    } catch (Throwable t) {
      throw new VolatileObjectServiceException(t);
    }
  }

  /**
   * The hvType and parent type come from the parent entity's inventory type info, not from the
   * request.
   */
  public List<VolatileObjectShortInfo> getParentVolatileObjectInfo(final GetVolatileObjectsRequest request) throws VolatileObjectServiceException {
    try {
      return gr.readAndReturn(new ExecuteAndReturnClosure() {
        @Override
        public <T> T execute() {
          Identifiable parent = gr.reattach(request.getParent());
          TypeInfo parentInfo = InventoryTypeService.getTypeInfoFromInstance(parent);
          List<VolatileObject> list = getVolatileObjects(parentInfo.getHvType(), request.getObjectTypes(),
              parentInfo.getType(), request.getParentIdentifier());
          // An empty result returns before the integration lookup, so a missing integration fails
          // only when matching records exist.
          if (list.isEmpty()) {
            return (T) Collections.EMPTY_LIST;
          }
          VolatileObjectServiceIntegration integration = integrationLocatorService.
              getIntegrations(VolatileObjectServiceIntegration.class).get(parentInfo.getHvType());
          if (integration == null) {
            throw new FeatureNotSupportedException("VO integration for hypervisor is not present: " + parentInfo.getHvType());
          }
          List<VolatileObjectShortInfo> result = new ArrayList<>();
          // The query matches only by type and identifier. integration.isParentOf decides whether
          // each record really belongs to this parent, and only those records are turned into
          // short infos.
          for (VolatileObject vo : list) {
            if (!integration.isParentOf(parent, vo)) {
              continue;
            }
            VolatileObjectShortInfo volatileObjectShortInfo = new VolatileObjectShortInfo()
                .setObjectId(vo.getObjectId())
                .setAdded(vo.getAdded())
                .setFirstFailure(vo.getFirstFailure());
            result.add(volatileObjectShortInfo);
          }
          return (T) result;
        }
      });
    } catch (Throwable t) {
      throw new VolatileObjectServiceException(t);
    }
  }

  /**
   * Chooses the records inside a read block and then removes them outside it with the empty
   * configuration. Any failure along the way is rethrown wrapped.
   */
  public void removeVolatileObjects(final RemoveRequest request) throws VolatileObjectServiceException {
    try {
      List<VolatileObject> finalList = gr.readAndReturn(new ExecuteAndReturnClosure() {
        @Override
        public <T> T execute() throws Exception {
          Identifiable parent = gr.reattach(request.getParent());
          TypeInfo parentInfo = InventoryTypeService.getTypeInfoFromInstance(parent);
          // Falls back to the request's parent type when the inventory type info has none. The
          // identifier-based query dereferences this value, so at least one of the two must be
          // non-null on that path.
          HasTypeId parentType = parentInfo.getType() != null ? parentInfo.getType() : request.getParentType();
          List<VolatileObject> list;
          // A non-empty identifier list narrows the query to those object ids; otherwise every
          // record of the given types under the parent matches.
          if (request.getObjectIdentifiers() != null && !request.getObjectIdentifiers().isEmpty()) {
            list = getVolatileObjects(parentInfo.getHvType(), request.getObjectTypes(), request.getObjectIdentifiers(), parentType, request.getParentIdentifier());
          } else {
            list = getVolatileObjects(parentInfo.getHvType(), request.getObjectTypes(), parentType, request.getParentIdentifier());
          }
          // The closure returns nothing and the same list is used afterwards, so any filtering it
          // does must change the list in place.
          if (!list.isEmpty() && request.getFilterClosure() != null) {
            request.getFilterClosure().execute(list);
          }
          if (list.isEmpty()) {
            return (T) Collections.EMPTY_LIST;
          }
          VolatileObjectServiceIntegration integration = integrationLocatorService.
              getIntegrations(VolatileObjectServiceIntegration.class).get(parentInfo.getHvType());
          if (integration == null) {
            throw new FeatureNotSupportedException("VO integration for hypervisor is not present: " + parentInfo.getHvType());
          }
          // A null parent keeps every record. Otherwise only records the integration accepts as
          // children of this parent are kept.
          return (T) list.stream()
              .filter(vo -> parent == null || integration.isParentOf(parent, vo))
              .collect(Collectors.toList());
        }
      });
      removeObsoleteVolatileObjects(finalList, VolatileObjectProcessingConfiguration.EMPTY);
    } catch (Throwable t) {
      throw new VolatileObjectServiceException(t);
    }
  }

  /**
   * Matches by hvType, a single object type and the parent type; a null parent type is passed as a
   * null attribute value.
   */
  public List<VolatileObject> getVolatileObjects(CommonConstants.HvType hvType, HasTypeId objectType,
                                                 @N HasTypeId parentType) {
    return gr.getMultipleByAttribute(VolatileObject.class, null,
        "hvType", hvType,
        "objectTypeId", objectType.getTypeName(),
        "parentTypeId", parentType == null ? null : parentType.getTypeName());
  }

  /**
   * Like the public overload, but matches any of several object type names and also the parent
   * identifier. Both the parent type and the parent identifier may be null.
   */
  private List<VolatileObject> getVolatileObjects(CommonConstants.HvType hvType, List<HasTypeId> objectTypes,
                                                  @N HasTypeId parentType, @N String parentIdentifier) {
    return gr.getMultipleByAttribute(VolatileObject.class, null,
        "hvType", hvType,
        "objectTypeId", objectTypes.stream().map(HasTypeId::getTypeName).collect(Collectors.toList()),
        "parentTypeId", parentType == null ? null : parentType.getTypeName(),
        "parentId", parentIdentifier);
  }

  /**
   * Also restricts to the given object ids. parentType is dereferenced without a null check, so
   * callers must pass a non-null type.
   */
  private List<VolatileObject> getVolatileObjects(CommonConstants.HvType hvType, List<HasTypeId> objectTypes,
                                                  List<String> objectIdentifiers, HasTypeId parentType, String parentIdentifier) {
    return gr.getMultipleByAttribute(VolatileObject.class, null,
        "hvType", hvType,
        "objectId", objectIdentifiers,
        "objectTypeId", objectTypes.stream().map(HasTypeId::getTypeName).collect(Collectors.toList()),
        "parentTypeId", parentType.getTypeName(),
        "parentId", parentIdentifier);
  }

  /**
   * Errors are only sent to the alerter and never rethrown, so tenantEnable still reaches the
   * scheduling step when this fails.
   */
  private void markAllObsolete() {
    try {
      gr.writeInNew(() -> {
        List<VolatileObject> list = gr.getMultipleByAttribute(VolatileObject.class, null,
            "state", VolatileObject.STATE.CREATED);
        for (VolatileObject vo : list) {
          vo.setState(VolatileObject.STATE.OBSOLETE);
          gr.save(vo);
          alerter.l7info("services.volatile.marked.as.obsolete", vo.getName());
        }
      });
    } catch (Throwable t) {
      alerter.error(t);
    }
  }

  /**
   * Loads the configuration once per run and shares it across all tenants. Each tenant is checked
   * again inside its run-as block and skipped if it is no longer enabled.
   */
  private void processVolatileObjects() {
    VolatileObjectProcessingConfiguration configuration = loadConfiguration();
    Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();
    for (final String tid : tenants.keySet()) {
      new RunAsClosureNoReturn() {
        public void execute() throws Exception {
          if (!MultitenancyInfoService.isEnabled(tid)) {
            return;
          }
          //find obsolete VOs
          List<VolatileObject> list = gr.getMultipleByAttribute(VolatileObject.class, null,
              "state", VolatileObject.STATE.OBSOLETE);
          if (!list.isEmpty()) {
            removeObsoleteVolatileObjects(list, configuration);
          }
          //find VOs whose job no longer exists
          List<Long> jobIds = gr.getUniqueValues(VolatileObject.class, "jobId");
          for (Long jobId : jobIds) {
            if (jobId != null && !gr.exists(Job.class, jobId)) {
              list = gr.getMultipleByAttribute(VolatileObject.class, null,
                  "jobId", jobId);
              removeObsoleteVolatileObjects(list, configuration);
            }
          }
        }
      }.runAsSystemNoException(tid);
    }
  }

  /**
   * Sorts the caller's list in place by id, highest first, then removes each record's children
   * before the record itself. processedThisRun stops a record from being removed twice when it
   * appears both as a child and in the list. The canRemove timing check applies only to list
   * entries, not to the children removed along with them.
   */
  private void removeObsoleteVolatileObjects(List<VolatileObject> list,
                                             VolatileObjectProcessingConfiguration configuration) throws VolatileObjectServiceException {
    String tid = MultitenancyInfoService.getTenantIdentifier();
    Set<Long> processedThisRun = new HashSet<>();
    list.sort((o1, o2) -> (int) (o2.getId() - o1.getId()));
    for (VolatileObject vo : list) {
      if (processedThisRun.contains(vo.getId()) || !canRemove(vo, configuration)) {
        continue;
      }
      List<VolatileObject> childItems = gr.getMultipleByAttribute(VolatileObject.class, null,
          "parentVolatileObjectId", vo.getId());
      if (!childItems.isEmpty()) {
        //first remove all children
        alerter.l7info("services.volatile.vo.children", vo.getName(), childItems.size());
        try {
          // Children are removed with failOnLock true, so a child already being removed elsewhere
          // counts as a failure and holds back its parent.
          for (VolatileObject voChild : childItems) {
            if (processedThisRun.contains(vo.getId())) {
              continue;
            }
            removeVolatileObject(tid, voChild, true, configuration);
            processedThisRun.add(voChild.getId());
          }
        } catch (Exception e) {
          // The periodic configuration is built with stopOnFirstFailure false, so periodic runs
          // log the error and move on to the next record. For example, if one of three children
          // fails, the parent is left for a later run.
          if (configuration.isStopOnFirstFailure()) {
            throw new VolatileObjectServiceException(e);
          }
          alerter.error(e);
          //skip the parent while a child could not be removed
          continue;
        }
      }
      try {
        //now parent
        removeVolatileObject(tid, vo, configuration.isStopOnFirstFailure(), configuration);
        processedThisRun.add(vo.getId());
      } catch (Exception e) {
        if (configuration.isStopOnFirstFailure()) {
          throw new VolatileObjectServiceException(e);
        }
        alerter.error(e);
      }
    }
  }

  /**
   * DEFAULT always allows removal. ALTERNATIVE allows it immediately before any failure. After
   * failures, it waits interval times factor raised to (failureCount minus one) minutes, counted
   * from the first failure rather than the latest one. Example: interval 60, factor 2 and
   * failureCount 3 give 60 times 4, which is 240 minutes after firstFailure.
   */
  private boolean canRemove(VolatileObject vo, VolatileObjectProcessingConfiguration configuration) {
    boolean canRemove = true;
    switch (configuration.getProcessingType()) {
      case DEFAULT:
        //remove every time
        break;
      case ALTERNATIVE:
        if (vo.getFailureCount() == 0) {
          // has not failed yet - continue without waiting
          break;
        }
        int retriedAlready = vo.getFailureCount() - 1;
        int interval = configuration.getRetryInterval();
        int factor = configuration.getRetryIntervalFactor();
        long delayMinutes = interval * MathUtils.power(factor, retriedAlready);

        if (delayMinutes >= Integer.MAX_VALUE) {
          //not realistic to wait that much - fall back to 60 minutes
          delayMinutes = 60;
        }

        DateTime firstFailure = vo.getFirstFailure();
        // A record with failures but no first-failure time is allowed through.
        canRemove = firstFailure == null || firstFailure.plusMinutes((int) delayMinutes).isBeforeNow();
        break;
      default:
        throw new FeatureNotSupportedException("unsupported VO processing type: " + configuration.getProcessingType());
    }
    return canRemove;
  }

  /**
   * Claims the tenant-plus-id key, calls the integration, and deletes the record when removal
   * succeeds or the retry limit is passed. Otherwise it saves the failure count and rethrows. The
   * key is always released in finally. Every exception leaves wrapped in a new
   * VolatileObjectServiceException.
   */
  private void removeVolatileObject(String tid, VolatileObject vo, boolean failOnLock,
                                    VolatileObjectProcessingConfiguration configuration) throws VolatileObjectServiceException {
    String uuid = tid + vo.getId();
    synchronized (currentlyRemoved) {
      if (currentlyRemoved.contains(uuid)) {
        // When failOnLock is false the method returns without removing anything, and the caller
        // still counts the record as processed.
        if (failOnLock) {
          throw new VolatileObjectServiceException(Lang.get("services.volatile.busy", vo.getName()));
        } else {
          // do not mess with already started removal, skip it
          return;
        }
      }
      currentlyRemoved.add(uuid);
    }
    try {
      VolatileObjectServiceIntegration integration = integrationLocatorService.
          getIntegrations(VolatileObjectServiceIntegration.class).get(vo.getHvType());
      // A record whose hvType has no integration is warned about and fails, but it is not counted
      // as a failure, so it stays in place.
      if (integration == null) {
        alerter.l7warn("services.volatile.no.strategy", vo.getHvType(), vo.getName());
        throw new VolatileObjectServiceException(Lang.get("services.volatile.no.strategy2", vo.getHvType()));
      } else {
        Job job = null;
        try {
          // job stays null when the record's job id is not valid, and the alerts are then prefixed
          // by a null job.
          if (ValidationUtils.isValidId(vo.getJobId())) {
            job = gr.get(Job.class, vo.getJobId());
          }
          alerter.l7info(Options.prefixedBy(job), "services.volatile.vo.remove", String.valueOf(vo));
          RemoveIntegrationVolatileObjectRequest request = new RemoveIntegrationVolatileObjectRequest()
              .setVolatileObject(vo)
              .setJob(job);
          integration.remove(request);
          alerter.l7info(Options.prefixedBy(job), "services.volatile.vo.removed", vo.getName());
        } catch (VolatileObjectServiceException e) {
          alerter.l7info(Options.prefixedBy(job), "services.volatile.vo.cannot.remove", vo.getName());
          int failureCount = vo.getFailureCount() + 1;
          // A first failure always records the time, sets the count to 1 and rethrows, whatever
          // the processing type. So even a retry count of 0 keeps the record after its first
          // failure.
          if (vo.getFirstFailure() == null) {
            vo.setFirstFailure(DatetimeUtils.getCurrentDatetime())
                .setFailureCount(failureCount);
            gr.save(vo);
            throw e;
          }
          if (configuration.getProcessingType() == CommonConstants.VO_PROCESSING_TYPE.DEFAULT) {
            // Under DEFAULT the record is kept and retried on every run until 240 hours have
            // passed since the first failure. After that it falls through to the delete below even
            // though the object was not removed.
            if (vo.getFirstFailure().plusHours(DEFAULT_PROCESSING_TYPE_TTL).isBeforeNow()) {
              alerter.error(e);
              alerter.l7warn("services.volatile.ttl.reached", vo.getName(), DEFAULT_PROCESSING_TYPE_TTL);
            } else {
              vo.setFailureCount(failureCount);
              gr.save(vo);
              throw e;
            }
          } else if (configuration.getProcessingType() == CommonConstants.VO_PROCESSING_TYPE.ALTERNATIVE) {
            // Example with retryCount 3: failures 1 to 3 save the count and rethrow, and the 4th
            // failure logs the limit and deletes the record.
            if (failureCount <= configuration.getRetryCount()) {
              vo.setFailureCount(failureCount);
              gr.save(vo);
              throw e;
            } else {
              alerter.error(e);
              alerter.l7warn("services.volatile.max.retry.count.reached", vo.getName(), failureCount);
            }
          } else {
            vo.setFailureCount(failureCount);
            gr.save(vo);
            throw e;
          }
        }
      }
      // Reached after a successful integration removal, or after the DEFAULT time limit or the
      // ALTERNATIVE retry limit has been exceeded.
      gr.removeAndFlush(vo);
    } catch (Exception e) {
      throw new VolatileObjectServiceException(e);
    } finally {
      synchronized (currentlyRemoved) {
        currentlyRemoved.remove(uuid);
      }
    }
  }

  /**
   * The processing type setting defaults to DEFAULT. An unrecognized name makes valueOf throw, and
   * this method does not catch it. Periodic runs never stop on the first failure.
   */
  private VolatileObjectProcessingConfiguration loadConfiguration() {
    CommonConstants.VO_PROCESSING_TYPE processingType = CommonConstants.VO_PROCESSING_TYPE.valueOf(settingsService.getStringValue(
        "system.volatile.object.processing.type", CommonConstants.VO_PROCESSING_TYPE.DEFAULT.name()));
    VolatileObjectProcessingConfiguration configuration =
        new VolatileObjectProcessingConfiguration(processingType, false);
    if (processingType == CommonConstants.VO_PROCESSING_TYPE.ALTERNATIVE) {
      try {
        // The three values are read in this order and parsed by index. If any read or parse fails,
        // all three fall back to the defaults, with a 60-minute interval. Only ALTERNATIVE sets
        // these values, because canRemove and the failure handling read them only for that type.
        List<String> values = settingsService.getValues("system.volatile.object.retry.count",
            "system.volatile.object.retry.interval",
            "system.volatile.object.exponential.retry.interval.factor");
        configuration.setRetryCount(Integer.parseInt(values.get(0)))
            .setRetryInterval(Integer.parseInt(values.get(1)))
            .setRetryIntervalFactor(Integer.parseInt(values.get(2)));
      } catch (Throwable t) {
        alerter.error(t);
        //use defaults
        configuration.setRetryCount(CommonConstants.VO_RETRY_COUNT)
            .setRetryInterval(60)
            .setRetryIntervalFactor(CommonConstants.VO_RETRY_INTERVAL_FACTOR);
      }
    }
    return configuration;
  }

}
