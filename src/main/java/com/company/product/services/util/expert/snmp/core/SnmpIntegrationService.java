/*
 * Forwards each database-backed event from the alerter to one SNMP manager as a trap, either
 * SNMPv2c with a community string or SNMPv3 with a USM user, over UDP, TCP or TLS. At startup it
 * reads the enable flag from the master tenant, makes sure a local engine id is stored and, when
 * enabled, loads every setting into the shared SnmpConfiguration, registers the USM user and
 * subscribes handleRawEvent. Later setting changes edit that configuration in place and can toggle
 * the integration on or off. Each trap carries identifying bindings and then the event fields as
 * children of one root OID, and is sent through a single Snmp instance that is reused until the
 * transport changes or the integration stops.
 */
package com.company.product.services.util.expert.snmp.core;

import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.GenericEventListener;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.expert.snmp.core.dto.SnmpConfiguration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.NetUtils;
import com.company.product.utils.StringUtils;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.DateTime;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthHMAC128SHA224;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthHMAC256SHA384;
import org.snmp4j.security.AuthHMAC384SHA512;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.TlsAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.transport.TLSTM;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SnmpIntegrationService {

    /**
     * Used for logging, for registering this bean's annotated listeners, and for subscribing and
     * unsubscribing the raw event listener.
     */
    @Autowired
    @Qualifier(value = "AlerterMain")
    private Alerter alerter;
    @Autowired
    @Qualifier(value = "SettingsService")
    private SettingsService settingsService;

    /**
     * Volatile because it is written by the setting-change handler and read by handleRawEvent on
     * whichever thread delivers events.
     */
    private volatile boolean useIntegration = false;
    /**
     * Static and shared: loadSettings replaces it with a new object, while onSettingChanged edits
     * the current object field by field, so a later loadSettings overwrites any in-place edits
     * with the stored settings.
     */
    private static SnmpConfiguration loadedConfiguration = new SnmpConfiguration();

    // the raw event listener - it receives the handled database event
    private final GenericEventListener<BasicEvent> rawEventListener = this::handleRawEvent;

    /**
     * Static because the USM it guards is registered in the process-wide SecurityModels singleton,
     * not in this bean.
     */
    private static final Object LOCK = new Object();

    // the Snmp instance that sends the traps and the transport it was built for, see send
    private Snmp snmp;
    /**
     * Records which transport snmp was built for, so send can detect a transport change and
     * rebuild.
     */
    private SnmpIntegrationConstants.TRANSPORT snmpTransport;

    /**
     * The format yields 1.3.6.1.4.1.99999.1.1.1.2.1, under the private enterprises arc; it is sent
     * as the value of snmpTrapOID, so every event uses this one trap type.
     */
    private static final OID GENERIC_EVENT_OID = new OID(String.format("1.3.6.1.4.1.%d.%d.%d.%d.%d.%d", 99999, 1, 1, 1, 2, 1));
    /**
     * Parent of every event and product field; each field becomes one child arc, so a child
     * identifier of 5 gives 1.3.6.1.4.1.99999.1.1.1.3.5.
     */
    private static final OID EVENT_FIELDS_ROOT_OID = new OID(String.format("1.3.6.1.4.1.%d.%d.%d.%d.%d", 99999, 1, 1, 1, 3));

    @PostConstruct
    private void init() {

        // we require settings from the master db
        new RunAsClosureNoReturn() {
            @Override
            public void execute() throws Exception {

                // Index 0 is the enable flag and index 1 the stored engine id, in the order the
                // names are passed.
                List<String> values = settingsService.getValues(
                        "system.events.use.snmp.integration",
                        "system.events.snmp.local.engine.id"
                );

                // create local-engine id if not exists
                if (StringUtils.isEmpty(values.get(1)))
                    createLocalEngineIdRecord();

                // Boolean.valueOf yields true only for "true" in any letter case, so a missing or
                // null flag leaves the integration off.
                initialize(Boolean.valueOf(values.get(0)));

            }
        }.runAsMasterSystemNoException();

        // register the event listeners of this instance
        alerter.addListenersForInstance(this);

    }

    @EventListener
    private void onSettingChanged(SettingChangedEvent event) {

        // do not listen to tenant changes
        if (!MultitenancyInfoService.isMasterTenant())
            return;

        String newValue = event.getNewValue();
        String name = event.getName();

        if ("system.events.use.snmp.integration".equals(name)) {

            Boolean enable = Boolean.valueOf(newValue);
            // Only a real change reaches initialize, so a repeated value neither reloads settings
            // nor subscribes the raw listener a second time.
            if (!enable.equals(useIntegration))
                initialize(enable);

        } else if ("system.events.snmp.host".equals(name)) {
            // The setting handlers below change the shared configuration in place. A change to a
            // setting that the USM user is built from rebuilds the user while integration is on;
            // otherwise loadSettings builds it when integration is switched on.
            loadedConfiguration.setHost(newValue);
            // The address is looked up here, when the host changes, so a trap does not have to
            // resolve the name.
            updateResolvedTargetHost(newValue);
        } else if ("system.events.snmp.port".equals(name)) {
            // Integer.parseInt throws NumberFormatException on a non-numeric value, which leaves
            // the port unchanged and ends the handler; a null value falls back to the UDP default
            // port.
            loadedConfiguration.setPort(newValue == null ? SnmpIntegrationConstants.PORT_UDP : Integer.parseInt(newValue));
        } else if ("system.events.snmp.transport".equals(name)) {
            // Enum valueOf needs the exact constant name, otherwise IllegalArgumentException is
            // thrown. No rebuild is needed here because send compares the transport on every trap
            // and replaces the Snmp instance when it differs.
            loadedConfiguration.setTransport(newValue == null ? SnmpIntegrationConstants.TRANSPORT.UDP : SnmpIntegrationConstants.TRANSPORT.valueOf(newValue));
        } else if ("system.events.snmp.request.timeout".equals(name)) {
            loadedConfiguration.setRequestTimeoutWithRetries(newValue == null ? SnmpIntegrationConstants.DEFAULT_REQUEST_TIMEOUT : Integer.parseInt(newValue));
        } else if ("system.events.snmp.request.retries".equals(name)) {
            // A null value means zero retries, the same default loadSettings uses.
            loadedConfiguration.setRetries(newValue == null ? 0 : Integer.parseInt(newValue));
        } else if ("system.events.snmp.version".equals(name)) {
            // A switch between v2c and v3 takes effect on the next event, because sendEvent reads
            // the version for each trap.
            loadedConfiguration.setVersion(newValue == null ? SnmpIntegrationConstants.DEFAULT_VERSION : SnmpIntegrationConstants.VERSION.valueOf(newValue));
            if (useIntegration)
                reconfigureGlobalUserList(loadedConfiguration);
        } else if ("system.events.snmp.sys.name".equals(name)) {
            loadedConfiguration.setSysName(newValue);
        } else if ("system.events.snmp.sys.contact".equals(name)) {
            loadedConfiguration.setSysContact(newValue);
        } else if ("system.events.snmp.sys.location".equals(name)) {
            loadedConfiguration.setSysLocation(newValue);
        } else if ("system.events.snmp.sys.description".equals(name)) {
            loadedConfiguration.setSysDescription(newValue);
        } else if ("system.events.snmp.username".equals(name)) {
            loadedConfiguration.setUsername(newValue);
            if (useIntegration)
                reconfigureGlobalUserList(loadedConfiguration);
        } else if ("system.events.snmp.password".equals(name)) {
            loadedConfiguration.setPassword(newValue);
            if (useIntegration)
                reconfigureGlobalUserList(loadedConfiguration);
        } else if ("system.events.snmp.encryption.password".equals(name)) {
            loadedConfiguration.setEncryptionPassword(newValue);
            if (useIntegration)
                reconfigureGlobalUserList(loadedConfiguration);
        } else if ("system.events.snmp.community.string".equals(name)) {
            // The community string is read by sendV2 for every trap, so changing it needs no
            // rebuild.
            loadedConfiguration.setCommunityString(newValue);
        } else if ("system.events.snmp.security.level".equals(name)) {
            // The security level is set on the UserTarget in sendV3 for each trap, not on the USM
            // user, which is why it does not call reconfigureGlobalUserList.
            loadedConfiguration.setSecurityLevel(newValue == null ? SnmpIntegrationConstants.DEFAULT_SECURITY_LEVEL : SnmpIntegrationConstants.SECURITY_LEVEL.valueOf(newValue));
        } else if ("system.events.snmp.authentication.protocol".equals(name)) {
            loadedConfiguration.setAuthenticationProtocol(newValue == null ? SnmpIntegrationConstants.DEFAULT_AUTHENTICATION_PROTOCOL : SnmpIntegrationConstants.AUTHENTICATION_PROTOCOL.valueOf(newValue));
            if (useIntegration)
                reconfigureGlobalUserList(loadedConfiguration);
        } else if ("system.events.snmp.privacy.protocol".equals(name)) {
            loadedConfiguration.setPrivacyProtocol(newValue == null ? SnmpIntegrationConstants.DEFAULT_PRIVACY_PROTOCOL : SnmpIntegrationConstants.PRIVACY_PROTOCOL.valueOf(newValue));
            if (useIntegration)
                reconfigureGlobalUserList(loadedConfiguration);
        }

    }

    /**
     * Settings are loaded before the flag is raised and the listener subscribed, so the first
     * event handled already sees the new configuration.
     */
    private void initialize(Boolean enable) {

        if (enable)
            loadSettings();

        useIntegration = enable;
        // When disabling, this logs the configuration loaded earlier, because nothing is reloaded
        // on that path.
        alerter.l7info(enable ? "services.expert.snmp.event.enabled" : "services.expert.snmp.event.disabled", "system.events.use.snmp.integration", String.valueOf(loadedConfiguration));

        // install or remove our raw listener
        if (enable)
            alerter.on(Event.class, rawEventListener);
        else {
            alerter.un(Event.class, rawEventListener);
            // Unsubscribing first means no new event starts a send while the shared Snmp instance
            // is being closed.
            closeSnmp();
        }

    }

    /**
     * Any failure while reading, parsing or registering is caught and logged, so initialize still
     * turns the integration on; if the failure came before the assignment, the previous
     * configuration stays in use and handleRawEvent relies on isValid to skip it.
     */
    private void loadSettings() {
        try {

            List<String> values = settingsService.getValues(
                    "system.events.snmp.host",
                    "system.events.snmp.port",
                    "system.events.snmp.transport",
                    "system.events.snmp.request.timeout",
                    "system.events.snmp.request.retries",
                    "system.events.snmp.version",
                    "system.events.snmp.local.engine.id",
                    "system.events.snmp.sys.name",
                    "system.events.snmp.sys.contact",
                    "system.events.snmp.sys.location",
                    "system.events.snmp.sys.description",
                    "system.events.snmp.username",
                    "system.events.snmp.password",
                    "system.events.snmp.encryption.password",
                    "system.events.snmp.community.string",
                    "system.events.snmp.security.level",
                    "system.events.snmp.authentication.protocol",
                    "system.events.snmp.privacy.protocol"
            );

            // List positions must match the order of the setting names above: index 0 is the host,
            // index 6 the engine id, index 17 the privacy protocol.
            loadedConfiguration = new SnmpConfiguration()
                    .setHost(values.get(0))
                    .setPort(values.get(1) == null ? SnmpIntegrationConstants.PORT_UDP : Integer.parseInt(values.get(1)))
                    .setTransport(values.get(2) == null ? SnmpIntegrationConstants.TRANSPORT.UDP : SnmpIntegrationConstants.TRANSPORT.valueOf(values.get(2)))
                    .setRequestTimeoutWithRetries(values.get(3) == null ? SnmpIntegrationConstants.DEFAULT_REQUEST_TIMEOUT : Integer.parseInt(values.get(3)))
                    .setRetries(values.get(4) == null ? 0 : Integer.parseInt(values.get(4)))
                    .setVersion(values.get(5) == null ? SnmpIntegrationConstants.DEFAULT_VERSION : SnmpIntegrationConstants.VERSION.valueOf(values.get(5)))
                    .setLocalEngineId(StringUtils.isEmpty(values.get(6)) ? MPv3.createLocalEngineID() : Base64.decodeBase64(values.get(6)))
                    .setSysName(values.get(7))
                    .setSysContact(values.get(8))
                    .setSysLocation(values.get(9))
                    .setSysDescription(values.get(10))
                    .setUsername(values.get(11))
                    .setPassword(values.get(12))
                    .setEncryptionPassword(values.get(13))
                    .setCommunityString(values.get(14))
                    .setSecurityLevel(values.get(15) == null ? SnmpIntegrationConstants.DEFAULT_SECURITY_LEVEL : SnmpIntegrationConstants.SECURITY_LEVEL.valueOf(values.get(15)))
                    .setAuthenticationProtocol(values.get(16) == null ? SnmpIntegrationConstants.DEFAULT_AUTHENTICATION_PROTOCOL : SnmpIntegrationConstants.AUTHENTICATION_PROTOCOL.valueOf(values.get(16)))
                    .setPrivacyProtocol(values.get(17) == null ? SnmpIntegrationConstants.DEFAULT_PRIVACY_PROTOCOL : SnmpIntegrationConstants.PRIVACY_PROTOCOL.valueOf(values.get(17)));

            String localHostname = NetUtils.getHostname();
            // The hostname is kept so addIdentifyingInfo can use it as sysName when none is
            // configured; when it cannot be found, a localized placeholder text is used.
            loadedConfiguration.setLocalHostname(localHostname == null ? Lang.get("services.expert.snmp.no.hostname") : localHostname);

            // convert hostname into a host
            updateResolvedTargetHost(values.get(0));

            // Runs last because the USM it builds needs the engine id, user name, passwords and
            // protocols set on the new configuration.
            reconfigureGlobalUserList(loadedConfiguration);

        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * An empty value returns at once and keeps the earlier resolved address. A name that cannot be
     * resolved stores null, which makes createTargetAddress try the lookup again for every trap.
     */
    private void updateResolvedTargetHost(String value) {
        if (StringUtils.isEmpty(value))
            return;

        try {
            loadedConfiguration.setResolvedHost(InetAddress.getByName(value));
        } catch (UnknownHostException e) {
            loadedConfiguration.setResolvedHost(null);
        }
    }

    /**
     * Called from init before initialize, so that loadSettings, which reads the same setting,
     * finds a stored id rather than making a new one on each load. A failed write is only logged.
     */
    private void createLocalEngineIdRecord() {
        try {

            byte[] engineId = MPv3.createLocalEngineID();
            // Encoded with Base64 so the raw engine id bytes can be stored as a text setting;
            // loadSettings decodes them back.
            settingsService.setValue("system.events.snmp.local.engine.id", Base64.encodeBase64String(engineId));

        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Builds a fresh USM with the local engine id and zero engine boots. Registering it under its
     * model id replaces any USM already in the SecurityModels singleton, so at most the one
     * configured user is known; without user info the USM model is removed instead.
     */
    private void reconfigureGlobalUserList(SnmpConfiguration configuration) {
        USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(configuration.getLocalEngineId()), 0);
        synchronized (LOCK) {
            if (configuration.hasUserInfo()) {

                // add security model
                SecurityModels.getInstance().addSecurityModel(usm);

                // add user to usm instance
                usm.addUser(
                        new OctetString(configuration.getUsername()),
                        new UsmUser(
                                new OctetString(configuration.getUsername()),
                                toAuthenticationProtocol(configuration.getAuthenticationProtocol()),
                                StringUtils.isEmpty(configuration.getPassword()) ? null : new OctetString(configuration.getPassword()),
                                toPrivacyProtocol(configuration.getPrivacyProtocol()),
                                StringUtils.isEmpty(configuration.getEncryptionPassword()) ? null : new OctetString(configuration.getEncryptionPassword())
                        )
                );

            } else {
                // remove the usm security model entirely
                SecurityModels.getInstance().removeSecurityModel(new Integer32(usm.getID()));
            }
        }
    }

    /**
     * Signature matches GenericEventListener, so it can be used as rawEventListener; only the
     * databaseEvent argument is used.
     */
    private void handleRawEvent(Enum source, BasicEvent event, Event databaseEvent) {

        // Skips events that arrive while disabled, that have no database record, or when the
        // configuration is incomplete.
        if (!useIntegration || databaseEvent == null || !loadedConfiguration.isValid())
            return;

        try {

            sendEvent(loadedConfiguration, databaseEvent);

        } catch (IOException e) {
            // IOException, including an UnknownHostException from createTargetAddress, is wrapped
            // unchecked and thrown back to the caller that delivered the event.
            throw new RuntimeException(e);
        }
    }

    private void sendEvent(SnmpConfiguration configuration, Event databaseEvent) throws IOException {
        // Only V2C and V3 are handled; any other version ends in FeatureNotSupportedException
        // before a PDU is built.
        switch (configuration.getVersion()) {
            case V2C:
                sendV2(configuration, databaseEvent);
                break;
            case V3:
                sendV3(configuration, databaseEvent);
                break;
            default:
                throw new FeatureNotSupportedException("unsupported version: " + configuration.getVersion());
        }
    }

    private void sendV2(SnmpConfiguration configuration, Event databaseEvent) throws IOException {

        PDU trap = new PDU();
        trap.setType(PDU.TRAP);

        CommunityTarget target = new CommunityTarget();
        target.setAddress(createTargetAddress(configuration));
        // Community, retries and timeout are read from the configuration for each trap, so setting
        // changes apply without any rebuild.
        target.setCommunity(new OctetString(configuration.getCommunityString()));
        target.setVersion(SnmpConstants.version2c);
        target.setRetries(configuration.getRetries());
        target.setTimeout(configuration.getRequestTimeoutWithRetries());

        addIdentifyingInfo(trap, configuration, databaseEvent);
        addEventInfo(trap, databaseEvent, MultitenancyInfoService.getTenantIdentifier());

        // It is sent with no response listener, so nothing waits for a reply.
        send(configuration, trap, target);
    }

    private void sendV3(SnmpConfiguration configuration, Event databaseEvent) throws IOException {

        // The engine id that the USM was built with is also used as the context engine id of the
        // scoped PDU.
        OctetString localEngineId = new OctetString(configuration.getLocalEngineId());
        // The product name from VersionService is used as the SNMPv3 context name.
        OctetString contextName = new OctetString(VersionService.getProductVersion().getProductName());

        ScopedPDU trap = new ScopedPDU();
        trap.setType(PDU.TRAP);
        trap.setContextEngineID(localEngineId);
        trap.setContextName(contextName);

        UserTarget target = new UserTarget();
        target.setAddress(createTargetAddress(configuration));
        // The target's security name must match the user name registered in
        // reconfigureGlobalUserList for the USM to find the user's keys.
        target.setSecurityLevel(toSecurityLevel(configuration.getSecurityLevel()));
        target.setSecurityName(new OctetString(configuration.getUsername()));
        target.setRetries(configuration.getRetries());
        target.setTimeout(configuration.getRequestTimeoutWithRetries());
        target.setVersion(SnmpConstants.version3);

        addIdentifyingInfo(trap, configuration, databaseEvent);
        addEventInfo(trap, databaseEvent, MultitenancyInfoService.getTenantIdentifier());

        send(configuration, trap, target);
    }

    /**
     * All traps share one Snmp instance, built on first use for the configured transport. It is
     * closed when the transport changes, integration is switched off or the service is destroyed,
     * not after each send: a TCP or TLS trap is written asynchronously and closing at once drops it.
     */
    private synchronized void send(SnmpConfiguration configuration, PDU trap, Target<?> target) throws IOException {
        // For example, after the transport moves from UDP to TCP, the next trap closes the UDP
        // instance and builds a TCP one.
        if (snmp != null && snmpTransport != configuration.getTransport())
            closeSnmp();
        if (snmp == null) {
            snmp = new Snmp(toTransportMapping(configuration));
            snmpTransport = configuration.getTransport();
        }
        // Passing no response listener and no handle sends the trap without waiting for any reply;
        // synchronized keeps closeSnmp from closing the instance mid-send.
        snmp.send(trap, target, null, null);
    }

    @PreDestroy
    private synchronized void closeSnmp() {
        // Also runs at shutdown through @PreDestroy, so it must allow for an instance that was
        // never built.
        if (snmp == null)
            return;
        try {
            snmp.close();
        } catch (IOException e) {
            alerter.error(e);
        }
        // Cleared even when close fails, so the next send always builds a new instance rather than
        // reusing a closed one.
        snmp = null;
    }

    private void addEventInfo(PDU trap, Event event, String tenantIdentifier) {
        // The value of snmpTrapOID is the fixed generic event OID, so managers tell events apart
        // by the field values and not by trap type.
        trap.add(
                new VariableBinding(SnmpConstants.snmpTrapOID, GENERIC_EVENT_OID)
        );

        // The tenant identifier is passed in from the current tenant, not read from the event.
        addTrapFields(trap, EVENT_FIELDS_ROOT_OID,
                SnmpIntegrationConstants.EVENT_NAME, event.getName(),
                SnmpIntegrationConstants.EVENT_ID, event.getId(),
                SnmpIntegrationConstants.EVENT_ADDED, event.getAdded(),
                SnmpIntegrationConstants.EVENT_SEVERITY, event.getSeverity(),
                SnmpIntegrationConstants.EVENT_TYPE, event.getType(),
                SnmpIntegrationConstants.EVENT_TENANT, tenantIdentifier,
                SnmpIntegrationConstants.EVENT_JOB, event.getJobId(),
                SnmpIntegrationConstants.EVENT_JOB_EXECUTION, event.getJobExecutionId(),
                SnmpIntegrationConstants.EVENT_JOB_SCHEDULE, event.getJobScheduleName(),
                SnmpIntegrationConstants.EVENT_USER, event.getTriggeredByUserId(),
                SnmpIntegrationConstants.EVENT_TITLE, event.getTitle(),
                SnmpIntegrationConstants.EVENT_DESCRIPTION, event.getDescription()
        );
    }

    // values are pairs of child identifier and field value
    private void addTrapFields(PDU trap, OID rootOid, Object... values) {
        // Steps by two through child identifier and value pairs; an odd count would make values[i
        // + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < values.length; i += 2) {
            addTrapField(trap, createChildOid(rootOid, values[i]), values[i + 1]);
        }
    }

    private static OID createChildOid(OID oid, Object childIdentifier) {
        // The child identifier must be a boxed Integer; anything else fails the cast with
        // ClassCastException. The result is the root's arcs with the child appended.
        return new OID(oid.getValue(), (int) childIdentifier);
    }

    private void addTrapField(PDU trap, OID oid, @N Object value) {
        Object o;

        // A null value still adds a binding holding Null, so the field is present in every trap.
        if (value == null) {
            o = new Null();
        } else {
            String parsedValue;
            if (value instanceof DateTime) {
                // A DateTime is sent as epoch milliseconds in text, so a time one second after the
                // epoch becomes "1000".
                parsedValue = String.valueOf(((DateTime) value).getMillis());
            } else {
                // Every other value, numbers included, is sent as its text, so an id of 42 becomes
                // the string "42".
                parsedValue = String.valueOf(value);
            }

            o = new OctetString(parsedValue);
        }

        trap.add(
                new VariableBinding(oid, (Variable) o)
        );
    }

    private void addIdentifyingInfo(PDU trap, SnmpConfiguration configuration, Event databaseEvent) {

        long uptime = ManagementFactory.getRuntimeMXBean().getUptime();
        // JVM uptime is in milliseconds while TimeTicks counts hundredths of a second, so 123456
        // ms becomes 12345 ticks.
        trap.add(
                new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(uptime / 10))
        );

        // sysName is always sent, falling back to the local hostname stored by loadSettings when
        // no name is configured.
        trap.add(
                new VariableBinding(SnmpConstants.sysName, new OctetString(StringUtils.isEmpty(configuration.getSysName()) ? configuration.getLocalHostname() : configuration.getSysName()))
        );
        // Contact, location and description are added only when set, so their bindings are left
        // out entirely when empty.
        if (!StringUtils.isEmpty(configuration.getSysContact()))
            trap.add(
                    new VariableBinding(SnmpConstants.sysContact, new OctetString(configuration.getSysContact()))
            );
        if (!StringUtils.isEmpty(configuration.getSysLocation()))
            trap.add(
                    new VariableBinding(SnmpConstants.sysLocation, new OctetString(configuration.getSysLocation()))
            );
        if (!StringUtils.isEmpty(configuration.getSysDescription()))
            trap.add(
                    new VariableBinding(SnmpConstants.sysDescr, new OctetString(configuration.getSysDescription()))
            );

        // Product company, name and version share the root used by the event fields, so their
        // child identifiers must not clash with the event ones.
        addTrapFields(trap, EVENT_FIELDS_ROOT_OID,
                SnmpIntegrationConstants.PRODUCT_COMPANY, VersionService.getProductVersion().getCompany(),
                SnmpIntegrationConstants.PRODUCT_NAME, VersionService.getProductVersion().getProductName(),
                SnmpIntegrationConstants.PRODUCT_VERSION, VersionService.getProductVersion().getVersion()
        );

    }

    private Address createTargetAddress(SnmpConfiguration configuration) throws UnknownHostException {
        // Uses the address cached by updateResolvedTargetHost and looks the name up again only
        // when none is cached; an UnknownHostException ends the send.
        InetAddress hostname = configuration.getResolvedHost() == null ? InetAddress.getByName(configuration.getHost()) : configuration.getResolvedHost();
        int port = configuration.getPort();

        Object o;
        // The address type must match the transport mapping chosen in toTransportMapping for the
        // same setting, or Snmp cannot route the trap.
        switch (configuration.getTransport()) {
            case UDP:
                o = new UdpAddress(hostname, port);
                break;
            case TCP:
                o = new TcpAddress(hostname, port);
                break;
            case TLS:
                o = new TlsAddress(hostname, port);
                break;
            default:
                throw new FeatureNotSupportedException("unsupported transport: " + configuration.getTransport());
        }

        return (Address) o;
    }

    /**
     * Builds a new, unbound mapping each time it is called; send calls it only when it creates the
     * shared Snmp instance.
     */
    private TransportMapping<?> toTransportMapping(SnmpConfiguration configuration) throws IOException {

        Object o;
        switch (configuration.getTransport()) {
            case UDP:
                o = new DefaultUdpTransportMapping();
                break;
            case TCP:
                o = new DefaultTcpTransportMapping();
                break;
            case TLS:
                o = new TLSTM();
                break;
            default:
                throw new FeatureNotSupportedException("unsupported transport: " + configuration.getTransport());
        }

        return (TransportMapping<?>) o;
    }

    private int toSecurityLevel(SnmpIntegrationConstants.SECURITY_LEVEL securityLevel) {

        int level;
        // Maps the configured level to the integer constants that UserTarget expects; any other
        // value throws FeatureNotSupportedException.
        switch (securityLevel) {
            case NOAUTH_NOPRIV:
                level = SecurityLevel.NOAUTH_NOPRIV;
                break;
            case AUTH_NOPRIV:
                level = SecurityLevel.AUTH_NOPRIV;
                break;
            case AUTH_PRIV:
                level = SecurityLevel.AUTH_PRIV;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported security level: " + securityLevel);
        }

        return level;
    }

    private OID toAuthenticationProtocol(SnmpIntegrationConstants.AUTHENTICATION_PROTOCOL authenticationProtocol) {

        OID protocol;
        switch (authenticationProtocol) {
            // NONE yields a null OID, which UsmUser treats as no authentication.
            case NONE:
                protocol = null;
                break;
            case MD5:
                protocol = AuthMD5.ID;
                break;
            case HMAC128SHA224:
                protocol = AuthHMAC128SHA224.ID;
                break;
            case HMAC192SHA256:
                protocol = AuthHMAC192SHA256.ID;
                break;
            case HMAC256SHA384:
                protocol = AuthHMAC256SHA384.ID;
                break;
            case HMAC384SHA512:
                protocol = AuthHMAC384SHA512.ID;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported authentication protocol: " + authenticationProtocol);
        }

        return protocol;
    }

    private OID toPrivacyProtocol(SnmpIntegrationConstants.PRIVACY_PROTOCOL privacyProtocol) {

        OID protocol;
        switch (privacyProtocol) {
            // NONE yields a null OID, which UsmUser treats as no privacy; AES265 is mapped to
            // PrivAES256.
            case NONE:
                protocol = null;
                break;
            case DES:
                protocol = PrivDES.ID;
                break;
            case TRIPLEDES:
                protocol = Priv3DES.ID;
                break;
            case AES128:
                protocol = PrivAES128.ID;
                break;
            case AES192:
                protocol = PrivAES192.ID;
                break;
            case AES265:
                protocol = PrivAES256.ID;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported privacy protocol: " + privacyProtocol);
        }

        return protocol;
    }

    // provide the mib file
    public URL getTrapsMibFile() {
        // Looks the MIB up through the thread's context class loader; ClassLoader.getResource
        // returns null when the resource is absent.
        return Thread.currentThread().getContextClassLoader().getResource("snmp/traps.mib");
    }

}
