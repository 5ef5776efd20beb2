/*
 * Turns plugin event requests into alarms that are stored and later cleared. createEvent maps a
 * NotificationService.ID, its hints and its EventParameters to one concrete AbstractEvent, and
 * wraps it with a severity in a PluginEventHolder. post records that holder's event as an error or
 * warning alarm through the request's Alerter and stores the result back on the holder. dismiss
 * clears that stored alarm, so it only has an effect after a successful post. Building an event
 * resolves the objects it needs, such as items, repositories, hosts, transporters and tape
 * devices, from vid strings and typed hints, and each public call runs through runAsService with
 * the request's account info.
 */
package com.company.product.services.plugin.core.integration;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.ConnectionHint;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.LongNumberHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.factory.services.notification.hints.TapeHint;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventError160;
import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventError161;
import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventError162;
import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventError163;
import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventError164;
import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventError165;
import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventError166;
import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventError167;
import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventError168;
import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventError169;
import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventError170;
import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventError171;
import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventError172;
import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventError173;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.O365Item;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError190;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError191;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError213;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError268;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError269;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError270;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError271;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError272;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError273;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError274;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError275;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError276;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError279;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError285;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError287;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError289;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError291;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError302;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError313;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError315;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError316;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError327;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError328;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError329;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError355;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError360;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError366;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError369;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError370;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError371;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError388;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError390;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError395;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError396;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError397;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError402;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError408;
import com.company.product.hypervisors.physical.job.run.action.jobObject.events.EventError214;
import com.company.product.hypervisors.physical.job.run.action.jobObject.events.EventError215;
import com.company.product.hypervisors.physical.job.run.action.jobObject.events.EventError244;
import com.company.product.hypervisors.physical.job.run.action.jobObject.events.EventError254;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.event.EventError157;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.event.EventError194;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.event.EventError202;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.event.EventError383;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.event.EventError398;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.event.EventError405;
import com.company.product.hypervisors.shared.vmware.event.EventError127;
import com.company.product.hypervisors.shared.vmware.event.EventError128;
import com.company.product.hypervisors.shared.vmware.event.EventError75;
import com.company.product.hypervisors.shared.vmware.event.EventError92;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.events.EventError121;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.events.EventError122;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.events.EventError123;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.events.EventError124;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.events.EventError126;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.events.EventError129;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.events.EventError133;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.events.EventError20;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.events.EventError23;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.events.EventError233;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.events.EventError24;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.events.EventError28;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.events.EventError284;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.events.EventError33;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.events.EventError34;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.event.EventError41;
import com.company.product.services.backup.core.event.EventError42;
import com.company.product.services.backup.core.event.EventError50;
import com.company.product.services.backup.core.event.EventError52;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.events.LastSavepointNotFoundFirstRunAlarm;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr10;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr11;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr12;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr13;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr14;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr15;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr17;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr21;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr27;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr30;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr32;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr36;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr7;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr8;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrf11;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrf14;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrf3;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrf5;
import com.company.product.services.job.run.processing.action.job.tape.event.EventError224;
import com.company.product.services.job.run.processing.action.job.tape.event.EventError252;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr004;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr007;
import com.company.product.services.job.run.processing.action.jobObject.events.EventDiff1;
import com.company.product.services.job.run.processing.action.jobObject.events.EventEmpty;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError1;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError10;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError100;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError11;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError113;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError12;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError125;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError13;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError130;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError131;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError134;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError135;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError139;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError14;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError140;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError141;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError142;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError143;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError146;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError147;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError15;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError16;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError17;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError177;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError18;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError188;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError19;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError2;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError21;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError219;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError25;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError26;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError27;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError29;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError30;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError31;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError32;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError324;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError325;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError336;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError346;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError35;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError36;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError37;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError38;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError384;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError385;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError4;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError40;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError5;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError6;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError7;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError71;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError72;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError73;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError8;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError80;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError81;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError82;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError85;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError87;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError9;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError90;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError91;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError93;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError98;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError99;
import com.company.product.services.job.run.processing.action.jobObject.events.EventFt2;
import com.company.product.services.job.run.processing.action.jobObject.events.EventIct24;
import com.company.product.services.job.run.processing.action.jobObject.events.EventIct26;
import com.company.product.services.job.run.processing.action.jobObject.events.EventIct32;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex122;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex124;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex129;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex141;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex15;
import com.company.product.services.plugin.core.integration.call.CreateEventRequest;
import com.company.product.services.plugin.core.integration.call.DismissEventRequest;
import com.company.product.services.plugin.core.integration.call.EventParameters;
import com.company.product.services.plugin.core.integration.call.PostEventRequest;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.event.EventError184;
import com.company.product.services.tape.core.event.EventError228;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.transporter.core.event.EventNovpn1;
import com.company.product.services.transporter.core.event.EventNovpn12;
import com.company.product.services.transporter.core.event.EventNovpn2;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The three public entry points share the injected collaborators below. The protected hooks
 * convertEventId, getLearnMoreLink, getRepository, getTransporter and getItem let a subclass
 * change how ids map and how related objects are resolved without touching the large switch in
 * createEventWithParams.
 */
public class AbstractPluginEventIntegration implements PluginEventIntegration {

    /**
     * Injected by Spring. The lookup helpers below pass it to InventoryUtils.get or call reattach
     * and getSingleByAttribute on it, and createEvent runs event construction inside its
     * readInNew.
     */
    @Autowired
    protected GenericResolver gr;

    /**
     * Every public method hands its work to runAsNoException together with
     * request.getAccountInfo(), so alarm creation, dismissal and event construction all go through
     * this one service.
     */
    @Autowired
    protected RunAsService runAsService;

    /**
     * Supplies the product support email for error16 and is passed whole into the error272,
     * error274, error275, error279, error285 and error287 event constructors.
     */
    @Autowired
    protected BrandingResolver brandingResolver;

    /**
     * Its describe call, made once per createEventWithParams call, produces the JobTypeDescriptor
     * that most event constructors take; the ft2 case uses only descriptor.getAction(false).
     */
    @Autowired
    protected EventRenderingService eventRenderingService;

    /**
     * Used only in the error52 case, to build the alarm for a repository that supports immutable
     * object lock.
     */
    @Autowired
    private BackupService backupService;

    /**
     * Used only by isErrorFromUnsupportedDirectConnect, to find the JobManagementIntegration
     * registered for the job's hypervisor type.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Persists the holder's event as an alarm. A null holder logs the invalid-event key and
     * returns. An EventEmpty instance is skipped entirely, so its holder never gets a persisted
     * instance and a later dismiss for it does nothing. Severity ERROR goes to alarmError;
     * WARNING, or any other value, goes to alarmWarning.
     */
    @Override
    public void post(final PostEventRequest request) {
        final Alerter alerter = request.getAlerter();
        // Lambdas may only capture effectively final locals, so this reference carries the alarm
        // returned inside the run-as lambda to the holder update that follows it.
        final AtomicReference<Event> persistedEvent = new AtomicReference<>();
        PluginEventHolder holder = request.getHolder();
        if (holder == null) {
            alerter.l7error("services.plugin.invalid.event.posted");
            return;
        }
        // The holder's instance must be an AbstractEvent; any other type fails here with a
        // ClassCastException before anything is posted.
        AbstractEvent event = (AbstractEvent) request.getHolder().getInstance();
        final NotificationService.SEVERITY severity = request.getHolder().getSeverity();

        // This compares exact classes, so only EventEmpty itself is skipped; a subclass of it
        // would still be posted.
        if (!EventEmpty.class.equals(event.getClass())) {
            runAsService.runAsNoException(() -> {
                try {
                    // Job info is attached only when the request carries it, and the finally block
                    // clears it under the same condition, so the alerter does not keep this job's
                    // info after the call, even when the alarm call throws.
                    if (request.getJobInfo() != null) {
                        alerter.setJobInfo(request.getJobInfo());
                    }
                    // severity must be non-null here, since equals is called on it; every
                    // non-ERROR value takes the warning branch.
                    if (severity.equals(NotificationService.SEVERITY.ERROR)) {
                        persistedEvent.set(alerter.alarmError(request.getSource(), event));
                        // Storing the persisted alarm on the holder is the link to dismiss, which
                        // reads it back with getPersistedInstance; without this step the alarm
                        // could not be dismissed through this class.
                        holder.setPersistedInstance(persistedEvent.get());
                    } else {
                        persistedEvent.set(alerter.alarmWarning(request.getSource(), event));
                        holder.setPersistedInstance(persistedEvent.get());
                    }
                } finally {
                    if (request.getJobInfo() != null) {
                        alerter.resetJobInfo();
                    }
                }
            }, request.getAccountInfo());
        }
    }

    /**
     * Dismisses the alarm that post stored on the holder. A null holder logs the invalid-dismiss
     * key. When the holder has no persisted instance, because post was never called, the event was
     * EventEmpty, or the alerter returned null, the call does nothing.
     */
    @Override
    public void dismiss(final DismissEventRequest request) {
        final Alerter alerter = request.getAlerter();
        if (request.getHolder() == null) {
            alerter.l7error("services.plugin.invalid.event.dismissed");
            return;
        }

        // The persisted instance is cast to Event; a holder whose persisted object is another type
        // fails here with a ClassCastException.
        final Event persistedEvent = (Event) request.getHolder().getPersistedInstance();
        if (persistedEvent != null) {
            runAsService.runAsNoException(() -> alerter.dismissAlarm(persistedEvent), request.getAccountInfo());
        }
    }

    /**
     * Builds the event for request.getId(). When no event comes out, for example because the
     * parameters carry no job or a case left the event null, it logs the invalid-create key with
     * request.toString() and returns null, so callers must handle a null holder.
     */
    @Override
    public PluginEventHolder createEvent(final CreateEventRequest request) {
        // A one-element array, because the lambda below cannot assign a local variable but can
        // write into an array slot.
        final PluginEventHolder[] holder = {null};
        final NotificationService.ID id = convertEventId(request.getId());
        // The id is converted before either wrapper runs, so a subclass's convertEventId runs
        // outside the run-as call; event construction runs inside gr.readInNew, which in turn runs
        // through runAsNoException.
        runAsService.runAsNoException(() -> gr.readInNew(() -> holder[0] = createEventWithParams(id, request.getHints(), request.getException(),
                request.getEventParameters(), request.getPluginEventListener())), request.getAccountInfo());
        if (holder[0] == null) {
            request.getAlerter().l7error("services.plugin.invalid.event.created", request.toString());
        }
        return holder[0];
    }

    /**
     * for overriding purposes only
     *
     * @param id event id
     * @return event id
     */
    protected NotificationService.ID convertEventId(final NotificationService.ID id) {
        // The base mapping is the identity. Whatever a subclass returns is both the id switched on
        // in createEventWithParams and the id stored in the holder, so returning an id with no
        // case there ends in a FeatureNotSupportedException.
        return id;
    }

    /**
     * Returns the "Learn more" link for the given event; may be overridden.
     *
     * @param id event id
     * @return "Learn more" link or null
     */
    protected String getLearnMoreLink(final NotificationService.ID id) {
        // Only error18 has a link in the base class. It is asked for by the error18 and error164
        // cases, so for error164 the base version passes null and a subclass can supply a link.
        switch (id) {
            case error18:
                return Lang.get("notification.error18.text.vm.learn.more");
            default:
                return null;
        }
    }

    /**
     * Creates the event for the given id; returns null if no job is specified or the event is not applicable.
     *
     * @param id              - event id
     * @param hints           - hints.
     * @param exception       - optional exception
     * @param eventParameters - event parameters
     * @param eventListener   - event listener
     * @return PluginEventHolder
     */
    private PluginEventHolder createEventWithParams(
            final NotificationService.ID id, Hint[] hints,
            final @N Exception exception, final EventParameters eventParameters, PluginEventListener eventListener) {
        // With no job there is nothing to attach the event to: the method returns null before
        // filtering hints or doing any lookup, and createEvent then logs the invalid-create key.
        if (eventParameters.getJob() == null) {
            return null;
        }
        // Null entries are removed because every hint helper calls getClass() on each element. The
        // array itself may still be null, and the cases that call a hint helper then need a
        // non-null array, since those helpers loop over it directly.
        if (hints != null) {
            hints = Arrays.stream(hints).filter(Objects::nonNull).toArray(Hint[]::new);
        }
        AbstractEvent event = null;
        // ERROR is the default. Only the cases that assign WARNING change it, so an event built
        // with no severity line is posted through alarmError.
        NotificationService.SEVERITY severity = NotificationService.SEVERITY.ERROR;

        String sourceItemVid = eventParameters.getSourceVid();
        String targetItemVid = eventParameters.getTargetVid();
        String sourceStorageVid = eventParameters.getSourceStorageVid();
        String targetStorageVid = eventParameters.getTargetStorageVid();
        String targetName = eventParameters.getTargetName();
        String resolvedTargetName = eventParameters.getResolvedTargetName();
        String targetLuVid = eventParameters.getTargetLuVid();
        // The job, source object and job execution from the parameters all pass through
        // gr.reattach before use. so is read only by error276, 302, 327, 328, 329, 346, 390, 395
        // and 396; je is read by error276, 291, 302, 327, 346, 390, 395, 402 and 408.
        Job job = gr.reattach(eventParameters.getJob());
        SourceObject so = gr.reattach(eventParameters.getSourceObject());
        JobExecution je = gr.reattach(eventParameters.getJobExecution());
        EventConstants.ACTIVITY activity = eventParameters.getJobActivity();
        // The descriptor is computed once for every id, including the ids whose events never read
        // it, such as the rtr cases and empty.
        JobTypeDescriptor descriptor = eventRenderingService.describe(activity, eventParameters.getHvType(), sourceItemVid);

        // Each case builds one event class and may lower the severity to WARNING; an id with no
        // case reaches the default and throws.
        switch (id) {
            case error18:
                // The reason is the first localized hint when any hints are left after filtering,
                // otherwise the exception message. With only a StringHint present, the hint branch
                // is still taken and getOptionalLocalizedValue returns null, so the reason is null
                // rather than the exception message.
                String reason = (hints != null && hints.length != 0) ? getOptionalLocalizedValue(hints) : exception.getMessage();
                event = new EventError18(job, getItem(sourceItemVid), reason, getLearnMoreLink(id), descriptor);
                break;
            case empty:
                // The event is built and wrapped like any other, but post skips this class, so it
                // never becomes a stored alarm.
                event = new EventEmpty();
                break;
            case joex15:
                event = new EventJoex15(job, getItem(sourceItemVid), descriptor);
                break;
            case joex122:
                event = new EventJoex122(job, getItem(sourceItemVid), descriptor);
                break;
            case joex124:
                severity = NotificationService.SEVERITY.WARNING;
                // The first element is read directly, so at least one LocalizedStringHint is
                // required; with none the list is empty and get(0) throws
                // IndexOutOfBoundsException.
                List<String> textHints = getLocalizedValue(hints, false);
                event = new EventJoex124(job, getItem(sourceItemVid), descriptor, textHints.get(0));
                break;
            case joex129:
                severity = NotificationService.SEVERITY.WARNING;
                event = new EventJoex129(job, getItem(sourceItemVid), descriptor);
                break;
            case ft2:
                // This event takes the action text from the descriptor rather than the descriptor
                // itself.
                event = new EventFt2(job, descriptor.getAction(false), getItem(sourceItemVid));
                break;
            case diff1:
                severity = NotificationService.SEVERITY.WARNING;
                event = new EventDiff1(job, getItem(sourceItemVid), descriptor);
                break;
            case ict24:
                // Throws when no StringHint is present. The first and second raw texts fill the
                // last two arguments, and a missing second one becomes an empty string: one
                // StringHint "x" gives ("x", "").
                List<String> textHints2 = getRawValue(hints, true);
                event = new EventIct24(job, getItem(sourceItemVid), eventParameters.getTargetCurrentName(),
                        textHints2.isEmpty() ? "" : textHints2.get(0), textHints2.size() < 2 ? "" : textHints2.get(1));
                break;
            case ict26:
                event = new EventIct26(job, getItem(sourceItemVid));
                break;
            case ict29:
                // Uses the target's current name and the first raw hint; a missing StringHint
                // throws inside getRequiredRawValue.
                event = new LastSavepointNotFoundFirstRunAlarm(job, eventParameters.getTargetCurrentName(), getRequiredRawValue(hints));
                break;
            case ict32:
                // For REPLICATION jobs the replica name is the target name from the parameters;
                // for every other job type it is the resolved source item's name.
                event = new EventIct32(job, getItem(sourceItemVid), getReplicaName(job, sourceItemVid, targetName), descriptor);
                break;
            case error1:
                // The repository comes from getRepository, which follows a RoleHint when one is
                // present and the job type otherwise; a backup-copy job without a RoleHint throws
                // there.
                event = new EventError1(job, getItem(sourceItemVid), getRepository(job, sourceItemVid, sourceStorageVid, targetStorageVid, hints), descriptor);
                break;
            case error2:
                event = new EventError2(job, getItem(sourceItemVid), getRepository(job, sourceItemVid, sourceStorageVid, targetStorageVid, hints), descriptor);
                break;
            case error4:
                // When a TapeHint is present the event names a tape device and its localized type;
                // otherwise it takes the target name and a storage. In that branch
                // getBackupDataStorage finds no tape hint either, so it always resolves through
                // getRepository.
                if (getTapeHint(hints) != null) {
                    TapeDevice tapeDevice = getTapeDevice(getTapeHint(hints));
                    event = new EventError4(job, getItem(sourceItemVid), tapeDevice, getTapeDeviceType(tapeDevice), descriptor);
                } else {
                    event = new EventError4(job, getItem(sourceItemVid), targetName, getBackupDataStorage(job, sourceItemVid, sourceStorageVid, targetStorageVid, hints), descriptor);
                }
                break;
            case error5:
                event = new EventError5(job, getItem(sourceItemVid), getRepository(job, sourceItemVid, sourceStorageVid, targetStorageVid, hints), descriptor);
                break;
            case error6:
                event = new EventError6(job, getItem(sourceItemVid), getRepository(job, sourceItemVid, sourceStorageVid, targetStorageVid, hints), descriptor);
                break;
            case error7:
                event = new EventError7(job, getItem(sourceItemVid), getRepository(job, sourceItemVid, sourceStorageVid, targetStorageVid, hints), descriptor);
                break;
            case error8:
                event = new EventError8(job, getItem(sourceItemVid), getRepository(job, sourceItemVid, sourceStorageVid, targetStorageVid, hints), descriptor);
                break;
            case error9:
                // The target item is cast to BackupObject, so targetItemVid must resolve to a
                // backup object or be null; null passes through the cast unchanged.
                event = new EventError9(job, getItem(sourceItemVid), (BackupObject) getItem(targetItemVid), descriptor);
                break;
            case error10:
                // The transporter needs a RoleHint. The fourth argument is the opposite
                // transporter when a ConnectionHint marks a transporter-to-transporter connection,
                // otherwise a host from getHost.
                event = new EventError10(job, getItem(sourceItemVid), getTransporter(eventParameters, hints), getHostOrOtherTransporter(job, eventParameters, hints, activity), descriptor);
                break;
            case error11:
                event = new EventError11(job, getItem(sourceItemVid), getTransporter(eventParameters, hints), getHostOrOtherTransporter(job, eventParameters, hints, activity), descriptor);
                break;
            case error3011:
                // Builds the same class as error11, but through the form without the
                // host-or-other-transporter argument.
                event = new EventError11(job, getItem(sourceItemVid), getTransporter(eventParameters, hints), descriptor);
                break;
            case error12:
                event = new EventError12(job, getItem(sourceItemVid), getTransporter(eventParameters, hints), descriptor);
                break;
            case error13:
                event = new EventError13(job, getItem(sourceItemVid), getTransporter(eventParameters, hints), descriptor);
                break;
            case error14:
                // The host follows a RoleHint when present, otherwise the job type. It may come
                // back as a discovery item instead of the host object, as getHost describes.
                event = new EventError14(job, getItem(sourceItemVid), getHost(job, sourceItemVid, targetLuVid, hints, activity), descriptor);
                break;
            case error15:
                event = new EventError15(job, getItem(sourceItemVid), getHost(job, sourceItemVid, targetLuVid, hints, activity), descriptor);
                break;
            case error16:
                // The support email is read from brandingResolver each time this event is built.
                event = new EventError16(job, getItem(sourceItemVid), getTransporter(eventParameters, hints), brandingResolver.getProductSupportEmail(), descriptor);
                break;
            case error17:
                event = new EventError17(job, getItem(sourceItemVid), descriptor);
                break;
            case error177:
                event = new EventError177(job, getItem(sourceItemVid), descriptor);
                break;
            case error188:
                event = new EventError188(job, getItem(sourceItemVid), descriptor);
                break;
            case error19:
                // The localized hint is optional here, so a missing one passes null instead of
                // throwing.
                event = new EventError19(job, getItem(sourceItemVid), descriptor, getOptionalLocalizedValue(hints));
                break;
            case error194:
                // Requires a StringHint; getRequiredRawValue throws when none is present.
                event = new EventError194(job, getItem(sourceItemVid), descriptor, getRequiredRawValue(hints));
                break;
            case error20:
                // Without a source vid no event is built, so the method returns null and
                // createEvent logs the invalid-create key; with one, the event is a warning and
                // needs a StringHint.
                if (sourceItemVid != null) {
                    severity = NotificationService.SEVERITY.WARNING;
                    event = new EventError20(job, getItem(sourceItemVid), getRequiredRawValue(hints), descriptor);
                }
                break;
            case error202:
                if (sourceItemVid != null) {
                    severity = NotificationService.SEVERITY.WARNING;
                    event = new EventError202(job, getItem(sourceItemVid), getRequiredRawValue(hints), descriptor);
                }
                break;
            case error21:
                event = new EventError21(job, getItem(sourceItemVid), descriptor);
                break;
            case error23:
                severity = NotificationService.SEVERITY.WARNING;
                // getRequiredLocalizedValue throws FeatureNotSupportedException when no
                // LocalizedStringHint remains after null filtering; otherwise the first one's text
                // is passed.
                event = new EventError23(job, getItem(sourceItemVid), getRequiredLocalizedValue(hints), descriptor);
                break;
            case error24:
                severity = NotificationService.SEVERITY.WARNING;
                event = new EventError24(job, getItem(sourceItemVid), getRequiredLocalizedValue(hints), descriptor);
                break;
            case error25:
                severity = NotificationService.SEVERITY.WARNING;
                event = new EventError25(job, getItem(sourceItemVid), getRequiredLocalizedValue(hints), descriptor);
                break;
            case error26:
                severity = NotificationService.SEVERITY.WARNING;
                event = new EventError26(job, getItem(sourceItemVid), getRequiredLocalizedValue(hints), descriptor);
                break;
            case error27:
                // The constant is 5 × 1024 × 1024 × 1024 = 5368709120. The L suffix makes the
                // multiplication long, since the product is larger than the int maximum
                // 2147483647.
                event = new EventError27(job, getItem(sourceItemVid), getRepository(job, sourceItemVid, sourceStorageVid, targetStorageVid, hints), 5L * 1024 * 1024 * 1024, descriptor);
                break;
            case error28:
                event = new EventError28(job, getItem(sourceItemVid), descriptor);
                break;
            case error29:
                event = new EventError29(job, getItem(sourceItemVid),
                        resolvedTargetName == null || job.getType() == Job.TYPE.REPLICA_FAILBACK ? targetName : resolvedTargetName, descriptor);
                break;
            case error30:
                event = new EventError30(job, getItem(sourceItemVid), getItem(targetItemVid), descriptor);
                break;
            case error31:
                event = new EventError31(job, getItem(sourceItemVid), getRequiredRawValue(hints), descriptor);
                break;
            case error32:
                // Uses the target's current name rather than targetName or resolvedTargetName.
                event = new EventError32(job, getItem(sourceItemVid), eventParameters.getTargetCurrentName(), descriptor);
                break;
            case error33:
                severity = NotificationService.SEVERITY.WARNING;
                // No source item or descriptor. The name prefers targetName and falls back to the
                // resolved name, the opposite precedence to error29.
                event = new EventError33(job, eventParameters.getTargetName() == null ? eventParameters.getResolvedTargetName() : eventParameters.getTargetName(), eventParameters.getTargetVid());
                break;
            case error34:
                if (sourceItemVid != null) {
                    severity = NotificationService.SEVERITY.WARNING;
                    event = new EventError34(job, getItem(sourceItemVid), getRequiredRawValue(hints), descriptor);
                }
                break;
            case error383:
                if (sourceItemVid != null) {
                    severity = NotificationService.SEVERITY.WARNING;
                    event = new EventError383(job, getItem(sourceItemVid), getRequiredRawValue(hints), descriptor);
                }
                break;
            case error35:
                // Passes targetName as it is, with no fallback to the resolved name, so it may be
                // null.
                event = new EventError35(job, getItem(sourceItemVid), eventParameters.getTargetName(), descriptor);
                break;
            case error36:
                event = new EventError36(job, getItem(sourceItemVid), getHost(job, sourceItemVid, targetLuVid, hints, activity), descriptor);
                break;
            case error37:
                event = new EventError37(job, getItem(sourceItemVid), getRequiredRawValue(hints), descriptor);
                break;
            case error38:
                event = new EventError38(job, getItem(sourceItemVid), getRequiredRawValue(hints), descriptor);
                break;
            case error384:
                severity = NotificationService.SEVERITY.WARNING;
                // A warning that needs only the source item and descriptor, with no hint.
                event = new EventError384(job, getItem(sourceItemVid), descriptor);
                break;
            case error385:
                event = new EventError385(job, getItem(sourceItemVid), descriptor);
                break;
            case error405:
                event = new EventError405(job, getItem(sourceItemVid), descriptor);
                break;
            case error40:
                // Same repository resolution as error1; the role hint decides between source and
                // target storage.
                event = new EventError40(job, getItem(sourceItemVid), getRepository(job, sourceItemVid, sourceStorageVid, targetStorageVid, hints), descriptor);
                break;
            case error41:
                // Neither this event nor error42 receives the job or item; only the repository and
                // the optional exception are passed.
                event = new EventError41(getRepository(job, sourceItemVid, sourceStorageVid, targetStorageVid, hints), exception);
                break;
            case error42:
                event = new EventError42(getRepository(job, sourceItemVid, sourceStorageVid, targetStorageVid, hints), exception);
                break;
            case error50:
                event = new EventError50(getRepository(job, sourceItemVid, sourceStorageVid, targetStorageVid, hints));
                break;
            case error52:
                // Repositories with immutable object lock get the alarm built by backupService for
                // REPO_CORRUPTED with the flag true; others get a plain EventError52.
                // isImmutableObjectLockSupported is called on the result, so the lookup must yield
                // a repository.
                final BackupRepository br = getRepository(job, sourceItemVid, sourceStorageVid, targetStorageVid, hints);
                if (br.isImmutableObjectLockSupported()) {
                    event = backupService.getErrorAlarmRelatedToImmutableLockRepository(br, REPOSITORY_RESULT.REPO_CORRUPTED, true);
                } else {
                    event = new EventError52(br);
                }
                break;

            case error71:
                event = new EventError71(job, getItem(sourceItemVid), descriptor);
                break;
            case error72:
                event = new EventError72(job, getItem(sourceItemVid), descriptor);
                break;
            case error73:
                event = new EventError73(job, getItem(sourceItemVid), descriptor);
                break;
            case error75:
                severity = NotificationService.SEVERITY.WARNING;
                // Lowered to a warning; takes only the job, source item and descriptor.
                event = new EventError75(job, getItem(sourceItemVid), descriptor);
                break;
            case error80:
                // The raw hint is optional here, unlike the transporter, which needs a RoleHint.
                event = new EventError80(job, getItem(sourceItemVid), getTransporter(eventParameters, hints), getOptionalRawValue(hints), descriptor);
                break;
            case error81:
                event = new EventError81(job, getItem(sourceItemVid), getTransporter(eventParameters, hints), getHost(job, sourceItemVid, targetLuVid, hints, activity), descriptor);
                break;
            case error82:
                event = new EventError82(job, getItem(sourceItemVid), getTransporter(eventParameters, hints), descriptor);
                break;
            case error85:
                // The fourth argument is always false from this integration.
                event = new EventError85(job, getItem(sourceItemVid), getRepository(job, sourceItemVid, sourceStorageVid, targetStorageVid, hints), false, descriptor);
                break;
            case error87:
                event = new EventError87(job, getItem(sourceItemVid), getTransporter(eventParameters, hints), getOptionalRawValue(hints), descriptor);
                break;
            case error90:
                event = new EventError90(job, getItem(sourceItemVid), descriptor);
                break;
            case error91:
                event = new EventError91(job, getItem(sourceItemVid), getHost(job, sourceItemVid, targetLuVid, hints, activity), descriptor);
                break;
            case error92:
                severity = NotificationService.SEVERITY.WARNING;
                // Lowered to a warning; takes only the job, source item and descriptor.
                event = new EventError92(job, getItem(sourceItemVid), descriptor);
                break;
            case error93:
                severity = NotificationService.SEVERITY.WARNING;
                // Uses the target item, not the source. The host comes from getHostForFbAndVv,
                // which throws for REPLICATION and RECOVERY_VMS jobs.
                event = new EventError93(job, getItem(targetItemVid), getHostForFbAndVv(job, targetLuVid), getOptionalRawValue(hints), descriptor);
                break;
            case error98:
                event = new EventError98(job, getItem(sourceItemVid), getRepository(job, sourceItemVid, sourceStorageVid, targetStorageVid, hints), descriptor);
                break;
            case error99:
                event = new EventError99(job, getItem(sourceItemVid), getRepository(job, sourceItemVid, sourceStorageVid, targetStorageVid, hints), descriptor);
                break;
            case error100:
                // The repository is resolved once and reused, both as an event argument and for
                // its transporter host in the direct-connect check.
                BackupRepository repository = getRepository(job, sourceItemVid, sourceStorageVid, targetStorageVid, hints);
                event = new EventError100(job, getItem(sourceItemVid), repository, descriptor,
                        isErrorFromUnsupportedDirectConnect(job, repository.getTransporterHost()));
                break;
            case error113:
                event = new EventError113(job, getItem(sourceItemVid), getTransporter(eventParameters, hints), descriptor);
                break;
            case error121:
                severity = NotificationService.SEVERITY.WARNING;
                // At least one LocalizedStringHint is required; the second localized text is
                // optional and becomes an empty string when absent. This event takes no
                // descriptor.
                List<String> textHints1 = getLocalizedValue(hints, true);
                event = new EventError121(job, getItem(sourceItemVid), textHints1.get(0), textHints1.size() < 2 ? "" : textHints1.get(1));
                break;
            case error122:
                event = new EventError122(job, getItem(sourceItemVid), getRequiredLocalizedValue(hints), descriptor);
                break;
            case error123:
                severity = NotificationService.SEVERITY.WARNING;
                // Lowered to a warning, needs a localized hint, and takes no descriptor.
                event = new EventError123(job, getItem(sourceItemVid), getRequiredLocalizedValue(hints));
                break;
            case error124:
                event = new EventError124(job, getItem(sourceItemVid), descriptor);
                break;
            case error125:
                event = new EventError125(job, getItem(sourceItemVid), getRequiredLocalizedValue(hints), descriptor);
                break;
            case error126:
                event = new EventError126(job, getItem(sourceItemVid), getRequiredLocalizedValue(hints), descriptor);
                break;
            case error127:
                event = new EventError127(job, getItem(sourceItemVid), descriptor);
                break;
            case error128:
                event = new EventError128(job, getItem(sourceItemVid), descriptor);
                break;
            case error129:
                severity = NotificationService.SEVERITY.WARNING;
                event = new EventError129(job, getItem(sourceItemVid), descriptor);
                break;
            case error130:
                // getVm returns the VM chosen by the RoleHint together with true when it came from
                // the source side.
                Pair<VirtualMachine, Boolean> vm = getVm(sourceItemVid, targetItemVid, hints);
                event = new EventError130(job, vm.getOne(), vm.getTwo(), descriptor);
                break;
            case error131:
                // getVmAndDi resolves the VM by RoleHint and pairs it with its discovery item, or
                // null when the VM is null.
                Pair<VirtualMachine, DiscoveryItem> vmAndDi = getVmAndDi(sourceItemVid, targetItemVid, hints);
                event = new EventError131(job, vmAndDi.getOne(), vmAndDi.getTwo(), descriptor);
                break;
            case error133:
                event = new EventError133(job, getItem(sourceItemVid), getRequiredLocalizedValue(hints), descriptor);
                break;
            case error134:
                Pair<VirtualMachine, DiscoveryItem> vmAndDi2 = getVmAndDi(sourceItemVid, targetItemVid, hints);
                event = new EventError134(job, vmAndDi2.getOne(), vmAndDi2.getTwo(), descriptor);
                break;
            case error135:
                event = new EventError135(job, getItem(sourceItemVid), getRepository(job, sourceItemVid, sourceStorageVid, targetStorageVid, hints), descriptor);
                break;
            case error139:
                // Prefers the first localized hint and falls back to the first raw hint; null when
                // neither exists.
                event = new EventError139(job, getItem(sourceItemVid), getOptionalLocalizedOrRawValue(hints), descriptor);
                break;
            case error140:
                event = new EventError140(job, getItem(sourceItemVid), descriptor);
                break;
            case error141:
                // The repository is chosen by job type alone and ignores any RoleHint; only
                // BACKUP, BACKUP_COPY and FLASH_BOOT jobs are accepted.
                event = new EventError141(job, getItem(sourceItemVid), getRepositoryForFbAndSv(job, sourceItemVid, sourceStorageVid, targetStorageVid), descriptor);
                break;
            case error142:
                event = new EventError142(job, getItem(sourceItemVid), getHostForFbAndVv(job, targetLuVid), descriptor, getOptionalLocalizedValue(hints));
                break;
            case error143:
                // Same repository choice as error141, but only its transporter host is passed on.
                event = new EventError143(job, getItem(sourceItemVid), getRepositoryForFbAndSv(job, sourceItemVid, sourceStorageVid, targetStorageVid).getTransporterHost(), descriptor);
                break;
            case error146:
                event = new EventError146(job, getItem(sourceItemVid), getHostForFbAndVv(job, targetLuVid), descriptor);
                break;
            case error157:
                // Takes the transporter, which needs a RoleHint, and no descriptor.
                event = new EventError157(job, getItem(sourceItemVid), getTransporter(eventParameters, hints));
                break;
            case error147:
                // The verification type comes from the job's options rather than from any hint.
                event = new EventError147(job, getItem(sourceItemVid), descriptor, job.getJobOptions().getVmVerificationType());
                break;

            case error160:
                severity = NotificationService.SEVERITY.WARNING;
                // Lowered to a warning; the localized hint is optional and no descriptor is
                // passed.
                event = new EventError160(job, getItem(sourceItemVid), getOptionalLocalizedValue(hints));
                break;
            case error161:
                event = new EventError161(job, getItem(sourceItemVid), getOptionalLocalizedValue(hints), descriptor);
                break;
            case error162:
                event = new EventError162(job, getItem(sourceItemVid), getOptionalLocalizedValue(hints), descriptor);
                break;
            case error163:
                event = new EventError163(job, getItem(sourceItemVid), getOptionalLocalizedValue(hints), descriptor);
                break;
            case error164:
                // The link comes from getLearnMoreLink(error164), which is null in the base class.
                event = new EventError164(job, getItem(sourceItemVid), getTransporter(eventParameters, hints), getOptionalLocalizedValue(hints), getLearnMoreLink(id), descriptor);
                break;
            case error165:
                event = new EventError165(job, getItem(sourceItemVid), getTransporter(eventParameters, hints), getOptionalLocalizedValue(hints), descriptor);
                break;
            case error166:
                severity = NotificationService.SEVERITY.WARNING;
                // No item; the localized hint is required.
                event = new EventError166(job, getRequiredLocalizedValue(hints), descriptor);
                break;
            case error167:
                severity = NotificationService.SEVERITY.WARNING;
                // No item; the transporter needs a RoleHint.
                event = new EventError167(job, getTransporter(eventParameters, hints), descriptor);
                break;
            case error168:
                event = new EventError168(job, getItem(sourceItemVid), getOptionalLocalizedOrRawValue(hints), descriptor);
                break;
            case error169:
                event = new EventError169(job, getItem(sourceItemVid), getOptionalLocalizedOrRawValue(hints), descriptor);
                break;
            case error170:
                event = new EventError170(job, getItem(sourceItemVid), getOptionalRawValue(hints), descriptor);
                break;
            case error171:
                event = new EventError171(job, getItem(sourceItemVid), getOptionalLocalizedOrRawValue(hints), descriptor);
                break;
            case error172:
                severity = NotificationService.SEVERITY.WARNING;
                event = new EventError172(job, getItem(sourceItemVid), getOptionalLocalizedValue(hints));
                break;
            case error173:
                event = new EventError173(job, getItem(sourceItemVid), getOptionalLocalizedValue(hints), descriptor);
                break;

            case error219:
                // Takes the target name and target vid as they are, with no lookup and no
                // descriptor.
                event = new EventError219(job, targetName, targetItemVid);
                break;
            case error213:
                event = new EventError213(job, getItem(sourceItemVid));
                break;
            case error214:
                severity = NotificationService.SEVERITY.WARNING;
                // Lowered to a warning; the localized hint is optional and no descriptor is
                // passed.
                event = new EventError214(job, getItem(sourceItemVid), getOptionalLocalizedValue(hints));
                break;
            case error215:
                event = new EventError215(job, getItem(sourceItemVid), getOptionalLocalizedValue(hints), descriptor);
                break;
            case error233:
                event = new EventError233(job, getItem(sourceItemVid), descriptor);
                break;
            case error184:
                // getTapeDevice dereferences the hint, so this case needs a TapeHint as well as a
                // RoleHint for the transporter.
                event = new EventError184(job, getTapeDevice(getTapeHint(hints)), getTransporter(eventParameters, hints));
                break;
            case error190:
                severity = NotificationService.SEVERITY.WARNING;
                event = new EventError190(job, getItem(sourceItemVid), getRequiredLocalizedValue(hints), descriptor);
                break;
            case error191:
                event = new EventError191(job, getItem(sourceItemVid), getRequiredLocalizedValue(hints), descriptor);
                break;
            case error224:
                // Device and cartridge are both looked up by uuid from the same TapeHint, which is
                // searched for twice.
                event = new EventError224(job, getTapeDevice(getTapeHint(hints)), getTapeCartridge(getTapeHint(hints)));
                break;
            case error228:
                TapeHint tapeHint = getTapeHint(hints);
                // The action name is null for job types other than BACKUP_COPY and
                // RECOVERY_VMS_FROM_TAPE, and the localized hint is optional.
                event = new EventError228(job, getTapeDevice(tapeHint), getTapeCartridge(tapeHint), getActionName(job), getOptionalLocalizedValue(hints));
                break;
            case error244:
                severity = NotificationService.SEVERITY.WARNING;
                // Lowered to a warning; takes only the job and source item.
                event = new EventError244(job, getItem(sourceItemVid));
                break;
            case error252:
                // Needs a TapeHint for the cartridge; the device is not looked up in this case.
                event = new EventError252(job, getActionName(job), getTapeCartridge(getTapeHint(hints)));
                break;
            case error254:
                event = new EventError254(job, getItem(sourceItemVid), descriptor);
                break;
            case error268:
                event = new EventError268(job, getItem(sourceItemVid), descriptor);
                break;
            case error269:
                event = new EventError269(job, getItem(sourceItemVid));
                break;
            case error270:
                event = new EventError270(job, getItem(sourceItemVid));
                break;
            case error271:
                event = new EventError271(job, getItem(sourceItemVid));
                break;
            case error272:
                severity = NotificationService.SEVERITY.WARNING;
                // Each of the first two hints is wrapped in its own array so that each position is
                // read separately, which needs at least two hints after null filtering. Example:
                // [StringHint "a", RoleHint] gives ("a", null), because a position that is not
                // exactly a StringHint yields null.
                event = new EventError272(job, getItem(sourceItemVid), getOptionalRawValue(new Hint[]{hints[0]}),
                        getOptionalRawValue(new Hint[]{hints[1]}), brandingResolver);
                break;
            case error273:
                event = new EventError273(job, getItem(sourceItemVid));
                break;
            case error274:
                severity = NotificationService.SEVERITY.WARNING;
                event = new EventError274(job, getItem(sourceItemVid), getOptionalRawValue(new Hint[]{hints[0]}),
                        getOptionalRawValue(new Hint[]{hints[1]}), brandingResolver);
                break;
            case error275:
                severity = NotificationService.SEVERITY.WARNING;
                // Reads the first StringHint anywhere in the array, not a fixed position, and
                // passes null when there is none.
                event = new EventError275(job, getItem(sourceItemVid), getOptionalRawValue(hints), brandingResolver);
                break;
            case error276:
                severity = NotificationService.SEVERITY.WARNING;
                // Built from the reattached source object and job execution instead of a resolved
                // source item.
                event = new EventError276(job, so, getOptionalRawValue(hints), descriptor, je);
                break;
            case error279:
                event = new EventError279(job, getItem(sourceItemVid), getOptionalRawValue(hints), brandingResolver);
                break;
            case error289:
                event = new EventError289(job, getItem(sourceItemVid));
                break;
            case error284:
                event = new EventError284(job, getItem(sourceItemVid), descriptor);
                break;
            case error285:
                severity = NotificationService.SEVERITY.WARNING;
                event = new EventError285(job, getItem(sourceItemVid), getOptionalRawValue(hints), brandingResolver);
                break;
            case error287:
                severity = NotificationService.SEVERITY.WARNING;
                event = new EventError287(job, getItem(sourceItemVid), getOptionalRawValue(hints), brandingResolver, descriptor);
                break;
            case error291:
                severity = NotificationService.SEVERITY.WARNING;
                // Lowered to a warning; passes the job execution but no hint.
                event = new EventError291(job, getItem(sourceItemVid), descriptor, je);
                break;
            case error302:
                severity = NotificationService.SEVERITY.WARNING;
                event = new EventError302(job, so, getOptionalRawValue(hints), descriptor, je);
                break;
            case error313:
                event = new EventError313(job, getItem(sourceItemVid), descriptor);
                break;
            case error315:
                event = new EventError315(job, getItem(sourceItemVid), descriptor);
                break;
            case error316:
                severity = NotificationService.SEVERITY.WARNING;
                // Lowered to a warning; the raw hint is optional and no descriptor is passed.
                event = new EventError316(job, getItem(sourceItemVid), getOptionalRawValue(hints));
                break;
            case error324:
                event = new EventError324(job, getItem(sourceItemVid), descriptor);
                break;
            case error325:
                event = new EventError325(job, getItem(sourceItemVid), descriptor);
                break;
            case error327:
                severity = NotificationService.SEVERITY.WARNING;
                // The optional raw hint comes before the source object in this constructor's
                // argument order.
                event = new EventError327(job, getOptionalRawValue(hints), so, je);
                break;
            case error328:
                // Takes only the job and the reattached source object.
                event = new EventError328(job, so);
                break;
            case error329:
                severity = NotificationService.SEVERITY.WARNING;
                event = new EventError329(job, so, descriptor);
                break;
            case error336:
                event = new EventError336(job, getItem(sourceItemVid), getHost(job, sourceItemVid, targetLuVid, hints, activity), descriptor);
                break;
            case error346:
                severity = NotificationService.SEVERITY.WARNING;
                // Needs a LongNumberHint; getRequiredLongValue throws when none is present.
                event = new EventError346(job, so, je, getItem(sourceItemVid), getRequiredLongValue(hints), descriptor);
                break;
            case error355:
                // Severity drops to WARNING only when the item is the mailbox subtype checked
                // here; every other item stays ERROR, and the cast on the constructor call
                // requires the resolved item to be of the cast type.
                Identifiable item = getItem(sourceItemVid);
                if (item instanceof ExchangeMailbox) {
                    severity = NotificationService.SEVERITY.WARNING;
                }
                event = new EventError355(job, (O365Item) item);
                break;
            case error360:
                severity = NotificationService.SEVERITY.WARNING;
                event = new EventError360(job, getItem(sourceItemVid));
                break;
            case error366:
                severity = NotificationService.SEVERITY.WARNING;
                event = new EventError366(job, getItem(sourceItemVid));
                break;
            case error369:
                severity = NotificationService.SEVERITY.WARNING;
                event = new EventError369(job, getItem(sourceItemVid));
                break;
            case error370:
                event = new EventError370(job, getItem(sourceItemVid));
                break;
            case error371:
                severity = NotificationService.SEVERITY.WARNING;
                event = new EventError371(job, getItem(sourceItemVid));
                break;
            case error388:
                event = new EventError388(job, getItem(sourceItemVid));
                break;
            case error390:
                severity = NotificationService.SEVERITY.WARNING;
                event = new EventError390(job, so, getOptionalRawValue(hints), descriptor, je);
                break;
            case error395:
                // Combines the source object and job execution with a repository resolved through
                // getRepository.
                event = new EventError395(job, so, getRepository(job, sourceItemVid, sourceStorageVid, targetStorageVid, hints), descriptor, je);
                break;
            case error396:
                severity = NotificationService.SEVERITY.WARNING;
                event = new EventError396(job, so, descriptor);
                break;
            case error397:
                event = new EventError397(job, getItem(sourceItemVid));
                break;
            case error398:
                // Requires a StringHint; the descriptor comes before the raw value in this
                // constructor.
                event = new EventError398(job, getItem(sourceItemVid), descriptor, getRequiredRawValue(hints));
                break;
            case error402:
                event = new EventError402(job, getItem(sourceItemVid), descriptor, je);
                break;
            case error408:
                // Passes the optional exception through as it is, alongside the job execution.
                event = new EventError408(job, getItem(sourceItemVid), descriptor, je, exception);
                break;
            case novpn1:
                // The transporter needs a RoleHint; the localized hint is optional.
                event = new EventNovpn1(job, getItem(sourceItemVid), getTransporter(eventParameters, hints), descriptor, getOptionalLocalizedValue(hints));
                break;
            case novpn2:
                // The transporter needs a RoleHint, and the optional exception goes through as it
                // is; error12 below has the same shape.
                event = new EventNovpn2(job, getItem(sourceItemVid), getTransporter(eventParameters, hints), descriptor, exception);
                break;
            case novpn12:
                event = new EventNovpn12(job, getItem(sourceItemVid), getTransporter(eventParameters, hints), descriptor, exception);
                break;
            case rtr7:
                // Needs at least two StringHints. getRawValue is called once per argument and
                // rebuilds the list each time; with only one StringHint, get(1) throws
                // IndexOutOfBoundsException. No job is passed.
                event = new EventRtr7(getRawValue(hints, true).get(0), getRawValue(hints, true).get(1));
                break;
            case rtr8:
                // Only the first StringHint is used and no job is passed; a missing one throws
                // from getRawValue.
                event = new EventRtr8(getRawValue(hints, true).get(0));
                break;
            case rtr10:
                event = new EventRtr10(getRawValue(hints, true).get(0), getRawValue(hints, true).get(1));
                break;
            case rtr11:
                event = new EventRtr11(getRawValue(hints, true).get(0));
                break;
            case rtr12:
                event = new EventRtr12(getRawValue(hints, true).get(0));
                break;
            case rtr13:
                event = new EventRtr13(getRawValue(hints, true).get(0));
                break;
            case rtr14:
                event = new EventRtr14(getRawValue(hints, true).get(0));
                break;
            case rtr15:
                event = new EventRtr15(getRawValue(hints, true).get(0));
                break;
            case rtr17:
                event = new EventRtr17(getRawValue(hints, true).get(0));
                break;
            case rtr21:
                // Combines the job, the first StringHint and the transporter, which needs a
                // RoleHint.
                event = new EventRtr21(job, getRawValue(hints, true).get(0), getTransporter(eventParameters, hints));
                break;
            case rtr27:
                Identifiable item2 = getItem(sourceItemVid);
                // The source item is resolved into a local first; no descriptor is passed. rtr36
                // follows the same pattern.
                event = new EventRtr27(job, item2);
                break;
            case rtr30:
                event = new EventRtr30(job, getItem(sourceItemVid), descriptor);
                break;
            case rtr32:
                // The transporter comes after the descriptor in this constructor and needs a
                // RoleHint.
                event = new EventRtr32(job, getItem(sourceItemVid), descriptor, getTransporter(eventParameters, hints));
                break;
            case rtr36:
                Identifiable item3 = getItem(sourceItemVid);
                event = new EventRtr36(job, item3);
                break;
            case rtrf3:
                // Only the first StringHint; no job is passed.
                event = new EventRtrf3(getRawValue(hints, true).get(0));
                break;
            case rtrf5:
                // Job, first StringHint and transporter; throws without a StringHint or a
                // RoleHint.
                event = new EventRtrf5(job, getRawValue(hints, true).get(0), getTransporter(eventParameters, hints));
                break;
            case rtrf11:
                // Job and first StringHint only; rtrf14 below has the same shape.
                event = new EventRtrf11(job, getRawValue(hints, true).get(0));
                break;
            case rtrf14:
                event = new EventRtrf14(job, getRawValue(hints, true).get(0));
                break;
            case becr002:
                // Job, source item and descriptor; becr004 and joex141 share this shape.
                event = new EventBecr002(job, getItem(sourceItemVid), descriptor);
                break;
            case becr004:
                event = new EventBecr004(job, getItem(sourceItemVid), descriptor);
                break;
            case becr007:
                severity = NotificationService.SEVERITY.WARNING;
                // The only becr case lowered to a warning.
                event = new EventBecr007(job, getItem(sourceItemVid), descriptor);
                break;
            case joex141:
                event = new EventJoex141(job, getItem(sourceItemVid), descriptor);
                break;
            default:
                // Any id without a case, including one produced by an overridden convertEventId,
                // ends here.
                throw new FeatureNotSupportedException("unknown event ID " + id);
        }
        // A case that left the event null yields a null holder. Otherwise the holder keeps the
        // converted id, the final severity, the event and the listener, and post later reads the
        // event and the severity from it.
        return (event == null) ? null : new PluginEventHolderImpl(id, severity, event, eventListener);
    }

    /**
     * Needs a resolvable source vid for non-REPLICATION jobs, since getName is called on the
     * looked-up item; a null vid gives a null item here.
     */
    private String getReplicaName(Job job, String sourceItemVid, String targetName) {
        String replicaName;
        switch (job.getType()) {
            case REPLICATION:
                replicaName = targetName;
                break;
            default:
                Identifiable sourceVm = getItem(sourceItemVid);
                replicaName = sourceVm.getName();
                break;
        }
        return replicaName;
    }

    /**
     * Collects, in order, the text of every hint whose class is exactly StringHint, so subclasses
     * of it are skipped. Example: [StringHint "a", RoleHint, StringHint "b"] gives ["a", "b"].
     * With none it throws when failOnError is set, otherwise it returns an immutable empty list.
     */
    private List<String> getRawValue(Hint[] hints, boolean failOnError) {
        List<String> stringList = new ArrayList<>();
        for (Hint hint : hints) {
            if (hint.getClass().equals(StringHint.class)) {
                String result = ((StringHint) hint).getText();
                stringList.add(result);
            }
        }
        if (stringList.isEmpty()) {
            if (failOnError) {
                throw new FeatureNotSupportedException("raw value hint is absent");
            } else {
                return Collections.emptyList();
            }
        }
        return stringList;
    }

    /**
     * Returns the value of the first hint whose class is exactly LongNumberHint. With none, it
     * throws when failOnError is set and returns 0 otherwise, so a genuine 0 cannot be told apart
     * from an absent hint on that path.
     */
    private long getLongValue(Hint[] hints, boolean failOnError) {
        for (Hint hint : hints) {
            if (hint.getClass().equals(LongNumberHint.class)) {
                return ((LongNumberHint) hint).getValue();
            }
        }
        if (failOnError) {
            throw new FeatureNotSupportedException("long number value hint is absent");
        } else {
            return 0;
        }
    }

    private long getRequiredLongValue(Hint[] hints) {
        return getLongValue(hints, true);
    }

    /**
     * Each hint whose class is exactly LocalizedStringHint is rendered through Lang.get with its
     * key and parameters, in array order. An empty result throws or gives an immutable empty list,
     * just as in getRawValue.
     */
    private List<String> getLocalizedValue(Hint[] hints, boolean failOnError) {
        List<String> stringList = new ArrayList<>();
        for (Hint hint : hints) {
            if (hint.getClass().equals(LocalizedStringHint.class)) {
                Object[] parameters = ((LocalizedStringHint) hint).getParameters();
                String result = Lang.get(((LocalizedStringHint) hint).getKey(), parameters);
                stringList.add(result);
            }
        }
        if (stringList.isEmpty()) {
            if (failOnError) {
                throw new FeatureNotSupportedException("localized value hint is absent");
            } else {
                return Collections.emptyList();
            }
        }
        return stringList;
    }

    /**
     * Returns the first StringHint text; getRawValue throws FeatureNotSupportedException when
     * there is none.
     */
    private String getRequiredRawValue(Hint[] hints) {
        List<String> stringList = getRawValue(hints, true);
        return stringList.isEmpty() ? null : stringList.get(0);
    }

    /**
     * Returns the first rendered LocalizedStringHint; throws when there is none.
     */
    private String getRequiredLocalizedValue(Hint[] hints) {
        List<String> stringList = getLocalizedValue(hints, true);
        return stringList.isEmpty() ? null : stringList.get(0);
    }

    /**
     * Returns the first StringHint text, or null when there is none.
     */
    private String getOptionalRawValue(Hint[] hints) {
        List<String> stringList = getRawValue(hints, false);
        return stringList.isEmpty() ? null : stringList.get(0);
    }

    /**
     * Returns the first rendered localized text, or null when there is none.
     */
    private String getOptionalLocalizedValue(Hint[] hints) {
        List<String> stringList = getLocalizedValue(hints, false);
        return stringList.isEmpty() ? null : stringList.get(0);
    }

    /**
     * Localized text wins regardless of position: [StringHint "a", LocalizedStringHint k] gives
     * the text for k, and "a" is used only when no localized hint exists.
     */
    private String getOptionalLocalizedOrRawValue(Hint[] hints) {
        String value = getOptionalLocalizedValue(hints);
        if (value == null) {
            value = getOptionalRawValue(hints);
        }
        return value;
    }

    /**
     * Ignores hints. BACKUP and BACKUP_COPY use the target storage vid. FLASH_BOOT uses the source
     * storage vid when set, otherwise the repository of the source backup object, so the source
     * vid must resolve to a BackupObject. Any other type throws.
     */
    private BackupRepository getRepositoryForFbAndSv(Job job, String sourceItemVid, String sourceStorageVid, String targetStorageVid) {
        BackupRepository repository;
        switch (job.getType()) {
            case BACKUP:
            case BACKUP_COPY:
                repository = (BackupRepository) InventoryUtils.get(gr, targetStorageVid);
                break;
            case FLASH_BOOT:
                if (sourceStorageVid != null) {
                    repository = (BackupRepository) InventoryUtils.get(gr, sourceStorageVid);
                } else {
                    repository = ((BackupObject) getItem(sourceItemVid)).getRepository();
                }
                break;
            default:
                throw new FeatureNotSupportedException("unknown job type " + job.getType());
        }
        return repository;
    }

    /**
     * The first hint whose class is exactly RoleHint decides the direction. SOURCE requires the
     * source vid to be a backup object, then prefers sourceStorageVid over that object's
     * repository; TARGET uses targetStorageVid. Without a RoleHint, BACKUP means target,
     * FLASH_BOOT and RECOVERY_VMS mean source, and BACKUP_COPY throws, so backup-copy events must
     * carry a RoleHint.
     */
    protected BackupRepository getRepository(final Job job, final String sourceItemVid, final String sourceStorageVid,
            final String targetStorageVid, final Hint[] hints) {
        Hint hint = null;
        for (Hint candidate : hints) {
            if (candidate.getClass().equals(RoleHint.class)) {
                hint = candidate;
                break;
            }
        }

        final BackupRepository repository;
        if (hint != null) {
            final NotificationService.JOB_ROLE role = ((RoleHint) hint).getRole();
            switch (role) {
                case SOURCE:
                    if (!InventoryUtils.is(ResourceConstants.TYPE.BACKUP_OBJECT, sourceItemVid)) {
                        throw new FeatureNotSupportedException("unsupported source type");
                    }
                    if (sourceStorageVid != null) {
                        repository = (BackupRepository) InventoryUtils.get(gr, sourceStorageVid);
                    } else {
                        BackupObject backupObject = (BackupObject) getItem(sourceItemVid);
                        repository = backupObject.getRepository();
                    }
                    break;
                case TARGET:
                    repository = (BackupRepository) InventoryUtils.get(gr, targetStorageVid);
                    break;
                default:
                    throw new FeatureNotSupportedException("unknown direction " + role);
            }
        } else {
            switch (job.getType()) {
                case BACKUP:
                    repository = (BackupRepository) InventoryUtils.get(gr, targetStorageVid);
                    break;

                case BACKUP_COPY:
                    throw new FeatureNotSupportedException("unknown direction");

                case FLASH_BOOT:
                case RECOVERY_VMS:
                    if (!InventoryUtils.is(ResourceConstants.TYPE.BACKUP_OBJECT, sourceItemVid)) {
                        throw new FeatureNotSupportedException("unsupported source type");
                    }
                    if (sourceStorageVid != null) {
                        repository = (BackupRepository) InventoryUtils.get(gr, sourceStorageVid);
                    } else {
                        repository = ((BackupObject) getItem(sourceItemVid)).getRepository();
                    }
                    break;

                default:
                    throw new FeatureNotSupportedException("unknown job type " + job.getType());
            }
        }
        return repository;
    }

    /**
     * A TapeHint takes precedence over any repository. Both results are returned as StorageType.
     */
    private StorageType getBackupDataStorage(Job job, String sourceItemVid, String sourceStorageVid,
            String targetStorageVid, Hint[] hints) {
        if (getTapeHint(hints) != null) {
            return getTapeDevice(getTapeHint(hints));
        }
        return getRepository(job, sourceItemVid, sourceStorageVid, targetStorageVid, hints);
    }

    /**
     * A RoleHint picks the source VM's host or the object at targetLuVid. Without one,
     * REPLICATION, FLASH_BOOT and RECOVERY_VMS use targetLuVid, while BACKUP uses the verification
     * target from the job options during VM_VERIFICATION and the source VM's host otherwise; other
     * job types throw.
     */
    private Identifiable getHost(final Job job, final String sourceItemVid, final String targetLuVid, final Hint[] hints,
            final EventConstants.ACTIVITY jobAction) {
        Hint hint = null;
        for (Hint candidate : hints) {
            if (candidate.getClass().equals(RoleHint.class)) {
                hint = candidate;
                break;
            }
        }

        final Identifiable hostOrCluster;
        if (hint != null) {
            final NotificationService.JOB_ROLE role = ((RoleHint) hint).getRole();
            switch (role) {
                case SOURCE:
                    VirtualMachine vm = (VirtualMachine) InventoryUtils.get(gr, sourceItemVid);
                    hostOrCluster = vm.getHost();
                    break;
                case TARGET:
                    hostOrCluster = (Identifiable) InventoryUtils.get(gr, targetLuVid);
                    break;
                default:
                    throw new FeatureNotSupportedException("unknown direction " + role);
            }
        } else {
            switch (job.getType()) {
                case REPLICATION:
                case FLASH_BOOT:
                case RECOVERY_VMS:
                    hostOrCluster = (Identifiable) InventoryUtils.get(gr, targetLuVid);
                    break;
                case BACKUP:
                    if (jobAction == EventConstants.ACTIVITY.VM_VERIFICATION) {
                        hostOrCluster = (Identifiable) InventoryUtils.get(gr, job.getJobOptions().getVmVerificationTargetVid());
                    } else {
                        VirtualMachine vm = (VirtualMachine) InventoryUtils.get(gr, sourceItemVid);
                        hostOrCluster = vm.getHost();
                    }
                    break;
                default:
                    throw new FeatureNotSupportedException("unknown job type " + job.getType());
            }
        }
        // For the hypervisor type tested below, a result that is DiscoveryItemAware is replaced by
        // its discovery item. Results of other types, and results with no TypeInfo, are returned
        // unchanged.
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(hostOrCluster);
        if (typeInfo != null) {
            if (CommonConstants.HvType.VMWARE.equals(typeInfo.getHvType())) {
                if (hostOrCluster instanceof DiscoveryItemAware) {
                    return ((DiscoveryItemAware) hostOrCluster).getDiscoveryItem();
                }
            }
        }

        return hostOrCluster;
    }

    /**
     * Chooses by job type alone and does not replace the result with a discovery item, unlike
     * getHost. BACKUP and BACKUP_COPY use the verification target vid from the job options,
     * FLASH_BOOT uses targetLuVid, and every other type throws.
     */
    private Identifiable getHostForFbAndVv(Job job, String targetLuVid) {
        Identifiable hostOrCluster;
        switch (job.getType()) {
            case REPLICATION:
            case RECOVERY_VMS:
                throw new FeatureNotSupportedException("unsupported job type for getHostForFbAndVv: " + job.getType());
            case BACKUP:
            case BACKUP_COPY:
                hostOrCluster = (Identifiable) InventoryUtils.get(gr, job.getJobOptions().getVmVerificationTargetVid());
                break;
            case FLASH_BOOT:
                hostOrCluster = (Identifiable) InventoryUtils.get(gr, targetLuVid);
                break;
            default:
                throw new FeatureNotSupportedException("unknown job type " + job.getType());
        }
        return hostOrCluster;
    }

    /**
     * A RoleHint is required. SOURCE returns the reattached source transporter from the parameters
     * and TARGET the target transporter; any other role throws.
     */
    protected TransporterHost getTransporter(final EventParameters params, final Hint[] hints) {
        Hint hint = null;
        for (Hint candidate : hints) {
            if (candidate.getClass().equals(RoleHint.class)) {
                hint = candidate;
                break;
            }
        }

        if (hint == null) {
            throw new FeatureNotSupportedException("transporter role hint is absent");
        }

        final NotificationService.JOB_ROLE role = ((RoleHint) hint).getRole();

        final TransporterHost transporter;
        switch (role) {
            case SOURCE:
                transporter = gr.reattach(params.getSourceTransporter());
                break;
            case TARGET:
                transporter = gr.reattach(params.getTargetTransporter());
                break;
            default:
                throw new FeatureNotSupportedException("unknown direction " + role);
        }
        return transporter;
    }

    /**
     * Mirrors getTransporter with the roles swapped: a SOURCE RoleHint returns the target
     * transporter, so error10 with a transporter-to-transporter connection names the source
     * transporter first and the target second.
     */
    private TransporterHost getOtherTransporter(final EventParameters eventParameters, final Hint[] hints) {
        Hint hint = null;
        for (Hint candidate : hints) {
            if (candidate.getClass().equals(RoleHint.class)) {
                hint = candidate;
                break;
            }
        }

        if (hint == null) {
            throw new FeatureNotSupportedException("transporter role hint is absent");
        }

        final NotificationService.JOB_ROLE role = ((RoleHint) hint).getRole();
        final TransporterHost transporter;
        switch (role) {
            case SOURCE:
                transporter = gr.reattach(eventParameters.getTargetTransporter());
                break;
            case TARGET:
                transporter = gr.reattach(eventParameters.getSourceTransporter());
                break;
            default:
                throw new FeatureNotSupportedException("unknown direction " + role);
        }
        return transporter;
    }

    /**
     * Requires a RoleHint. The flag in the pair is true for SOURCE and false for TARGET, telling
     * the event which side the VM came from.
     */
    private Pair<VirtualMachine, Boolean> getVm(String sourceItemVid, String targetItemVid, Hint[] hints) {
        Hint hint = null;
        for (Hint candidate : hints) {
            if (candidate.getClass().equals(RoleHint.class)) {
                hint = candidate;
                break;
            }
        }

        if (hint == null) {
            throw new FeatureNotSupportedException("VM role hint is absent");
        }

        final VirtualMachine vm;
        final boolean isSource;
        final NotificationService.JOB_ROLE role = ((RoleHint) hint).getRole();
        switch (role) {
            case SOURCE:
                vm = (VirtualMachine) InventoryUtils.get(gr, sourceItemVid);
                isSource = true;
                break;
            case TARGET:
                vm = (VirtualMachine) InventoryUtils.get(gr, targetItemVid);
                isSource = false;
                break;
            default:
                throw new FeatureNotSupportedException("unknown direction " + role);
        }

        return new ImmutablePair<>(vm, isSource);
    }

    /**
     * The VM is cast to DiscoveryItemAware, so a non-null VM must implement it; a null VM gives a
     * null discovery item instead of a failure.
     */
    private Pair<VirtualMachine, DiscoveryItem> getVmAndDi(String sourceItemVid, String targetItemVid, Hint[] hints) {
        Hint hint = null;
        for (Hint candidate : hints) {
            if (candidate.getClass().equals(RoleHint.class)) {
                hint = candidate;
                break;
            }
        }

        if (hint == null) {
            throw new FeatureNotSupportedException("VM role hint is absent");
        }

        final VirtualMachine vm;
        final NotificationService.JOB_ROLE role = ((RoleHint) hint).getRole();
        switch (role) {
            case SOURCE:
                vm = (VirtualMachine) InventoryUtils.get(gr, sourceItemVid);
                break;
            case TARGET:
                vm = (VirtualMachine) InventoryUtils.get(gr, targetItemVid);
                break;
            default:
                throw new FeatureNotSupportedException("unknown direction " + role);
        }
        DiscoveryItem di = (vm == null) ? null : ((DiscoveryItemAware) vm).getDiscoveryItem();
        return new ImmutablePair<>(vm, di);
    }

    /**
     * Only the first hint whose class is exactly ConnectionHint is checked. When it reports a
     * transporter-to-transporter connection, the opposite transporter is returned; otherwise
     * getHost runs with the source vid and target LU vid from the parameters.
     */
    private Identifiable getHostOrOtherTransporter(Job job, EventParameters eventParameters, Hint[] hints, final EventConstants.ACTIVITY activity) {
        Hint hint = null;
        for (Hint candidate : hints) {
            if (candidate.getClass().equals(ConnectionHint.class)) {
                hint = candidate;
                break;
            }
        }
        if (hint != null && ((ConnectionHint) hint).isTransporterToTransporterConnection()) {
            return getOtherTransporter(eventParameters, hints);
        }
        return getHost(job, eventParameters.getSourceVid(), eventParameters.getTargetLuVid(), hints, activity);
    }

    protected Identifiable getItem(final @N String vid) {
        // A null vid returns null without any lookup, which is why cases with an optional source
        // still build their event with a null item.
        return (vid == null) ? null : (Identifiable) InventoryUtils.get(gr, vid);
    }

    /**
     * There is no break, so when several TapeHints are present the last one wins; null when there
     * is none.
     */
    private TapeHint getTapeHint(final Hint[] hints) {
        TapeHint tapeHint = null;
        for (Hint candidate : hints) {
            if (candidate.getClass().equals(TapeHint.class)) {
                tapeHint = (TapeHint) candidate;
            }
        }
        return tapeHint;
    }

    private TapeDevice getTapeDevice(final TapeHint tapeHint) {
        String deviceUuid;
        // The library uuid is preferred and the drive uuid is used only when it is null. Example:
        // library "L" and drive "D" gives "L"; library null gives "D".
        deviceUuid = (tapeHint.getLibraryUuid() != null) ? tapeHint.getLibraryUuid() : tapeHint.getDriveUuid();
        return gr.getSingleByAttribute(TapeDevice.class, null, "uuid", deviceUuid);
    }

    private String getTapeDeviceType(final TapeDevice tapeDevice) {
        // Only TAPE_STANDALONE_DRIVE gets the standalone label; every other device type is
        // labelled as a library.
        if (TapeDevice.TYPE.TAPE_STANDALONE_DRIVE == tapeDevice.getType()) {
            return Lang.get("common.type.tapestandalonedrive");
        }
        return Lang.get("common.type.tapelibrary");
    }

    private TapeCartridge getTapeCartridge(final TapeHint tapeHint) {
        // Looked up by the cartridge uuid from the hint; the hint must be non-null.
        return gr.getSingleByAttribute(TapeCartridge.class, null, "uuid", tapeHint.getCartridgeUuid());
    }

    /**
     * Only BACKUP_COPY (write) and RECOVERY_VMS_FROM_TAPE (read) get a label; other job types
     * return null.
     */
    private String getActionName(final Job job) {
        String actionName = null;
        switch (job.getType()) {
            case BACKUP_COPY:
                actionName = Lang.get("services.tape.action.write");
                break;
            case RECOVERY_VMS_FROM_TAPE:
                actionName = Lang.get("services.tape.action.read");
                break;
            default:
                // do nothing
                break;
        }
        return actionName;
    }

    /**
     * True only when the job's hypervisor integration reports direct connect as unsupported and
     * the transporter either is itself a proxy or has a proxy in its deployment info. The &&
     * short-circuits, so when direct connect is supported the proxy flag is never read.
     */
    private boolean isErrorFromUnsupportedDirectConnect(Job job, TransporterHost transporterHost) {
        TransporterHost proxyTransporterHost = null;
        try {
            // Any exception here leaves proxyTransporterHost null, so a failed lookup counts as
            // having no proxy from deployment info.
            proxyTransporterHost = transporterHost.getProxyTransporterFromDeploymentInfo(gr);
        } catch (Exception e) {
            // do nothing
        }

        return !integrationLocatorService.get(JobManagementIntegration.class, job.getHvType()).isDirectConnectSupported()
                && (transporterHost.getIsProxyTransporter() || proxyTransporterHost != null);
    }
}
