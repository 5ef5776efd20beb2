/*
 * A plain mutable holder with an empty constructor and an all-arguments one in field order.
 * proxyPort and internalPort are boxed and may be null. activeDirectConnect starts false.
 */
package com.company.product.services.deploy.core.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The proxy transporter through which a remote host is reached: its address, key, fingerprint and
 * id.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class TransporterHostProxyInfoDto {

    private String proxyHost;
    private Integer proxyPort;
    private byte[] key;
    private byte[] fingerprint;
    private String uuid;
    private boolean activeDirectConnect;
    private Integer internalPort;
}
