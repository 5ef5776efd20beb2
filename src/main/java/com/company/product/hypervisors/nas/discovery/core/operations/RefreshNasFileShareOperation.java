/*
 * Refreshes one NAS file share. The file-share service rediscovers it and then its updated time is
 * stamped, or, if anything fails, the share is marked INACCESSIBLE. A stop listener on the request
 * can cancel the work before it starts.
 */
package com.company.product.hypervisors.nas.discovery.core.operations;

import com.company.product.hypervisors.nas.discovery.core.call.DiscoverNasFileShareRequest;
import com.company.product.hypervisors.nas.discovery.core.call.RefreshNasFileShareRequest;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryServiceException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.utils.DatetimeUtils;

import org.springframework.stereotype.Component;

/**
 * Refreshes one file share through its transporter.
 */
@Component("NasRefreshNasFileShareOperation")
public class RefreshNasFileShareOperation extends AbstractNasDiscoveryOperation {

    /**
     * Does nothing once the stop listener has fired. A failed refresh marks the share
     * INACCESSIBLE and is rethrown.
     */
    public void run(RefreshNasFileShareRequest request) throws NasDiscoveryServiceException {
        // A request without a stop listener always runs. An already stopped listener returns
        // before the share is touched.
        if (request.getStopListener() != null && request.getStopListener().isStopped()) {
            return;
        }
        try {
            nasFileShareService.discover(new DiscoverNasFileShareRequest(request.getNasFileShare()));
            gr.write(() -> {
                // The share returned by gr.reattach is the one that is changed and saved, not the
                // object held by the request.
                NasFileShare share = gr.reattach(request.getNasFileShare());
                // The updated time is set only after discover has returned without throwing.
                share.setUpdated(DatetimeUtils.getCurrentDatetime());
                gr.save(share);
            });
        } catch (Throwable t) {
            // Marking the share INACCESSIBLE is best effort. If that write also fails, its error
            // is only reported, and the caller still gets the original discovery error t.
            try {
                gr.write(() -> {
                    NasFileShare share = gr.reattach(request.getNasFileShare());
                    share.setCondition(Hierarchical.CONDITION.INACCESSIBLE);
                    gr.save(share);
                });
            } catch (Throwable t1) {
                alerter.error(t1);
            }
            throw new NasDiscoveryServiceException(t);
        }
    }
}
