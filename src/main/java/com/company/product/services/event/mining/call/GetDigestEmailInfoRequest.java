/*
 * Selects the events read for a digest email, with chained setters; every flag starts false and
 * the event-id cursor starts at 0, so an untouched request reads from the start.
 */
package com.company.product.services.event.mining.call;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Which events go into a digest email: the alarms and/or notifications after the last digested
 * event, critical or not, except those of the skipped names.
 */
@Data
@Accessors(chain = true)
public class GetDigestEmailInfoRequest {

    private Boolean isSendErrors = false;
    private Boolean isSendWarnings = false;
    private Boolean critical = false;
    /**
     * The maxEventId of a previous GetDigestEmailInfoResponse is the value that continues after
     * that digest's last event.
     */
    private Long lastMaxEventId = 0L;
    private List<String> skipEventNames;
}
