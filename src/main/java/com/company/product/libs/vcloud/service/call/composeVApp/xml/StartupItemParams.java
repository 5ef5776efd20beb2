/*
 * Mutable settings holder whose chained setters return this, so one item can be filled in a single
 * expression; numbers that are never set stay null.
 */
package com.company.product.libs.vcloud.service.call.composeVApp.xml;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The startup settings of one VM of a vApp, to be written into the vApp's startup section; id is
 * the VM's name within the vApp.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class StartupItemParams {

    private String id;

    private Integer order;

    private String startAction;

    private Integer startDelay;

    private String stopAction;

    private Integer stopDelay;
}
