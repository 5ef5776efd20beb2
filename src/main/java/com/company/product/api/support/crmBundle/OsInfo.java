/*
 * Name, architecture and version strings of the OS, nested in LocalHostInfo.
 */
package com.company.product.api.support.crmBundle;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class OsInfo {

    private String name;

    private String arch;

    private String version;
}
