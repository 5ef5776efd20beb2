/*
 * Pairs a session UUID with the list of item paths to recover, both null until set.
 */
package com.company.product.api.services.recovery.call;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Recovers Exchange items of a session.
 */
@Data
@Accessors(chain = true)
public class ExchangeRecoveryRequest {

    private String sessionUuid;

    private List<String> paths;
}
