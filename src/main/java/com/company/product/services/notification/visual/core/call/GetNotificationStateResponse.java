/*
 * Holds error counts plus two state maps, one keyed by integration type and one by hypervisor
 * type. Lombok generates a constructor that takes the four final fields in declaration order,
 * along with getters and toString.
 */
package com.company.product.services.notification.visual.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.notification.visual.core.integration.VisualNotificationServiceIntegration;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;

import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@RequiredArgsConstructor
@Getter
@ToString
public class GetNotificationStateResponse {

    private final int totalErrors;
    private final int totalInventoryErrors;
    /**
     * Keyed by integration type, while hypervisorState below is keyed by hypervisor type.
     */
    private final Map<VisualNotificationServiceIntegration.TYPE, VisualNotificationStateResponse> state;
    private final Map<CommonConstants.HvType, VisualNotificationStateResponse> hypervisorState;

}
