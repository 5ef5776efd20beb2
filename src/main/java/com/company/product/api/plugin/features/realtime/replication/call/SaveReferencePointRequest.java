/*
 * Carries vSphere-style connection details and the extent to mark. With no constructor, every
 * field is filled through chained setters.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.model.JournalExtent;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Marks a journal extent as the reference point of the replica.
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = {"password"})
@Accessors(chain = true)
public class SaveReferencePointRequest extends RealtimeReplicationRequest<SaveReferencePointResponse> {

    private String host;
    private int port;
    private String username;
    // Left out of toString so the password stays out of logged request strings.
    private String password;
    private String thumbprint;
    // Identifies the VM on the host given by the fields above.
    private String vmMorId;
    private JournalExtent journalExtent;
}
