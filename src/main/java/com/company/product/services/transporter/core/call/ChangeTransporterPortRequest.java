/*
 * Asks to change a transporter host's port, holding the host, the new port and SSH connection
 * details. It inherits the async request settings, and its setters chain.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
public class ChangeTransporterPortRequest extends AsyncSupportedRequest {

    @Setter
    @Getter
    private TransporterHost transporter;

    /**
     * Primitive int, so an unset port reads as 0, not null.
     */
    @Setter
    @Getter
    private int newPort;

    @Setter
    @Getter
    private SshConnectionInfo connectionInfo;
}
