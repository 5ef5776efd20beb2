/*
 * Mutable pair of an EXCEPTION_TYPE and a description. The no-argument constructor leaves both
 * null, so a reader of type must allow for it being unset.
 */
package com.company.product.services.hypervisor.core.call;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What kind of failure an exception of a platform is, and its text for the user.
 */
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
public class DescribeExceptionResponse {

    public enum EXCEPTION_TYPE {
        GENERIC,
        CONNECTION,
        PROXY_CONNECTION,
        AUTHORIZATION
    }

    private EXCEPTION_TYPE type;
    private String description;
}
