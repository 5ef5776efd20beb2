/*
 * Has the same connection fields as the other journal requests plus journalExtentId. Only the
 * default constructor exists, so it is built with chained setters. toString leaves out the
 * password.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Deletes one extent of the journal of a replica VM.
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = {"password"})
@Accessors(chain = true)
public class DeleteJournalExtentRequest extends RealtimeReplicationRequest<DeleteJournalExtentResponse> {

    private String host;
    private int port;
    private String username;
    private String password;
    private String thumbprint;
    private String vmMorId;
    private String journalExtentId;
}
