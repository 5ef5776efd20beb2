/*
 * Mutable holder with a chained setter. hostInfoList stays null until it is set.
 */
package com.company.product.services.hypervisor.core.call;

import com.company.product.services.hypervisor.core.dto.HostInfo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The hosts of one platform, for the support information.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CollectSupportInformationForHostsResponse {

    private List<HostInfo> hostInfoList;
}
