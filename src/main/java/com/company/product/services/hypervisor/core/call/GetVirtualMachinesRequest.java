/*
 * Search criteria with chained setters. identificationMethod chooses whether searchString is
 * compared with names or ids, and identificationMethodOptions how, for example CONTAINS. All
 * fields stay null until set.
 */
package com.company.product.services.hypervisor.core.call;

import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A search for the virtual machines of one platform by name or id.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetVirtualMachinesRequest {

    public enum IDENTIFICATION_METHOD {
        NAME,
        ID
    }

    public enum IDENTIFICATION_METHOD_OPTIONS {
        EQUALS,
        CONTAINS,
        STARTS_WITH,
        ENDS_WITH
    }

    private CommonConstants.HvType hvType;
    private IDENTIFICATION_METHOD identificationMethod;
    private IDENTIFICATION_METHOD_OPTIONS identificationMethodOptions;
    private String searchString;
}
