/*
 * A mutable request naming an integration type and a permission check string; Lombok's chained
 * setters return the object, so it can be built in one expression.
 */
package com.company.product.services.notification.visual.core.integration.call;

import com.company.product.services.notification.visual.core.integration.VisualNotificationServiceIntegration;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Setter
@Accessors(chain = true)
@Getter
@ToString
public class VisualNotificationStateRequest {

    private VisualNotificationServiceIntegration.TYPE type;
    private String permissionCheck;

}
