/*
 * Declares what a plugin does with transporters: probe a transporter or the hosts it can reach;
 * collect its logs, repository metadata, host, NAS and file-level info; run commands or file
 * indexing on it or on the agent behind it; upload files; and copy files to a VM agent. Most
 * operations take one request object that carries the transporter's TransporterHostInfo along with
 * any stream, stop listener and options. probeHosts, runPendingTransporterRequest, collectHostInfo
 * and collectFileLevelInfo take the transporter as a separate argument. Every operation may throw
 * GenericException.
 */
package com.company.product.api.plugin.features.transporter;

import com.company.product.api.plugin.features.flr.call.FlrCopyFileFromTransporterToVmAgentRequest;
import com.company.product.api.plugin.features.indexing.call.IndexFilesRequest;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoResponse;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoResponse;
import com.company.product.api.plugin.features.transporter.call.CollectTransporterFilesRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.company.product.api.plugin.features.transporter.call.UploadFileRequest;
import com.company.product.api.plugin.features.transporter.model.ProbeHostsResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.HostInfo;

import java.util.List;

/**
 * Transporter feature of a plugin: talks to transporters and, through them, to agents and shares.
 */
public interface TransporterService {

    /**
     * Check available on the response before reading its other fields, because the error-only
     * constructor leaves identity, certificate and capabilities null.
     */
    ProbeTransporterResponse probeTransporter(ProbeTransporterRequest request) throws GenericException;

    /**
     * Writes into the request's stream; a request built with the three-argument constructor has no
     * date limit.
     */
    void collectTransporterLogs(CollectTransporterFilesRequest request) throws GenericException;

    /**
     * Shares CollectTransporterFilesRequest with log collection, so the stream, stop listener and
     * dates are passed the same way.
     */
    void collectTransporterRepositoryMetadata(CollectTransporterFilesRequest request) throws GenericException;

    /**
     * Checks from the given transporter which of the hosts it can reach.
     */
    ProbeHostsResponse probeHosts(TransporterHostInfo engine, List<HostInfo> hosts) throws GenericException;

    /**
     * Reports through ExecuteCommandResponse, where isOk also requires exit code 0 or none.
     */
    ExecuteCommandResponse executeFileIndexing(IndexFilesRequest request) throws GenericException;

    /**
     * The request's target chooses the transporter or the agent; the shorter constructor picks
     * TRANSPORTER.
     */
    ExecuteCommandResponse executeCommand(ExecuteCommandRequest request) throws GenericException;

    void uploadFile(UploadFileRequest request) throws GenericException;

    /**
     * Sends a transporter a request that was left pending when a job ended before it could be
     * sent.
     */
    void runPendingTransporterRequest(TransporterHostInfo transporterHostInfo, String request) throws GenericException;

    /**
     * @return the raw output of the host info script run on the transporter's host, which the
     * caller parses into a CollectHostInfoResponse
     */
    String collectHostInfo(TransporterHostInfo transporter) throws GenericException;

    /**
     * The response's RESULT names the outcome, such as SHARE_UNREACHABLE or FOLDER_NOT_EXIST, next
     * to OK.
     */
    CollectNasInfoResponse collectNasInfo(CollectNasInfoRequest request) throws GenericException;

    void transferFileFromTransporterToVmAgent(FlrCopyFileFromTransporterToVmAgentRequest request) throws GenericException;

    /**
     * The request names only a physical discovery item, so the transporter to ask goes in the
     * first argument.
     */
    CollectFileLevelInfoResponse collectFileLevelInfo(TransporterHostInfo transporter, CollectFileLevelInfoRequest request)
            throws GenericException;
}
