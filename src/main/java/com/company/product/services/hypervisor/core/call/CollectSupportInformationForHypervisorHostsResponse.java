/*
 * Groups HostInfo lists by HvType, one entry per platform. The no-argument constructor leaves the
 * map null; the all-arguments constructor or the chained setter fills it.
 */
package com.company.product.services.hypervisor.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.hypervisor.core.dto.HostInfo;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The hosts of every platform, for the support information.
 */
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
public class CollectSupportInformationForHypervisorHostsResponse {

    private Map<CommonConstants.HvType, List<HostInfo>> hostInfo;
}
