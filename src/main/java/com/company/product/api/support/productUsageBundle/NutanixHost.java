/*
 * One hypervisor host's type and version strings with its socket and VM counts, both ints that
 * read 0 until set.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class NutanixHost {

    private String nutanixHypervisorVersion;

    private String nutanixHypervisorType;

    private int noOfNutanixSocket;

    private int noOfVmsNutanix;
}
