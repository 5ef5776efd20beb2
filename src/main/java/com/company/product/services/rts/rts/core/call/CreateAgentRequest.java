/*
 * Describes an agent creation: target identity (vid, host vid, IP address, port), credential,
 * transporter and proxy transporter hosts or their vids, application type and behaviour flags.
 * Lombok @Data with chain accessors makes each setter return this.
 */
package com.company.product.services.rts.rts.core.call;

import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CreateAgentRequest extends AsyncSupportedRequest {

    private String userSessionId;

    private String vid;

    private TransporterHost transporterHost;

    private TransporterHost proxyTransporterHost;

    private CredentialDto credential;

    private String ipAddress;

    private Integer port;

    private String hostVid;

    private Boolean isSourceWindows;

    private String transporterVid;

    private String proxyTransporterVid;

    private Boolean createSnapshot;

    private FlrConstants.APP_TYPE appType;

    /**
     * Unless set, cleanup on failure, Linux agent install and proxy-transporter mounting are off,
     * prerequisite and service checks are on, and the boxed fields above start as null.
     */
    private boolean runCleanupOnFailures = false;

    private boolean checkPrerequisites = true;

    private boolean tryInstallAgentLinux = false;

    private boolean checkService = true;

    private boolean mountToProxyTransporter = false;

}
