/*
 * Stores a database's type, address, name and credentials as a mutable object with Lombok getters
 * and chained setters. Its fields match those of TestConnectionRequest.
 */
package com.company.product.services.externaldatabase.core.dto;

import com.company.product.constants.CommonConstants;
import com.company.product.services.i18n.RenderingUtils;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class DatabaseSettings {
  private CommonConstants.DATABASE_TYPE type;
  private String host;
  private Integer port;
  private String databaseName;
  private String username;
  private String password;

  @Override
  public String toString() {
    return "DatabaseSettings{\n" +
        "type=" + type +
        ", host='" + host + '\'' +
        ", port=" + port +
        ", databaseName='" + databaseName + '\'' +
        ", username='" + username + '\'' +
        ", password='" + RenderingUtils.obfuscatePassword(password) + '\'' +
        '}';
  }
}
