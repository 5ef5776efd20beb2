package com.company.product.libs.office365.services.graph.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A client certificate of an Azure application: its name and its PKCS#12 data with the password
 * that opens it.
 */
@Getter
@AllArgsConstructor
public class CertificateInfo {

    private final String certificateName;
    private final byte[] certificateData;
    private final String password;
}
