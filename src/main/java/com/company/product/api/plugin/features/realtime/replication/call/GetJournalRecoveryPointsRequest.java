/*
 * Paged query whose boxed fields may be left null. startCount and itemCount choose the slice to
 * return. sortAscending is an Integer rather than a boolean, so the receiver decides which values
 * it accepts. The query names both the VM and the session. toString leaves out the password.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Lists recovery points of the journal of a replica VM between two times (Unix milliseconds,
 * null for no bound), a page at a time.
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = {"password"})
@Accessors(chain = true)
public class GetJournalRecoveryPointsRequest extends RealtimeReplicationRequest<GetJournalRecoveryPointResponse> {

    private String host;
    private int port;
    private String username;
    private String password;
    private String thumbprint;
    private String vmMorId;
    private String sessionId;
    private Long startTime;
    private Long endTime;
    private Integer startCount;
    private Integer itemCount;
    private Integer sortAscending;
}
