/*
 * noOfSocket may be null when unset, but noOfVm is primitive and defaults to 0.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AssignedEsxiHost {

    private String version;

    private Integer noOfSocket;

    private int noOfVm;
}
