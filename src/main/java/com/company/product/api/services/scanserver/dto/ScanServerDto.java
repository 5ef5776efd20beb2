/*
 * The full form of a scan server, used by get and save. It has the fields of ScanServerShortDto
 * plus credential and loadFactor, with chained Lombok setters.
 */
package com.company.product.api.services.scanserver.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.credential.dto.CredentialDto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A scan server with its credential and load factor. The password in the credential is never the stored one.
 */
@Data
@Accessors(chain = true)
public class ScanServerDto {

    private Long id;

    private String name;

    private String host;

    private ApiConstants.PLATFORM platform;

    private CredentialDto credential;

    private Integer loadFactor;
}
