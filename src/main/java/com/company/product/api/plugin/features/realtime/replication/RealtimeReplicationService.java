/*
 * Contract that a plugin implements for real-time replication. A caller builds a typed request and
 * gets back the response type bound to that request, so sendRequest needs no casts. The journal
 * methods are typed shortcuts for the common queries and disk operations. Any call may fail with
 * GenericException.
 */
package com.company.product.api.plugin.features.realtime.replication;

import com.company.product.api.plugin.features.realtime.replication.call.AttachJournalDisksRequest;
import com.company.product.api.plugin.features.realtime.replication.call.DetachJournalDisksRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalRecoveryPointResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalRecoveryPointsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalSizeRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalSizeResponse;
import com.company.product.api.plugin.features.realtime.replication.call.RealtimeReplicationRequest;
import com.company.product.api.plugin.features.realtime.replication.call.RealtimeReplicationResponse;
import com.company.product.api.plugin.features.realtime.replication.call.SaveReferencePointRequest;
import com.company.product.api.plugin.features.realtime.replication.call.SaveReferencePointResponse;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;

import java.util.List;

/**
 * Real-time replication feature of a plugin: talks to the I/O filter daemon that captures the
 * writes of a source VM, or to the journal service that keeps them for the replica, and handles
 * the journal disks of a replica VM.
 */
public interface RealtimeReplicationService {

    /**
     * Finds the host a VM runs on again, after the VM has moved; null when it cannot be found.
     */
    @FunctionalInterface
    interface HostDetector {

        /**
         * Takes no arguments, so the lambda that implements it has to capture which VM it is
         * looking for.
         */
        RealtimeReplicationHostInfo detect();
    }

    <R extends RealtimeReplicationResponse> R sendRequest(RealtimeReplicationRequest<R> request) throws GenericException;

    /**
     * Sends a request that cleans up after a session, without retrying on a lost connection.
     */
    <R extends RealtimeReplicationResponse> R sendRequestToCleanup(RealtimeReplicationRequest<R> request) throws GenericException;

    /**
     * Typed form of a journal query in which the request's morId picks the replica VM.
     */
    GetJournalExtentsResponse getJournalExtents(GetJournalExtentsRequest request) throws GenericException;

    /**
     * Takes a time window, a start index and an item count. The response holds one page plus the
     * total count, so a caller can fetch further pages by moving startCount forward.
     */
    GetJournalRecoveryPointResponse getJournalRecoveryPoint(GetJournalRecoveryPointsRequest request) throws GenericException;

    /**
     * The returned response nests the size inside a JournalSize object, and both levels may be
     * null.
     */
    GetJournalSizeResponse getJournalSize(GetJournalSizeRequest request) throws GenericException;

    SaveReferencePointResponse saveReferencePointToJournalExtent(SaveReferencePointRequest request) throws GenericException;

    /**
     * @return the paths of the journal disks that were detached
     */
    List<String> detachJournalDisks(DetachJournalDisksRequest request) throws GenericException;

    /**
     * Counterpart of detachJournalDisks: passing the paths that call returned, with the same VM
     * and host details, attaches those disks again.
     */
    void attachJournalDisks(AttachJournalDisksRequest request) throws GenericException;
}
