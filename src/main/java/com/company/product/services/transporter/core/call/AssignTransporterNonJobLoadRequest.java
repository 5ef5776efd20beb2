/*
 * Carries what is needed to assign a transporter to load that is not tied to a job. It can be
 * built with the Lombok constructor for the three final fields, with the map set afterwards by its
 * chained setter, or with the five-argument constructor. Callers check isValid before use.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.RequestDescription;

import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

// Request for transporter assignment of load that is not tied to a job
@Accessors(chain = true)
@RequiredArgsConstructor
public class AssignTransporterNonJobLoadRequest {

    /**
     * Not final, so the three-argument Lombok constructor leaves it null until the setter runs.
     */
    @Setter
    private Map<Long, LoadDetailsRequestHolder> requestedLoad;

    private final RequestDescription requestDescription;

    @Getter
    private final Integer waitingTimeoutSeconds;

    @Getter
    private final StopListener stopListener;

    /**
     * For a boolean named this way, Lombok generates isRecoveryJob() and setRecoveryJob(boolean).
     */
    @Setter
    @Getter
    private boolean isRecoveryJob;

    public AssignTransporterNonJobLoadRequest(Map<Long, LoadDetailsRequestHolder> requestedLoad, Integer waitingTimeoutSeconds, StopListener stopListener, RequestDescription requestDescription, boolean isRecoveryJob) {
        this.requestedLoad = requestedLoad;
        this.waitingTimeoutSeconds = waitingTimeoutSeconds;
        this.stopListener = stopListener;
        this.requestDescription = requestDescription;
        this.isRecoveryJob = isRecoveryJob;
    }

    /**
     * True only when both the description and a non-empty map are present; an empty map or a
     * missing description gives false.
     */
    public boolean isValid() {
        return requestDescription != null && requestedLoad != null && !requestedLoad.isEmpty();
    }

    public Map<Long, LoadDetailsRequestHolder> getRequestedLoad() {
        return requestedLoad;
    }

    public RequestDescription getRequestDescription() {
        return requestDescription;
    }
}
