/*
 * Carries the connection details for switching to another database, plus a ProgressListener that
 * reports on that work. Lombok generates getters and setters, and chain = true makes each setter
 * return this, so a request can be built in one expression.
 */
package com.company.product.services.externaldatabase.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.RenderingUtils;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SwitchDatabaseRequest {
  private CommonConstants.DATABASE_TYPE type;
  private String host;
  private Integer port;
  private String databaseName;
  private String username;
  private String password;
  private ProgressListener progressListener;

  @Override
  public String toString() {
    return "SwitchDatabaseRequest{\n" +
        "type=" + type +
        ", host='" + host + '\'' +
        ", port=" + port +
        ", databaseName='" + databaseName + '\'' +
        ", username='" + username + '\'' +
        ", password='" + RenderingUtils.obfuscatePassword(password) + '\'' +
        ", progressListener=" + progressListener +
        '}';
  }
}
