/*
 * Chainable bean whose fields are all boxed or strings, so exited and exitcode stay null until
 * they are set, not 0.
 */
package com.company.product.libs.proxmox.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The state of a command started through the guest agent: exited is 1 once it ended, with its exit code.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class ExecStatus {

    private Integer exited;

    private Integer exitcode;

    private String outData;

    private String errData;
}
