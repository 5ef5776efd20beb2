/*
 * Gathers log files from two groups of hosts by sending a GetLogRequest to each one and writing
 * the Base64-decoded reply into the storage temp folder. The first group is the transporters whose
 * runtime info reports journal service support; the second is every host in the cluster of each
 * IoFilter record. run executes the journal phase first, then the source phase, and merges both
 * lists. A failure on one host becomes a holder with a null file, so the host is still listed. A
 * phase-wide exception or a stop request makes that phase delete the files it has already written.
 */
package com.company.product.services.realtime;

import com.company.product.api.plugin.features.realtime.replication.call.GetLogRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetLogResponse;
import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.IoFilter;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.realtime.dto.CollectLogRequest;
import com.company.product.services.realtime.dto.CollectLogResponse;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.nakivo.nbr.controller.vmware.realtime.replication.RealtimeReplicationServiceImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class CollectIOFilterLogsService {

    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private EsxHostService esxHostService;

    @Autowired
    private RealtimeReplicationJobService realtimeReplicationJobService;

    public CollectLogResponse run(CollectLogRequest request) throws TransporterServiceException {
        // Both phases always run; each returns null when its own work threw an exception.
        CollectLogResponse response = collectJournalServiceLogs(request.getProgressListener());
        CollectLogResponse responseSourceIoFilter = collectSourceIOFilterLogs(request.getProgressListener());
        // With no journal result the source result is returned as is, and it may also be null.
        if (response == null || response.getCollectedFiles() == null) {
            return responseSourceIoFilter;
        }

        if (responseSourceIoFilter != null && responseSourceIoFilter.getCollectedFiles() != null) {
            // Source holders are appended to the journal response's own list, so the journal
            // holders come first.
            response.getCollectedFiles().addAll(responseSourceIoFilter.getCollectedFiles());
        }
        return response;
    }

    /**
     * For each host the transporter's pre-shared key and fingerprint are looked up after
     * gr.reattach(esxHost); callGetLog ignores the fingerprint for source hosts.
     */
    private CollectLogResponse collectSourceIOFilterLogs(ProgressListener progressListener) {
        List<CollectLogResponse.CollectedFileHolder> collectedLogHolder = null;
        boolean doCleanup = false;
        try {
            File tempFolder = storageFolderService.getTempFolder();
            List<IoFilter> ioFilters = gr.getAll(IoFilter.class);
            collectedLogHolder = new ArrayList<>();
            for (IoFilter ioFilter: ioFilters) {
                final Cluster cluster = ioFilter.getCluster();
                List<EsxHost> esxHostList = esxHostService.getByCluster(cluster);
                for (EsxHost esxHost: esxHostList) {
                    RealtimeReplicationJobService.PreSharedKeyAndFingerprintResponse preSharedKeyAndFingerprintResponse = realtimeReplicationJobService.getPreSharedKeyAndFingerprintOfTransporter(gr.reattach(esxHost));
                    collectedLogHolder.add(
                        collect(tempFolder, esxHost.getHostname(), true, progressListener, preSharedKeyAndFingerprintResponse.getPreSharedKey(), preSharedKeyAndFingerprintResponse.getFingerprint()));

                    // Checked after each host, so a stop request marks every file written so far
                    // for deletion in finally.
                    if (progressListener != null && progressListener.isStopped()) {
                        doCleanup = true;
                        break;
                    }
                }

            }
            // The finally block still runs after this return, with doCleanup false unless a stop
            // was seen.
            return new CollectLogResponse(collectedLogHolder);
        } catch (Exception t) {
            doCleanup = true;
            alerter.error(t.getMessage());
        } finally {
            // The list is still null when the temp folder lookup or gr.getAll threw, so there is
            // nothing to delete.
            if (doCleanup && collectedLogHolder != null) {
                for (CollectLogResponse.CollectedFileHolder logHolder: collectedLogHolder) {
                    if (logHolder != null && logHolder.getFile() != null) {
                        FileUtils.deleteQuietly(logHolder.getFile());
                    }
                }
            }
        }
        // Reached only after an exception, signalling to run that this phase produced nothing.
        return null;
    }

    /**
     * Same shape as the source phase, but the key and fingerprint come as bytes from each
     * transporter's runtime info and isSource is false.
     */
    private CollectLogResponse collectJournalServiceLogs(ProgressListener progressListener) {
        List<CollectLogResponse.CollectedFileHolder> collectedLogHolder = null;
        boolean doCleanup = false;
        try {
            List<TransporterHost> transporters = gr.getAll(TransporterHost.class);
            // The filter runs before the list is created, so an exception thrown while filtering
            // returns null with nothing to clean up.
            transporters = collectTransporterHasJournalService(transporters);
            collectedLogHolder = new ArrayList<>();
            File tempFolder = storageFolderService.getTempFolder();
            for (TransporterHost th : transporters) {
                collectedLogHolder.add(collect(tempFolder, th.getHost(), false,
                    progressListener, th.getRuntimeInfo().getKeyInBytes(),
                    th.getRuntimeInfo().getFingerprintInBytes()));
                if (progressListener != null && progressListener.isStopped()) {
                    doCleanup = true;
                    break;
                }
            }
            return new CollectLogResponse(collectedLogHolder);
        } catch (Exception t) {
            doCleanup = true;
            alerter.error(t.getMessage());
            return null;
        } finally {
            if (doCleanup && collectedLogHolder != null) {
                for (CollectLogResponse.CollectedFileHolder logHolder: collectedLogHolder) {
                    if (logHolder != null && logHolder.getFile() != null) {
                        FileUtils.deleteQuietly(logHolder.getFile());
                    }
                }
            }
        }
    }

    /**
     * Keeps the input order. getRuntimeInfo() is dereferenced without a null check, so a null
     * runtime info throws into the caller's catch and fails the whole phase.
     */
    private List<TransporterHost> collectTransporterHasJournalService(List<TransporterHost> transporters) {
        List<TransporterHost> result = new ArrayList<>();
        for (TransporterHost transporterHost: transporters) {
            if (transporterHost.getRuntimeInfo().isJournalServiceSupport()) {
                result.add(transporterHost);
            }
        }
        return result;
    }

    /**
     * Catches Throwable from callGetLog, so one host's failure never stops the loop; the host is
     * recorded with a null file.
     */
    private CollectLogResponse.CollectedFileHolder collect(File tempFolder, String host, boolean isSource,
                                                           ProgressListener progressListener,
                                                           byte[] preSharedKey, byte[] fingerprint) {
        CollectLogResponse.CollectedFileHolder response = null;
        try {
            File result = callGetLog(tempFolder, host, isSource, progressListener, preSharedKey, fingerprint);
            response = new CollectLogResponse.CollectedFileHolder(host, result);
        } catch (Throwable t) {
            alerter.error(t);
            response = new CollectLogResponse.CollectedFileHolder(host, null);
        }
        return response;
    }

    /**
     * Builds a new replication service client for every host and tags each request with a random
     * UUID. Every failure is logged and returned as null rather than thrown.
     */
    private File callGetLog(File tempFolder, String hostId, boolean isSource,
                            ProgressListener progressListener,
                            byte[] preSharedKey, byte[] fingerprint) throws Exception {
        GetLogRequest getLogRequest = new GetLogRequest();
        getLogRequest.setId(UUID.randomUUID().toString());
        // source hosts use a different port and no fingerprint
        RealtimeReplicationServiceImpl realtimeReplicationService = new RealtimeReplicationServiceImpl(
            new RealtimeReplicationHostInfo(hostId,
                isSource ? 33088 : 33089,
                preSharedKey, isSource ? null : fingerprint), null, null);
        try {
            // Checked before the request is sent, so after a stop no further host is contacted and
            // null is returned.
            if (progressListener != null && progressListener.isStopped()) {
                alerter.warn("Stop listener is called. So don't wait the result from API");
                return null;
            }
            GetLogResponse result = realtimeReplicationService.sendRequest(getLogRequest);
            // A reply that lacks either the file name or the data is logged and treated as no
            // file.
            if (result.getFileName() == null || result.getData() == null) {
                alerter.error("Result get Log is null of host: " + hostId);
                return null;
            }
            // Prefixing the host id keeps files from different hosts apart: host "h1" returning
            // "journal.log" gives "<temp>/h1_journal.log".
            File fileName = new File(tempFolder, hostId + "_" + result.getFileName());
            // The reply's file name can contain separators and ".." segments, so the resolved path
            // is checked against the temp folder before anything is written.
            if (!isInsideFolder(tempFolder, fileName)) {
                alerter.error("Log file name of host " + hostId + " points outside the temp folder: " + result.getFileName());
                return null;
            }
            // A write IOException is only logged, and the path is still returned at the end of
            // this block.
            try (FileOutputStream fileOutputStream = new FileOutputStream(fileName);){
                // The reply data is Base64 text and is decoded to raw bytes before writing.
                byte[] data = Base64.decodeBase64(result.getData());
                fileOutputStream.write(data);
            } catch (IOException e) {
                alerter.error(e);
            }
            return fileName;
        } catch (Exception e) {
            alerter.error(e);
        }
        return null;
    }

    /**
     * Compares canonical paths, which resolve ".." segments. Appending the separator stops a
     * sibling from matching on a shared prefix: with base /tmp/t, /tmp/t2/x fails and /tmp/t/x
     * passes. The folder itself also fails, because its path lacks the trailing separator.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }
}
