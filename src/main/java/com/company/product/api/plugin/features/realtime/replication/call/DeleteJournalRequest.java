/*
 * Typed request answered by DeleteJournalResponse. It names the replica by vmMorId and carries the
 * host, port, account, password and thumbprint. Its fields match CloseJournalRequest exactly.
 * toString leaves out the password, and the no-argument constructor leaves port at 0.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Deletes the journal of a replica VM.
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = {"password"})
@Accessors(chain = true)
@NoArgsConstructor
public class DeleteJournalRequest extends RealtimeReplicationRequest<DeleteJournalResponse> {

    private String host;
    private int port;
    private String username;
    private String password;
    private String thumbprint;
    private String vmMorId;

    public DeleteJournalRequest(String host, int port, String username, String password, String thumbprint, String vmMorId) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.thumbprint = thumbprint;
        this.vmMorId = vmMorId;
    }
}
