/*
 * Fixed after construction, with arguments in order hosts, username, password, proxy info. The
 * implementation tries the hosts in list order and rejects a null or empty list.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Asks which of the given addresses of a Windows host can be reached over SMB with the
 * credentials.
 */
@Getter
@AllArgsConstructor
public class CheckConnectionRequest {

    private List<String> hosts;
    private String username;
    private String password;
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;
}
