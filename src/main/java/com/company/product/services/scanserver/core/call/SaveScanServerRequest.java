/*
 * Holds the fields for saving a scan server (id, name, platform, host, credential and load factor)
 * through chainable Lombok setters.
 */
package com.company.product.services.scanserver.core.call;

import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
public class SaveScanServerRequest {

  private Long id;

  private String name;

  private CommonConstants.PLATFORM platform;

  private String host;

  private CredentialDto credential;

  private Integer loadFactor;
}
