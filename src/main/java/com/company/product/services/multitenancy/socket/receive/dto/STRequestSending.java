/*
 * Outgoing request envelope with a type, a free-form parameter and a target tenant UUID; its
 * setters return this, so calls can be chained.
 */
package com.company.product.services.multitenancy.socket.receive.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class STRequestSending {
    private String type;
    private Object parameter;
    private String tenantUuid;
}
