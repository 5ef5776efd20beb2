package com.company.product.services.reporting.core.integration.call;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The protection coverage of one hypervisor type: its items, which of them are protected, and the
 * machines whose protection failed.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class CollectProtectionCoverageInfoResponse {

    private boolean enabled = true;
    private int totalItemAmount;
    private int protectedItemAmount;
    private List<Object> items = new ArrayList<>();
}
