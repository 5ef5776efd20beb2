/*
 * A single value set once through the constructor and read through its getter.
 */
package com.company.product.services.deploy.core.call;

import lombok.AllArgsConstructor;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Who asks: the company name shown in what is left on the host.
 */
@Getter
@AllArgsConstructor
public class RequesterInfo {

    private String company;
}
