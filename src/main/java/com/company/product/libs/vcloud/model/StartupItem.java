/*
 * Plain holder for one Item of a startup section; order and delays are kept as Integer, while the
 * id and both actions stay text.
 */
package com.company.product.libs.vcloud.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * When one VM of a vApp starts and stops: its order, actions and delays in seconds.
 */
@Getter
@Setter
@ToString
public class StartupItem {

    private String id;

    private Integer order;

    private String startAction;

    private Integer startDelay;

    private String stopAction;

    private Integer stopDelay;
}
