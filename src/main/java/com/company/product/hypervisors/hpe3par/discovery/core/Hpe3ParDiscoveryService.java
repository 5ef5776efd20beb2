/*
 * Keeps discovery items in step with the storage systems they describe. create, update and
 * rollback change the stored item, under the item's exclusive lock where needed. refresh and
 * refreshAll run doRefresh either at once or as a queued task. doRefresh takes the lock, marks the
 * item UPDATING, checks that its host is unique, reads the system over an HTTP JSON session and
 * stores the counts. setState then marks the item OK, or INACCESSIBLE after report has raised an
 * alarm or attached an alert. The same item lock guards every change, and each write goes through
 * gr.write with a freshly reattached item.
 */
package com.company.product.hypervisors.hpe3par.discovery.core;

import com.company.product.hypervisors.hpe3par.discovery.core.call.CreateHpe3ParDiscoveryItemRequest;
import com.company.product.hypervisors.hpe3par.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.hpe3par.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.hpe3par.discovery.core.call.UpdateHpe3ParDiscoveryItemRequest;
import com.company.product.hypervisors.hpe3par.discovery.core.exception.Hpe3ParDiscoveryServiceException;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.hypervisors.hpe3par.discovery.core.model.StateInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.http.HttpHeaders;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Adds, edits, refreshes and rolls back HPE 3PAR (Primera, Alletra 9000, Alletra MP B10000)
 * discovery items. A refresh reads the storage system through its Web Services API
 * (https://host:port/api/v1): the model and OS version of the system, and its volumes, of which
 * virtual copies count as snapshots. The system usually presents a certificate it made itself,
 * so the certificate is not checked.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class Hpe3ParDiscoveryService implements ConfigurationInfoIntegration {

    /** copyType of a WSAPI volume that is a virtual copy (a snapshot) of another volume. */
    private static final int COPY_TYPE_VIRTUAL_COPY = 3;

    /**
     * Five minutes in milliseconds (5 × 60 × 1000 = 300000), used alike for connecting, for
     * waiting on a pooled connection and for waiting on data.
     */
    private static final int TIMEOUT_MS = 5 * 60 * 1000;

    /**
     * Carries the session key, returned by the credentials call, on every later call in that
     * session.
     */
    private static final String SESSION_HEADER = "X-HP3PAR-WSAPI-SessionKey";

    /**
     * One mapper serves every call, both to build the credentials body and to parse answers.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Autowired
    private GenericResolver gr;

    /**
     * The discovery log, which also raises and clears the alarms of each item.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private LockService lockService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    /**
     * A new item waits for its first refresh: CREATE_PENDING, state OK, nothing counted yet.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Hpe3ParDiscoveryItem create(CreateHpe3ParDiscoveryItemRequest request) throws Hpe3ParDiscoveryServiceException {
        try {
            // A request without a device type falls back to HPE3PAR.
            Hpe3ParDiscoveryItem di = new Hpe3ParDiscoveryItem()
                    .setName(request.getName())
                    .setHost(request.getHost())
                    .setPort(request.getPort())
                    .setUsername(request.getUsername())
                    .setPassword(request.getPassword())
                    .setDeviceType(request.getDeviceType() == null ? Hpe3ParDiscoveryItem.TYPE.HPE3PAR : request.getDeviceType())
                    .setStateInfo(StateInfo.createAfterInitialCreationState())
                    .setVolumeCount(0)
                    .setSnapshotCount(0)
                    .setPreventModification(false)
                    .setAdded(DatetimeUtils.getCurrentDatetime())
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
            // Marks the fresh values as applied, which gives rollbackEditChanges a baseline to
            // return to.
            di.applyEditChanges();
            return gr.save(di);
        } catch (Throwable t) {
            // Any failure, a save error included, is wrapped here; because rollbackFor covers
            // Throwable, the transaction rolls back as well.
            throw new Hpe3ParDiscoveryServiceException(t);
        }
    }

    /**
     * A null password keeps the stored one. An item still being created takes the values at once;
     * on an existing one a change of host, port or credentials waits as CHANGE_PENDING until the
     * next refresh succeeds, while a rename is applied at once.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Hpe3ParDiscoveryItem update(UpdateHpe3ParDiscoveryItemRequest request) throws Hpe3ParDiscoveryServiceException {
        // Stays null until the lock is held, and the finally block hands it to unlock even when
        // locking failed.
        LockResult lock = null;
        try {
            Hpe3ParDiscoveryItem di = gr.reattach(request.getDiscoveryItem());
            lock = lockExclusively(di, "hpe3par.services.discovery.item.lock.update", LockingConstants.LOCK_REASON.EDIT);
            // Name, host, port and username are always overwritten, even with nulls from the
            // request; only the password has a null guard.
            di.setName(request.getName())
                    .setHost(request.getHost())
                    .setPort(request.getPort())
                    .setUsername(request.getUsername())
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
            if (request.getPassword() != null) {
                di.setPassword(request.getPassword());
            }
            // Any earlier failure alert is cleared on every edit.
            di.getStateInfo().setAlert(null);
            // The order of checks matters: an item whose creation is still pending takes every
            // value at once, so an item that was never refreshed never enters CHANGE_PENDING.
            if (di.getStateInfo().getChangeStatus().createIsPending()) {
                di.applyEditChanges();
            } else if (di.areCriticalChanges()) {
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
            } else {
                di.applyEditChanges();
            }
            di = gr.save(di);
            // The state info gets its own save, so its cleared alert and its change status are
            // stored too.
            gr.save(di.getStateInfo());
            return di;
        } catch (Throwable t) {
            throw new Hpe3ParDiscoveryServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Does nothing when there is nothing to roll back; otherwise the last applied values come
     * back and the item is OK again.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void rollback(Hpe3ParDiscoveryItem discoveryItem) throws Hpe3ParDiscoveryServiceException {
        LockResult lock = null;
        try {
            Hpe3ParDiscoveryItem di = gr.reattach(discoveryItem);
            // Checked before locking, so a rollback with nothing to undo takes no lock.
            if (!di.getStateInfo().getChangeStatus().hasChanges()) {
                return;
            }
            lock = lockExclusively(di, "hpe3par.services.discovery.item.lock.rollback", LockingConstants.LOCK_REASON.ROLLBACK);
            di = gr.reattach(di);
            di.rollbackEditChanges();
            // Flushed before setState, which reattaches the item in its own write, marks it OK and
            // clears its alert and change status.
            gr.saveAndFlush(di);
            setState(di, Stateful.STATE.OK);
        } catch (Throwable t) {
            throw new Hpe3ParDiscoveryServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * When async, the refresh runs as a queued task and reports through request.success or
     * request.failure.
     */
    public void refresh(final RefreshDiscoveryItemRequest request) throws Hpe3ParDiscoveryServiceException {
        try {
            // When async, failures inside the task go to request.failure, not to the caller; only
            // a failure to queue the task is thrown here.
            if (request.isAsync()) {
                taskExecutorService.queue(Lang.get("hpe3par.services.inventory.task.discovery"), BasicAccountInfo.create(), factory -> {
                    try {
                        doRefresh(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                // When sync, the caller waits, and a failure arrives wrapped twice: once by
                // doRefresh and again here.
                doRefresh(request);
            }
        } catch (Throwable t) {
            throw new Hpe3ParDiscoveryServiceException(t);
        }
    }

    /**
     * Refreshes every item without pending user changes, one at a time in name order; a failing
     * item is logged and the next one goes on.
     */
    public void refreshAll(final RefreshAllDiscoveryItemsRequest request) throws Hpe3ParDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                taskExecutorService.queue(Lang.get("hpe3par.services.inventory.task.discovery.all"), BasicAccountInfo.create(), factory -> {
                    try {
                        doRefreshAll(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                doRefreshAll(request);
            }
        } catch (Throwable t) {
            throw new Hpe3ParDiscoveryServiceException(t);
        }
    }

    private void doRefreshAll(RefreshAllDiscoveryItemsRequest request) {
        for (Hpe3ParDiscoveryItem di : gr.getAllSortedByName(Hpe3ParDiscoveryItem.class)) {
            if (di.getStateInfo().getChangeStatus().hasChanges()) {
                continue;
            }
            // Each item gets its own synchronous request carrying the batch's error target,
            // silence and lock-skip choices, so a busy item can be passed over without an error
            // when the batch allows it.
            RefreshDiscoveryItemRequest itemRequest = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
            itemRequest.setAsync(false)
                    .setPreferredErrorTarget(request.getPreferredErrorTarget())
                    .setSilent(request.isSilent())
                    .setSkipOnLockFail(request.isSkipOnLockFail());
            try {
                doRefresh(itemRequest);
            } catch (Throwable t) {
                // Failures are only logged here, because doRefresh has already reported them and
                // marked the item; the loop then goes on.
                alerter.error(t);
            }
        }
    }

    /**
     * Locks the item, checks that no other item has its host, reads the storage system and saves
     * what was read; the item ends OK. A failure is reported (as an alarm or an alert on the item,
     * as the request prefers), leaves the item INACCESSIBLE and is rethrown. A lock that cannot
     * be had ends the refresh quietly when the request allows it.
     */
    private void doRefresh(RefreshDiscoveryItemRequest request) throws Hpe3ParDiscoveryServiceException {
        LockResult lock = null;
        // di starts as the request's copy and is replaced by the reattached one once the lock is
        // held. report and setState receive whichever copy was current when the failure came.
        Hpe3ParDiscoveryItem di = request.getDiscoveryItem();
        try {
            lock = lockExclusively(di, "hpe3par.services.discovery.item.lock.discovery", LockingConstants.LOCK_REASON.REFRESH);
            di = gr.reattach(di);
            alerter.l7info(Options.prefixedBy(di), "hpe3par.services.discovery.starting", di.getHost(), di.getPort(), di.getUsername());
            setStatus(di, StateInfo.STATUS.UPDATING);

            // Uniqueness is checked before any connection is made, so a duplicate host never opens
            // a session.
            checkUniqueness(di);
            readStorageSystem(di);

            // Reached only when both steps succeed. Because OK also accepts pending edits, a
            // CHANGE_PENDING edit becomes applied here.
            setState(di, Stateful.STATE.OK);
        } catch (Throwable t) {
            // Example: a busy item with skipOnLockFail set returns quietly. A LockServiceException
            // thrown after the lock was taken is still reported, since lock is then non-null.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return;
            }
            alerter.error(t);
            report(di, request.getPreferredErrorTarget(), t);
            // The state is changed only when this refresh holds the lock, so a failed lock never
            // touches an item that another task is working on.
            if (lock != null) {
                try {
                    // Wrapped in its own try, so a failure to store the state is logged and the
                    // original error is still thrown.
                    setState(di, Stateful.STATE.INACCESSIBLE);
                } catch (Throwable t1) {
                    alerter.error(t1);
                }
            }
            throw new Hpe3ParDiscoveryServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Another item with the same host is a duplicate.
     */
    private void checkUniqueness(Hpe3ParDiscoveryItem di) throws DuplicateHpe3ParException {
        List<Hpe3ParDiscoveryItem> sameHost = gr.getMultipleByAttribute(Hpe3ParDiscoveryItem.class, null, Hpe3ParDiscoveryItem.COLUMN_HOST, di.getHost());
        for (Hpe3ParDiscoveryItem candidate : sameHost) {
            // isSame decides whether a match is this item itself; the first match that is not ends
            // the check.
            if (!di.isSame(candidate)) {
                throw new DuplicateHpe3ParException(candidate);
            }
        }
    }

    /**
     * Opens a WSAPI session, reads the system and its volumes, and closes the session again.
     */
    private void readStorageSystem(Hpe3ParDiscoveryItem di) throws Exception {
        String base = "https://" + (di.getHost().contains(":") && !di.getHost().startsWith("[") ? "[" + di.getHost() + "]" : di.getHost())
                + (di.getPort() == null ? "" : ":" + di.getPort()) + "/api/v1";
        // The client closes when this block ends, which is after the session has been deleted.
        try (CloseableHttpClient client = newClient()) {
            ObjectNode credentials = MAPPER.createObjectNode();
            credentials.put("user", di.getUsername());
            credentials.put("password", di.getPassword());
            // The key field of the answer is the session key; asText(null) turns a missing key
            // into null instead of text.
            String key = call(client, "POST", base + "/credentials", null, credentials.toString()).path("key").asText(null);
            if (key == null) {
                throw new Hpe3ParDiscoveryServiceException(Lang.get("hpe3par.services.discovery.no.session"));
            }
            // From here on the session exists, so the finally block deletes it even when a read or
            // the save fails.
            try {
                JsonNode system = call(client, "GET", base + "/system", key, null);
                int volumeCount = 0;
                int snapshotCount = 0;
                // A missing members array iterates as empty, and both counts stay zero. Example:
                // members with copyType values 1, 3 and 3 give one volume and two snapshots.
                for (JsonNode volume : call(client, "GET", base + "/volumes", key, null).path("members")) {
                    if (volume.path("copyType").asInt() == COPY_TYPE_VIRTUAL_COPY) {
                        snapshotCount++;
                    } else {
                        volumeCount++;
                    }
                }
                // Copied into final locals so the write lambda can use them.
                final int volumes = volumeCount;
                final int snapshots = snapshotCount;
                final String model = system.path("model").asText(null);
                final String version = system.path("systemVersion").asText(null);
                // The values read are saved in a write of their own, on a freshly reattached item;
                // doRefresh sets the state afterwards.
                gr.write(() -> {
                    Hpe3ParDiscoveryItem local = gr.reattach(di);
                    local.setModel(model)
                            .setSystemVersion(version)
                            .setVolumeCount(volumes)
                            .setSnapshotCount(snapshots)
                            .setUpdated(DatetimeUtils.getCurrentDatetime());
                    gr.save(local);
                });
                alerter.l7info(Options.prefixedBy(di), "hpe3par.services.discovery.system", model, version, volumes, snapshots);
            } finally {
                try {
                    // A failing logout is logged and swallowed, so it cannot hide the result or
                    // error of the reads.
                    call(client, "DELETE", base + "/credentials/" + key, key, null);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * Any failure to build the TLS context is rethrown as IOException, with the original kept as
     * its cause.
     */
    private static CloseableHttpClient newClient() throws IOException {
        try {
            return HttpClients.custom()
                    .setDefaultRequestConfig(RequestConfig.custom()
                            .setConnectTimeout(TIMEOUT_MS)
                            .setConnectionRequestTimeout(TIMEOUT_MS)
                            .setSocketTimeout(TIMEOUT_MS)
                            .build())
                    .setSSLContext(new SSLContextBuilder().loadTrustMaterial(null, (chain, authType) -> true).build())
                    .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
                    .build();
        } catch (Exception e) {
            throw new IOException("cannot set up TLS: " + e.getMessage(), e); //no_translate
        }
    }

    /**
     * An error answer fails with the WSAPI's own description.
     */
    private static JsonNode call(CloseableHttpClient client, String method, String address, String sessionKey, String json)
            throws IOException, Hpe3ParDiscoveryServiceException {
        // The method is passed by name, so any HTTP verb given as text works; every call asks for
        // JSON.
        RequestBuilder request = RequestBuilder.create(method).setUri(address).setHeader(HttpHeaders.ACCEPT, "application/json");
        if (sessionKey != null) {
            request.setHeader(SESSION_HEADER, sessionKey);
        }
        if (json != null) {
            request.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        }
        try (CloseableHttpResponse response = client.execute(request.build())) {
            int status = response.getStatusLine().getStatusCode();
            // The body is read in full before the response closes; a response with no entity gives
            // null.
            String answer = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // An empty or missing body becomes an empty object, so callers' path lookups give
            // missing nodes instead of failing.
            JsonNode body = answer == null || answer.isEmpty() ? MAPPER.createObjectNode() : MAPPER.readTree(answer);
            if (status < 200 || status >= 300) {
                // Uses the answer's desc field, or else the HTTP reason phrase. Example: a 403
                // answer with no body gives HTTP 403: Forbidden.
                String description = body.path("desc").asText(response.getStatusLine().getReasonPhrase());
                throw new Hpe3ParDiscoveryServiceException("HTTP " + status + ": " + description); //no_translate
            }
            return body;
        }
    }

    /**
     * A duplicate is reported as such; anything else with the root cause's description.
     */
    private void report(Hpe3ParDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget, Throwable t) {
        try {
            // The localized type name, filled with the device type name, is used in both kinds of
            // event.
            String typeName = Lang.get("name.hpe3par.di", di.getDeviceTypeName());
            // The root cause is inspected, so a duplicate is recognised whether or not it arrives
            // wrapped.
            Throwable rootCause = Utils.getRootCause(t);
            AbstractEvent alarm = rootCause instanceof DuplicateHpe3ParException
                    ? new EventError64(di, typeName, ((DuplicateHpe3ParException) rootCause).existingDi)
                    : new EventError63(di, typeName, Utils.getDescription(rootCause));
            // With the alarm target, the event goes to the discovery alarms; otherwise only its
            // description is used, in an alert attached to the item.
            if (preferredErrorTarget.isAlarm()) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            } else {
                StateInfo.CHANGE_STATUS changeStatus = di.getStateInfo().getChangeStatus();
                // Example: an item still being created gets the cannot-add title, an item with
                // pending edits gets the cannot-edit title, and any other item gets the
                // cannot-refresh title.
                String title = Lang.get(changeStatus.createIsPending() ? "hpe3par.event.di.cannot.add.title"
                        : changeStatus.hasChanges() ? "hpe3par.event.di.cannot.edit.title" : "hpe3par.event.di.cannot.refresh.title",
                        di.getDeviceTypeName());
                hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
            }
        } catch (Throwable t1) {
            // Errors while reporting are only logged, so doRefresh still rethrows the original
            // failure.
            alerter.error(t1);
        }
    }

    /**
     * The lock owner is named by the localized owner key. assertLocked is declared to throw
     * LockServiceException, which doRefresh, with lock still null, treats as a failure to get the
     * lock.
     */
    private LockResult lockExclusively(Hpe3ParDiscoveryItem di, String ownerKey, LockingConstants.LOCK_REASON reason) throws LockServiceException {
        LockResult lock = lockService.lock(LockRequest.exclusive(di, LockOwner.create(Lang.get(ownerKey)), true, reason));
        return LockUtils.assertLocked(lock);
    }

    /**
     * Setting the current status again does nothing; any status but NONE clears the alert.
     */
    private void setStatus(Hpe3ParDiscoveryItem discoveryItem, StateInfo.STATUS status) throws Exception {
        // The write reattaches the item itself, so callers may pass a copy obtained outside it.
        gr.write(() -> {
            Hpe3ParDiscoveryItem di = gr.reattach(discoveryItem);
            StateInfo stateInfo = di.getStateInfo();
            if (stateInfo.getStatus() != status) {
                stateInfo.setStatus(status);
                if (status != StateInfo.STATUS.NONE) {
                    stateInfo.setAlert(null);
                }
                gr.saveAndFlush(stateInfo);
            }
        });
    }

    /**
     * An OK state accepts the edited values, clears the alert and the change status, and removes
     * the item's alarms.
     */
    private void setState(Hpe3ParDiscoveryItem discoveryItem, Stateful.STATE state) throws Exception {
        gr.write(() -> {
            Hpe3ParDiscoveryItem di = gr.reattach(discoveryItem);
            // Every state resets the status to NONE and the progress to 0, which ends the UPDATING
            // status set at the start of a refresh.
            di.getStateInfo().setState(state).setStatus(StateInfo.STATUS.NONE).setProgress(0);
            if (state.isOk()) {
                di.getStateInfo().setAlert(null);
                di.applyEditChanges();
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                // Alarms are cleared only on OK, so a failing item keeps its alarm until a refresh
                // succeeds.
                alerter.clearAlarmsForItem(di);
            }
            gr.saveAndFlush(di);
            alerter.l7info(Options.prefixedBy(di), "hpe3par.services.discovery.item.state.change", state);
        });
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isConfigured() {
        // True once at least one item has finished creation.
        return getDiscoveryItemCount() > 0L;
    }

    /**
     * The storage system keeps snapshots, not backups.
     */
    @Override
    public long getBackupCount() {
        return 0L;
    }

    /**
     * Items whose creation has gone through.
     */
    @Override
    public long getDiscoveryItemCount() {
        long count = 0L;
        // Counts in memory over all items. Example: three items, one of them still awaiting its
        // first refresh, give 2.
        for (Hpe3ParDiscoveryItem di : gr.getAll(Hpe3ParDiscoveryItem.class)) {
            if (!di.getStateInfo().getChangeStatus().createIsPending()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public long getReplicaCount() {
        // Replicas are not counted for these items, so this is always zero.
        return 0L;
    }

    /**
     * Another item already stands for the same storage system.
     */
    private static class DuplicateHpe3ParException extends Exception {
        private static final long serialVersionUID = 1L;

        /**
         * Marked transient, so it is left out when the exception is serialized and comes back as
         * null.
         */
        private final transient Hpe3ParDiscoveryItem existingDi;

        DuplicateHpe3ParException(Hpe3ParDiscoveryItem existingDi) {
            this.existingDi = existingDi;
        }
    }
}
