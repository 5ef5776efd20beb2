/*
 * Collects real-time replication logs by asking RealtimeReplicationJobService for the journal
 * service logs and then the source IO filter logs. If the journal result or its list is null, the
 * source result is returned unchanged. Otherwise the source holders are appended to the journal
 * list, and that combined response is returned.
 */
package com.company.product.services.realtime;

import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.realtime.dto.CollectLogRequest;
import com.company.product.services.realtime.dto.CollectLogResponse;
import com.company.product.services.transporter.core.exception.TransporterServiceException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RealtimeReplicationLogsService {


    @Autowired
    private RealtimeReplicationJobService realtimeReplicationJobService;

    public CollectLogResponse run(CollectLogRequest request) throws TransporterServiceException {
        // The journal phase runs first, so its holders lead the merged list; both phases run even
        // when this one returns null.
        CollectLogResponse response = realtimeReplicationJobService.collectJournalServiceLogs(request.getProgressListener());
        CollectLogResponse responseSourceIoFilter = realtimeReplicationJobService.collectSourceIOFilterLogs(request.getProgressListener());
        if (response == null || response.getCollectedFiles() == null) {
            return responseSourceIoFilter;
        }

        if (response.getCollectedFiles() != null && responseSourceIoFilter != null && responseSourceIoFilter.getCollectedFiles() != null) {
            // This adds to the journal response's own list rather than a copy, so the returned
            // object is that journal response.
            response.getCollectedFiles().addAll(responseSourceIoFilter.getCollectedFiles());
        }
        return response;
    }
}
