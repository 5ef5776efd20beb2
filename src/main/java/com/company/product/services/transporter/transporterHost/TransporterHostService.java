/*
 * Reads and updates TransporterHost records, including their StateInfo and RuntimeInfo parts, for
 * the rest of the transporter services. Most mutators follow one pattern: replace the argument
 * with the result of reattach, change fields, save the changed entity or sub-entity, and log a
 * localized message through the alerter. Most methods catch any Throwable and rethrow it wrapped
 * in TransporterHostServiceException. The exceptions are getFirstAccessibleTransporterByHost,
 * getVmAgentByHost, isValidRuntimeInfo and the three helpers at the end, which log and fall back
 * or do not catch. The probe in checkTransporterAlive is the only call to the discovery service.
 */
package com.company.product.services.transporter.transporterHost;

import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.company.product.api.plugin.features.transporter.model.CapabilityInfo;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.directconnect.active.event.DirectConnectTransportersEvent;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.NetUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * The class holds no mutable state of its own, only injected collaborators and one constant, so
 * concurrent callers share nothing in this class beyond those beans.
 */
@Service
public class TransporterHostService {
    /**
     * The qualifier picks the Alerter bean registered as "AlerterTransporter" when several Alerter
     * beans exist. It carries every log line, error report and alarm this class emits.
     */
    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;
    /**
     * Used only by changeType and getNodes; every other lookup and save goes through the generic
     * resolver.
     */
    @Autowired
    private TransporterHostDao transporterHostDao;
    /**
     * Used only by checkTransporterAlive to probe a host.
     */
    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    /**
     * Passed to the probe builder as its retries count, so a dead host is retried this many times
     * before being reported unavailable.
     */
    private static final int RETRY_TO_CHECK_TRANSPORTER_ALIVE = 3;

    /**
     * Gives an explicitly local host priority over any IP match. It returns null when neither step
     * finds a host.
     */
    @Transactional(readOnly = true)
    public TransporterHost getLocal() throws TransporterHostServiceException {
        try {
            // first checking if we have transporter host marked as local
            TransporterHost result = gr.getSingleByAttribute(TransporterHost.class, null, "local", true);
            if (result != null) {
                return result;
            }
            // then checking if we have any host among available
            NetUtils.GetLocalIpResponse lip = NetUtils.getLocalIp();
            List<TransporterHost> transporterHosts = gr.getMultipleByAttribute(TransporterHost.class, null, "local", false);
            for (TransporterHost th : transporterHosts) {
                if (lip.getAvailableIps().contains(th.getHost())) {
                    return th;
                }
            }
            // Reached only when both lookups failed, so result is null at this point.
            return result;
        } catch (Throwable ex) {
            throw new TransporterHostServiceException(ex);
        }
    }

    @Transactional(readOnly = true)
    public TransporterHost getByHostAndPort(String h, int p) throws TransporterHostServiceException {
        try {
            // Attributes are given as name/value pairs, so this matches on host and port together.
            return gr.getSingleByAttribute(TransporterHost.class, null, "host", h, "port", p);
        } catch (Throwable ex) {
            throw new TransporterHostServiceException(ex);
        }
    }

    /**
     * Does nothing when reattach yields null or the status is already s. Repeated calls with the
     * same status therefore neither save nor log.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void setStatus(TransporterHost th, StateInfo.STATUS s) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            if ((th != null) && (th.getStateInfo().getStatus() != s)) {
                StateInfo si = th.getStateInfo();
                si.setStatus(s);
                // Any status other than NONE clears the current alert. Setting NONE leaves an
                // existing alert in place.
                if (StateInfo.STATUS.NONE != s) {
                    si.setAlert(null);
                }
                // Only the StateInfo is saved here; other changes on the host object are not saved
                // by this method.
                gr.saveAndFlush(si);
                alerter.l7info(Options.prefixedBy(th), "services.transporter.status.change", s);
            }
        } catch (Throwable ex) {
            throw new TransporterHostServiceException(ex);
        }
    }

    /**
     * Always resets status to NONE and progress to 0 whatever the new state is. Only an OK state
     * also clears the alert, applies pending edits, resets the change status and clears alarms.
     */
    @Transactional(rollbackFor = Throwable.class)
    public TransporterHost setState(TransporterHost th, Stateful.STATE s, Class... preserveAlarms) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            th.getStateInfo().setState(s)
                    .setStatus(StateInfo.STATUS.NONE)
                    .setProgress(0);
            if (s.isOk()) {
                th.getStateInfo().setAlert(null);
                th.applyEditChanges();
                th.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                // When preserveAlarms lists event classes, the alarm-clearing call that takes
                // those classes is used instead of clearing all alarms for the host. A null or
                // empty array selects the plain clear.
                if (preserveAlarms != null && preserveAlarms.length > 0) {
                    alerter.clearAlarmsWithPreservedEventsForItem(th, preserveAlarms);
                } else {
                    alerter.clearAlarmsForItem(th);
                }
            }
            // Saves the whole host rather than just StateInfo, because applyEditChanges may have
            // changed host fields too.
            gr.saveAndFlush(th);
            // The message key depends on whether the new state is OK, so OK and non-OK transitions
            // are logged with different texts.
            alerter.l7info(Options.prefixedBy(th), (s.isOk()) ? "services.transporter.state.change1" :
                    "services.transporter.state.change2", s);
            return th;
        } catch (Throwable ex) {
            throw new TransporterHostServiceException(ex);
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public void setAddress(TransporterHost th, String ip) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            // setHostNoRollback is used rather than a plain host setter; the value is saved
            // straight away.
            th.setHostNoRollback(ip);
            gr.saveAndFlush(th);
        } catch (Throwable ex) {
            throw new TransporterHostServiceException(ex);
        }
    }

    @Transactional(readOnly = true)
    public Collection<TransporterHost> getWithState(Stateful.STATE s) throws TransporterHostServiceException {
        try {
            // The restriction registers the stateInfo alias that the dotted attribute name refers
            // to.
            return gr.getMultipleByAttribute(TransporterHost.class,
                    Restriction.withAlias("stateInfo"),
                    "stateInfo.state", s);
        } catch (Throwable ex) {
            throw new TransporterHostServiceException(ex);
        }
    }

    @Transactional(readOnly = true)
    public Collection<TransporterHost> getInIntermediateStatuses() throws TransporterHostServiceException {
        try {
            // The value is the collection returned by getIntermediateStates, so hosts in any of
            // those statuses are returned.
            return gr.getMultipleByAttribute(TransporterHost.class,
                    Restriction.withAlias("stateInfo"),
                    "stateInfo.status", StateInfo.STATUS.getIntermediateStates());
        } catch (Throwable ex) {
            throw new TransporterHostServiceException(ex);
        }
    }

    /**
     * Filtering happens in memory over every host, and the name order from the sorted fetch is
     * kept in the result.
     */
    public Collection<TransporterHost> getDeployingTransporters() throws TransporterHostServiceException {
        List<TransporterHost> result = new ArrayList<>();
        try {
            Collection<TransporterHost> collection = gr.getAllSortedByName(TransporterHost.class);
            for (TransporterHost th : collection) {
                if (th.getStateInfo().getChangeStatus().deployIsPending()) {
                    result.add(th);
                }
            }
            return result;
        } catch (Throwable ex) {
            throw new TransporterHostServiceException(ex);
        }
    }

    public List<TransporterHost> getDeployedTransporters() throws TransporterHostServiceException {
        try {
            // Keeps hosts with neither a deploy nor a create pending, in name order. This is not
            // the exact complement of getDeployingTransporters, since create-pending hosts appear
            // in neither list.
            return gr.getAllSortedByName(TransporterHost.class).stream()
                    .filter(th -> ((!th.getStateInfo().getChangeStatus().deployIsPending())
                           && (!th.getStateInfo().getChangeStatus().createIsPending())))
                    .collect(Collectors.toList());
        } catch (Throwable ex) {
            throw new TransporterHostServiceException(ex);
        }
    }

    public int getDeployedTransporterCount(boolean hideAssignedToTenant) throws TransporterHostServiceException {
        try {
            // With hideAssignedToTenant set, an extra masterTenantVid = null pair is added, so
            // only hosts without a master tenant are counted. For example, with five deployed
            // hosts, two of which have a master tenant, the call returns 3 when true and 5 when
            // false.
            Object[] given = (hideAssignedToTenant)
                    ? new Object[]{"stateInfo.changeStatus", StateInfo.CHANGE_STATUS.getDeployedStatuses(),
                    "masterTenantVid", null}
                    : new Object[]{"stateInfo.changeStatus", StateInfo.CHANGE_STATUS.getDeployedStatuses()};
            return gr.getInstanceCount(TransporterHost.class,
                    Restriction.withAlias("stateInfo"),
                    given);
        } catch (Throwable ex) {
            throw new TransporterHostServiceException(ex);
        }
    }

    @Transactional(readOnly = true)
    public Collection<TransporterHost> getTransportersByLoggingLevel(TransporterHost.LOGGING_LEVEL loggingLevel) throws TransporterHostServiceException {
        try {
            List<FilterCriterion> filterCriterionList = new ArrayList<>();
            // loggingLevel is wrapped in a one-element list because the IN criterion takes a
            // collection.
            filterCriterionList.add(FilterCriterion.create("loggingLevel", FilterCriterion.TYPE.IN, Arrays.asList(loggingLevel)));
            // Only hosts with a disableDebugLoggingDate set meet this second criterion.
            filterCriterionList.add(FilterCriterion.create("disableDebugLoggingDate", FilterCriterion.TYPE.NOT_NULL));

            Filter filter = Filter.create().setCriteria(filterCriterionList);
            return gr.getList(TransporterHost.class, filter).getList();
        } catch (Throwable ex) {
            throw new TransporterHostServiceException(ex);
        }
    }

    /**
     * REQUIRES_NEW runs this in its own transaction, which commits independently of any caller's
     * transaction. A progress value written here is kept even if the caller's transaction later
     * rolls back.
     */
    @Transactional(rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void setProgress(TransporterHost th, Integer p)  throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            // A host that reattach cannot return is skipped silently instead of raising an error.
            if (th == null) return;
            if (th.getStateInfo() != null) th.getStateInfo().setProgress(p);
            // Saved without the explicit flush that the status setters use.
            gr.save(th.getStateInfo());
        } catch (Throwable ex) {
            throw new TransporterHostServiceException(ex);
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public void setPort(TransporterHost th, Integer p)  throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            th.setPort(p);
            // applyPortChange runs after the new port is set; setPortNoApply is the variant that
            // skips this step.
            th.applyPortChange();
            gr.save(th);
        } catch (Throwable ex) {
            throw new TransporterHostServiceException(ex);
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public void setPortNoApply(TransporterHost th, Integer p)  throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            // Only sets and saves the port, without the applyPortChange step that setPort
            // performs.
            th.setPort(p);
            gr.save(th);
        } catch (Throwable ex) {
            throw new TransporterHostServiceException(ex);
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public void setIsOutOfDate(TransporterHost th, Boolean isOutOfDate) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            th.setIsOutOfDate(isOutOfDate);
            gr.save(th);
        } catch (Throwable ex) {
            throw new TransporterHostServiceException(ex);
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public void attachAlert(TransporterHost th, Alert a) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            StateInfo si = th.getStateInfo();
            // An existing alert object is updated in place with the new title, description and
            // error code rather than replaced. Any other fields of a are not copied in that case.
            if (si.getAlert() == null) {
                si.setAlert(a);
            } else {
                si.getAlert()
                        .setTitle(a.getTitle())
                        .setDescription(a.getDescription())
                        .setErrorCode(a.getErrorCode());
            }
            gr.saveAndFlush(si);
        } catch (Throwable ex) {
            throw new TransporterHostServiceException(ex);
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public void rollback(TransporterHost th) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            // Pending edits are rolled back first. The change status is then reset unless a create
            // is still pending, so a host that has not been created yet keeps that marker.
            th.rollbackEditChanges();
            if (!th.getStateInfo().getChangeStatus().createIsPending()) {
                th.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
            }
            gr.saveAndFlush(th);
            alerter.l7info(Options.prefixedBy(th), "services.transporter.rollback");
        } catch (Throwable ex) {
            throw new TransporterHostServiceException(ex);
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public TransporterHost update(TransporterHost th,
                              String uuid,
                              @N String bios,
                              @N String version,
                              @N String fingerprint,
                              @N DateTime notBefore,
                              @N DateTime notAfter,
                              @N CapabilityInfo ci,
                              boolean journalServiceSupport,
                              String journalServiceVersion,
                              @N String responseDetails) throws TransporterHostServiceException {
        try {
            // Identity and certificate fields below are always overwritten with the given values,
            // nulls included.
            th = gr.reattach(th);
            if (th.getRuntimeInfo() == null) {
                th.setRuntimeInfo(new RuntimeInfo());
            }
            th.getRuntimeInfo()
                    .setUuid(uuid)
                    .setBiosUuid(bios)
                    .setVersion(version)
                    .setFingerprint(fingerprint)
                    .setNotBefore(notBefore)
                    .setNotAfter(notAfter);
            // Capability fields change only when ci is given. A null ci leaves the previously
            // stored capability flags as they were.
            if (ci != null) {
                th.getRuntimeInfo()
                        .setOs(ci.getOs())
                        .setVmwarevSphereSupport(ci.isVmwarevSphereSupport())
                        .setVmwarevSpherePre55Support(ci.isVmwarevSpherePre55Support())
                        .setMsHypervSupport(ci.isMsHypervSupport())
                        .setAwsEc2Support(th.getType().equals(TransporterHost.TYPE.AWS) && ci.isAwsEc2Support())
                        .setNutanixSupport(th.getType().equals(TransporterHost.TYPE.NUTANIX) && ci.isNutanixSupport())
                        .setRepositoryManagementSupport(ci.isRepositoryManagementSupport())
                        .setRepositoryEncryptionSupport(ci.isRepositoryEncryptionSupport())
                        .setCifsShareSupport(ci.isCifsShareSupport())
                        .setNfsShareSupport(ci.isNfsShareSupport())
                        .setAwsS3Support(ci.isAwsS3Support())
                        .setHpeStoreOnceCatalystSupport(ci.isHpeStoreOnceCatalystSupport())
                        .setWindowsGuestsRecoverySupport(ci.isWindowsGuestsRecoverySupport())
                        .setLinuxGuestsRecoverySupport(ci.isLinuxGuestsRecoverySupport())
                        .setFlashVmBootSupport(ci.isFlashVmBootSupport())
                        .setSaaSRepositorySupport(ci.isSaaSRepositorySupport())
                        .setOlrSupport(ci.isOlrSupport())
                        .setAzureBlobSupport(ci.isAzureBlobSupport())
                        .setDirectConnectSupport(ci.isDirectConnectSupport())
                        .setFreeBsd(ci.isFreeBsd())
                        .setExecuteCommandSupport(ci.isExecuteCommandSupport());
            }
            // The journal service fields are set whether or not ci was given.
            th.getRuntimeInfo().setJournalServiceSupport(journalServiceSupport);
            th.getRuntimeInfo().setJournalServiceVersion(journalServiceVersion);
            if (StringUtils.isNotEmpty(responseDetails)) {
                try {
                    Pair<String,String> internalPortAndIp = resolveInternalPortAndIp(responseDetails);
                    th.setInternalPort(Integer.valueOf(internalPortAndIp.getOne()));
                    th.setInternalIp(internalPortAndIp.getTwo());
                } catch (Throwable ex) {
                    alerter.error(ex);
                }
            }
            // Only the RuntimeInfo is saved and flushed, so internal port and IP changes on the
            // host depend on being saved some other way.
            gr.saveAndFlush(th.getRuntimeInfo());
            // bios goes through RenderingUtils before being logged, while version and fingerprint
            // are logged as given. ci is logged through toString, or as null.
            alerter.l7info(Options.prefixedBy(th), "services.transporter.runtime.update",
                    version, RenderingUtils.obfuscate(bios), fingerprint, (ci==null)?null:ci.toString());
            return th;
        } catch (Throwable ex) {
            throw new TransporterHostServiceException(ex);
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public TransporterHost updateJournalServiceVersion(TransporterHost th,
                                                       String journalServiceVersion,
                                                       boolean journalServiceSupport) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            // A missing RuntimeInfo is created first, so this also works for a host that has never
            // reported runtime data.
            if (th.getRuntimeInfo() == null) {
                th.setRuntimeInfo(new RuntimeInfo());
            }
            th.getRuntimeInfo().setJournalServiceVersion(journalServiceVersion);
            th.getRuntimeInfo().setJournalServiceSupport(journalServiceSupport);
            gr.saveAndFlush(th.getRuntimeInfo());
            alerter.l7info(Options.prefixedBy(th), "services.transporter.runtime.update.journal.service.version",
                    journalServiceVersion);
            return th;
        } catch (Throwable ex) {
            throw new TransporterHostServiceException(ex);
        }
    }

    /**
     * Runs in its own transaction, like setProgress, so the new key is committed even if the
     * caller's transaction fails afterwards. The key is passed through RenderingUtils before
     * logging.
     */
    @Transactional(rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void updateKey(TransporterHost th, @N String key) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            if (th.getRuntimeInfo() == null) {
                th.setRuntimeInfo(new RuntimeInfo());
            }
            th.getRuntimeInfo().setKey(key);
            gr.saveAndFlush(th.getRuntimeInfo());
            alerter.l7info(Options.prefixedBy(th), "services.transporter.key.updated", RenderingUtils.obfuscate(key));
        } catch (Throwable ex) {
            throw new TransporterHostServiceException(ex);
        }
    }

    /**
     * Key and password are written and committed together in one new transaction. Both go through
     * RenderingUtils before logging.
     */
    @Transactional(rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void updateKeyAndMasterPassword(TransporterHost th, @N String key, @N String pwd) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            if (th.getRuntimeInfo() == null) {
                th.setRuntimeInfo(new RuntimeInfo());
            }
            th.getRuntimeInfo()
                    .setKey(key)
                    .setPassword(pwd);
            gr.saveAndFlush(th.getRuntimeInfo());
            alerter.l7info(Options.prefixedBy(th), "services.transporter.key.and.master.password.updated",
                    RenderingUtils.obfuscate(key), RenderingUtils.obfuscate(pwd));
        } catch (Throwable ex) {
            throw new TransporterHostServiceException(ex);
        }
    }

    /**
     * Same pattern as updateKey: a separate transaction, RuntimeInfo created if missing, and the
     * value passed through RenderingUtils for the log line.
     */
    @Transactional(rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void updateFingerprint(TransporterHost th, @N String fingerprint) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            if (th.getRuntimeInfo() == null) {
                th.setRuntimeInfo(new RuntimeInfo());
            }
            th.getRuntimeInfo().setFingerprint(fingerprint);
            gr.saveAndFlush(th.getRuntimeInfo());
            alerter.l7info(Options.prefixedBy(th), "services.transporter.fingerprint.updated", RenderingUtils.obfuscate(fingerprint));
        } catch (Throwable ex) {
            throw new TransporterHostServiceException(ex);
        }
    }

    @Transactional(readOnly = true)
    public TransporterHost getByUuid(String uuid) throws TransporterHostServiceException {
        try {
            Collection<TransporterHost> result = gr.getMultipleByAttribute(TransporterHost.class,
                    Restriction.withAlias("runtimeInfo"), "runtimeInfo.uuid", uuid);
            // Returns null when no host or more than one host has this uuid, so duplicates are
            // treated as not found.
            return ((result != null) && (result.size() == 1)) ? result.iterator().next() : null;
        } catch (Throwable ex) {
            throw new TransporterHostServiceException(ex);
        }
    }

    /**
     * Returns the first host, in the order the lookup yields, for which isAccessible is true, or
     * null. Lookup failures are not wrapped here.
     */
    public TransporterHost getFirstAccessibleTransporterByHost(String host) {
        List<TransporterHost> transporterHosts = gr.getMultipleByAttribute(TransporterHost.class, null, "host", host);
        for (TransporterHost th : transporterHosts) {
            if (th.isAccessible()) {
                return th;
            }
        }
        return null;
    }

    @Transactional(rollbackFor = Throwable.class)
    public TransporterHost setChangeStatus(TransporterHost th, StateInfo.CHANGE_STATUS s) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            th.getStateInfo().setChangeStatus(s);
            // Only the change status is written; state, status and alert are left alone.
            gr.saveAndFlush(th.getStateInfo());
            return th;
        } catch (Throwable ex) {
            throw new TransporterHostServiceException(ex);
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public TransporterHost setWasAutoPoweredOff(TransporterHost th, Boolean wasAutoPoweredOff) throws TransporterHostServiceException {
        try {
            th = gr.reattach(th);
            th.getStateInfo().setWasAutoPoweredOff(wasAutoPoweredOff);
            gr.saveAndFlush(th.getStateInfo());
            return th;
        } catch (Throwable ex) {
            throw new TransporterHostServiceException(ex);
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public TransporterHost changeType(TransporterHost instance, TransporterHost.TYPE newType) throws TransporterHostServiceException {
        try {
            // When the type is unchanged, the same instance is returned without any DAO or
            // resolver call.
            if (instance.getType().equals(newType)) {
                return instance;
            }
            // The type is changed through the DAO by id, and the result of reattach is returned
            // rather than the argument. Callers should use the returned object instead of the one
            // they passed in.
            transporterHostDao.changeType(instance.getId(), newType);
            return gr.reattach(instance);
        } catch (Throwable ex) {
            throw new TransporterHostServiceException(ex);
        }
    }

    public boolean isValidRuntimeInfo(RuntimeInfo runtimeInfo) {
        // Only a missing or empty version makes it invalid. StringUtils.isEmpty does not trim, so
        // a version of " " counts as valid.
        return runtimeInfo != null && !StringUtils.isEmpty(runtimeInfo.getVersion());
    }

    public void updateLastViewed(Long id) throws TransporterHostServiceException {
        try {
            TransporterHost transporterHost = gr.get(TransporterHost.class, id);
            // An unknown id is ignored silently; otherwise the viewed time is set to the current
            // datetime and saved.
            if (transporterHost != null) {
                transporterHost.setViewed(DatetimeUtils.getCurrentDatetime());
                gr.save(transporterHost);
            }
        } catch (Throwable ex) {
            throw new TransporterHostServiceException(ex);
        }
    }

    public TransporterHost getVmAgentByHost(String host) {
        // Matches only hosts of type VMAGENT at this host, and does not wrap lookup failures.
        return gr.getSingleByAttribute(TransporterHost.class, null, "host", host,
                "type", TransporterHost.TYPE.VMAGENT);
    }

    @Transactional(readOnly = true)
    public ListResult getNodes(Filter filter) throws TransporterHostServiceException {
        try {
            // Filtering and paging are left entirely to the DAO's getNodes.
            return transporterHostDao.getNodes(filter);
        } catch (Throwable ex) {
            throw new TransporterHostServiceException(ex);
        }
    }

    public List<TransporterHost> getActiveDirectConnects() throws TransporterHostServiceException {
        try {
            // Matches ACTIVE direct-connect hosts whose status is either PENDING or ACCEPTED.
            return gr.getMultipleByAttribute(TransporterHost.class, null, "directConnectType", TransporterHost.DIRECT_CONNECT_TYPE.ACTIVE,
                    "directConnectStatus", CollectionUtils.arl(TransporterHost.DIRECT_CONNECT_STATUS.PENDING, TransporterHost.DIRECT_CONNECT_STATUS.ACCEPTED));
        } catch (Throwable ex) {
            throw new TransporterHostServiceException(ex);
        }
    }

    public void checkAndNotifyPendingDirectConnectTransporters() throws TransporterHostServiceException {
        try {
            // The one-element array lets the lambda store its result, since a lambda cannot assign
            // a captured local variable.
            final int[] count = new int[1];
            gr.read(() -> {
                count[0] = countPendingDirectConnectTransporters();
            });
            // The old alarm is always dismissed first and re-raised only for a positive count, so
            // the alarm tracks the latest number. For example, 3 pending hosts raise a warning
            // carrying 3, and 0 leaves no alarm at all.
            alerter.dismissAlarmsWithName(DirectConnectTransportersEvent.class);
            if (count[0] > 0) {
                alerter.alarmWarning(EventConstants.SOURCE.TRANSPORTER, new DirectConnectTransportersEvent(count[0]));
            }
        } catch (Throwable ex) {
            throw new TransporterHostServiceException(ex);
        }
    }

    public Integer countPendingDirectConnectTransporters() {
        try {
            List<TransporterHost> transporterHostList = gr.getMultipleByAttribute(
                    TransporterHost.class, null,
                    "directConnectType", TransporterHost.DIRECT_CONNECT_TYPE.ACTIVE,
                    "directConnectStatus", TransporterHost.DIRECT_CONNECT_STATUS.PENDING);
            // The isEmpty check and size give the same result here: 0 for an empty list, otherwise
            // the list's size.
            return transporterHostList.isEmpty() ? 0 : transporterHostList.size();
        } catch (Throwable ex) {
            alerter.error(ex);
            return 0;
        }
    }

    public boolean checkTransporterAlive(TransporterHost th) {
        try {
            final ProbeTransporterRequest.ProbeTransporterRequestBuilder builder=ProbeTransporterRequest.builder();
            //probe up to RETRY_TO_CHECK_TRANSPORTER_ALIVE times before giving up
            builder.timeoutInMilliseconds(ProbeTransporterRequest.TIMEOUT_IN_MILLISECONDS_FOR_QUICK_DETECTION)
                    .retries(RETRY_TO_CHECK_TRANSPORTER_ALIVE)
                    .writeTimeoutInMilliseconds(ProbeTransporterRequest.WRITE_TIMEOUT_IN_MILLISECONDS_FOR_QUICK_DETECTION)
                    .retryIntervalInMilliseconds(ProbeTransporterRequest.RETRY_INTERVAL_IN_MILLISECONDS_FOR_QUICK_DETECTION);

            ProbeTransporterResponse response = transporterDiscoveryService.probeTransporter(th, null, builder);
            // True is returned only when the probe completes and reports the host available. An
            // unavailable response or any Throwable gives false, and the Throwable is also logged.
            if (!response.isAvailable()) {
                return false;
            }
        } catch(Throwable t) {
            alerter.error(t);
            return false;
        }
        return true;
    }

    /**
     * Resolve internal port and IP from the given details ("port;ip1,ip2,...").
     *
     * @param details details to parse
     * @return internal port and IP from the details.
     *         Whichever of the two cannot be resolved is returned as null.
     */
    public Pair<String, String> resolveInternalPortAndIp(String details) {
        // Null, empty or whitespace-only details give a pair of two nulls without logging
        // anything.
        if ((details == null) || details.trim().isEmpty()) {
            return new ImmutablePair(null, null);
        }

        String internalPort = null;
        String internalIp = null;

        try {
            alerter.l7info("services.transporter.internal.port.ip.resolving", details);
            String[] split = details.split(";");
            if (split.length > 0) {
                //just port
                internalPort = split[0].trim();
            }
            if ((split.length > 1) && (split[1] != null)) {
                // Only the first comma-separated address is kept, trimmed.
                String[] ips = split[1].split(",");
                if (ips.length > 0) {
                    //first ip address
                    internalIp = ips[0].trim();
                }
            }
        } catch (Throwable e) {
            alerter.error(e);
        }

        // The resolved pair is logged even when one or both values are null.
        alerter.l7info("services.transporter.internal.port.ip.resolved", internalPort, internalIp);
        return new ImmutablePair(internalPort, internalIp);
    }
}
