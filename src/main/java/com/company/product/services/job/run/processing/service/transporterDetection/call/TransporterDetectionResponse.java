/*
 * Collects the outcome of a transporter detection run and is built to be read and written from
 * several threads. Verdicts go into three synchronized lists: callers append with the add methods
 * and read through copies. The two lookup maps are swapped whole under the object's own lock. A
 * response made by deferred stays empty until initializeDeferred takes in the result, verdicts and
 * maps of a finished detection and clears the flag. Callers therefore check isDeferredResponse
 * before they read.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.call;

import com.company.product.services.core.request.Response;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What transporter detection found for a job: for each inventory item (by vid) the transporters
 * that reach it, for each transporter the transporters it reaches (both sorted best first), and
 * verdicts on the transporters, hosts and links that failed. A deferred response is a placeholder
 * that the first job object needing it fills by running the detection.
 */
public class TransporterDetectionResponse extends Response {

    /**
     * Why a transporter, host or link could not be used.
     */
    public enum REASON {
        NO_VALID_IP,
        NOT_OK_STATE,
        WRONG_RESPONSE,
        CANNOT_PING
    }

    /**
     * One failed transporter, or a failed connection from a transporter (source) to a host or
     * another transporter (target).
     */
    public static class Verdict {
        /**
         * The factories leave sName and sIp null for hostNotAvailable, and leave tName and tIp
         * null for sourceTransporterNotAvailable.
         */
        private final String sName;
        private final String sIp;
        private final String tName;
        private final String tIp;
        private final REASON reason;

        /**
         * The constructor is private, so every verdict comes from one of the factories below.
         */
        private Verdict(String sName, String sIp, String tName, String tIp, REASON reason) {
            this.sName = sName;
            this.sIp = sIp;
            this.tName = tName;
            this.tIp = tIp;
            this.reason = reason;
        }

        /**
         * Takes the transporter's name and its getHost value as sName and sIp; a null transporter
         * throws NullPointerException here.
         */
        public static Verdict sourceTransporterNotAvailable(TransporterHost transporter, REASON reason) {
            return new Verdict(transporter.getName(), transporter.getHost(), null, null, reason);
        }

        public static Verdict targetTransporterNotAvailable(TransporterHost transporter, String targetTransporterName, String address, REASON reason) {
            return new Verdict(transporter.getName(), transporter.getHost(), targetTransporterName, address, reason);
        }

        /**
         * Builds exactly the same shape as targetTransporterNotAvailable. Only the factory name,
         * and the list the verdict is added to, tell a host target from a transporter target; the
         * object records no such difference.
         */
        public static Verdict targetHostNotAvailable(TransporterHost transporter, String hostName, String address, REASON reason) {
            return new Verdict(transporter.getName(), transporter.getHost(), hostName, address, reason);
        }

        /**
         * A host that no transporter reached at the given address.
         */
        public static Verdict hostNotAvailable(String hostName, String address, REASON reason) {
            return new Verdict(null, null, hostName, address, reason);
        }

        public String getsName() {
            return sName;
        }

        public String getsIp() {
            return sIp;
        }

        public String gettName() {
            return tName;
        }

        public String gettIp() {
            return tIp;
        }

        public REASON getReason() {
            return reason;
        }

        @Override
        public String toString() {
            // Example: transporter t1 at ip1 failing to reach host h1 at ip2 with CANNOT_PING
            // prints "t1(ip1) -> h1(ip2): CANNOT_PING". When tName is null, the arrow part is left
            // out.
            return sName + "(" + sIp + ")" + (tName == null ? "" : " -> " + tName + "(" + tIp + ")") + ": " + reason;
        }
    }

    /**
     * Guarded by the object's lock together with the two maps; it is read and written only inside
     * synchronized methods, or before the response is handed out.
     */
    private boolean deferred;

    /**
     * The synchronized wrappers let add run from several threads without taking the object lock.
     * The getters hold each list's own lock while copying, because copying iterates the list and
     * the wrapper does not guard iteration by itself.
     */
    private final List<Verdict> transporterVerdicts = Collections.synchronizedList(new ArrayList<>());
    private final List<Verdict> transporterToHostVerdicts = Collections.synchronizedList(new ArrayList<>());
    private final List<Verdict> transporterToTransporterVerdicts = Collections.synchronizedList(new ArrayList<>());

    /**
     * Keyed by item vid, with each list best first. Replaced as a whole by its setter or by
     * initializeDeferred, and handed out without copying, so every caller shares the same map.
     */
    private Map<String, List<TransporterFitnessResult>> luVidToTransporter = new HashMap<>();
    /**
     * Keyed by transporter id and lists the transporters that transporter reaches; it is shared
     * the same way as the vid map.
     */
    private Map<Long, List<TransporterFitnessResult>> transporterIdToTransporter = new HashMap<>();

    /**
     * No transporter exists at all; nothing was probed.
     */
    public static TransporterDetectionResponse noTransportersExist() {
        // Nothing is set: the result stays as the base class leaves it, there are no verdicts and
        // the maps are empty, so hasAvailableTransporters returns false.
        return new TransporterDetectionResponse();
    }

    /**
     * A placeholder filled on first use by initializeDeferred.
     */
    public static TransporterDetectionResponse deferred() {
        TransporterDetectionResponse response = new TransporterDetectionResponse();
        response.deferred = true;
        return response;
    }

    public synchronized boolean isDeferredResponse() {
        return deferred;
    }

    /**
     * Takes over the result of the detection that was run for this placeholder.
     */
    public synchronized void initializeDeferred(TransporterDetectionResponse detectionResponse) {
        // Result and reason are copied first. The verdicts are then appended to any already held,
        // rather than put in their place.
        setResult(detectionResponse.getResult());
        setReason(detectionResponse.getReason());
        transporterVerdicts.addAll(detectionResponse.getTransporterVerdicts());
        transporterToHostVerdicts.addAll(detectionResponse.getTransporterToHostVerdicts());
        transporterToTransporterVerdicts.addAll(detectionResponse.getTransporterToTransporterVerdicts());
        // The maps are taken by reference, so this response and detectionResponse share them from
        // here on.
        luVidToTransporter = detectionResponse.getLuVidToTransporter();
        transporterIdToTransporter = detectionResponse.getTransporterIdToTransporter();
        // Cleared last, inside the same lock, so a caller that gets false from isDeferredResponse
        // also sees the filled maps and result.
        deferred = false;
    }

    /**
     * Takes only the list's lock, not the object's, so a verdict can be added while another thread
     * holds the object lock.
     */
    public void addTransporterVerdict(Verdict verdict) {
        transporterVerdicts.add(verdict);
    }

    public void addTransporterToHostVerdict(Verdict verdict) {
        transporterToHostVerdicts.add(verdict);
    }

    public void addTransporterToTransporterVerdict(Verdict verdict) {
        transporterToTransporterVerdicts.add(verdict);
    }

    public List<Verdict> getTransporterVerdicts() {
        // Returns a snapshot: later adds do not appear in it, and changes made to it do not reach
        // the response.
        synchronized (transporterVerdicts) {
            return new ArrayList<>(transporterVerdicts);
        }
    }

    public List<Verdict> getTransporterToHostVerdicts() {
        synchronized (transporterToHostVerdicts) {
            return new ArrayList<>(transporterToHostVerdicts);
        }
    }

    public List<Verdict> getTransporterToTransporterVerdicts() {
        synchronized (transporterToTransporterVerdicts) {
            return new ArrayList<>(transporterToTransporterVerdicts);
        }
    }

    /**
     * Returns the live map. The lock covers only reading the field, not what the caller does with
     * the map afterwards.
     */
    public synchronized Map<String, List<TransporterFitnessResult>> getLuVidToTransporter() {
        return luVidToTransporter;
    }

    /**
     * The map must not be null, because getBestTransporterListFor and hasAvailableTransporters
     * call it directly. Returns this for chaining.
     */
    public synchronized TransporterDetectionResponse setLuVidToTransporter(Map<String, List<TransporterFitnessResult>> luVidToTransporter) {
        this.luVidToTransporter = luVidToTransporter;
        return this;
    }

    public synchronized Map<Long, List<TransporterFitnessResult>> getTransporterIdToTransporter() {
        return transporterIdToTransporter;
    }

    public synchronized TransporterDetectionResponse setTransporterIdToTransporter(Map<Long, List<TransporterFitnessResult>> transporterIdToTransporter) {
        this.transporterIdToTransporter = transporterIdToTransporter;
        return this;
    }

    /**
     * The transporters that reach the item of the vid, best first; null when none was found.
     */
    public synchronized List<TransporterFitnessResult> getBestTransporterListFor(String vid) {
        return luVidToTransporter.get(vid);
    }

    /**
     * Whether some transporter reaches some item.
     */
    public synchronized boolean hasAvailableTransporters() {
        // Example: {vidA=[], vidB=[t1]} returns true on reaching vidB; an empty map, or one
        // holding only empty lists, returns false.
        for (List<TransporterFitnessResult> results : luVidToTransporter.values()) {
            if (!results.isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
