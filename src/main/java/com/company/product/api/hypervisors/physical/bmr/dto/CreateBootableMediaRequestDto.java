/*
 * Request used by checkConnection, checkPath and createBootableMedia: a target address, a
 * credential reference, a username and password, and a target path.
 */
package com.company.product.api.hypervisors.physical.bmr.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CreateBootableMediaRequestDto {

    private String ipAddress;

    private String credentialVid;

    private String username;

    private String password;

    private String targetPath;
}
