/*
 * Describes a host to check for a transporter key: host type, target OS, address, entrance
 * credentials, SSH port and a proxy transporter host, all with chained accessors.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
public class DetectTransporterKeyOnHostRequest {

    private TransporterHost.TYPE type;
    private TARGET_OS targetOs;
    private String host;
    private EntranceCredentials entranceCredentials;
    /**
     * Boxed Integer, so it can be left null.
     */
    private Integer sshPort;
    private TransporterHost proxyTransporterHost;


    /**
     * The two operating systems a request can target.
     */
    public enum TARGET_OS {
        WINDOWS, LINUX
    }
}
