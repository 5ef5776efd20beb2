/*
 * Builds one sample instance of each non-transient event class found by a classpath scan and
 * records each one through the alerter, so every event type appears with plausible data. run scans
 * for classes annotated with EventObject and then walks each public constructor inside a gr.read
 * block. Database entity types are mapped to a concrete class, and the first stored row of that
 * class is reused from a per-run cache. Common value types get random or fixed values, and other
 * types come from a fixed table of prepared objects. A constructor whose needed entity cannot be
 * found is skipped with a warning, while an unsupported parameter type or a failing constructor
 * aborts the run; the events are then saved with listeners suspended.
 */
package com.company.product.services.event.core.operations;

import com.company.product.api.hypervisors.physical.bmr.dto.CreateBootableMediaRequestDto;
import com.company.product.api.hypervisors.physical.bmr.dto.GetIsoRequestDto;
import com.company.product.api.hypervisors.vmware.iofilter.dto.IoFilterDeploymentInfoDto;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.api.services.recovery.call.FileLevelRecoveryRequest;
import com.company.product.api.services.recovery.call.NasRecoveryRequest;
import com.company.product.api.services.recovery.office365.call.Office365RecoveryRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.O365Item;
import com.company.product.hypervisors.shared.event.TransporterCannotBeUsedAlarm;
import com.company.product.hypervisors.shared.event.TransporterConfirmationAlarm;
import com.company.product.hypervisors.vmware.iofilter.event.SetupRtrServiceCompletedEvent;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.autoupdate.core.event.UpdateRemoteTransportersFinishedEvent;
import com.company.product.services.backup.core.event.BackupObjectBulkRemovedEvent;
import com.company.product.services.backup.core.event.EventError365;
import com.company.product.services.backup.core.event.SavepointBulkRemovedEvent;
import com.company.product.services.backup.core.event.SavepointRemoveFailedEvent;
import com.company.product.services.backup.core.event.SavepointRemovedEvent;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.integration.EventRenderingIntegration;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.exportbackup.core.events.dto.CifsExportJsonDto;
import com.company.product.services.exportbackup.core.events.dto.LocalExportJsonDto;
import com.company.product.services.exportbackup.core.events.dto.NfsExportJsonDto;
import com.company.product.services.flr.core.events.dto.DownloadRequestDto;
import com.company.product.services.flr.core.events.dto.ExportRequestDto;
import com.company.product.services.flr.core.events.dto.ForwardRequestDto;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.hypervisor.interfaces.Volume;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;
import com.company.product.services.ict.model.NotAvailableItemInfo;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.events.dto.SkippedJobRunEventInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.events.JobCannotLockEvent;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr10;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr13;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr14;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr4;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr5;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr7;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransporterToHostConnectionsAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransporterToTransporterConnectionAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransportersAvailableAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransportersAvailableForVmAlarm;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.model.ProtectedUsageLimitInfo;
import com.company.product.services.licensing.events.JobLimitViolationHardAlarm;
import com.company.product.services.licensing.events.JobLimitViolationSoftAlarm;
import com.company.product.services.licensing.events.LicenseHasNotEnoughUnitsAlarm;
import com.company.product.services.licensing.events.LimitViolationHardAlarm;
import com.company.product.services.licensing.events.LimitVmProtectedViolationHardAlarm;
import com.company.product.services.licensing.license.LicenseService;
import com.company.product.services.licensing.license.exceptions.LicenseServiceException;
import com.company.product.services.monitoring.interfaces.ItemMonitorable;
import com.company.product.services.msptenantdata.core.operation.dto.TenantDataCollectInfo;
import com.company.product.services.rts.msad.core.dto.MsAdRecoveryRequestDto;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.DiskMountRequestDto;
import com.company.product.services.rts.rts.core.events.dto.ExchangeRecoveryRequestDto;
import com.company.product.services.rts.rts.core.events.dto.FileRecoveryRequestDto;
import com.company.product.services.rts.rts.core.events.dto.SqlRecoveryRequestDto;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.scanserver.core.call.ScanDiskResponse;
import com.company.product.services.selfbackup.core.event.BackupSystemFinishedEvent;
import com.company.product.services.selfbackup.core.event.BackupSystemStartedEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.clazz.ClassFilter;
import com.company.product.utils.clazz.ClassUtils;
import com.vmware.vapi.internal.util.StringUtils;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.RandomUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class GenerateSampleEventsOperation {
    @Autowired
    private GenericResolver gr;
    @Autowired
    private ApplicationContext context;
    @Autowired
    private BrandingResolver brandingResolver;
    @Autowired
    private LicenseService licenseService;
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Fixed to true, so every platform-dependent class below resolves to its VMware variant.
     */
    private final boolean useVmware = true;
    /**
     * Loaded by name when the bean is created, so a missing class fails construction with
     * ClassNotFoundException; this is why the constructor declares that exception.
     */
    private final Class<?> vmClass = Class.forName(useVmware ? "com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine"
            : "com.company.product.hypervisors.hyperv.discovery.core.model.HypervVm");
    private final Class<?> hostClass = Class.forName(useVmware ? "com.company.product.hypervisors.vmware.discovery.core.model.EsxHost"
            : "com.company.product.hypervisors.hyperv.discovery.core.model.HypervClusterHost");
    private final Class<?> diClassVmware = Class.forName("com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem");
    /**
     * Loaded even though diClass selects the VMware variant, because resolveClassName hands the
     * Hyper-V discovery item class to TransporterConfirmationAlarm.
     */
    private final Class<?> diClassHyperv = Class.forName("com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem");
    private final Class<?> diClass = useVmware ? diClassVmware : diClassHyperv;
    private final Class<?> vmDiskClass = Class.forName(useVmware ? "com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk"
            : "com.company.product.hypervisors.hyperv.discovery.core.model.HypervVirtualDisk");
    private final Class<?> vmNicClass = Class.forName(useVmware ? "com.company.product.hypervisors.vmware.discovery.core.model.VirtualNic"
            : "com.company.product.hypervisors.hyperv.discovery.core.model.HypervVirtualNic");
    private final Class<?> vmVolumeClass = Class.forName("com.company.product.hypervisors.physical.discovery.core.model.Volume");
    private final Class<?> eventRenderingIntegrationClass = Class.forName("com.company.product.hypervisors.vmware.event.VmwareEventRenderingIntegration");

    private final Class<?> repoClass = Class.forName("com.company.product.services.backup.repository.model.BackupRepository");

    private final Class<?> transporterClass = Class.forName("com.company.product.services.transporter.transporterHost.model.TransporterHost");
    /**
     * Relies on field initialisation order: hostClass is assigned above, so it is already set when
     * this line runs.
     */
    private final TypeInfo hostTypeInfo = InventoryTypeService.getTypeInfo(hostClass);

    /**
     * Empty body; the throws clause exists only for the Class.forName calls in the field
     * initialisers.
     */
    public GenerateSampleEventsOperation() throws ClassNotFoundException {
    }

    /**
     * Wraps any Throwable, including errors from reflection or the database, into
     * EventServiceException, so callers see one checked exception type.
     */
    public void run() throws EventServiceException {
        try {
            Map<Class<?>, EventInfo> metadata = collectEventClassCandidates();
            // Logs the candidate count and their EventObject ids, sorted case-insensitively and
            // joined by commas.
            alerter.l7info("services.event.sample.start",
                    metadata.size(),
                    metadata.values().stream().map(EventInfo::getId).sorted(String::compareToIgnoreCase).collect(Collectors.joining(", ")));

            // A one-slot array lets the lambda below store its result, since a lambda cannot
            // assign a local variable.
            @SuppressWarnings("unchecked")
            List<BasicEvent>[] eventInstances = new List[1];

            // Entity lookups in createEventParameterValues must happen inside this read block, so
            // all events are built here before saving starts.
            gr.read(() -> {
                eventInstances[0] = createEvents(metadata.keySet());
            });

            // Saving runs after the read block has ended, with the list the lambda stored in slot
            // zero.
            saveEvents(eventInstances, metadata);
            alerter.l7info("services.event.sample.finish", eventInstances[0].size());
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Chooses the alerter call from the EventInfo flags: INFO support wins, then ERROR support.
     * Everything else, including classes that support neither, is saved as a warning. Example: a
     * class supporting INFO and ERROR is saved only through eventInfo.
     */
    private void saveEvents(List<BasicEvent>[] eventInstances, Map<Class<?>, EventInfo> metadata) {
        try {
            // Listeners are suspended for the whole batch and resumed in the finally block, so a
            // failure part way through still resumes them.
            alerter.suspendListeners();
            for (BasicEvent event : eventInstances[0]) {
                // The lookup uses the exact runtime class, which matches a metadata key because
                // each event was built from the constructors of that key's class.
                EventInfo info = metadata.get(event.getClass());
                if (info.event) {
                    alerter.eventInfo(EventConstants.SOURCE.DEFAULT, event);
                } else if (info.alarm) {
                    alerter.alarmError(EventConstants.SOURCE.DEFAULT, event);
                } else {
                    alerter.alarmWarning(EventConstants.SOURCE.DEFAULT, event);
                }
            }
        } finally {
            alerter.resumeListeners();
        }

    }

    /**
     * Produces one event per public constructor, not per class: a class with three public
     * constructors yields up to three events. Classes are sorted by simple name so the creation
     * and save order stays the same across runs.
     */
    private List<BasicEvent> createEvents(Collection<Class<?>> sourceClasses) throws Exception {
        List<Class<?>> eventClasses = new ArrayList<>(sourceClasses);
        eventClasses.sort(Comparator.comparing(Class::getSimpleName));

        // Both caches live for one createEvents call and are shared by all event classes, so each
        // entity class is queried once and the same row appears in every event that needs it.
        Map<Class<?>, Identifiable> databaseEntitiesCache = new HashMap<>();
        Map<Class<?>, Object> otherEntitiesCache = createDummyCache();
        List<BasicEvent> events = new ArrayList<>(100);

        // Counts skipped constructors rather than classes; it is reported once after the loop.
        int skipped = 0;
        for (Class<?> eventClass : eventClasses) {
            Constructor<?>[] ctors = eventClass.getConstructors();
            for (Constructor<?> ctor : ctors) {
                Object[] args = createEventParameterValues(eventClass, ctor.getParameterTypes(), databaseEntitiesCache, otherEntitiesCache);
                // A null array means a needed entity was missing; the warning was already logged
                // by createEventParameterValues.
                if (args == null) { // resolvers decided that creation is not possible
                    skipped++;
                } else {
                    try {
                        events.add((BasicEvent) ctor.newInstance(args));
                    } catch (Throwable t) {
                        // Logs the event class and the comma-joined arguments before rethrowing,
                        // so a single failing constructor ends the whole run.
                        alerter.l7error("services.event.sample.failed", eventClass, StringUtils.join(args, ","));
                        throw t;
                    }
                }
            }
        }

        if (skipped > 0) {
            alerter.l7info("services.event.sample.skipped", skipped);
        }
        return events;
    }

    /**
     * Collects only the metadata map; the scan result itself is discarded because the filter
     * always rejects.
     */
    private Map<Class<?>, EventInfo> collectEventClassCandidates() throws IOException, ClassNotFoundException {
        String className = this.getClass().getName();
        // Keeps the part of this class name before its third dot, for example com.company.product,
        // so the recursive scan covers that whole package tree.
        String name = className.substring(0, StringUtils.ordinalIndexOf(className, ".", 3));
        Map<Class<?>, EventInfo> result = new HashMap<>();

        ClassUtils.getClasses(name, true, new ClassFilter[]{new ClassFilter() {
            @Override
            public Boolean isValidClass(Class clazz) {
                Annotation annotation = clazz.getAnnotation(EventObject.class);
                if (annotation != null) {
                    // Transient event classes are left out, so no sample is built for them.
                    if (!((EventObject) annotation).isTransient()) {
                        // The three flags map the INFO, WARNING and ERROR severities to event,
                        // notification and alarm; a class may set several of them.
                        boolean isEvent = Arrays.asList(((EventObject) annotation).supportedSeverities()).contains(PlatformEventConstants.SEVERITY.INFO);
                        boolean canBeNotification = Arrays.asList(((EventObject) annotation).supportedSeverities()).contains(PlatformEventConstants.SEVERITY.WARNING);
                        boolean canBeAlarm = Arrays.asList(((EventObject) annotation).supportedSeverities()).contains(PlatformEventConstants.SEVERITY.ERROR);
                        String id = ((EventObject) annotation).id();

                        result.put(clazz, new EventInfo(id, isEvent, canBeNotification, canBeAlarm));
                    }

                }
                return false;
            }
        }});

        return result;
    }

    // THIS METHOD RUNS IN DATABASE SESSION!
    private Object[] createEventParameterValues(Class<?> eventClass,
                                                Class<?>[] parameters,
                                                Map<Class<?>, Identifiable> databaseEntitiesCache,
                                                Map<Class<?>, Object> otherEntitiesCache) {
        // Each slot is filled by exactly one branch below; a null return drops the whole array.
        Object[] args = new Object[parameters.length];

        for (int i = 0; i < parameters.length; i++) {
            boolean isArray = parameters[i].isArray();
            // Any Collection type counts as a list, and wrapListValue always answers it with a
            // single-element list.
            boolean isList = List.class.isAssignableFrom(parameters[i]) || Collection.class.isAssignableFrom(parameters[i]);
            // Map parameters are filled only for NoTransporterToTransporterConnectionAlarm; for
            // any other event a Map falls through to the table lookup and ends in the
            // unsupported-type exception.
            boolean isMap = Map.class.isAssignableFrom(parameters[i]);

            Class<?> parameterClass;
            // parameterClass becomes the element type for arrays and collections, so every branch
            // below fills the element and wrapListValue adds the container.
            if (isArray) {
                parameterClass = parameters[i].getComponentType();
            } else if (isList) {
                // A plain List or Collection parameter is an interface, whose getGenericSuperclass
                // is null, so such parameters reach resolveListType.
                ParameterizedType genericSuperclass = (ParameterizedType) parameters[i].getGenericSuperclass();
                if (genericSuperclass != null && genericSuperclass.getActualTypeArguments().length != 0) {
                    parameterClass = (Class<?>) genericSuperclass.getActualTypeArguments()[0];
                } else {
                    // The element type is chosen from a per-event table, because erased
                    // constructor parameter types carry no element type.
                    parameterClass = resolveListType(eventClass, i);
                }
            } else {
                parameterClass = parameters[i];
            }

            if (isDatabaseEntityClass(parameterClass)) {
                // Turns an interface or abstract entity type into the concrete class to query;
                // interfaces it does not know raise FeatureNotSupportedException.
                Class<?> targetClass = resolveClassName(parameterClass, eventClass);

                if (targetClass == null) {
                    logWarning(eventClass, parameterClass);
                    return null;
                }

                // Returns the cached row or the first stored row of targetClass; an empty table
                // gives null.
                Identifiable entity = resolveEntity(eventClass, targetClass, databaseEntitiesCache);

                // A missing row skips this constructor with a warning rather than failing the run.
                if (entity == null) { // resolvers decided that creation is not possible
                    logWarning(eventClass, targetClass);
                    return null;
                }

                args[i] = wrapListValue(entity, parameterClass, isList, isArray);
            } else if (AccountInfo.class.isAssignableFrom(parameterClass)) {
                // Uses the current account, so the sample names whoever runs the operation.
                args[i] = BasicAccountInfo.createCurrent();
            } else if (DiscoveryItemEventInfo.class.isAssignableFrom(parameterClass)) {

                // Only the name comes from a stored discovery item; title and item type are random
                // strings.
                Identifiable entity = resolveEntity(eventClass, diClass, databaseEntitiesCache);

                if (entity == null) { // resolvers decided that creation is not possible
                    logWarning(eventClass, diClass);
                    return null;
                }

                args[i] = new DiscoveryItemEventInfo()
                        .setName(entity.getName()).setTitle(getString()).setItemType(getString());
            } else if (BrandingResolver.class.equals(parameterClass)) {
                // Passes the injected resolver itself rather than a sample value.
                args[i] = brandingResolver;
            } else if (TypeInfo.class.equals(parameterClass)) {
                // Always the type info of the host class, whatever the event.
                args[i] = wrapListValue(hostTypeInfo, parameterClass, isList, isArray);
            } else if (NotAvailableItemInfo.class.equals(parameterClass)) {
                Identifiable entity = resolveEntity(eventClass, hostClass, databaseEntitiesCache);

                if (entity == null) { // resolvers decided that creation is not possible
                    logWarning(eventClass, hostClass);
                    return null;
                }

                // Uses a stored host entity marked as INACCESSIBLE.
                NotAvailableItemInfo itemInfo = new NotAvailableItemInfo(entity, Hierarchical.CONDITION.INACCESSIBLE);
                args[i] = wrapListValue(itemInfo, parameterClass, isList, isArray);
            } else if (JobTypeDescriptor.class.equals(parameterClass)) {
                // Takes the VMware rendering integration bean and describes a backup activity for
                // the first stored VM, identified by its vid.
                EventRenderingIntegration integration = (EventRenderingIntegration) context.getBean(eventRenderingIntegrationClass);
                Identifiable entity = resolveEntity(eventClass, vmClass, databaseEntitiesCache);

                if (entity == null) { // resolvers decided that creation is not possible
                    logWarning(eventClass, vmClass);
                    return null;
                }

                args[i] = integration.describe(EventConstants.ACTIVITY.BACKUP, InventoryTypeService.toVid(entity));
            } else if (parameterClass.isEnum()) {
                Object value = createEnumValue(eventClass, parameterClass);
                args[i] = wrapListValue(value, parameterClass, isList, isArray);
            } else if (Throwable.class.isAssignableFrom(parameterClass)) {
                // The same generic Exception fills every Throwable parameter.
                args[i] = wrapListValue(new Exception("dummy error"), parameterClass, isList, isArray);
            } else if (TransporterDetectionResponse.Verdict.class.isAssignableFrom(parameterClass)) {
                // Builds a source-transporter-not-available verdict for the first stored
                // transporter, with reason CANNOT_PING.
                Identifiable entity = resolveEntity(eventClass, transporterClass, databaseEntitiesCache);

                if (entity == null) { // resolvers decided that creation is not possible
                    logWarning(eventClass, transporterClass);
                    return null;
                }

                TransporterDetectionResponse.Verdict verdict = TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(
                        (TransporterHost) entity, TransporterDetectionResponse.REASON.CANNOT_PING);
                args[i] = wrapListValue(verdict, parameterClass, isList, isArray);
            } else if (RunSiteRecoveryActionResponse.Verdict.class.isAssignableFrom(parameterClass)) {
                // Both constructor arguments are random strings.
                RunSiteRecoveryActionResponse.Verdict verdict = new RunSiteRecoveryActionResponse.Verdict(getString(), getString());
                args[i] = wrapListValue(verdict, parameterClass, isList, isArray);
            } else if (ProtectedUsageLimitInfo.class.isAssignableFrom(parameterClass)) {
                // Fixed sample values: 1 and 10 with the VM unit type.
                ProtectedUsageLimitInfo value = new ProtectedUsageLimitInfo(1, 10, AllocationInfo.UNIT_TYPE.VM);
                args[i] = wrapListValue(value, parameterClass, isList, isArray);
            } else if (FileLevelRecoveryRequest.class.isAssignableFrom(parameterClass)) {
                // hack for no declared constructor
                FileLevelRecoveryRequest value = new FileLevelRecoveryRequest();
                args[i] = wrapListValue(value, parameterClass, isList, isArray);
            } else if (IoFilterDeploymentInfoDto.class.isAssignableFrom(parameterClass)) {
                // hack for no declared constructor
                IoFilterDeploymentInfoDto value = new IoFilterDeploymentInfoDto();
                args[i] = wrapListValue(value, parameterClass, isList, isArray);
            } else if (isMap && eventClass.equals(NoTransporterToTransporterConnectionAlarm.class)) {
                Identifiable entity = resolveEntity(eventClass, transporterClass, databaseEntitiesCache);

                if (entity == null) { // resolvers decided that creation is not possible
                    logWarning(eventClass, transporterClass);
                    return null;
                }

                args[i] = CollectionUtils.map(entity, CollectionUtils.arl(entity));
            } else if (String.class.isAssignableFrom(parameterClass)) {
                // Gives a random string, or a list or array of one when the parameter is a
                // collection or array of strings.
                args[i] = wrapListValue(getString(), parameterClass, isList, isArray);
            } else if (Long.class.equals(parameterClass) || long.class.equals(parameterClass)) {
                // Random numbers are used for both boxed and primitive parameters; the boxed value
                // is unboxed by the reflective constructor call.
                args[i] = wrapListValue(RandomUtils.nextLong(), parameterClass, isList, isArray);
            } else if (Integer.class.equals(parameterClass) || int.class.equals(parameterClass)) {
                args[i] = wrapListValue(RandomUtils.nextInt(), parameterClass, isList, isArray);
            } else if (Double.class.equals(parameterClass) || double.class.equals(parameterClass)) {
                args[i] = wrapListValue(RandomUtils.nextDouble(), parameterClass, isList, isArray);
            } else if (Float.class.equals(parameterClass) || float.class.equals(parameterClass)) {
                args[i] = wrapListValue(RandomUtils.nextFloat(), parameterClass, isList, isArray);
            } else if (Boolean.class.equals(parameterClass) || boolean.class.equals(parameterClass)) {
                // Booleans are always true, never random.
                args[i] = wrapListValue(true, parameterClass, isList, isArray);
            } else if (DateTime.class.equals(parameterClass)) {
                // The current time, so each run stamps its samples with when it ran.
                args[i] = wrapListValue(DateTime.now(), parameterClass, isList, isArray);
            } else {
                // The check uses containsKey because many table entries are null, and those pass
                // null to the constructor. A type missing from the table stops the run with
                // FeatureNotSupportedException.
                if (!otherEntitiesCache.containsKey(parameterClass)) {
                    throw new FeatureNotSupportedException(eventClass + ": unsupported parameter type: " + parameterClass);
                }
                args[i] = otherEntitiesCache.get(parameterClass);
            }
        }
        return args;
    }

    private boolean isDatabaseEntityClass(Class<?> parameterClass) {
        // O365Item types are also treated as stored entities and are later resolved to
        // ExchangeMailbox.
        return Identifiable.class.isAssignableFrom(parameterClass) || O365Item.class.isAssignableFrom(parameterClass);
    }

    /**
     * The listed events get fixed constants, for example LOCK_REASON.CREATE for
     * JobCannotLockEvent. Those values are returned whatever the parameter's enum type, so every
     * enum parameter of such an event gets the same value. Other events get the last declared
     * constant; the two job-limit alarms get the first.
     */
    private Object createEnumValue(Class<?> eventClass, Class<?> parameterClass) {
        Object[] enumConstants = parameterClass.getEnumConstants();
        if (eventClass.equals(JobLimitViolationSoftAlarm.class) || eventClass.equals(JobLimitViolationHardAlarm.class)) {
            return enumConstants[0];
        } else if (eventClass.equals(JobCannotLockEvent.class)) {
            return LockingConstants.LOCK_REASON.CREATE;
        } else if (eventClass.equals(SetupRtrServiceCompletedEvent.class)) {
            return Activity.STATUS.COMPLETED;
        } else if (eventClass.equals(TransporterConfirmationAlarm.class)) {
            return CommonConstants.CONFIRM_REASON.UPGRADE_PHYSICAL_AGENT_TO_TRANSPORTER;
        } else if (eventClass.equals(LimitViolationHardAlarm.class)) {
            return AllocationInfo.UNIT_TYPE.VM;
        } else {
            return enumConstants[enumConstants.length - 1];
        }
    }

    /**
     * Wraps value in a one-element list for collection parameters or a one-element array for
     * arrays, otherwise returns it unchanged. Example: a String[] parameter gets a String array of
     * length 1.
     */
    private Object wrapListValue(Object value, Class<?> parameterClass, boolean isList, boolean isArray) {
        if (isList) {
            return CollectionUtils.arl(value);
        } else if (isArray) {
            // Builds the array with the element class, so the runtime array type matches the
            // constructor parameter, for example String[] rather than Object[].
            Object[] array = (Object[]) Array.newInstance(parameterClass, 1);
            array[0] = value;
            return array;
        } else {
            return value;
        }
    }

    // Element type for collection parameters whose generic type cannot be read at runtime
    private Class<?> resolveListType(Class<?> eventClass, int position) {
        Class<?> clazz = null;
        // Each branch names the element type of one event's collection parameter; position picks
        // the parameter when an event has several.
        if (eventClass.equals(UpdateRemoteTransportersFinishedEvent.class) ||
                eventClass.equals(NoTransportersAvailableForVmAlarm.class)) {
            clazz = TransporterHost.class;
        } else if (eventClass.equals(BackupSystemStartedEvent.class) || eventClass.equals(BackupSystemFinishedEvent.class)) {
            clazz = BackupRepository.class;
        } else if (eventClass.equals(NoTransportersAvailableAlarm.class) || eventClass.equals(NoTransporterToHostConnectionsAlarm.class)) {
            clazz = TransporterDetectionResponse.Verdict.class;
        } else if (eventClass.equals(AlarmSr4.class) || eventClass.equals(AlarmSr5.class) || eventClass.equals(AlarmSr7.class)
                || eventClass.equals(AlarmSr10.class) || eventClass.equals(AlarmSr13.class) || eventClass.equals(AlarmSr14.class)) {
            clazz = RunSiteRecoveryActionResponse.Verdict.class;
        } else if (eventClass.equals(JobCannotLockEvent.class)) {
            clazz = LockingConstants.LOCK_REASON.class;
        } else if (eventClass.equals(LicenseHasNotEnoughUnitsAlarm.class)) {
            clazz = ProtectedUsageLimitInfo.class;
        } else if (eventClass.equals(SavepointBulkRemovedEvent.class) ||
                (eventClass.equals(SavepointRemovedEvent.class) && position == 0) ||
                (eventClass.equals(SavepointRemoveFailedEvent.class) && position == 0)) {
            clazz = Savepoint.class;
        } else if (eventClass.equals(BackupObjectBulkRemovedEvent.class)) {
            // Parameter 0 holds backup objects and any later collection parameter holds Long
            // values.
            clazz = position == 0 ? BackupObject.class : Long.class;
        } else if (eventClass.equals(EventError365.class)) {
            clazz = BackupObject.class;
        } else if (eventClass.equals(LimitViolationHardAlarm.class) || eventClass.equals(LimitVmProtectedViolationHardAlarm.class)) {
            clazz = Job.class;
        }
        // Any event not listed gets String elements, so its collection parameters receive one
        // random string.
        return clazz == null ? String.class : clazz;
    }

    /**
     * Table of prepared objects for types with no dedicated branch, given as type and value pairs.
     * Entries with null make those constructor arguments null. The active license is fetched each
     * time the table is built, once per createEvents call, and a licensing failure aborts the run.
     */
    private Map<Class<?>, Object> createDummyCache() throws LicenseServiceException {
        return CollectionUtils.map(
                SessionRequestDto.class, null,
                ExportRequestDto.class, null,
                AgentSessionRequestDto.class, null,
                MsAdRecoveryRequestDto.class, null,
                DownloadRequestDto.class, null,
                ForwardRequestDto.class, null,
                NasRecoveryRequest.class, null,
                DiskMountRequestDto.class, null,
                ExchangeRecoveryRequestDto.class, null,
                LocalExportJsonDto.class, new LocalExportJsonDto().setFormat(ExportBackupConstants.FORMAT.VMDK),
                CifsExportJsonDto.class, new CifsExportJsonDto().setPath("c:/").setFormat(ExportBackupConstants.FORMAT.VMDK),
                SqlRecoveryRequestDto.class, null,
                FileRecoveryRequestDto.class, null,
                Office365RecoveryRequest.class, null,
                NfsExportJsonDto.class, new NfsExportJsonDto().setPath("c:/").setFormat(ExportBackupConstants.FORMAT.VMDK),
                CreateBootableMediaRequestDto.class, null,
                GetIsoRequestDto.class, null,
                ScanDiskResponse.ScanLog.class, new ScanDiskResponse.ScanLog(getString(), getString(), getString(), getString(), Collections.emptyList()),
                ProductLicense.class, licenseService.getActiveProductLicense(),
                TenantDataCollectInfo.class, new TenantDataCollectInfo(RandomUtils.nextLong(), getString()),
                SkippedJobRunEventInfo.class, null
        );
    }

    /**
     * Severity flags for one event class, read by saveEvents to pick how the sample is recorded.
     */
    @Data
    @AllArgsConstructor
    private static class EventInfo {
        String id;
        boolean event;
        boolean notification;
        boolean alarm;
    }

    /**
     * Returns RND_ followed by 5 random printable characters, 9 characters in all, so samples are
     * easy to recognise.
     */
    private static String getString() {
        return "RND_" + RandomStringUtils.randomPrint(5);
    }

    /**
     * Maps entity interfaces to concrete classes: Identifiable, VirtualMachine and ItemMonitorable
     * map to the VM class, StorageType to the repository, SourceObject to JobObject, O365Item to
     * ExchangeMailbox. Concrete parameter types are returned unchanged, and unknown interfaces
     * raise FeatureNotSupportedException.
     */
    private Class<?> resolveClassName(Class<?> parameterClass, Class<?> eventClass) {
        if (parameterClass.equals(Identifiable.class) || parameterClass.equals(VirtualMachine.class)) {
            return vmClass;
        }

        if (parameterClass.equals(ItemMonitorable.class)) {
            return vmClass;
        }

        if (parameterClass.equals(DiscoveryItem.class)) {
            // TransporterConfirmationAlarm always gets the Hyper-V discovery item class, even
            // though VMware is selected.
            if (eventClass.equals(TransporterConfirmationAlarm.class)) {
                return diClassHyperv;
            } else {
                return diClass;
            }
        }

        if (parameterClass.equals(StorageType.class)) {
            return repoClass;
        }

        if (parameterClass.equals(SourceObject.class)) {
            return JobObject.class;
        }

        if (parameterClass.equals(VmVirtualDisk.class)) {
            return vmDiskClass;
        }

        if (parameterClass.equals(VmVirtualNic.class)) {
            return vmNicClass;
        }

        if (parameterClass.equals(Volume.class)) {
            return vmVolumeClass;
        }

        if (parameterClass.equals(O365Item.class)) {
            return ExchangeMailbox.class;
        }

        // Only interfaces raise here; an abstract class is returned unchanged and queried as it
        // is.
        if (parameterClass.isInterface()) {
            throw new FeatureNotSupportedException(eventClass + ": unsupported parameter type: " + parameterClass);
        }

        return parameterClass;
    }

    /**
     * TransporterCannotBeUsedAlarm always queries targetClass for a row whose type attribute is
     * VMAGENT, and that result is not cached. Every other event uses the cache and otherwise loads
     * the first row through a range of 0 to 1. An empty result returns null without caching it, so
     * a later event queries that class again.
     */
    private Identifiable resolveEntity(Class<?> eventClass, Class<?> targetClass, Map<Class<?>, Identifiable> cache) {
        if (eventClass.equals(TransporterCannotBeUsedAlarm.class)) {
            return (Identifiable) gr.getSingleByAttribute(targetClass, null, "type", TransporterHost.TYPE.VMAGENT);
        } else {
            Identifiable entity;
            if (cache.containsKey(targetClass)) {
                entity = cache.get(targetClass);
            } else {
                ListResult result = gr.getList(targetClass, Filter.create().withRange(0, 1));
                List<?> list = result.getList();
                if (list.isEmpty()) {
                    return null;
                }
                entity = (Identifiable) list.get(0);
                cache.put(targetClass, entity);
            }
            return entity;
        }
    }

    private void logWarning(Class<?> eventClass, Class<?> targetClass) {
        // Names both the event class being skipped and the entity class that had no row.
        alerter.l7warn("services.event.sample.skipping", eventClass, targetClass);
    }
}
