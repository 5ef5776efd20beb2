/*
 * Carries the target machine, how to reach it and the credential for an agent session.
 */
package com.company.product.api.services.recovery.call;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.credential.dto.CredentialDto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Opens an agent session on a machine that items are recovered to.
 */
@Data
@Accessors(chain = true)
public class CreateAgentRequest {

    private String vid;

    private String vmName;

    private String ipAddress;

    private Integer port;

    private CredentialDto credential;

    /**
     * isSourceWindows and createSnapshot are boxed Booleans and may be null, while
     * useProxyTransporterToVmAgent is primitive and defaults to false.
     */
    private Boolean isSourceWindows;

    private Boolean createSnapshot;

    private ApiConstants.RECOVERY_APP_TYPE appType;

    private boolean useProxyTransporterToVmAgent;

    private String proxyTransporterVid;

    private Long savepointId;
}
